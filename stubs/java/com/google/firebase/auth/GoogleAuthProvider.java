// Stand-in (stubs/) for Firebase Auth's GoogleAuthProvider: the sign-in stand-in's id token is "id-token:" and the e-mail.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken.substring(idToken.indexOf(':') + 1));
    }
}

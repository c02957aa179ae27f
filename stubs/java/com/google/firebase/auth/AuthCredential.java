// Stand-in (stubs/) for Firebase Auth's AuthCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}

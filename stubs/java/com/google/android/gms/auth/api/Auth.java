// Stand-in (stubs/) for Google Sign-In's Auth entry point.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {
    /**
     * Reads a plain account extra; Google's reads the parcelled account its sign-in screen
     * returns.
     */
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        String email = data == null ? null : data.getStringExtra("account");
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email));
    };
}

// Stand-in (stubs/) for Google Sign-In's GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Made up from the email; Google's token comes from its servers, and is null unless requested.
     */
    public String getIdToken() {
        return "id-token:" + email;
    }
}

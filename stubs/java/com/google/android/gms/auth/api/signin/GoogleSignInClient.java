// Stand-in (stubs/) for Google Sign-In's GoogleSignInClient: the sign-in intent opens SignInHubActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class);
    }

    /**
     * Finishes at once and clears nothing, unlike Google's, which signs the account out.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}

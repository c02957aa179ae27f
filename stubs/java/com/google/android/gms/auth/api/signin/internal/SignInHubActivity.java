// Stand-in (stubs/) for Google's sign-in screen: with no screen of its own, it answers at once with the account that
// the property app.account names (RESULT_OK), or a cancelled result when the property is empty.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = System.getProperty("app.account", "");
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("account", account));
        }
        finish();
    }
}

// Stand-in (stubs/) for Play Core's AssetPackManagerFactory.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    private static AssetPackManager instance;

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null) {
            instance = new AssetPackManager(context.getApplicationContext());
        }
        return instance;
    }

    /** A new app start: forgets downloads in progress and listeners. */
    public static synchronized void reset() {
        instance = null;
    }
}

// Stand-in (stubs/) for Play Core's AssetPackStateUpdateListener.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}

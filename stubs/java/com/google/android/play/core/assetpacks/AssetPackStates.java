// Stand-in (stubs/) for Play Core's AssetPackStates.
package com.google.android.play.core.assetpacks;

import java.util.Map;

/**
 * Has no totalBytes(), which Play Core's AssetPackStates offers.
 */
public class AssetPackStates {
    private final Map<String, AssetPackState> states;

    AssetPackStates(Map<String, AssetPackState> states) {
        this.states = states;
    }

    public Map<String, AssetPackState> packStates() {
        return states;
    }
}

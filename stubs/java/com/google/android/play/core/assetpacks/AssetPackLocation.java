// Stand-in (stubs/) for Play Core's AssetPackLocation: the folder that an installed pack stands in.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String path;

    AssetPackLocation(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }
}

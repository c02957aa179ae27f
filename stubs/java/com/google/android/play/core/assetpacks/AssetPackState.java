// Stand-in (stubs/) for Play Core's AssetPackState.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String name;
    private final int status;
    private final long downloaded;
    private final long total;
    private final int transferPercent;

    AssetPackState(String name, int status, long downloaded, long total, int transferPercent) {
        this.name = name;
        this.status = status;
        this.downloaded = downloaded;
        this.total = total;
        this.transferPercent = transferPercent;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    /**
     * Always 0 here, even for FAILED, whereas Play Core gives the failure's error code.
     */
    public int errorCode() {
        return 0;
    }

    public long bytesDownloaded() {
        return downloaded;
    }

    public long totalBytesToDownload() {
        return total;
    }

    public int transferProgressPercentage() {
        return transferPercent;
    }
}

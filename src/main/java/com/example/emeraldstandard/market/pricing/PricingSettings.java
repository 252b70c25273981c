package com.example.emeraldstandard.market.pricing;

/**
 * History buckets are bucketSeconds long and the newest retentionBuckets are kept; snapshots write the mark every
 * snapshotEverySeconds; smoothing runs over the last smaWindow or emaWindow buckets.
 */
public record PricingSettings(boolean historyEnabled, int bucketSeconds, int retentionBuckets, boolean snapshotsEnabled, int snapshotEverySeconds,
        boolean preferMid, boolean smoothingEnabled, SmoothingType smoothingType, int smaWindow, int emaWindow) {
    public enum SmoothingType { EMA, SMA }
}

package com.velrano.bdounIka3;

/**
 * The cache settings that AudioCacheService and the screens check: whether tracks are cached at
 * all, and whether queued tracks may download on their own. Both are on; no settings screen exists.
 */
public final class AudioCachePrefs {

    static volatile boolean enabled = true;
    static volatile boolean autoDownload = true;

    private AudioCachePrefs() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean canDownload() {
        return enabled && autoDownload;
    }
}

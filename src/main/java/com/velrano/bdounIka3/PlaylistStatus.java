package com.velrano.bdounIka3;

/**
 * What a playlist manager did last, kept in its preferences under "STATUS" by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

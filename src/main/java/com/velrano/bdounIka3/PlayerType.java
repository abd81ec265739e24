package com.velrano.bdounIka3;

/**
 * How the player gets a remote track; the screens read the setting from {@link PodcastPreferences}.
 */
public enum PlayerType {
    STREAM
}

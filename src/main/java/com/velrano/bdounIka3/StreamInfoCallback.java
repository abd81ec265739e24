package com.velrano.bdounIka3;

/**
 * Takes what an info task found out about a track: its Shoutcast figures, empty() when there are none.
 */
public interface StreamInfoCallback {
    void callback(StreamInfo streamInfo);
}

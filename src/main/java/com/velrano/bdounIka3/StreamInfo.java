package com.velrano.bdounIka3;

/**
 * What an info task hands a StreamInfoCallback.
 */
public class StreamInfo {
    public final ShoutcastInfo shoutcastInfo;

    public StreamInfo(ShoutcastInfo shoutcastInfo) {
        this.shoutcastInfo = shoutcastInfo;
    }
}

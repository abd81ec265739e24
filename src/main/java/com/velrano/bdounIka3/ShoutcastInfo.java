package com.velrano.bdounIka3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The figures of a live stream, from its Shoutcast-style server's status page /7.html.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** The page's line "current,status,peak,max,unique,bitrate,song title". */
    private static final Pattern FIGURES = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),([^<\\r\\n]*)");

    /** Non-zero when the stream is on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String streamTitle = "";

    /** The shared instance that stands for "no figures"; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now, "" when it names none. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** The figures on a status page, or null when the page holds none. */
    static ShoutcastInfo parse(String page) {
        Matcher figures = FIGURES.matcher(page);
        if (!figures.find()) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(figures.group(1));
        info.status = Integer.parseInt(figures.group(2));
        info.peakListeners = Integer.parseInt(figures.group(3));
        info.maxListeners = Integer.parseInt(figures.group(4));
        info.uniqueListeners = Integer.parseInt(figures.group(5));
        info.bitrate = Integer.parseInt(figures.group(6));
        info.streamTitle = figures.group(7).trim();
        return info;
    }
}

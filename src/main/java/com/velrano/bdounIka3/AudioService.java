package com.velrano.bdounIka3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist. The playlist managers hand it the playlists they load.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The playlist a manager loaded last, kept for the service. */
    private static volatile Playlist loadedPlaylist;

    /** Called by a playlist manager on its worker thread with the playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it expanded afresh: a kept copy of it is out of date. */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist kept = loadedPlaylist;
        if (kept != null && playlist != null && kept.playlistId != null && kept.playlistId.equals(playlist.playlistId)) {
            loadedPlaylist = null;
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}

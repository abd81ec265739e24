package com.velrano.bdounIka3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup run in the background and stopped with cancel(true). By default it reads the
 * tags of a track that is not a live stream (an asset's AssetFileDescriptor, or a file path or URL)
 * with MediaMetadataRetriever. The result reaches the listener on the main thread, in the shape that
 * listener takes.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object> {

    /** Takes a track's tags as four strings, all null when they cannot be read. */
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** An InfoListener, a Listener, a StreamInfoCallback or an OnlineInfoTask.Listener. */
    final Object listener;

    TrackInfoLoader(Object listener) {
        this.listener = listener;
    }

    /** The tags of the track, or null when the retriever cannot read it. */
    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (sources[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor file = (AssetFileDescriptor) sources[0];
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                retriever.setDataSource((String) sources[0], new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener instanceof InfoListener) {
            ((InfoListener) listener).onTrackInfo((TrackInfo) result);
        } else if (listener instanceof Listener) {
            TrackInfo info = result != null ? (TrackInfo) result : new TrackInfo();
            ((Listener) listener).onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
        } else if (listener instanceof StreamInfoCallback) {
            // Only a live stream has Shoutcast figures.
            ((StreamInfoCallback) listener).callback(new StreamInfo(
                    result instanceof ShoutcastInfo ? (ShoutcastInfo) result : ShoutcastInfo.empty()));
        }
    }
}

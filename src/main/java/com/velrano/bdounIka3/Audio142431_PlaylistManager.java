/*
 * Runs playlist loading, expansion and saving as queued background jobs and reports each outcome
 * as a local broadcast. LOAD reads a file into the static currentPlaylist. EXPAND builds a larger
 * playlist from it plus string-array resources and may save that result. SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can query progress from any ContextWrapper, while
 * CANCEL is handled early in onStartCommand.
 */
package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velrano.bdounIka3.Playlist.PlaylistExpander;
import com.velrano.bdounIka3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; that is why the fields they share are
 * volatile.
 */
public class Audio142431_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL does its work in onStartCommand and is a no-op
     * once it reaches the worker.
     */
    public static final String INTENT_LOAD = "com.velrano.bdounIka3.Audio142431.PlaylistManager.action.LOAD";
    public static final String INTENT_EXPAND = "com.velrano.bdounIka3.Audio142431.PlaylistManager.action.EXPAND";
    public static final String INTENT_SAVE = "com.velrano.bdounIka3.Audio142431.PlaylistManager.action.SAVE";
    public static final String INTENT_CANCEL = "com.velrano.bdounIka3.Audio142431.PlaylistManager.action.CANCEL";
    
    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process see them;
     * NOT_LOADED and ERROR carry EXTRA_STATUS holding the PlaylistStatus name at the time of
     * sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.velrano.bdounIka3.Audio142431.PlaylistManager.broadcast.ERROR";
    
    /**
     * The four *_RES_ID extras must name string-array resources; EXTRA_MAX_AGE_MILLISECS falls
     * back to one day when absent, and 0 turns the age check off.
     */
    public static final String EXTRA_FILENAME = "com.velrano.bdounIka3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.velrano.bdounIka3.PlaylistManager.extra.STATUS";
    
    /**
     * Private preferences file whose PREFERENCE_STATUS key holds the last PlaylistStatus name
     * written by setStatus.
     */
    private static final String PREFERENCES_NAME = "com.velrano.bdounIka3.Audio142431.PlaylistManager";
    private static final String ACTION_PREFIX = "com.velrano.bdounIka3.Audio142431.PlaylistManager.";
    private static final String PREFERENCE_STATUS = "STATUS";
    
    /**
     * Static, so it is shared by every instance and outlives the service: LOAD and EXPAND replace
     * it, EXPAND and SAVE read it, and setCurrentPlaylist lets other code seed it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned on the worker thread and read by onStartCommand and onDestroy to cancel work in
     * progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio142431_PlaylistManager () {
        super ("Audio142431_PlaylistManager");
    }
        
    /**
     * Builds an explicit LOAD intent with a max age of 0, which skips the staleness check in
     * loadPlaylist, so an old file still loads.
     */
    static Intent loadIntent (final Context context, final String filename) {
        Intent intent = new Intent (INTENT_LOAD, null, context, Audio142431_PlaylistManager.class);
        intent.putExtra (EXTRA_FILENAME, filename);
        intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the loader succeeded and the file is fresh enough. Otherwise
     * it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when
     * the loader reports cancelled or failed. Example: now 10,000, timestamp 4,000 and max age
     * 5,000 give an age of 6,000, so STALE. A timestamp later than now gives a negative age, which
     * is also STALE.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader ();
        if (loader == null)
            return playlist;
        try {
            // Taken before load, so time spent loading does not count toward the age.
            final long now = System.currentTimeMillis ();
            loader.load (this, filename);
            if (loader.isCancelled () || loader.isFailed ())
                return playlist;
            final long age = now - (loader.timestamp);
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus (PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist (this);
            setStatus (PlaylistStatus.FRESH);
            // AudioService hears about the playlist here; the LOAD branch broadcasts it
            // afterwards.
            AudioService.onPlaylistLoaded (playlist);
        } catch (FileNotFoundException e) {
            setStatus (PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace ();
            setStatus (PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status and gives UNKNOWN when the key is absent; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus (final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains (PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf (settings.getString (PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name ()));
        return status;
    }
        
    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist (final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new PlaylistLoader, stored in loader and saved. It ends in SAVED
     * plus a PLAYLIST_SAVED broadcast, or in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals (filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }
        // SAVING is set before the loader is assigned; onDestroy does not mark the loader
        // cancelled while status is SAVING.
        setStatus (PlaylistStatus.SAVING);
        loader = new PlaylistLoader (playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save (this, filename);
        } catch (IOException e) {
            e.printStackTrace ();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
            return;
        }
        setStatus (PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast (broadcastIntent);
    }
    
    /**
     * Updates the field first, then persists with commit, which writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            Editor editor = settings.edit ();
            if (editor != null) {
                editor.putString (PREFERENCE_STATUS, status.name ());
                editor.commit ();
            }
        }
    }
    
    /**
     * Reports the current status field, so callers set the failure status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError (final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent ();
        broadcastIntent.setAction (BROADCAST_ERROR);
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
        if (filename != null)
            broadcastIntent.putExtra (EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast (broadcastIntent);        
    }
    
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }
    
    /**
     * These read the persisted status, not the field, so they work without a service instance; a
     * finished job leaves its final status, e.g. SAVED after a save, which makes
     * isSavingOrExpanding false.
     */
    static boolean isExpanding (final ContextWrapper context) {
        return getStatus (context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;        
    }

    static boolean isSavingOrExpanding (final ContextWrapper context) {
        final PlaylistStatus status = getStatus (context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;        
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        broadcastManager = LocalBroadcastManager.getInstance (this);        
    }

    /**
     * Marks an unfinished loader cancelled unless a save is in progress, and calls cancel on an
     * unfinished expander.
     */
    @Override
    public void onDestroy () {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending () || loader.isRunning ()))
                loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending () || expander.isRunning ()))
            expander.cancel ();
        super.onDestroy ();
    }

    @Override
    protected void onHandleIntent (final Intent intent) {
        // A null intent is ignored; an unknown action passes every branch and does nothing.
        if (intent == null)
            return;
        final String action = intent.getAction ();
        if (INTENT_LOAD.equals (action)) {
            // Set before validation so isLoadingOrExpanding reports true for the whole load.
            setStatus (PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no max-age extra.
            final long maxAgeMillis = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);    // 1 day
            if (filename == null || "".equals (filename)) {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (filename, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist (filename, maxAgeMillis);
            // Checked after loadPlaylist returns, so a CANCEL received during the load turns the
            // outcome into CANCELLED_LOADING whatever was loaded.
            if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                broadcastError (filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction (BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                    broadcastManager.sendBroadcast (broadcastIntent);                    
                }
            }
            else {
                // Status here explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING when the loader failed without throwing.
                final Intent broadcastIntent = new Intent ();
                broadcastIntent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra (EXTRA_STATUS, status.name ());
                broadcastIntent.putExtra (EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast (broadcastIntent);                
            }
            return;
        }
        if (INTENT_EXPAND.equals (action)) {
            // Needs a playlist already in currentPlaylist from an earlier LOAD or from
            // setCurrentPlaylist; without one the job ends with ERROR_EXPANDING.
            setStatus (PlaylistStatus.EXPANDING);
            final Playlist startPlaylist = currentPlaylist;
            if (startPlaylist == null) {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }          
            Playlist expandedPlaylist = null;
            final String startPlaylistId = startPlaylist.playlistId;
            // A missing extra becomes 0, which is never a valid resource id, so getStringArray
            // below would throw Resources.NotFoundException.
            final int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            // Saving happens only when the extra asks for it and is skipped for an empty filename;
            // a null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals (filename) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, startPlaylistId);
                return;
            }            
            else if (startPlaylist != null) {
                final Resources resources = getResources ();
                if (resources != null) {
                    // The expander is seeded with the start playlist's id, title, folder, shuffle
                    // and repeat modes and class name, then given tracks built from the four
                    // string arrays.
                    expander = new PlaylistExpander (startPlaylist.playlistId, startPlaylist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray (filesResId);
                        final String[] titles = resources.getStringArray (titlesResId);
                        final String[] descriptions = resources.getStringArray (descriptionsResId);
                        final String[] trackTypes = resources.getStringArray (trackTypesResId);
                        expander.folder = startPlaylist.folder;
                        expander.shuffleMode = startPlaylist.shuffleMode;
                        expander.repeatMode = startPlaylist.repeatMode;
                        expander.className = startPlaylist.className;
                        expandedPlaylist =
                                expander.addTracks (files, titles, descriptions, trackTypes).build ();
                    }
                }
            }
            // Catches a cancel that reached the expander during addTracks or build, whether from
            // onStartCommand or onDestroy.
            if (expander != null && expander.isCancelled ()) {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, startPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                // Success path: status EXPANDED, AudioService notified, currentPlaylist replaced
                // before the broadcast, then the optional save, which moves status on to SAVING
                // and then SAVED or ERROR_SAVING.
                setStatus (PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded (expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent ();
                    broadcastIntent.setAction (BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra (EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast (broadcastIntent);                    
                }
                if (saveAfterExpanding)
                    savePlaylist (expandedPlaylist, filename);
            }
            else {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, startPlaylistId);
            }
            return;
        }
        if (INTENT_SAVE.equals (action)) {
            // Saves whatever currentPlaylist holds when this intent is handled, including a
            // playlist just produced by an earlier queued LOAD or EXPAND.
            setStatus (PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra (EXTRA_FILENAME);
            savePlaylist (playlist, filename);
            return;
        }
        // Nothing to do here: onStartCommand already acted on the cancel before this intent was
        // queued.
        if (INTENT_CANCEL.equals (action)) {
            return;
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
     * CANCEL can reach a load or expansion already running; every intent, CANCEL included, is
     * still passed to super and queued.
     */
    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId) {
        if (intent == null)
            return super.onStartCommand (intent, flags, startId);
        final String action = intent.getAction ();
        if (INTENT_CANCEL.equals (action)) {
            cancelled = true;
            if (loader != null)
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel ();
            stopSelf ();
        }
        return super.onStartCommand (intent, flags, startId);
    }
}

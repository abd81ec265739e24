package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * PlaylistManager implements functionality for retrieving playlists from
 * resources or files, and saving them into files.
 */
public class Audio524748_PlaylistManager extends IntentService {

    // Playlist currently loaded.
    private static Playlist currentPlaylist = null;

    // Loader (used to load a playlist from a file or save it to one).
    private volatile Playlist.PlaylistLoader loader = null;

    // Expander (used to expand a playlist from resource-defined parts).
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing here clears it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    // Current manager status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio524748_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio524748_PlaylistManager");
    }

    // Builds a start intent for starting the "load" action.
    static Intent createLoadIntent(Context ctx, String fname) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(
                "com.velrano.bdounIka3.Audio524748.PlaylistManager.action.LOAD",
                null, ctx, Audio524748_PlaylistManager.class);
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", fname);
        // A max age of 0 disables the staleness check when loading.
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Executes the LOAD action (runs in separate thread).
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                // Execute file load.
                long now = System.currentTimeMillis();
                // Another thread may cancel the loader meanwhile; the checks
                // below then skip the result.
                loader.load(this, filename);
                // If the load was cancelled or failed, p stays null and the status is left as
                // LOADING for the caller to report.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age of the file in milliseconds. For example, now 10,000 and modified 4,000
                    // gives 6,000, which passes the default limit of 86,400,000 (24 hours). A
                    // negative value means the modification time is in the future.
                    final long age = now - loader.timestamp;
                    // A maxAgeMillis of zero or less skips the check. createLoadIntent always
                    // passes 0.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The file is older than allowed (or dated in the future).
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent stores currentPlaylist
                        // and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    // Obtains the current status from shared prefs.
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The prefs name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences sp = ctx.getSharedPreferences(
                "com.velrano.bdounIka3.Audio524748.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String sk = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                ret = PlaylistStatus.valueOf(sk);
            }
        }
        return ret;
    }

    // Returns the prefix used by this class.
    public static String getPrefix() {

        // Action and broadcast names start with this prefix. Extra keys do not, because they lack
        // the Audio524748 part.
        return "com.velrano.bdounIka3.Audio524748.PlaylistManager.";
    }

    // Sets the current playlist (static)
    static void setCurrentPlaylist(Playlist pl) {

        currentPlaylist = pl;
    }

    // Saves current playlist to file.
    private void savePlaylist(Playlist p, String fname) {

        // A missing playlist or a null or empty name reports ERROR_SAVING without touching any
        // file.
        if (p == null || fname == null || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Write results to file.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return; // No loader to write results.
        }

        try {
            loader.save(this, fname);
            setStatus(PlaylistStatus.SAVED);

            // Signal success.
            Intent intent = new Intent();
            intent.setAction("com.velrano.bdounIka3.Audio524748.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", fname);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }
    }

    // Updates current status.
    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept in the field for onDestroy and broadcastError, and in shared prefs
        // for the static readers. commit() writes synchronously on the calling thread.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                "com.velrano.bdounIka3.Audio524748.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", newStatus.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String pid) {
        Intent intent = new Intent();
        intent.setAction("com.velrano.bdounIka3.Audio524748.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers set the error status before calling this. Filename
        // and playlist id are added only when non-null.
        intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", filename);
        }
        if (pid != null) {
            intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID", pid);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Returns the current playlist (static).
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These reflect the last persisted status, which outlives the service. Without a later
     * setStatus, it keeps the last value written.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before any onHandleIntent, so
        // the manager exists by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroys my component. Clean up resources.

        // If we're in the middle of saving the playlist, DO NOT CANCEL!
        // (thou shalt flush to disk).
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            // The state is set directly, and the running load sees it through isCancelled().
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // If we're expanding the playlist, cancel it.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs in a SEPARATE thread (not in UI thread!)
        if (intent == null) {
            // A null intent carries no action, so there is nothing to do.
            return;
        }
        final String action = intent.getAction();
        if ("com.velrano.bdounIka3.Audio524748.PlaylistManager.action.LOAD".equals(action)) {
            // 'Read playlist file' action.
            setStatus(PlaylistStatus.LOADING);
            String fname = intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra(
                    "com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (fname == null || "".equals(fname)) {
                // Need filename to read.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fname, null);
                return;
            }

            Playlist p = loadPlaylist(fname, maxAgeMillis);
            // Cancellation wins over a loaded result, so a playlist read after a cancel is
            // dropped.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // We have been cancelled; report that.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fname, null);
                return;
            }

            if (p != null) {
                // We got the playlist! Broadcast that the playlist is loaded now.
                Intent broadcast = new Intent();
                broadcast.setAction("com.velrano.bdounIka3.Audio524748.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = p;
                broadcast.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", fname);
                broadcast.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                // We failed to load the playlist. Signal that.
                Intent broadcast = new Intent();
                broadcast.setAction("com.velrano.bdounIka3.Audio524748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells why the playlist was not loaded.
                broadcast.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", fname);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if ("com.velrano.bdounIka3.Audio524748.PlaylistManager.action.EXPAND".equals(action)) {
            // 'Expand playlist' action.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            if (currentPlaylist != null) {
                String pid = currentPlaylist.playlistId;
                // A missing extra gives id 0, and getStringArray throws
                // Resources.NotFoundException for that id.
                int filesResId = intent.getIntExtra(
                        "com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descResId = intent.getIntExtra(
                        "com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra(
                        "com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAsFilename = intent.getStringExtra(
                        "com.velrano.bdounIka3.PlaylistManager.extra.FILENAME");
                // A null filename still counts as non-empty here. In that case the flag alone
                // decides, and savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(saveAsFilename) &&
                        intent.getBooleanExtra(
                                "com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                if (cancelled) { // Check if we've been cancelled.

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                    // Leave it. We are cancelled.
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Create the builder object.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId,
                                    currentPlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descResId);
                                String[] trackTypes = r.getStringArray(typesResId);
                                expander.folder = currentPlaylist.folder;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.className = currentPlaylist.className;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives during expansion is reported as CANCELLED_EXPANDING, and
                // no EXPANDED broadcast is sent.
                if (expander != null && expander.isCancelled()) {
                    // We've been cancelled while we were expanding the playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                // If we got the playlist, we're good! Otherwise, it's a failure.
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velrano.bdounIka3.Audio524748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcast.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // If we're to save the playlist after we expand it, do it now.
                    if (saveAfterExpand) {
                        // Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(p, saveAsFilename);
                    }
                } else {
                    // Error expanding playlist. Signal that.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else {
                // Error expanding playlist. Signal that.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.velrano.bdounIka3.Audio524748.PlaylistManager.action.SAVE".equals(action)) {
            // 'Save playlist' action.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME"));
        }
    }

    /**
     * Runs on the main thread before the intent is queued. Handling CANCEL here lets it reach the
     * loader and expander while the worker thread is still busy, instead of waiting behind the
     * running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handle "cancel" requests..
        if (intent != null &&
                "com.velrano.bdounIka3.Audio524748.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            cancelled = true;
            // Ensure file loader and playlist expander, if any, are cancelled.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued, but onHandleIntent matches no branch for it, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}

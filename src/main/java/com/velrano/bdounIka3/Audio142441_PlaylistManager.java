/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. Each action records a status in private shared preferences, so
 * other components can poll it through readStatus and the isXxx helpers without binding to the
 * service. A successful load or expand replaces the static playlist, and EXPAND and SAVE read that
 * same field as their input, so they need a prior LOAD or setLoadedPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the service and cancels any running loader or
 * expander.
 */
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

public class Audio142441_PlaylistManager
  extends IntentService
{
  private static final String PLAYLIST_LOADED = "com.velrano.bdounIka3.Audio142441.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_SAVED = "com.velrano.bdounIka3.Audio142441.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = "com.velrano.bdounIka3.Audio142441.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED = "com.velrano.bdounIka3.Audio142441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /**
   * Static so it is shared across service instances and with callers. A failed load or expand
   * leaves the previous value in place.
   */
  private static Playlist playlist;
  private LocalBroadcastManager broadcastManager;
  /**
   * The volatile fields below are written by onStartCommand and onDestroy on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * In-memory copy of the last status written. Broadcasts read this copy rather than the
   * preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio142441_PlaylistManager()
  {
    super("Audio142441_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check, because loadPlaylistFile checks age only for
   * positive values. An intent without the extra gets one day (86400000 ms) in onHandleIntent
   * instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.velrano.bdounIka3.Audio142441.PlaylistManager.action.LOAD", null, context, Audio142441_PlaylistManager.class);
    intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Null until a load or expand succeeds or setLoadedPlaylist is called.
   */
  static Playlist getLoadedPlaylist()
  {
    return playlist;
  }
  
  /**
   * These helpers read the persisted status, so they see the last status written by any instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    if (readStatus(context) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns null when the load is cancelled or failed, or the file is stale, missing or unreadable. Only the last
   * three set a status, so the first two leave it at LOADING.
   */
  private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
  {
    // Stored in the volatile field before loading so that a CANCEL arriving mid-load can reach
    // this loader.
    playlistFile = new Playlist.PlaylistLoader();
    if (playlistFile == null) {
      return null;
    }
    try
    {
      // The time is taken before loading, so the age is measured from when the load started.
      long now = System.currentTimeMillis();
      
      playlistFile.load(this, filename);
      if (playlistFile.isCancelled()) {
        return null;
      }
      if (playlistFile.isFailed()) {
        return null;
      }
      // A positive max age rejects files that are too old or dated in the future
      long fileAge = now - playlistFile.timestamp;
      // With a max age of 86400000 and a timestamp 90000000 ms before now, fileAge exceeds the
      // limit and the status becomes STALE.
      if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // AudioService hears about the playlist here, before onHandleIntent stores it in the static
      // field and broadcasts.
      Playlist loadedPlaylist = playlistFile.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(loadedPlaylist);
      return loadedPlaylist;
    }
    catch (FileNotFoundException e)
    {
      // This catch comes before the IOException catch because FileNotFoundException is a subclass
      // of it, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }
  
  /**
   * Shared prefix of the action and broadcast names. The extra keys use a different prefix.
   */
  public static String getPrefix()
  {
    return "com.velrano.bdounIka3.Audio142441.PlaylistManager.";
  }
  
  /**
   * A null or empty playlist or filename ends with ERROR_SAVING and an ERROR broadcast, and no
   * file is touched. On success the SAVED broadcast carries the filename.
   */
  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    
    // Stored in playlistFile so onDestroy can see it. While the status is SAVING, onDestroy leaves
    // it running, but a CANCEL in onStartCommand still marks it cancelled.
    playlistFile = new Playlist.PlaylistLoader(playlistToSave);
    if (playlistFile == null) {
      return;
    }
    try
    {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent playlistSavedIntent = new Intent();
      playlistSavedIntent.setAction(PLAYLIST_SAVED);
      playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      playlistSavedIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
  }
  
  /**
   * Lets callers seed the playlist that EXPAND and SAVE work on.
   */
  static void setLoadedPlaylist(Playlist loadedPlaylist)
  {
    playlist = loadedPlaylist;
  }
  
  /**
   * commit writes synchronously, so readStatus callers see the new status as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.velrano.bdounIka3.Audio142441.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("STATUS", newStatus.name());
        edit.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when no status has been stored. A stored string that is not a constant name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.velrano.bdounIka3.Audio142441.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Every failure uses the one ERROR action, and receivers tell failures apart by the STATUS
   * extra. That extra is the current status, so setStatus must be called first. The filename and
   * playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.velrano.bdounIka3.Audio142441.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers need this manager, and IntentService runs onCreate before any
    // onHandleIntent call.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Cancels an unfinished load by setting its state directly, except during a save. An
    // unfinished expansion is cancelled through its own cancel method.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
      playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((playlistBuilder != null) && ((playlistBuilder.isRunning()) || (playlistBuilder.isPending()))) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      if ("com.velrano.bdounIka3.Audio142441.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is set before validation so pollers see it at once.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.velrano.bdounIka3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
        // loadPlaylistFile returns null on cancel without setting a status, so cancellation is
        // detected here. The service flag, the loader's state, or an expander left cancelled by an
        // earlier EXPAND in this instance all count.
        if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced only on success.
            playlist = loadedPlaylist;
            playlistLoadedIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", filename);
            playlistLoadedIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
          }
        }
        else
        {
          // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
          // loader reported failure, since that path sets no status.
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
          playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistNotLoadedIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.STATUS", status.name());
          playlistNotLoadedIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        }
      }
      else if ("com.velrano.bdounIka3.Audio142441.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion starts from the playlist left by the last load or expand. It adds tracks and
        // copies the base playlist's settings.
        Playlist basicPlaylist = playlist;
        if (basicPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = basicPlaylist.playlistId;
        
        // The resource ids come from the caller and name four parallel string arrays of file
        // names, titles, descriptions and track types.
        int filesId = intent.getIntExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.velrano.bdounIka3.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.velrano.bdounIka3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesId = intent.getIntExtra("com.velrano.bdounIka3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME");
        
        // Both a true flag and a non-empty filename are required. A null filename still passes
        // this check, and savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velrano.bdounIka3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        
        Playlist expandedPlaylist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basicPlaylist.playlistId);
          return;
        }
        else if (basicPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Kept in the field so CANCEL or onDestroy can cancel the build while it runs. The
            // copy takes the id and title, then the folder, shuffle, repeat and className
            // settings.
            playlistBuilder = new Playlist.PlaylistExpander(basicPlaylist.playlistId, basicPlaylist.title);
            if (playlistBuilder != null)
            {
              String[] fileNames = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);
              
              Playlist.PlaylistExpander builder = playlistBuilder;
              builder.folder = basicPlaylist.folder;
              builder.shuffleMode = basicPlaylist.shuffleMode;
              builder.repeatMode = basicPlaylist.repeatMode;
              builder.className = basicPlaylist.className;
              
              expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked even when build returned a playlist, so a cancelled expansion is
        // never published.
        if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        else
        {
          // The order is: EXPANDED status, then AudioService is notified, then the static field is
          // replaced and broadcast, then the optional save moves the status to SAVING and then
          // SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlist = expandedPlaylist;
            playlistExpandedIntent.putExtra("com.velrano.bdounIka3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
          }
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        }
      }
      else if ("com.velrano.bdounIka3.Audio142441.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist validates the static playlist and sets SAVING again itself.
        setStatus(PlaylistStatus.SAVING);
        
        savePlaylist(playlist, intent.getStringExtra("com.velrano.bdounIka3.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.velrano.bdounIka3.Audio142441.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread while the worker may be inside onHandleIntent, so cancelling
    // here takes effect without waiting in the queue. The flag stays true for this instance, so
    // later LOAD or EXPAND intents it handles report cancellation. The intent still goes to super,
    // and onHandleIntent ignores it.
    if ((intent != null) && ("com.velrano.bdounIka3.Audio142441.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

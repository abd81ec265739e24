/*
 * Robolectric tests drive the Audio142437 screen end to end against the AudioService held by a
 * ServiceHost. Each test clears the playlist manager's current playlist, launches the screen
 * through its launcher intent, and waits until the list shows three rows. It then acts through row
 * taps, context menus, the options menu, the indicators and the seek bar, and checks both the
 * visible views and the service's state. The fields host, service, controller and screen are set
 * anew for each test, and the view helpers read whatever screen the last open call produced. The
 * dialog helpers always act on ShadowDialog's latest dialog.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the screen Audio142437 does, run from its launcher entry as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio142437Test {

    /**
     * Titles in list order; rows are indexed 0 to 2 by this order throughout, and row 2, "Talk
     * Radio", is the live stream, which the streaming, alarm and figures checks rely on.
     */
    private static final List<String> TITLES = Arrays.asList("Talk of the Day", "Morning Bell", "Talk Radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audio142437> controller;
    private Audio142437 screen;

    @Before
    public void setUp() {
        // Clearing the current playlist before each test keeps a playlist left by an earlier test
        // from reaching the next one.
        Audio142437_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(app);
        // The same service instance is queried and driven directly by the assertions, so its state
        // is what the screen's controls are checked against.
        service = host.service(AudioService.class);
    }

    /**
     * Extras are merged into the launcher intent. setup() runs the activity through its start-up,
     * the wait ends once three rows are laid out, and the extra host time lets binding and any
     * autostart settle before assertions.
     */
    private Audio142437 open(Intent extras) throws Exception {
        Intent intent = ScreenStart.launcherIntent("Audio142437");
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(Audio142437.class, intent).setup();
        screen = controller.get();
        // rows() only sees laid-out children, so this waits for the playlist to arrive and be
        // bound to views, not merely loaded.
        until(() -> rows().size() == 3);
        host.run(200);
        return screen;
    }

    /** Opened from the playback notification, so that nothing starts on its own. */
    private Audio142437 openQuietly() throws Exception {
        // The "fromNotification" extra is what the tests use to keep playback stopped on open;
        // playsATappedRow checks that the service is still stopped.
        return open(new Intent().putExtra("fromNotification", true));
    }

    private void until(BooleanSupplier done) throws Exception {
        // Every wait in this class shares the 10000 limit passed to the host here.
        host.runUntil(done, 10000);
    }

    private List<String> rows() {
        // Only attached child views are read, so this lists the rows on screen rather than the
        // adapter's whole contents; with three tracks, all of them are shown.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Host time after the click lets the service react before the caller asserts on it or on
        // the views it updates.
        host.run(100);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int row, int entry) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press is expected to open an AlertDialog whose list items are MenuItems.
        // Entries are matched by title against the string resource, and idling the main looper
        // lets the chosen entry's handler run. If no title matches, an AssertionError names the
        // missing entry.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(entry));
    }

    /** Closes the track info dialog; removed, as Robolectric prepares a managed dialog only when it creates it. */
    private void closeTrackInfo() {
        // Dialog id 2 is the track info dialog, the same id that
        // keepsItsStateAcrossAConfigurationChange shows again after recreation.
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    /** The track info dialog once shown: its title, artist, album, year, figures and description, "-" where hidden. */
    private List<String> trackInfo() throws Exception {
        // A dialog can be the latest yet not showing, or not yet hold its content, so all three
        // conditions are awaited before reading it.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<String>();
        // The six views are read in this fixed order, so index 4 is always the stream figures. A
        // file track shows "-" there because that view is hidden, as the asset test expects.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            // A hidden view reports "-" rather than its stale text, so the tests check visibility
            // and content together.
            shown.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-");
        }
        return shown;
    }

    private Intent nextStartedService() {
        // getNextStartedService consumes the intent, so successive calls walk through the started
        // services, and the last check in the ringtone test relies on it returning null once none
        // are left.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensWithItsTracksExpandedFirstAndLoadedFromItsFileAfter() throws Exception {
        // Opened without extras, so the launcher path autostarts the first track.
        open(null);
        assertEquals("Talk Tracks", screen.getTitle().toString());
        assertEquals(TITLES, rows());
        // Opened from the launcher, the first track starts once the service is bound.
        assertTrue(service.isPlaying());
        assertEquals("Talk of the Day", text(R.id.track_title));
        // The screen is torn down and given host time before the saved file is edited, so the
        // second open has to read the file rather than reuse the first screen.
        controller.pause().stop().destroy();
        host.run(200);

        // Load, rename item 1 and save back under the same file name; the reopened list showing
        // "Morning Bell (saved)" proves the rows come from that file.
        Playlist.PlaylistLoader file = new Playlist.PlaylistLoader();
        file.load(app, "Audio142437_playlist.json");
        Playlist saved = file.toPlaylist(app);
        saved.getItem(1).title = "Morning Bell (saved)";
        new Playlist.PlaylistLoader(saved).save(app, "Audio142437_playlist.json");
        openQuietly();
        assertEquals(Arrays.asList("Talk of the Day", "Morning Bell (saved)", "Talk Radio"), rows());
    }

    @Test
    public void playsATappedRowAndFollowsTheControlsAndTheSeekBar() throws Exception {
        openQuietly();
        // The quiet open leaves the service stopped until a row is tapped.
        assertTrue(service.isStopped());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run(200);
        assertEquals("Morning Bell", service.getCurrentItem().title);
        assertEquals("Morning Bell", text(R.id.track_title));
        // The total time shows as minutes and seconds, so this track runs three whole seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Talk Radio", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Bell", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and progress 1500. The service's
        // position must reach at least 1500, and the label shows "0:01" because the whole seconds
        // of 1500 give 1.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run(100);
        assertTrue(service.getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        openQuietly();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The colour filter in the off state is kept as the reference: turning shuffle on must
        // change it, and turning it off must restore it.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(off, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        // Each click advances the repeat mode one step, ONE_TRACK, then ALL_TRACKS, then OFF, with
        // a matching toast at each step.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        // A fourth click wraps back to ONE_TRACK, checked here through the icon's resource.
        click(R.id.indicator_repeat);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The menu sets both modes directly, and onPrepareOptionsMenu must mark the chosen items
        // as checked.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked() && menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The modes are kept for the next start.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.velrano.bdounIka3.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() throws Exception {
        open(null);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text uses the track started on launch.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Talk of the Day", share.getStringExtra(Intent.EXTRA_TEXT));

        // Stopping resets the current time label to "0:00", and with nothing playing, the
        // go-to-current-track item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run(100);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // peek leaves the intent in place. Refresh starts the playlist manager's EXPAND action,
        // and the status reads SAVED once the host has run.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run(500);
        assertEquals(PlaylistStatus.SAVED, Audio142437_PlaylistManager.readStatus(screen));
        assertEquals(TITLES, rows());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndALiveStreamsFigures() throws Exception {
        // The transform keys file descriptors as "asset@" plus their offset, so metadata
        // registered under talk.wav's asset offset is what the retriever returns when the screen
        // reads that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource talk = DataSource.toDataSource("asset@" + app.getAssets().openFd("audio/talk.wav").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(talk, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(talk, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        ShadowMediaMetadataRetriever.addMetadata(talk, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        openQuietly();
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Talk of the Day", "Ann Lee", "Talks", "2019", "-", "A short spoken piece"), trackInfo());
        closeTrackInfo();

        // The server is stopped in finally, so a failed assertion still releases it.
        RadioServer radio = RadioServer.start();
        try {
            contextMenu(2, R.string.audio_context_menu_track_info);
            List<String> shown = trackInfo();
            String nl = System.getProperty("line.separator");
            // For a live stream, the title line holds the track title, a blank line, then the
            // title the server reports.
            assertEquals("Talk Radio" + nl + nl + RadioServer.TITLE, shown.get(0));
            // The listener count varies between runs, so only the start and the end of the figures
            // text are compared.
            assertTrue(shown.get(4), shown.get(4).startsWith("Stream is online" + nl + "Listeners: "));
            assertTrue(shown.get(4), shown.get(4).endsWith(nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps"));
        } finally {
            radio.stop();
        }
    }

    @Test
    public void aLiveStreamWithoutFiguresIsNotAskedAgain() throws Exception {
        // Row 2 is asked first with no server running, so no figures come back.
        openQuietly();
        // No station is on air: the info shows without figures.
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Talk Radio", "-", "-", "-", "-", "The live talk stream"), trackInfo());
        closeTrackInfo();

        // Even with a server now on air, index 4 stays "-", showing that a stream which gave no
        // figures is not queried again.
        RadioServer radio = RadioServer.start();
        try {
            contextMenu(2, R.string.audio_context_menu_track_info);
            assertEquals("-", trackInfo().get(4));
        } finally {
            radio.stop();
        }
    }

    @Test
    public void setsATrackAsASoundThroughThePermissionRoundTrips() throws Exception {
        // Storage is mounted and the write-settings op is errored, so the first request has to go
        // through the settings screen before storage is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openQuietly();

        // First the user lets the app change system settings, then write to storage.
        contextMenu(1, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings request must target the app's own package.
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.velrano.bdounIka3", settings.getDataString());
        // The op is allowed before the result is delivered. The result code passed is 0, so going
        // on to the storage request depends on the op itself.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // Storage is requested with code 1, and the grant is delivered by hand because Robolectric
        // does not answer permission requests.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The started SetRingtoneService carries the tapped item, the "audio" folder and the
        // ringtone type.
        Intent set = nextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Morning Bell", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("audio", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));

        // With both granted, the sound is set at once.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // With both permissions held, the notification sound starts the service at once, without
        // any prompt.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        // The live stream is refused as an alarm sound, with a toast.
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm request stops at a toast, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("No storage is available to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedService());
    }

    @Test
    public void sharesATrackFromItsContextMenu() throws Exception {
        openQuietly();
        contextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() throws Exception {
        // AutoPlayTrack holds the row index to start, 2 here, which is the stream.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Talk Radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());
        // re-created, the screen does not play its launch track again
        service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
        controller.recreate();
        screen = controller.get();
        host.run(300);
        assertTrue(service.isStopped());
    }

    @Test
    public void aFreshLaunchLeavesTheTrackThatPlaysAloneWhenTheServiceConnectsLate() throws Exception {
        openQuietly();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run(200);
        controller.pause().stop().destroy();
        // the phone connects the next screen to the service only after its list has loaded
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        open(null);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(null, service.onBind(new Intent()));
        host.run(100);
        assertEquals("Morning Bell", service.getCurrentItem().title);
    }

    @Test
    public void keepsItsStateAcrossAConfigurationChange() throws Exception {
        open(null);
        // Track info for row 1 and a pause are set up before recreation, so both must survive it.
        contextMenu(1, R.string.audio_context_menu_track_info);
        trackInfo();
        click(R.id.pause);
        controller.recreate();
        screen = controller.get();
        host.run(300);
        // Android shows the managed dialog again from the state kept; Robolectric leaves that to the test.
        screen.showDialog(2);
        // Restored without starting playback again, with the dialog and the title it showed.
        assertTrue(service.isPaused());
        assertEquals("Talk of the Day", text(R.id.track_title));
        // The dialog keeps the track it was opened for, Morning Bell, while the title bar still
        // shows Talk of the Day.
        assertEquals(Arrays.asList("Morning Bell", "-", "-", "-", "-", "A bright morning tone"), trackInfo());
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSayThereIsNone() throws Exception {
        // Built without waiting or running the host, so the playlist manager has not answered yet.
        screen = Robolectric.buildActivity(Audio142437.class, ScreenStart.launcherIntent("Audio142437")).setup().get();
        // The playlist manager has not answered yet.
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes the next assertion come from the prev button alone.
        ShadowToast.reset();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }
}

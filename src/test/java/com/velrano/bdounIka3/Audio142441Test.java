/*
 * Robolectric tests that start the Audio142441 screen from its launcher intent and check it
 * against an AudioService run by ServiceHost. Each test opens the screen through open, which
 * builds the activity and runs the host until the recycler shows three rows. The helpers then read
 * rows, click views or pick menu entries, and run the host briefly so the service calls and screen
 * updates a click causes take place before the asserts. setUp clears the playlist manager's static
 * playlist and builds a fresh host and service. tearDown tears down whatever controller holds, so
 * each test must assign it.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What Audio142441 does, each run from its launcher entry, with the services run by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio142441Test {

    /**
     * Expected row titles in list order; rows() is compared against the whole list, so order and
     * count both matter.
     */
    private static final List<String> TITLES = Arrays.asList("Radio Intro", "Radio Outro", "Station Live");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built anew in setUp so no playback or mode state carries over from an earlier test.
     */
    private ServiceHost host;
    /**
     * The AudioService instance the asserts read for playing, paused, position and modes.
     */
    private AudioService service;
    /**
     * Set by open or by a test directly; open overwrites it, so a test that opens twice destroys
     * the first screen itself.
     */
    private ActivityController<Audio142441> controller;
    /**
     * Re-read after controller.recreate(), since recreating yields a new activity instance.
     */
    private Audio142441 screen;

    /**
     * The static playlist is cleared before the host is built, so the new screen starts without a
     * playlist left by a previous test.
     */
    @Before
    public void setUp() {
        // The manager's hand-off outlives a test.
        Audio142441_PlaylistManager.setLoadedPlaylist(null);
        host = new ServiceHost(app);
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // A screen left running keeps drawing into the next test's clock.
        controller.pause().stop().destroy();
    }

    /**
     * ScreenStart's intent for this screen's launcher entry; tests add extras such as
     * fromNotification or AutoPlayTrack to it.
     */
    private Intent launcher() {
        return ScreenStart.launcherIntent("Audio142441");
    }

    /** Starts the screen and runs the host until its list shows the tracks. */
    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so the screen is already
        // asking for its playlist when this returns.
        controller = Robolectric.buildActivity(Audio142441.class, intent).setup();
        screen = controller.get();
        // rows() lays the list out on each call, so the count follows the adapter once the loaded
        // tracks arrive.
        until(() -> rows().size() == 3);
    }

    private void until(BooleanSupplier done) throws Exception {
        // Keeps running the host until done holds or the limit of 5000 passed here is reached.
        host.runUntil(done, 5000);
    }

    /**
     * RecyclerView makes child views only during layout, so the list is measured and laid out at
     * exactly 480 by 800 first; only rows that fit become children, and all three do.
     */
    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int index) {
        // Called for its layout side effect only, so getChildAt returns a bound child; index is a
        // child position, which matches the adapter position while the list is unscrolled.
        rows();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // The host runs briefly afterwards so the service work and the screen updates the click
        // starts are finished before the caller asserts.
        screen.findViewById(id).performClick();
        host.run(20);
    }

    private void menu(int id) throws Exception {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.run(20);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int index, String entry) {
        row(index).performLongClick();
        // The long press shows the context menu as a platform AlertDialog, which is the latest
        // dialog at this point.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their toString text, which for these items is the shown
            // title.
            if (items.getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // No entry with that title exists, so the test fails with the entry's name.
        throw new AssertionError("No entry " + entry);
    }

    /** The track info dialog once it shows. */
    private Dialog trackInfo() throws Exception {
        // The info dialog is a support-library AlertDialog, which keeps this wait from being met
        // by the platform context menu dialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private SharedPreferences modes() {
        // The preferences file where the screen keeps PLAYLIST_MODE and REPEAT_MODE, both stored
        // as enum names.
        return app.getSharedPreferences("com.velrano.bdounIka3.AudioActivity", Activity.MODE_PRIVATE);
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package; MODE_ERRORED makes the screen
        // treat the right as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private Intent nextStartedService() {
        // Consumes the oldest started service intent, so each call returns the next one and null
        // once none are left.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void opensWithItsTitleAndTracksExpandedFirstThenLoadedFromItsFile() throws Exception {
        open(launcher());
        assertEquals("Radio Tracks", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(TITLES, rows());
        // The file the screen writes its playlist to after loading; the test waits for it to
        // appear.
        File saved = new File(app.getFilesDir(), "Audio142441_playlist.json");
        until(saved::exists);
        // Stopping saves the playlist again.
        List<Intent> saves = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.velrano.bdounIka3.Audio142441.PlaylistManager.broadcast.PLAYLIST_SAVED");
        // With CATEGORY_DEFAULT in the filter, a saved broadcast that carries that category still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saves.add(intent);
            }
        }, filter);
        // Destroying the screen writes the playlist again, which sends the broadcast the receiver
        // counts.
        controller.pause().stop().destroy();
        until(() -> !saves.isEmpty());

        // The next start shows what the file holds.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Edits one title in the saved JSON; the next start showing the edited title shows it read
        // the file rather than its built-in list.
        Files.write(saved.toPath(), json.replace("Radio Outro", "Radio Outro (saved)").getBytes(StandardCharsets.UTF_8));
        open(launcher());
        assertEquals("Radio Outro (saved)", rows().get(1));
    }

    @Test
    public void playsATappedRowAndFollowsTheButtonsSeekBarAndTimes() throws Exception {
        open(launcher());
        row(1).performClick();
        until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        until(() -> text(R.id.track_title).equals("Radio Outro"));
        // The track lasts 3000 ms, so the total reads 0:03 and the seek bar's maximum is 3000.
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // Moving the main looper clock by 1000 ms lets the position updates run, so the current
        // time reads 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        // A user change to 2000 seeks the service; dividing the position by 1000 lets a few ms of
        // drift still give 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(20);
        assertEquals(2, service.getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));

        // Pausing hides pause and shows play; playing swaps them back and keeps the same track at
        // index 1.
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Next goes from index 1 to 2; two previous presses then go from 2 back to 0 while
        // playback continues.
        click(R.id.next);
        until(() -> text(R.id.track_title).equals("Station Live"));
        click(R.id.prev);
        click(R.id.prev);
        until(() -> text(R.id.track_title).equals("Radio Intro"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        open(launcher());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's filter in the off state; switching shuffle on and off again must
        // return to it.
        Object inactive = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(inactive, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(inactive, shuffle.getColorFilter());

        // Starting from OFF, each click on the repeat indicator moves one step through this cycle
        // and back to OFF; ALL_TRACKS and OFF share one icon, so only ONE_TRACK changes the
        // drawable.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < cycle.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(cycle[i], service.getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // Menu items set the modes directly, not as a step in the cycle, and shuffle is written to
        // the preferences.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The menu is rebuilt so its checked states come from the current modes.
        screen.supportInvalidateOptionsMenu();
        host.run(20);
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsGoesToCurrentAndRefreshes() throws Exception {
        open(launcher());
        // Share needs a current track, so the test waits for the service to prepare one; the track
        // is prepared but not playing, which is why going to it reports that none plays.
        until(service::isPrepared);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio Intro", share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the shown title to an empty string.
        assertEquals("", text(R.id.track_title));

        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        options.performIdentifierAction(R.id.refresh, 0);
        // While refreshing, the refresh item shows its action view; it collapses once the reload
        // ends, and the same three titles come back.
        assertTrue(options.findItem(R.id.refresh).isActionViewExpanded());
        until(() -> !options.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(TITLES, rows());
    }

    @Test
    public void trackInfoShowsAnAssetsTitleAndDescription() throws Exception {
        open(launcher());
        contextMenu(0, "Track info");
        Dialog info = trackInfo();
        assertEquals("Radio Intro", text(info, R.id.title_text));
        assertEquals("The station opening tone", text(info, R.id.description_text));
        // An asset track has no stream figures and no artist tag, so both of those parts stay
        // hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void trackInfoShowsTheLiveStreamsListenerFigures() throws Exception {
        // The radio server starts before the screen opens, so the status request for the live
        // track reaches it; stop in finally frees it for other tests.
        RadioServer radio = RadioServer.start();
        try {
            open(launcher());
            contextMenu(2, "Track info");
            Dialog info = trackInfo();
            String nl = System.getProperty("line.separator");
            // The title joins the track name, two platform line separators and the stream title
            // the server reports.
            assertEquals("Station Live" + nl + nl + RadioServer.TITLE, text(info, R.id.title_text));
            String figures = text(info, R.id.shoutcast_text);
            assertTrue(figures, figures.startsWith("Stream is online" + nl + "Listeners: "));
            assertTrue(figures, figures.contains("Max listeners: 32"));
        } finally {
            radio.stop();
        }
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() throws Exception {
        // Storage is mounted and the write-settings right is refused, so picking a sound first
        // asks to open system settings.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open(launcher());
        contextMenu(0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20);
        // The positive button starts the manage-write-settings screen for this package for a
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.velrano.bdounIka3", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // With the right now allowed, the returned result makes the screen request storage
        // permission with request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test delivers the grant result itself, which makes the screen start the service that
        // sets the sound.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        // SetRingtoneService receives the row's item, the asset folder audio and the ringtone
        // type.
        Intent set = nextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Radio Intro", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("audio", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));
    }

    @Test
    public void setsNotificationAndAlarmSoundsOnceAllowedButNoLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(launcher());
        // Asked before and declined: the storage request follows the rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(1, "Set as notification sound");
        android.support.v7.app.AlertDialog why = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Saving a sound needs permission to write to storage.",
                ((TextView) why.findViewById(android.R.id.message)).getText().toString());
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage granted, the alarm sound starts the service straight away, without a
        // dialog.
        contextMenu(0, "Set as alarm sound");
        Intent set = nextStartedService();
        assertEquals("Radio Intro", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

        // A live stream is refused with a toast; null here also shows the alarm intent above was
        // the only start, since nextStartedService consumed it.
        contextMenu(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedService());
    }

    @Test
    public void sharesATrackFromItsRow() throws Exception {
        open(launcher());
        contextMenu(2, "Share track");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text for a live row ends with the stream's address.
        assertEquals("Listening to Station Live http://127.0.0.1:18000/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launchExtrasChooseTheTrackOrKeepFromAutoPlay() throws Exception {
        // A launch from the notification starts nothing; the service stays stopped and the title
        // reads No track.
        open(launcher().putExtra("fromNotification", true));
        host.run(100);
        assertTrue(service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // Destroyed here because open replaces controller, and tearDown only closes the last one.
        controller.pause().stop().destroy();

        // AutoPlayTrack picks the track played on launch, here index 2.
        open(launcher().putExtra("AutoPlayTrack", 2));
        until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 2);
        assertEquals("Station Live", text(R.id.track_title));
        // re-created, the screen does not play its launch track again
        service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
        controller.recreate();
        screen = controller.get();
        host.run(300);
        // Still stopped 300 host units after recreating, so the launch track was not played again.
        assertTrue(service.isStopped());
    }

    @Test
    public void aFreshLaunchLeavesTheTrackThatPlaysAloneWhenTheServiceConnectsLate() throws Exception {
        open(launcher().putExtra("fromNotification", true));
        row(1).performClick();
        until(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        controller.pause().stop().destroy();
        // the phone connects the next screen to the service only after its list has loaded
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        open(launcher());
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(null, service.onBind(new Intent()));
        host.run(100);
        // The fresh launch keeps the track already playing at index 1 rather than starting its
        // own.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void keepsTheTrackInfoDialogAndTitleAcrossAConfigurationChange() throws Exception {
        open(launcher());
        // The screen's own launch track, index 0, shows before the info dialog opens for row 1.
        until(() -> text(R.id.track_title).equals("Radio Intro"));
        contextMenu(1, "Track info");
        assertEquals("Radio Outro", text(trackInfo(), R.id.title_text));

        // After recreating, the info dialog still describes row 1, and the player keeps index 0.
        controller.recreate();
        screen = controller.get();
        until(() -> rows().size() == 3);
        Dialog info = trackInfo();
        assertEquals("Radio Outro", text(info, R.id.title_text));
        assertEquals("The station closing tune", text(info, R.id.description_text));
        assertEquals("Radio Intro", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void previousAndNextWithoutAPlaylistSaySo() throws Exception {
        // Before the manager has answered, the screen has no playlist.
        controller = Robolectric.buildActivity(Audio142441.class, launcher()).setup();
        screen = controller.get();
        // Clicked without running the host, so the playlist manager has not answered yet.
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlaying());
    }
}

/*
 * Robolectric tests of the Audio142431 screen, started from its launcher intent with the three
 * tracks in TITLES and the AudioService from a ServiceHost. setUp clears the static current
 * playlist, builds the host and keeps the service in a field. open fills controller and screen,
 * which every helper reads, and tearDown destroys a screen that is still alive and then the
 * service. Tests act through rows, buttons, the options menu and context menus. They then poll
 * with waitFor until the service or the views reach the expected state.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** What screen Audio142431 does, started from its launcher entry with the services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio142431Test {

    /**
     * The row titles in playlist order, as the built-in list expands.
     */
    private static final List<String> TITLES = Arrays.asList("Evening Calm", "Night Talk", "Evening Radio");

    private Application app;
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audio142431> controller;
    private Audio142431 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio142431_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(app);
        // Taken once, so every helper and assert reads this same instance.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // A test that called close has already destroyed the screen, so it is destroyed here only
        // when still alive; the service is destroyed after it.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
    }

    private Intent launcher() {
        return ScreenStart.launcherIntent("Audio142431");
    }

    /** Starts the screen and waits until its list shows. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio142431.class, intent).setup();
        screen = controller.get();
        // Waits only for the three rows, not for playback, so tests that need a track playing wait
        // for it themselves.
        waitFor(() -> rowTitles().size() == 3);
    }

    private void close() throws Exception {
        controller.pause().stop().destroy();
        // Lets the work that follows the destroy run before the next step.
        host.run(100);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        host.runUntil(condition, 10000);
    }

    private List<String> rowTitles() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // Looks the row up by adapter position rather than by child index.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run(50);
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void contextItem(int position, int title) throws Exception {
        // Here the context menu opens as an AlertDialog list whose entries are the MenuItems. The
        // entry is clicked through that list, and the main looper is idled so the selection is
        // handled before returning.
        assertTrue(row(position).showContextMenu());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no context menu entry " + screen.getString(title));
    }

    private String sharedText() {
        // Takes the next started activity, so each call uses up one share.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A text of the track info dialog, once it shows. */
    private TextView infoText(int id) throws Exception {
        // Polls until the latest dialog is showing and holds the view.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The shuffle and repeat modes the screens keep. */
    private SharedPreferences modes() {
        // PLAYLIST_MODE and REPEAT_MODE are kept here under their enum names.
        return app.getSharedPreferences("com.velrano.bdounIka3.AudioActivity", 0);
    }

    private boolean playing(String title) {
        // Playing alone is not enough; the now-playing text must match as well, so a wait ends on
        // the right track.
        return service.isPlaying() && title.equals(service.getNowPlayingText());
    }

    @Test
    public void opensExpandedFromItsArraysThenFromItsSavedFileAndRefreshExpandsAgain() throws Exception {
        open(launcher());
        assertEquals("Evening Tracks", screen.getTitle().toString());
        assertEquals(TITLES, rowTitles());
        // Waited for while the screen is still open, so the saved copy exists before it is edited.
        File saved = new File(app.getFilesDir(), "Audio142431_playlist.json");
        waitFor(saved::exists);
        close();

        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the saved file changes, so seeing Saved Talk shows the list was loaded from that
        // file.
        Files.write(saved.toPath(), json.replace("Night Talk", "Saved Talk").getBytes(StandardCharsets.UTF_8));
        open(launcher());
        waitFor(() -> rowTitles().contains("Saved Talk"));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Refresh rebuilds from the built-in list, so the edit is gone.
        waitFor(() -> rowTitles().equals(TITLES));
    }

    @Test
    public void tappedRowPlaysAndTheButtonsAndSeekBarControlIt() throws Exception {
        open(launcher().putExtra("fromNotification", true));
        assertTrue(service.isStopped());
        // While stopped, the title line shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        row(1).performClick();
        waitFor(() -> playing("Night Talk"));
        // The extra run lets the screen show what the service now plays.
        host.run(50);
        assertEquals("Night Talk", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        // The play button is hidden while a track plays and shows again once it is paused.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        waitFor(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        waitFor(() -> playing("Night Talk"));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(50);
        // At least 2000, since playback goes on after the seek.
        assertTrue(service.getPosition() >= 2000);
        // Any position from 2000 to 2999 ms shows as 0:02.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        waitFor(() -> playing("Evening Radio"));
        click(R.id.prev);
        waitFor(() -> playing("Night Talk"));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        open(launcher());
        // The modes are passed on to the service, so it must hold a playlist first.
        waitFor(() -> service.getPlaylist() != null);

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // ONE_TRACK shows the repeat-one icon; the ALL_TRACKS pick below switches to the plain
        // repeat icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // shuffle_mode_off returns to SEQUENTIAL, while REPEAT_MODE keeps the ALL_TRACKS set from
        // the menu.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void optionsMenuSharesWhatPlaysGoesToCurrentTrackAndStops() throws Exception {
        open(launcher());
        // A plain launch plays the first track by itself.
        waitFor(() -> playing("Evening Calm"));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // The share text names the playing track.
        assertEquals("Listening to Evening Calm", sharedText());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        waitFor(service::isStopped);
        // Once stopped, the play button shows again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsAnAssetsTextsAndTheLiveStreamsListenerFigures() throws Exception {
        open(launcher().putExtra("fromNotification", true));
        // The first row is an asset, so its dialog has a title and a description but no listener
        // figures.
        contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Evening Calm", infoText(R.id.title_text).getText().toString());
        assertEquals("A quiet tune for the evening", infoText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        // Dismissed, then removed below, so that the next showing is built anew for the stream
        // row.
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; a phone prepares it each time.
        screen.removeDialog(2);

        // The third item's uri is pointed at this server's port, so the info lookup for that row
        // reaches it.
        RadioServer radio = RadioServer.start(0);
        try {
            ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                    "http://127.0.0.1:" + radio.getPort() + "/";
            contextItem(2, R.string.audio_context_menu_track_info);
            TextView figures = infoText(R.id.shoutcast_text);
            // The figures text doubles as the failure message, so a failure shows what came back.
            assertTrue(figures.getText().toString(), figures.getText().toString().startsWith("Stream is online"));
            assertTrue(figures.getText().toString().contains("Max listeners: 32"));
            assertTrue(infoText(R.id.title_text).getText().toString().endsWith(RadioServer.TITLE));
        } finally {
            // Stopped in finally, so a failure still frees the port.
            radio.stop();
        }
    }

    @Test
    public void setsSoundsThroughTheWriteSettingsAndStoragePermissionRoundTrips() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied through AppOps, so canWrite is false and the first pick asks
        // for that grant.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open(launcher().putExtra("fromNotification", true));
        assertFalse(Settings.System.canWrite(screen));

        contextItem(0, R.string.audio_context_menu_ringtone);
        // The prompt is a support AlertDialog, unlike the platform AlertDialog that the context
        // menu uses.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package through its package: URI.
        assertEquals("package:com.velrano.bdounIka3", settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Back with the grant allowed, the screen asks for storage with request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // With storage granted, the service is started as a ringtone for the row the flow began
        // with.
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Evening Calm", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);

        // Both allowed now: the other kinds go straight to the service; a live stream is refused.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        // The notification sound for row 1 goes straight to the service.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        // Row 2 is the live stream, so it is refused with a toast.
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesTheTrack() throws Exception {
        open(launcher().putExtra("fromNotification", true));
        contextItem(1, R.string.audio_context_menu_share);
        // For an asset, the share text carries only the title.
        assertEquals("Listening to Night Talk", sharedText());
    }

    @Test
    public void launchExtrasPickTheTrackToPlayOrNone() throws Exception {
        // AutoPlayTrack 1 plays the second track, Night Talk.
        open(launcher().putExtra("AutoPlayTrack", 1));
        waitFor(() -> playing("Night Talk"));
        close();
        // Stops playback through an explicit start intent that carries the service's stop action.
        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        waitFor(service::isStopped);

        open(launcher().putExtra("fromNotification", true));
        // Runs long enough that any start caused by the launch would have shown.
        host.run(300);
        assertTrue(service.isStopped());
        close();
        // re-created, the screen does not play its launch track again
        open(launcher().putExtra("AutoPlayTrack", 1));
        waitFor(() -> playing("Night Talk"));
        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        waitFor(service::isStopped);
        // recreate keeps the intent with its extra, yet playback stays stopped.
        controller.recreate();
        screen = controller.get();
        host.run(300);
        assertTrue(service.isStopped());
    }

    @Test
    public void aFreshLaunchLeavesTheTrackThatPlaysAloneWhenTheServiceConnectsLate() throws Exception {
        open(launcher().putExtra("fromNotification", true));
        // Plays the second track by tap.
        row(1).performClick();
        waitFor(() -> playing("Night Talk"));
        close();
        // the phone connects the next screen to the service only after its list has loaded
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        open(launcher());
        // Hands the first registered connection the binder that the service returns.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(null, service.onBind(new Intent()));
        host.run(100);
        // Night Talk keeps playing; the fresh launch does not switch to the first track.
        assertTrue(playing("Night Talk"));
    }

    @Test
    public void keepsTitleAndTrackInfoAcrossAConfigurationChange() throws Exception {
        open(launcher().putExtra("fromNotification", true));
        row(1).performClick();
        waitFor(() -> playing("Night Talk"));
        // Info is opened for row 0 while row 1 plays, so the kept info fields can be told apart
        // from the playing title.
        contextItem(0, R.string.audio_context_menu_track_info);
        infoText(R.id.title_text);

        controller.recreate();
        screen = controller.get();
        host.run(300);
        assertEquals("Night Talk", text(R.id.track_title));
        // Robolectric does not bring managed dialogs back; the info they show is kept.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Evening Calm", screen.infoTitle);
        assertEquals("A quiet tune for the evening", screen.infoDescription);
        assertTrue(playing("Night Talk"));
    }

    @Test
    public void nextAndPreviousWithoutAPlaylistSaySoAndWithAnotherListActiveMoveOnlyTheCursor() throws Exception {
        // A manager still loading from before: the screen waits for it and has no list yet.
        app.getSharedPreferences("com.velrano.bdounIka3.Audio142431.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        // commit writes at once, so the screen built here reads STATUS as LOADING.
        controller = Robolectric.buildActivity(Audio142431.class, launcher()).setup();
        screen = controller.get();
        // The run lets the screen settle without a list, so next and prev can only toast.
        host.run(300);
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        close();

        // Clearing the manager's preferences lets the next open load the list.
        app.getSharedPreferences("com.velrano.bdounIka3.Audio142431.PlaylistManager", 0).edit().clear().commit();
        open(launcher().putExtra("fromNotification", true));
        // Gives the service a one-track playlist of its own, apart from the screen's list.
        service.setPlaylist(new Playlist("other", Arrays.asList(new AudioItem("Other", "morning.wav", "", AudioItem.StreamType.parse("asset")))));
        click(R.id.next);
        // next leaves the service stopped instead of playing from either list.
        assertTrue(service.isStopped());
        click(R.id.play);
        // play starts Night Talk from the screen's list, so after next the screen's position is on
        // the second track.
        waitFor(() -> playing("Night Talk"));
    }
}

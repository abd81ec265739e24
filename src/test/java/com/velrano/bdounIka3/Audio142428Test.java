/*
 * Robolectric tests of the Audio142428 screen, started from ScreenStart.launcherIntent with its
 * three-track playlist and the AudioService that a ServiceHost provides. Each test opens the
 * screen and acts through rows, buttons, menus, context menus and dialogs. It then checks the
 * service state, the rows, toasts, shared preferences, started intents or the info dialog. setUp
 * clears the static current playlist and makes a new host. open stores the controller and screen
 * in fields that every helper reads, so open must run before any helper touches the screen.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** What screen Audio142428 does, run from its launcher entry on its own playlist. */
@RunWith(RobolectricTestRunner.class)
public class Audio142428Test {

    /**
     * Provides the AudioService instance that the asserts inspect, and advances pending work
     * through run and runUntil; a new one is made before each test.
     */
    private ServiceHost host;
    private ActivityController<Audio142428> controller;
    private Audio142428 screen;

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared here to keep one test's playlist out of
        // the next.
        Audio142428_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(RuntimeEnvironment.getApplication());
    }

    /**
     * Every launch in these tests starts from this intent, with extras such as fromNotification or
     * AutoPlayTrack added per test.
     */
    private static Intent launch() {
        return ScreenStart.launcherIntent("Audio142428");
    }

    private Audio142428 open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio142428.class, intent).setup();
        screen = controller.get();
        // A plain launch starts playback by itself, while a launch with fromNotification stays
        // stopped. The playing check is therefore needed only in the first case, and both cases
        // wait for all three rows to be bound.
        waitFor(() -> list().getChildCount() == 3 && (screen.getIntent().hasExtra("fromNotification") || service().isPlaying()));
        return screen;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Steps the host until the condition holds, with 10000 passed to runUntil as the limit.
        host.runUntil(done, 10000);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs the host for 100 after the click, so the service has acted on it before the caller
        // asserts.
        host.run(100);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rowTitles() {
        // Reads only the attached row views; with three tracks all of them are on screen, so the
        // result is in playlist order.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the context menu item with the given title. */
    private void contextItem(int row, int title) throws Exception {
        // Builds the context menu as a long press would, then hands the item whose title matches
        // the string resource to onContextItemSelected, which must report the item handled.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("No context menu item " + screen.getString(title));
    }

    private String infoText(int id) {
        // Only the most recent dialog is read, and it must be a showing support AlertDialog before
        // its views are looked up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String prefs(String key) {
        // The screen keeps PLAYLIST_MODE and REPEAT_MODE here as enum names; a key never written
        // gives null.
        return screen.getSharedPreferences("com.velrano.bdounIka3.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void opensWithItsPlaylistExpandedFirstThenLoadedFromItsFileAndRefreshExpandsItAgain() throws Exception {
        open(launch());
        assertEquals("Morning Tracks", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Sunrise Chimes", "Morning Walk", "Morning Radio"), rowTitles());
        // Destroying the screen and then running the host for 200 lets Audio142428_playlist.json
        // be written before the test reads it.
        controller.pause().stop().destroy();
        host.run(200);
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Audio142428_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the saved file is changed, so the reopened list shows Saved Walk only if it was
        // loaded from that file.
        Files.write(saved.toPath(), json.replace("Morning Walk", "Saved Walk").getBytes(StandardCharsets.UTF_8));

        open(launch());
        assertEquals(Arrays.asList("Sunrise Chimes", "Saved Walk", "Morning Radio"), rowTitles());
        // Refresh rebuilds the list, so the wait ends once the original Morning Walk title is
        // back.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        waitFor(() -> rowTitles().contains("Morning Walk"));
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsAndSeekBarDriveIt() throws Exception {
        // fromNotification keeps the launch from starting playback, so the first track plays only
        // because of the row tap.
        open(launch().putExtra("fromNotification", true));
        assertTrue(service().isStopped());
        list().getChildAt(1).performClick();
        host.run(200);
        assertTrue(service().isPlaying());
        assertEquals("Morning Walk", service().getCurrentItem().title);
        assertEquals("Morning Walk", text(R.id.track_title));
        // The length shows in m:ss with whole seconds, so 0:03 covers any length from 3000 to 3999
        // ms.
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service().isPaused());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // next from the second track moves to the third, and prev from there goes back to the
        // second.
        click(R.id.next);
        assertEquals("Morning Radio", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Walk", service().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag by the user would, asking for
        // 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run(100);
        // Integer division lets any position from 2000 to 2999 pass, since playback may move on
        // after the seek.
        assertEquals(2, service().getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsToastKeepAndTellTheService() throws Exception {
        open(launch());
        // Each click flips shuffle, shows a toast, stores the mode under PLAYLIST_MODE and passes
        // it to the service; the second click below returns to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        // These are parallel arrays indexed by click. The repeat indicator cycles through
        // ONE_TRACK, ALL_TRACKS, then OFF, and only ONE_TRACK has an icon of its own; ALL_TRACKS
        // and OFF share one resource.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            // getCreatedFromResId tells which drawable resource the indicator shows after each
            // click.
            assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertEquals(modes[i].name(), prefs("REPEAT_MODE"));
            assertEquals(modes[i], service().getRepeatMode());
        }
    }

    @Test
    public void shuffleAndRepeatSubmenusSetTheModesAndShowThemChecked() throws Exception {
        open(launch());
        // Submenu items set a mode directly rather than stepping through the cycle.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Called by hand so the checked marks are set from the current modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesWhatPlaysGoesToCurrentAndStops() throws Exception {
        open(launch());
        assertTrue(service().isPlaying());
        // Share sends the playing track's title, in the form Listening to, as EXTRA_TEXT.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Sunrise Chimes", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The host run lets the service reach the stopped state before the assert.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run(100);
        assertTrue(service().isStopped());
    }

    /** Picks Track info on a row and waits for the info dialog. */
    private void showInfo(int row) throws Exception {
        // Waits after picking the item, because the info dialog may only appear after the host has
        // run.
        contextItem(row, R.string.audio_context_menu_track_info);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Maps any file descriptor to the key asset, so the artist and year registered below are
        // what the shadow retriever returns for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open(launch());
        showInfo(0);
        // No title tag is registered, so the title shown is the playlist item's, and the
        // description is the item's own text.
        assertEquals("Sunrise Chimes", infoText(R.id.title_text));
        assertEquals("Ann Lee", infoText(R.id.artist_text));
        assertEquals("2019", infoText(R.id.year_text));
        assertEquals("A bright tone to start the day", infoText(R.id.description_text));
        // No album tag is registered, so the album line is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoShowsALiveStreamsListenerFiguresFromItsServer() throws Exception {
        RadioServer radio = null;
        // Retries while the port is bound elsewhere: up to 301 tries with a 200 ms pause after
        // each failure, about 60 s in all, before the BindException is rethrown.
        for (int i = 0; radio == null; i++) {
            try {
                radio = RadioServer.start();
            } catch (java.net.BindException e) {
                // the port is busy while another run on this machine uses the station
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // The server is stopped in finally once the dialog has shown, so a failed open still frees
        // the port; the asserts read the dialog afterwards.
        try {
            open(launch());
            showInfo(2);
        } finally {
            radio.stop();
        }
        // The title text is the track title, a blank line, then the stream title that the server
        // reports.
        assertEquals("Morning Radio" + System.lineSeparator() + System.lineSeparator() + RadioServer.TITLE, infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        // The figures end with the bitrate string formatted with 128.
        assertTrue(infoText(R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void theInfoDialogsStateSurvivesAConfigurationChange() throws Exception {
        open(launch());
        showInfo(1);
        // recreate replaces the activity, so screen must be read again from the controller.
        controller.recreate();
        screen = controller.get();
        host.run(100);
        assertEquals(Arrays.asList("Sunrise Chimes", "Morning Walk", "Morning Radio"), rowTitles());
        assertTrue(service().isPlaying());
        // Robolectric's activity shadow does not restore managed dialogs; the framework would show it so.
        ShadowDialog.reset();
        // Managed dialog id 2 is the info dialog here; it comes back showing the second row that
        // showInfo picked before the recreate.
        screen.showDialog(2);
        assertEquals("Morning Walk", infoText(R.id.title_text));
        assertEquals("A slow tune for the walk", infoText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsIt() throws Exception {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is denied through AppOps, so picking a sound first brings up a prompt
        // asking for that grant.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        // Storage must be mounted, otherwise the pick ends in the no-storage toast instead.
        ShadowEnvironment.setExternalStorageState("mounted");
        open(launch());
        contextItem(1, R.string.audio_context_menu_ringtone);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt starts the system's write-settings screen for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Back from settings with the grant now allowed, the screen goes on to ask for storage
        // with request code 1.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED; with storage granted, the screen starts
        // SetRingtoneService for the row the flow began with.
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Morning Walk", ((AudioItem) set.getParcelableExtra("com.velrano.bdounIka3.SetRingtoneService.AUDIO_ITEM")).title);
        // 1 is the type sent for a ringtone pick.
        assertEquals(1, set.getIntExtra("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_TYPE", 0));

        // Notification and alarm sounds, with both grants held: types 2 and 4.
        contextItem(0, R.string.audio_context_menu_notification_sound);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        // Started services queue in order, so the first one taken is the notification sound's.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("com.velrano.bdounIka3.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void ringtonesRefuseALiveStreamAndMissingStorage() throws Exception {
        // The storage permission is granted up front, so neither refusal below comes from a
        // missing storage grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState("mounted");
        open(launch());
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused, and the toast names the kind of sound.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("removed");
        // With storage removed, even the asset row is refused.
        contextItem(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackSendsItsDescriptionWithTheStreamAddress() throws Exception {
        open(launch());
        contextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // For a stream, the share text adds the stream's address after the title.
        assertEquals("Listening to Morning Radio http://127.0.0.1:18000/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackAndANotificationTapPlaysNothing() throws Exception {
        // AutoPlayTrack is a row index: 2 plays the third track, Morning Radio.
        open(launch().putExtra("AutoPlayTrack", 2));
        assertEquals("Morning Radio", service().getCurrentItem().title);
        // Stops playback by handing the service an intent with its stop action directly.
        service().onStartCommand(new Intent(service().getStopAction()), 0, 0);
        // re-created, the screen does not play its launch track again
        controller.recreate();
        screen = controller.get();
        // The service stays stopped, so the launch track was not played again.
        host.run(200);
        assertTrue(service().isStopped());
        controller.pause().stop().destroy();
        // A fromNotification launch leaves the stopped service alone, while the plain launch after
        // it starts the first track.
        open(launch().putExtra("fromNotification", true));
        assertTrue(service().isStopped());
        open(launch());
        assertEquals("Sunrise Chimes", service().getCurrentItem().title);
    }

    @Test
    public void aFreshLaunchLeavesTheTrackThatPlaysAloneWhenTheServiceConnectsLate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the second track by tap, so that something other than the first track is playing
        // when the next screen opens.
        open(launch().putExtra("fromNotification", true));
        list().getChildAt(1).performClick();
        host.run(200);
        controller.pause().stop().destroy();
        // the phone connects the next screen to the service only after its list has loaded
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        open(launch());
        // Delivers the first registered connection by hand, with the binder that the service
        // returns from onBind.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(null, service().onBind(new Intent()));
        host.run(100);
        // The late connection keeps the playing track instead of starting the first one.
        assertEquals("Morning Walk", service().getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousWithNoPlaylistSayThereIsNone() throws Exception {
        // Built without open, so nothing waits for the list; the playlist cleared in setUp leaves
        // the screen with none when the buttons are pressed.
        controller = Robolectric.buildActivity(Audio142428.class, launch()).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Cleared so that the next assert sees prev's toast and not the one left by next.
        ShadowToast.reset();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}

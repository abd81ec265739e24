/*
 * Robolectric tests that start the Audio524748 screen as the launcher or a notification would, and
 * check it against an AudioService run by ServiceHost. launch builds the activity and runs the
 * host until the recycler holds three children. The static helpers act on a given screen and do
 * not run the host, so each test idles the main looper or calls runUntil itself. Track info is
 * managed dialog 2, which closeTrackInfo removes and the configuration test shows again. No
 * tearDown exists, so screens from a test stay alive until the runner resets the environment.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio524748Test {

    /**
     * Read in setUp; used for app ops, assets, services and the started-intent records.
     */
    private Application app;
    private ServiceHost host;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the host is built, so a playlist set in an earlier test is not there for
        // the new screen.
        Audio524748_PlaylistManager.setCurrentPlaylist(null);
        host = new ServiceHost(app);
        // The service instance whose state the tests assert on.
        service = host.service(AudioService.class);
    }

    private static Intent launcher() {
        // ScreenStart's intent for this screen's launcher entry; the launcher start plays a track
        // on its own.
        return ScreenStart.launcherIntent("Audio524748");
    }

    private static Intent fromNotification() {
        // With fromNotification set, the screen starts nothing, which keeps playback out of tests
        // that only look at rows or dialogs.
        return launcher().putExtra("fromNotification", true);
    }

    /** Starts the screen as the launcher does and waits until it lists its tracks. */
    private ActivityController<Audio524748> launch(Intent intent) throws Exception {
        ActivityController<Audio524748> controller = Robolectric.buildActivity(Audio524748.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits on children, not on the adapter, so the rows the later helpers read are bound
        // views.
        runUntil(() -> list.getChildCount() == 3);
        return controller;
    }

    private void runUntil(BooleanSupplier done) throws Exception {
        // Keeps running the host until done holds or the limit of 20000 passed here is reached.
        host.runUntil(done, 20000);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Looks ids up under the window's decor view, so views anywhere in the window are found.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static View row(Activity screen, int position) {
        // position is a child index, which matches the adapter position while the list is
        // unscrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static void click(Activity screen, int id) {
        // Only performs the click; callers run the host or looper before asserting on its effects.
        screen.findViewById(id).performClick();
    }

    /** Long-presses a row and picks the item titled choice (none: closes the menu); gives the menu's titles. */
    private static List<String> contextMenu(Activity screen, int position, String choice) {
        row(screen, position).performLongClick();
        // Idling lets the long-press handler show the menu dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            // The adapter's entries are MenuItems, so their titles give the menu as listed.
            titles.add(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString());
        }
        if (choice != null) {
            // choice must be one of the titles, since its index in the list picks the item to
            // click.
            shadowOf(menu).clickOnItem(titles.indexOf(choice));
        } else {
            // With no choice the menu is dismissed, so it is not the latest dialog for the next
            // step.
            menu.dismiss();
        }
        // Runs the work the picked item posts, such as showing the info dialog or a toast.
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is hidden counts as none, so waits end only on one that shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void waitForTrackInfo() throws Exception {
        // Needs the info layout, so the context menu dialog cannot end this wait.
        runUntil(() -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null);
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the next one is created anew. */
    private static void closeTrackInfo(Activity screen) {
        ((android.support.v7.app.AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog 2 is removed so the next showDialog(2) builds it again for the newly chosen
        // track.
        screen.removeDialog(2);
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this uid and package through its numeric op code.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void opensWithItsTitleAndTracksExpandedFirstAndFromItsSavedFileAfter() throws Exception {
        Audio524748 screen = launch(launcher()).get();
        assertEquals("Weekend Tracks", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Weekend Opener", text(row(screen, 0), R.id.row_title));
        assertEquals("A short weekend talk", text(row(screen, 1), R.id.row_description));
        assertEquals("Weekend Radio", text(row(screen, 2), R.id.row_title));
        // Waits until the manager reports the playlist saved, so the file exists before it is
        // edited.
        runUntil(() -> Audio524748_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

        File saved = new File(screen.getFilesDir(), "Audio524748_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Row 1's title is replaced in the JSON; the next launch showing Saved Chat shows it read
        // the file.
        Files.write(saved.toPath(), json.replace("Weekend Chat", "Saved Chat").getBytes(StandardCharsets.UTF_8));
        Audio524748 again = launch(launcher()).get();
        assertEquals("Saved Chat", text(row(again, 1), R.id.row_title));
    }

    @Test
    public void playsATappedRowWithTheButtonsSeekBarAndTimes() throws Exception {
        // A notification start plays nothing, so only the tap on row 1 starts playback.
        Audio524748 screen = launch(fromNotification()).get();
        row(screen, 1).performClick();
        runUntil(() -> service.isPlaying());
        assertEquals("Weekend Chat", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second on the main looper clock moves the shown time to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The seek lands at 2000 ms, with 100 ms allowed for the position to move on.
        assertEquals(2000, service.getPosition(), 100);

        click(screen, R.id.pause);
        runUntil(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second into the pause, the current time is hidden; playing resumes at the same
        // 2000 ms and shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        runUntil(() -> service.isPlaying());
        assertEquals(2000, service.getPosition(), 100);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        runUntil(() -> "Weekend Radio".equals(text(screen, R.id.track_title)));
        // Previous from Weekend Radio returns to Weekend Chat and keeps playing.
        click(screen, R.id.prev);
        runUntil(() -> "Weekend Chat".equals(service.getCurrentItem().title) && service.isPlaying());
    }

    @Test
    public void nextOrPreviousBeforeThePlaylistCameSayThereIsNone() {
        // Not launched through launch, so the playlist has not arrived when the buttons are
        // pressed.
        Audio524748 screen = Robolectric.buildActivity(Audio524748.class, launcher()).setup().get();
        click(screen, R.id.next);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(screen, R.id.prev);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuReachTheServiceAndStay() throws Exception {
        Audio524748 screen = launch(launcher()).get();
        // The launcher start plays the first track; the test waits for it before changing modes.
        runUntil(() -> service.isPlaying());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        ShadowActivity shadow = shadowOf(screen);
        // clickMenuItem runs the options items directly; the repeat choice is stored under
        // REPEAT_MODE.
        shadow.clickMenuItem(R.id.repeat_mode_all);
        shadow.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.velrano.bdounIka3.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Rebuilding the menu shows the stored repeat mode as checked.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Another start of the screen takes the kept modes.
        Audio524748 again = launch(fromNotification()).get();
        click(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuSharesWhatPlaysGoesToTheTrackRefreshesAndStops() throws Exception {
        Audio524748 screen = launch(launcher()).get();
        runUntil(() -> service.isPlaying());
        ShadowActivity shadow = shadowOf(screen);
        shadow.clickMenuItem(R.id.share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Weekend Opener", share.getStringExtra(Intent.EXTRA_TEXT));
        shadow.clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        RecyclerView list = screen.findViewById(R.id.recycler);
        // The first item before the refresh; the wait below compares identity, so it ends only
        // when the adapter holds newly loaded items.
        AudioItem before = ((AudioListAdapter) list.getAdapter()).getItem(0);
        shadow.clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runUntil(() -> ((AudioListAdapter) list.getAdapter()).getItem(0) != before);
        // The refresh action view collapses once the reload ends, and the first title is
        // unchanged.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Weekend Opener", ((AudioListAdapter) list.getAdapter()).getItem(0).title);

        shadow.clickMenuItem(R.id.stop);
        runUntil(() -> service.isStopped());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsFigures() throws Exception {
        // Descriptors are turned into text built from their offset, so the metadata added below
        // and the descriptor the screen opens for the same asset resolve to the same data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        RadioServer radio = RadioServer.start();
        try {
            AssetFileDescriptor asset = app.getAssets().openFd("audio/evening.wav");
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // Only artist and year are given, so the album heading stays hidden in the info
            // dialog.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
            Audio524748 screen = launch(fromNotification()).get();

            contextMenu(screen, 0, "Track info");
            waitForTrackInfo();
            View info = shownDialog().findViewById(R.id.scrollview);
            assertEquals("Weekend Opener", text(info, R.id.title_text));
            assertEquals("Ann Lee", text(info, R.id.artist_text));
            assertEquals("2020", text(info, R.id.year_text));
            assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("A tune to open the weekend", text(info, R.id.description_text));
            closeTrackInfo(screen);

            contextMenu(screen, 2, "Track info");
            // The stream figures arrive after the status request, so the wait also needs the
            // figures text to be non-empty.
            runUntil(() -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null
                    && text(shownDialog().findViewById(R.id.scrollview), R.id.shoutcast_text).length() > 0);
            info = shownDialog().findViewById(R.id.scrollview);
            assertEquals("Weekend Radio\n\nTalk", text(info, R.id.title_text));
            assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            radio.stop();
            // Resets the descriptor transform so it does not stay in effect for other tests.
            DataSource.reset();
        }
    }

    @Test
    public void aStreamWhoseStatusPageFailedShowsItsTitleAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A local server on the loopback port the live track uses, answering every request with
        // 404 and counting them.
        ServerSocket server = new ServerSocket(18000, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    asked.incrementAndGet();
                    // Reads the request before replying; the loop ends when accept throws after
                    // close in finally.
                    socket.getInputStream().read(new byte[1024]);
                    socket.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        try {
            Audio524748 screen = launch(fromNotification()).get();
            contextMenu(screen, 2, "Track info");
            waitForTrackInfo();
            // With the status page failing, the dialog shows the plain title and hides the
            // figures.
            assertEquals("Weekend Radio", text(shownDialog(), R.id.title_text));
            assertEquals(View.GONE, shownDialog().findViewById(R.id.shoutcast_text).getVisibility());
            closeTrackInfo(screen);

            contextMenu(screen, 2, "Track info");
            waitForTrackInfo();
            assertEquals("The live weekend stream", text(shownDialog(), R.id.description_text));
            // The second info dialog still shows, yet the server was asked once, so a failed
            // stream is not asked again.
            assertEquals(1, asked.get());
        } finally {
            server.close();
        }
    }

    @Test
    public void aConfigurationChangeKeepsTheTrackInfo() throws Exception {
        ActivityController<Audio524748> controller = launch(fromNotification());
        contextMenu(controller.get(), 1, "Track info");
        waitForTrackInfo();
        Audio524748 old = controller.get();
        controller.recreate();
        assertNotSame(old, controller.get());
        // Robolectric keeps no managed dialogs across it; the framework shows dialog 2 again so.
        controller.get().showDialog(2);
        assertEquals("Weekend Chat", text(shownDialog(), R.id.title_text));
        assertEquals("A short weekend talk", text(shownDialog(), R.id.description_text));
    }

    @Test
    public void launchExtrasChooseWhetherAndWhatToPlay() throws Exception {
        launch(fromNotification());
        // Without an autoplay the service is still stopped after 300 host units.
        host.run(300);
        assertTrue(service.isStopped());
        ActivityController<Audio524748> controller = launch(launcher().putExtra("AutoPlayTrack", 1));
        runUntil(() -> service.isPlaying());
        assertEquals("Weekend Chat", service.getCurrentItem().title);
        // re-created, the screen does not play its launch track again
        service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
        controller.recreate();
        host.run(300);
        assertTrue(service.isStopped());
    }

    @Test
    public void setsASoundAfterTheWriteSettingsAndStoragePermissionRoundTrips() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio524748 screen = launch(fromNotification()).get();
        contextMenu(screen, 1, "Set as notification sound");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) shownDialog();
        // The write-settings right is refused, so the screen explains that setting a sound needs
        // it.
        assertEquals("Setting a sound needs permission to change system settings.", text(ask, android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.velrano.bdounIka3", settings.getDataString());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // This screen asks for storage with request code 2, and the test passes the grant back
        // itself.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the one that sets the sound, with the notification type and
        // row 1's item.
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("Weekend Chat", ((AudioItem) set.getParcelableExtra(SetRingtoneService.AUDIO_ITEM)).title);
        assertEquals("audio", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
    }

    @Test
    public void aLiveStreamOrNoStorageSetsNoSoundAndNoPhoneOffersNoRingtone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio524748 screen = launch(fromNotification()).get();
        contextMenu(screen, 2, "Set as alarm sound");
        // A live stream is refused with a toast, and removed storage with another.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextMenu(screen, 0, "Set as ringtone");
        assertEquals("No storage is available to set the ringtone.", ShadowToast.getTextOfLatestToast());

        // On a device with no phone the menu drops Set as ringtone; share is picked instead and
        // its text checked.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<String> menu = contextMenu(screen, 0, "Share track");
        assertFalse(menu.contains("Set as ringtone"));
        assertEquals("Listening to Weekend Opener", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}

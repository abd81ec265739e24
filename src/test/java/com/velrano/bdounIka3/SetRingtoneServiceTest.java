/*
 * Drives SetRingtoneService under Robolectric by handing it an intent directly and collecting the
 * actions it broadcasts locally. One test expects an asset track to become the default ringtone,
 * notification or alarm sound: its bytes must land in a new MediaStore audio row under the
 * matching folder, with only the matching flag set. The other expects a live stream to be refused
 * with an ERROR broadcast and no default set.
 */
package com.velrano.bdounIka3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so this list starts empty each time and its
     * positions follow the order of setSound calls.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        ServiceHost.freshProcess();
        // Registered as the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered through the main looper, so onReceive runs only when
        // setSound idles it.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent is called on the test thread, not on the service's worker, so the work is
        // done when this returns; idling the looper then delivers its broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8 KB chunks until read stops returning a positive count, then closes the
        // input.
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() throws Exception {
        byte[] track = read(context.getAssets().open("audio/morning.wav"));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The media provider's own files are opened through ParcelFileDescriptors, which this
            // JVM cannot close without --add-opens; the copy is caught at the row's Uri instead.
            Uri row = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            // The service's insert is expected to be row i + 1 of the external audio table:
            // ringtone row 1, notification row 2, alarm row 3. Registering a stream at that Uri
            // captures what the service writes there.
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStream(row, copy);

            setSound(new AudioItem("Morning", "morning.wav", "", AudioItem.StreamType.ASSET), types[i]);

            // results grows across the loop, so entry i belongs to this pass.
            assertEquals(SetRingtoneService.RINGTONE_SET, results.get(i));
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertArrayEquals(track, copy.toByteArray());
            Cursor values = context.getContentResolver().query(row, null, null, null, null);
            assertTrue(values.moveToFirst());
            // For example, with i = 1 the row must sit in Notifications, with IS_NOTIFICATION 1
            // and IS_RINGTONE and IS_ALARM 0.
            assertEquals(folders[i], values.getString(values.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            for (int f = 0; f < flags.length; f++) {
                assertEquals(flags[f], f == i ? 1 : 0, values.getInt(values.getColumnIndexOrThrow(flags[f])));
            }
            values.close();
        }
    }

    @Test
    public void refusesALiveStream() throws Exception {
        // A stream that could be read, so only its being live refuses it.
        File source = File.createTempFile("live", ".wav");
        // The temp file holds the asset's bytes and row 1 has a registered stream, so a copy would
        // succeed if it were tried.
        FileOutputStream out = new FileOutputStream(source);
        out.write(read(context.getAssets().open("audio/morning.wav")));
        out.close();
        shadowOf(context.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), new ByteArrayOutputStream());

        setSound(new AudioItem("Radio", source.toURI().toString(), "", AudioItem.StreamType.LIVE),
                RingtoneManager.TYPE_RINGTONE);

        // An ERROR broadcast together with no default ringtone Uri shows that nothing was set.
        assertEquals(SetRingtoneService.ERROR, results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}

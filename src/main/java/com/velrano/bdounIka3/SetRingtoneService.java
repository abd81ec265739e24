/*
 * Runs on the IntentService worker thread: onHandleIntent unpacks the track, folder and sound
 * type, and setSound maps the type to a shared-storage directory, describes the new media store
 * entry, inserts it and copies in the bytes from the stream that open picks, then makes the entry
 * that type's default. A refusal, a failed insert or an IOException ends in the ERROR broadcast
 * instead of RINGTONE_SET.
 */
package com.velrano.bdounIka3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm (RingtoneManager.TYPE_*): registers a
 * copy of it (an asset of the playlist's folder, a file or a remote file) in shared storage with
 * the media store and makes it the default sound of that type. Live streams are refused.
 * Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.velrano.bdounIka3.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra leaves item null, which goes straight to the ERROR
        // broadcast.
        AudioItem item = intent == null ? null : (AudioItem) intent.getParcelableExtra(AUDIO_ITEM);
        boolean set = false;
        // Live streams and items with no uri are refused without touching storage.
        if (item != null && item.uri != null && !item.stream.isLive()) {
            try {
                // A missing RINGTONE_TYPE extra defaults to 0, which matches none of the three
                // types, so setSound returns false.
                set = setSound(item, intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, 0));
            } catch (IOException e) {
                Log.w("SetRingtoneService", "Could not copy " + item.uri, e);
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        // Every category of the intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get the result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_NOTIFICATION maps to the Notifications directory; any other value,
        // including combined flags such as TYPE_ALL, gives null and nothing is set.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        // The file name is the uri's last path segment, e.g. "bell.mp3" from "sounds/bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (directory == null || name == null) {
            return false;
        }
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android Q the media store places the file by RELATIVE_PATH; before that the
        // absolute DATA path is given, after creating the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // The source is opened before the insert, so a source that cannot be opened throws before
        // any media store row exists.
        InputStream in = open(item, folder);
        try {
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                return false;
            }
            OutputStream out = getContentResolver().openOutputStream(sound);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            return true;
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream(uri.getScheme() == null ? item.uri : uri.getPath());
    }
}

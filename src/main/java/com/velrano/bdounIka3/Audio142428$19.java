/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.velrano.bdounIka3;

import android.widget.Toast;

final class Audio142428$19 implements Runnable
{
    final Audio142428 audio;

    Audio142428$19(final Audio142428 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

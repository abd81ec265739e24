/*
 * When run, removes the getting-track-info dialog on Audio142441 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.velrano.bdounIka3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio142441 audio;

    TrackInfoErrorTask(final Audio142441 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio142441.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

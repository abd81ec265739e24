/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, with the outer
 * object as the Context.
 */
package com.velrano.bdounIka3;

import android.widget.Toast;

final class Audio142437$19 implements Runnable {
    final Audio142437 outer;
    
    Audio142437$19 (final Audio142437 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(3);
        Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}

/*
 * Closes the resolve-info progress dialog and shows a long toast saying track info could not be
 * obtained, using the outer object as the Context.
 */
package com.velrano.bdounIka3;

import android.widget.Toast;

final class Audio142431$19 implements Runnable {
    final Audio142431 outer;
    
    Audio142431$19 (final Audio142431 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run () {
        outer.removeDialog(Audio142431.DIALOG_PROGRESS_RESOLVE_INFO);
        Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}

/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained.
 */
package com.velrano.bdounIka3;

import android.widget.Toast;

final class Audio524748$19
  implements Runnable
{
  final Audio524748 audio;
  
  Audio524748$19(Audio524748 activity)
  {
    audio = activity;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio524748.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package com.velnevio.musikindieindonesia;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a failure toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio579466$19
  implements Runnable
{
  final Audio579466 activity;

  Audio579466$19(Audio579466 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}

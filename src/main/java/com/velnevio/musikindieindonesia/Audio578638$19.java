package com.velnevio.musikindieindonesia;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a failure toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio578638$19
  implements Runnable
{
  final Audio578638 activity;

  Audio578638$19(Audio578638 activity)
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

/*
 * Runnable for the case where no track info can be fetched for an Audio578638 screen.
 */
package com.velnevio.musikindieindonesia;

import android.widget.Toast;

/**
 * Removes DIALOG_GETTING_TRACK_INFO and shows a failure toast.
 */
final class Audio578638TrackInfoFailure
  implements Runnable
{
  final Audio578638 activity;

  Audio578638TrackInfoFailure(Audio578638 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // The progress dialog is removed rather than dismissed, so the next showDialog builds a new
    // one.
    activity.removeDialog(Audio578638.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

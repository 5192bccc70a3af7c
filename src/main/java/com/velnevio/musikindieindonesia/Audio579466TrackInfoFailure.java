/*
 * Ends a track-info lookup that failed. It does not call clearPendingState, changes no track-info
 * field and opens no track-info dialog.
 */
package com.velnevio.musikindieindonesia;

import android.widget.Toast;

/**
 * Removes DIALOG_GETTING_TRACK_INFO and shows a failure toast.
 */
final class Audio579466TrackInfoFailure
  implements Runnable
{
  final Audio579466 activity;

  Audio579466TrackInfoFailure(Audio579466 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio579466.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

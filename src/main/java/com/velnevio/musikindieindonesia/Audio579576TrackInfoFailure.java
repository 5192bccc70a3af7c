/*
 * Runs when the track-info lookup fails. It removes the progress dialog and shows a long toast,
 * without clearing pending state or changing the track-info fields.
 */
package com.velnevio.musikindieindonesia;

import android.widget.Toast;

final class Audio579576TrackInfoFailure implements Runnable
{
    final Audio579576 activity;
    
    Audio579576TrackInfoFailure(final Audio579576 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio579576.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

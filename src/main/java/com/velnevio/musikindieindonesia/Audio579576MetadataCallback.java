/*
 * Handles a metadata lookup result for one item in Audio579576. It closes the progress dialog,
 * clears the pending lookup state, fills the activity's track-info fields and opens the track-info
 * dialog, in the same steps as the Audio579466 callback.
 */
package com.velnevio.musikindieindonesia;

final class Audio579576MetadataCallback implements MetadataCallback
{
    final Audio579576 activity;
    final AudioItem item;
    
    Audio579576MetadataCallback(final Audio579576 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and year
     * are cleared, so values from an earlier track do not appear. The shoutcast field is always
     * cleared here.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        activity.removeDialog(Audio579576.DIALOG_GETTING_TRACK_INFO);
        Audio579576.clearPendingState(activity);
        // Title and description always come from the item and never from trackInfo.
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // The scroll reset, the showing flag and the layout update all run after every field is
        // filled and before showDialog.
        Audio579576.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio579576.updateTrackInfoLayout(activity);
        activity.showDialog(Audio579576.DIALOG_TRACK_INFO);
    }
}

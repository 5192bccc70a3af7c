/*
 * Runnable for an Audio579576 item that has no metadata. It swaps the progress dialog for the
 * track-info dialog.
 */
package com.velnevio.musikindieindonesia;

final class Audio579576NoMetadataFallback implements Runnable
{
    final Audio579576 activity;
    final AudioItem item;
    
    Audio579576NoMetadataFallback(final Audio579576 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * This shows only the item's title and description in dialog 2. All other fields are blanked,
     * so an earlier track's values do not show.
     */
    @Override
    public final void run() {
        activity.removeDialog(Audio579576.DIALOG_GETTING_TRACK_INFO);
        Audio579576.clearPendingState(activity);
        // The layout is updated here before the fields are set, while the metadata callback
        // updates it after them.
        Audio579576.updateTrackInfoLayout(activity);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        Audio579576.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio579576.DIALOG_TRACK_INFO);
    }
}

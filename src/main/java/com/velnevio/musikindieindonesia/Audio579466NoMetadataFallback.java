/*
 * Runs when no metadata can be had for an item. It replaces the progress dialog with the
 * track-info dialog and fills only the title and description from the item.
 */
package com.velnevio.musikindieindonesia;

/**
 * Fallback with no metadata: the item's title and description are shown and the other track fields
 * are blanked.
 */
final class Audio579466NoMetadataFallback
  implements Runnable
{
  final Audio579466 activity;
  final AudioItem item;

  Audio579466NoMetadataFallback(Audio579466 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio579466.DIALOG_GETTING_TRACK_INFO);
    Audio579466.clearPendingState(activity);
    // Here the layout is updated before the fields are filled, unlike Audio579466MetadataCallback.
    Audio579466.updateTrackInfoLayout(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll is reset and showingTrackInfo is set before showDialog, in the same order as the
    // metadata callback.
    Audio579466.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(Audio579466.DIALOG_TRACK_INFO);
  }
}

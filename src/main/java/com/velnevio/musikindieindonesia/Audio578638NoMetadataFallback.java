/*
 * Meant to be posted when no tag read can start, so the track info dialog still opens with what
 * the item itself holds.
 */
package com.velnevio.musikindieindonesia;

/**
 * Fallback with no metadata: the item's title and description are shown and the other track fields
 * are blanked.
 */
final class Audio578638NoMetadataFallback
  implements Runnable
{
  final Audio578638 activity;
  final AudioItem item;

  Audio578638NoMetadataFallback(Audio578638 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio578638.DIALOG_GETTING_TRACK_INFO);
    // Pending state is cleared first, so a later cancel of the dialog finds no task to cancel.
    Audio578638.clearPendingState(activity);
    // Here the layout is updated before the fields are filled, unlike Audio578638MetadataCallback.
    Audio578638.updateTrackInfoLayout(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio578638.resetTrackInfoScroll(activity);
    // showingTrackInfo is set just before showDialog, after every field holds its final value.
    activity.showingTrackInfo = true;
    activity.showDialog(Audio578638.DIALOG_TRACK_INFO);
  }
}

/*
 * Turns the result of a tag read for one item into the filled track info dialog of an Audio578638
 * screen. It writes straight into that screen's package-private trackInfo fields and calls its
 * static helpers, in the order the existing comments describe.
 */
package com.velnevio.musikindieindonesia;

final class Audio578638MetadataCallback
  implements MetadataCallback
{
  /**
   * The screen and item are fixed at construction, so a result always describes the item that was
   * asked for.
   */
  final Audio578638 activity;
  final AudioItem item;

  Audio578638MetadataCallback(Audio578638 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // DIALOG_GETTING_TRACK_INFO is removed and the pending state cleared before any track fields change.
    activity.removeDialog(Audio578638.DIALOG_GETTING_TRACK_INFO);
    Audio578638.clearPendingState(activity);
    activity.trackInfoTitle = item.title;
    // A null result, which ArtworkInfoTask gives for an unreadable file, still opens the dialog
    // with the item's title and description.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // A tag read never carries stream details, so that section is always blank.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll position is reset before DIALOG_TRACK_INFO is shown.
    Audio578638.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    // The flag is set and the layout refreshed before showDialog, which is the last step.
    Audio578638.updateTrackInfoLayout(activity);
    activity.showDialog(Audio578638.DIALOG_TRACK_INFO);
  }
}

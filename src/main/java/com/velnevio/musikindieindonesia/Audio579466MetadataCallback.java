/*
 * Takes the result of a metadata lookup for one item and fills the activity's track-info fields
 * from it. The progress dialog is then replaced by the track-info dialog.
 */
package com.velnevio.musikindieindonesia;

final class Audio579466MetadataCallback
  implements MetadataCallback
{
  final Audio579466 activity;
  final AudioItem item;

  Audio579466MetadataCallback(Audio579466 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // DIALOG_GETTING_TRACK_INFO is removed and the pending state cleared before any track fields change.
    activity.removeDialog(Audio579466.DIALOG_GETTING_TRACK_INFO);
    Audio579466.clearPendingState(activity);
    activity.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings, so
    // values from an earlier track never carry over.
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
    activity.trackInfoShoutcast = "";
    // Title and description always come from the item and never from the metadata.
    activity.trackInfoDescription = item.description;
    // The scroll position is reset before DIALOG_TRACK_INFO is shown.
    Audio579466.resetTrackInfoScroll(activity);
    activity.showingTrackInfo = true;
    Audio579466.updateTrackInfoLayout(activity);
    activity.showDialog(Audio579466.DIALOG_TRACK_INFO);
  }
}

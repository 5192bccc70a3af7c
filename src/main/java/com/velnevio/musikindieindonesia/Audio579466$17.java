package com.velnevio.musikindieindonesia;

final class Audio579466$17
  implements MetadataCallback
{
  final Audio579466 activity;
  final AudioItem item;

  Audio579466$17(Audio579466 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // Dialog 3 is removed and the pending state cleared before any track fields change.
    activity.removeDialog(3);
    Audio579466.clearPendingState(activity);
    activity.trackInfoTitle = item.title;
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
    activity.trackInfoDescription = item.description;
    // Views are refreshed from the new fields before dialog 2 is shown.
    Audio579466.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    Audio579466.updateTrackInfoLayout(activity);
    activity.showDialog(2);
  }
}

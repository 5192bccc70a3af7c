package com.velnevio.musikindieindonesia;

final class Audio579576$17 implements MetadataCallback
{
    final /* synthetic */ Audio579576 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio579576$17(final Audio579576 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and year
     * are cleared, so values from an earlier track do not appear. The shoutcast field is always
     * cleared here.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this$0.removeDialog(3);
        Audio579576.clearPendingState(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio579576.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio579576.updateTrackInfoLayout(this$0);
        this$0.showDialog(2);
    }
}

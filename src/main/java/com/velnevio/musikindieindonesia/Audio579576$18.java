package com.velnevio.musikindieindonesia;

final class Audio579576$18 implements Runnable
{
    final /* synthetic */ Audio579576 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio579576$18(final Audio579576 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * This shows only the item's title and description in dialog 2. All other fields are blanked,
     * so an earlier track's values do not show.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio579576.clearPendingState(this$0);
        Audio579576.updateTrackInfoLayout(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio579576.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

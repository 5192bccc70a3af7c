package com.velnevio.musikindieindonesia;

final class Audio579576$16 implements StreamInfoTask.Listener
{
    final /* synthetic */ Audio579576 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio579576$16(final Audio579576 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio579576.showTrackInfo(this$0, this.val$item, shoutcastInfo);
    }
    
    @Override
    public final void onBadHtml(final String s, final int n) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = s;
        }
    }
}

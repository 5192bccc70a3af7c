/*
 * Binds a StreamInfoTask's results to one Audio579576 and one item. Shoutcast info is handed to
 * showTrackInfo, and a failed page load records the failing uri.
 */
package com.velnevio.musikindieindonesia;

final class Audio579576StreamInfoListener implements StreamInfoTask.Listener
{
    final Audio579576 activity;
    final AudioItem item;
    
    Audio579576StreamInfoListener(final Audio579576 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        Audio579576.showTrackInfo(activity, this.item, shoutcastInfo);
    }
    
    @Override
    public final void onBadHtml(final String uri, final int code) {
        // Only ERROR_BAD_PAGE and ERROR_CONNECTION store the uri; all other codes are ignored.
        if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_CONNECTION) {
            // A later failure overwrites an earlier uri, so the field holds only the most recent
            // one.
            activity.lastBadHtml = uri;
        }
    }
}

/*
 * Carries the result of a stream info fetch back to one Audio578638 screen. Stream data goes to
 * the screen's showTrackInfo, and a failed page records its uri on the screen.
 */
package com.velnevio.musikindieindonesia;

/**
 * Listener bound to one activity and one item; it forwards stream info to
 * Audio578638.showTrackInfo.
 */
final class Audio578638StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Audio578638 activity;
  final AudioItem item;

  Audio578638StreamInfoListener(Audio578638 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    // Passes the fetched info on unchanged, together with the item captured at construction.
    Audio578638.showTrackInfo(activity, item, info);
  }

  @Override
  public final void onBadHtml(String uri, int code)
  {
    // Only ERROR_CONNECTION and ERROR_BAD_PAGE store the uri; other codes leave lastBadHtml unchanged.
    if ((code == StreamInfoTask.ERROR_CONNECTION) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      activity.lastBadHtml = uri;
  }
}

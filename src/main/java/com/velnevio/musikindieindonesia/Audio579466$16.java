package com.velnevio.musikindieindonesia;

/**
 * Listener bound to one activity and one item; it forwards stream info to
 * Audio579466.showTrackInfo.
 */
final class Audio579466$16
  implements StreamInfoTask.Listener
{
  final Audio579466 activity;
  final AudioItem item;

  Audio579466$16(Audio579466 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    Audio579466.showTrackInfo(activity, item, info);
  }

  @Override
  public final void onBadHtml(String html, int code)
  {
    // Only codes -1 and -3 store the HTML; other codes leave lastBadHtml unchanged.
    if ((code == -1) || (code == -3))
      activity.lastBadHtml = html;
  }
}

/*
 * Forwards the outcome of a track's info load to the owner. A loaded result goes to showTrackInfo
 * together with the item, an error with code -3 or -1 stores the failing uri in lastBadHtml, and
 * any other error code is ignored.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1594827702_b9e47fa840_StreamInfoListener implements UrlTrackTask.AudioLoadListener
{
    final Audioplayer_1594827702_b9e47fa840 owner;

    final AudioItem item;

    Audioplayer_1594827702_b9e47fa840_StreamInfoListener(Audioplayer_1594827702_b9e47fa840 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult audioResult)
    {
        owner.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onLoadError(String uri, int code)
    {
        if(code == -3 || code == -1)
            owner.lastBadHtml = uri;
    }
}

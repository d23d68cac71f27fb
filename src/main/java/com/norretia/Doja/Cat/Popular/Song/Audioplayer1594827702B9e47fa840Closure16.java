package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer1594827702B9e47fa840Closure16 implements UrlTrackTask.AudioLoadListener
{
    final Audioplayer_1594827702_b9e47fa840 owner;

    final AudioItem val$item;

    Audioplayer1594827702B9e47fa840Closure16(Audioplayer_1594827702_b9e47fa840 owner, AudioItem audioItem)
    {
        this.owner = owner;
        val$item = audioItem;
    }

    @Override
    public final void onLoaded(AudioResult audioResult)
    {
        Audioplayer_1594827702_b9e47fa840.access$3300(owner, val$item, audioResult);
    }

    @Override
    public final void onLoadError(String errorMsg, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = errorMsg;
    }
}

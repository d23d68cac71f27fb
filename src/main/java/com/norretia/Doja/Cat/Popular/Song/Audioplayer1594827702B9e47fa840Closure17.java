package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer1594827702B9e47fa840Closure17 implements DialogListener
{
    final Audioplayer_1594827702_b9e47fa840 owner;
    final AudioItem val$item;

    Audioplayer1594827702B9e47fa840Closure17(Audioplayer_1594827702_b9e47fa840 owner, AudioItem audioItem)
    {
        this.owner = owner;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        Audioplayer_1594827702_b9e47fa840.access$5300(owner);
        owner.trackInfoTitle = val$item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audioplayer_1594827702_b9e47fa840.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1594827702_b9e47fa840.access$5500(owner);
        owner.showDialog(2);
    }
}

/*
 * Receives the result of a track-info lookup for one AudioItem and closes the fetching dialog 3.
 * It copies title, artist, album, year and description into the owner's track-info fields, clears
 * the pending task and audio item, and opens the track-info dialog 2.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1594827702_b9e47fa840_TrackInfoListener implements DialogListener
{
    final Audioplayer_1594827702_b9e47fa840 owner;
    final AudioItem item;

    Audioplayer_1594827702_b9e47fa840_TrackInfoListener(Audioplayer_1594827702_b9e47fa840 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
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
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingAudioItem = null;
        owner.showDialog(2);
    }
}

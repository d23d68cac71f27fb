/*
 * Shows the track info dialog for a track whose tags are not read, using only the item's own title
 * and description. It closes the fetching dialog, clears the owner's pending task and item, and
 * blanks the tag fields. Only then does it open the dialog, so the dialog reads fields that are
 * already filled.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1594827702_b9e47fa840_ShowUntaggedTrackInfo implements Runnable
{

    final Audioplayer_1594827702_b9e47fa840 owner;
    final AudioItem item;

    Audioplayer_1594827702_b9e47fa840_ShowUntaggedTrackInfo(Audioplayer_1594827702_b9e47fa840 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        owner.pendingInfoTask = null;
        owner.pendingAudioItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

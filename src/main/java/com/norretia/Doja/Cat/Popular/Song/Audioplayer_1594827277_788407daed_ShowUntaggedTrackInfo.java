/*
 * A Runnable that shows the track-info dialog for an AudioItem using only its title and
 * description: it removes dialog 3, clears the pending task and item, blanks artist, album, year
 * and shoutcast, resets the scroll and shows dialog 2.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1594827277_788407daed_ShowUntaggedTrackInfo implements Runnable {
	final Audioplayer_1594827277_788407daed outer;
	final AudioItem item;

	Audioplayer_1594827277_788407daed_ShowUntaggedTrackInfo(final Audioplayer_1594827277_788407daed outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.pendingInfoTask = null;
		this.outer.pendingAudioItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

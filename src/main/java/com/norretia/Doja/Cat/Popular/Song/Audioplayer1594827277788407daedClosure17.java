package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer1594827277788407daedClosure17 implements DialogListener {
	final Audioplayer_1594827277_788407daed outer;
	final AudioItem item;

	Audioplayer1594827277788407daedClosure17(final Audioplayer_1594827277_788407daed outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.outer.removeDialog(3);
		Audioplayer_1594827277_788407daed.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audioplayer_1594827277_788407daed.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audioplayer_1594827277_788407daed.access$5500(this.outer);
		this.outer.showDialog(2);	}
}

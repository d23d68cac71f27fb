package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer1594827277788407daedClosure18 implements Runnable {
	final Audioplayer_1594827277_788407daed outer;
	final AudioItem item;

	Audioplayer1594827277788407daedClosure18(final Audioplayer_1594827277_788407daed outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1594827277_788407daed.access$5300(this.outer);
		Audioplayer_1594827277_788407daed.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audioplayer_1594827277_788407daed.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

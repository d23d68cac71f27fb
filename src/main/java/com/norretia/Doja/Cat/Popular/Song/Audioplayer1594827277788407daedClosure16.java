package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer1594827277788407daedClosure16 implements UrlTrackTask.AudioLoadListener {
	final Audioplayer_1594827277_788407daed outer;
	final AudioItem item;

	Audioplayer1594827277788407daedClosure16(final Audioplayer_1594827277_788407daed outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final AudioResult result) {
		Audioplayer_1594827277_788407daed.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onLoadError(final String lastBadHtml, int status) {
		if (status == -3 || status == -1) {
			outer.lastBadHtml = lastBadHtml;
		}
	}
}

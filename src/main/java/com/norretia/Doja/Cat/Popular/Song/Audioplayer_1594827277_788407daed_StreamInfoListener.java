/*
 * Callback for a UrlTrackTask lookup of one AudioItem. A loaded result goes to the outer
 * activity's showTrackInfo together with that item. Error codes -3 and -1 record the failing uri
 * in the activity's lastBadHtml field, and any other code is ignored.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1594827277_788407daed_StreamInfoListener implements UrlTrackTask.AudioLoadListener {
	final Audioplayer_1594827277_788407daed outer;
	final AudioItem item;

	Audioplayer_1594827277_788407daed_StreamInfoListener(final Audioplayer_1594827277_788407daed outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final AudioResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onLoadError(final String uri, int code) {
		if (code == -3 || code == -1) {
			outer.lastBadHtml = uri;
		}
	}
}

/*
 * Runnable that, when run, removes dialog 3 from the outer activity and shows a long toast saying
 * that the track info could not be fetched.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.widget.Toast;

final class Audioplayer_1594827277_788407daed_ShowTrackInfoUnavailable implements Runnable {
	final Audioplayer_1594827277_788407daed outer;

	Audioplayer_1594827277_788407daed_ShowTrackInfoUnavailable(final Audioplayer_1594827277_788407daed outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

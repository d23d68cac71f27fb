package com.norretia.Doja.Cat.Popular.Song;

import android.widget.Toast;

final class Audioplayer1594827277788407daedClosure19 implements Runnable {
	final Audioplayer_1594827277_788407daed outer;

	Audioplayer1594827277788407daedClosure19(final Audioplayer_1594827277_788407daed outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}

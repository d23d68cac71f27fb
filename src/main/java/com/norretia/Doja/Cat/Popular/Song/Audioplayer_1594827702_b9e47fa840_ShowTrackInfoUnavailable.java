/*
 * Closes the fetching-track-info dialog with id 3 on the owner and shows a long toast saying track
 * info could not be fetched; it runs as a Runnable.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.widget.Toast;

final class Audioplayer_1594827702_b9e47fa840_ShowTrackInfoUnavailable implements Runnable
{
    final Audioplayer_1594827702_b9e47fa840 owner;

    Audioplayer_1594827702_b9e47fa840_ShowTrackInfoUnavailable(Audioplayer_1594827702_b9e47fa840 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // dialog 3: fetching track info
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

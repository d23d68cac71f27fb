/*
 * Removes dialog 3 from outer and shows a long toast saying that track info could not be fetched.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.widget.Toast;

final class Audioplayer_1593772797_9708fd6f82_ShowTrackInfoUnavailable
  implements Runnable
{
  Audioplayer_1593772797_9708fd6f82_ShowTrackInfoUnavailable( Audioplayer_1593772797_9708fd6f82 outer )
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog( 3 );
    
    Toast.makeText( outer, 
      R.string.unable_to_get_track_info, 
      Toast.LENGTH_LONG ).show();
  }
  
  private final Audioplayer_1593772797_9708fd6f82 outer;
}

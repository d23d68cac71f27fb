package com.norretia.Doja.Cat.Popular.Song;

import android.widget.Toast;

final class Audioplayer15937727979708fd6f82Closure19
  implements Runnable
{
  Audioplayer15937727979708fd6f82Closure19( Audioplayer_1593772797_9708fd6f82 outer0 )
  {
    outer = outer0;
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

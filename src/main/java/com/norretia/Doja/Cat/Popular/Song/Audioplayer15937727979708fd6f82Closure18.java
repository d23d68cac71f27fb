package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer15937727979708fd6f82Closure18 implements Runnable
{
  Audioplayer15937727979708fd6f82Closure18( 
  	Audioplayer_1593772797_9708fd6f82 outer, 
  	AudioItem item  )
  {
    
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog( 3 );
    Audioplayer_1593772797_9708fd6f82.access$5300( outer );
    Audioplayer_1593772797_9708fd6f82.access$5500( outer );
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    
    Audioplayer_1593772797_9708fd6f82.access$5100( outer );
    
    outer.showingTrackInfo = true;
    outer.showDialog( 2 );
  }

  private final Audioplayer_1593772797_9708fd6f82 outer;
  private final AudioItem item;
}

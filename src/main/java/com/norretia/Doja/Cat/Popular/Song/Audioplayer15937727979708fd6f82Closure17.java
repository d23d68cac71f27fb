package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer15937727979708fd6f82Closure17
  implements DialogListener
{
  
  Audioplayer15937727979708fd6f82Closure17(
  	Audioplayer_1593772797_9708fd6f82 outer, 
  	AudioItem item )
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo( TrackInfo ti )
  {
    outer.removeDialog( 3 );
    Audioplayer_1593772797_9708fd6f82.access$5300( outer );
    outer.infoTitle = item.title;
    
    if( ti != null ) {
      outer.infoArtist = ti.artist;
      outer.infoAlbum = ti.album;
      outer.infoYear = ti.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    
    Audioplayer_1593772797_9708fd6f82.access$5100( outer );
    
    outer.showingTrackInfo = true;
    Audioplayer_1593772797_9708fd6f82.access$5500( outer );
    
    outer.showDialog( 2 );
  }

  private final Audioplayer_1593772797_9708fd6f82 outer;
  private final AudioItem item;
}

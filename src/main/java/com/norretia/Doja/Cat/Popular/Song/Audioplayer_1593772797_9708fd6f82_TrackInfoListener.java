/*
 * Receives the fetched TrackInfo for an item and writes title, artist, album, year and description
 * into outer's fields, clears the info task and pending item, then shows dialog 2.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1593772797_9708fd6f82_TrackInfoListener
  implements DialogListener
{
  
  Audioplayer_1593772797_9708fd6f82_TrackInfoListener(
  	Audioplayer_1593772797_9708fd6f82 outer, 
  	AudioItem item )
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    outer.removeDialog( 3 );
    outer.infoTask = null;
    outer.infoTitle = item.title;
    
    // A null trackInfo is handled like an item without tags: artist, album and year become empty
    // strings rather than null.
    if( trackInfo != null ) {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoYear = trackInfo.year;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    
    // The Shoutcast field is cleared on every call, because this path fills only tag data.
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    
    outer.infoScrollY = 0;
    
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    
    outer.showDialog( 2 );
  }

  private final Audioplayer_1593772797_9708fd6f82 outer;
  private final AudioItem item;
}

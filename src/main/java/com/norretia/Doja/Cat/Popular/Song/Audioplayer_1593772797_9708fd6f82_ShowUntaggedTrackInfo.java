/*
 * Fills outer's track-info fields from the item alone: its title and description, with artist,
 * album, year and Shoutcast text left empty.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1593772797_9708fd6f82_ShowUntaggedTrackInfo implements Runnable
{
  Audioplayer_1593772797_9708fd6f82_ShowUntaggedTrackInfo( 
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
    // Clearing infoTask and pendingItem marks the lookup as finished before the result dialog
    // opens.
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = item.description;
    
    // Reset to 0 so the new dialog starts from the top rather than the previous offset.
    outer.infoScrollY = 0;
    
    outer.showingTrackInfo = true;
    // Every field is assigned before showDialog(2), so the dialog reads complete values.
    outer.showDialog( 2 );
  }

  private final Audioplayer_1593772797_9708fd6f82 outer;
  private final AudioItem item;
}

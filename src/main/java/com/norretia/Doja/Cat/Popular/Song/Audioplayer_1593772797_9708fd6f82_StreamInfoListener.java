/*
 * Passes the outcome of a UrlTrackTask for one item to its owning player screen: a loaded
 * AudioResult goes with the item to showTrackInfoDialog, and error codes -3 and -1 record the uri
 * in lastBadHtml.
 */
package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer_1593772797_9708fd6f82_StreamInfoListener
  implements UrlTrackTask.AudioLoadListener
{
  Audioplayer_1593772797_9708fd6f82_StreamInfoListener(
  	Audioplayer_1593772797_9708fd6f82 outer, 
  	AudioItem item )
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded( AudioResult result )
  {
    outer.showTrackInfoDialog( item, result );
  }
  
  @Override
  public final void onLoadError( String uri, int code )
  {
    if( code == -3 || code == -1 ) {
      outer.lastBadHtml = uri;
    }
  }
  
  private final Audioplayer_1593772797_9708fd6f82 outer;
  private final AudioItem item;
}

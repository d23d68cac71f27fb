package com.norretia.Doja.Cat.Popular.Song;

final class Audioplayer15937727979708fd6f82Closure16
  implements UrlTrackTask.AudioLoadListener
{
  Audioplayer15937727979708fd6f82Closure16(
  	Audioplayer_1593772797_9708fd6f82 outer, 
  	AudioItem item )
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded( AudioResult errorReason )
  {
    Audioplayer_1593772797_9708fd6f82.access$3300( outer, item, 
      errorReason );
  }
  
  @Override
  public final void onLoadError( String badHtmlFromLoader, int errorReason )
  {
    if( errorReason == -3 || errorReason == -1 ) {
      outer.lastBadHtml = badHtmlFromLoader;
    }
  }
  
  private final Audioplayer_1593772797_9708fd6f82 outer;
  private final AudioItem item;
}

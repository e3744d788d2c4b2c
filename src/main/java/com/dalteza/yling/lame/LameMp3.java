/*
 * Loads a native library when the class initializes and forwards conversion to native code only
 * when both path strings are non-empty.
 */
package com.dalteza.yling.lame;

 public class LameMp3 {
	  static {
	    System.loadLibrary("lamemp3");
	  }
	  public native void convertmp3(String pcm, String mp3);
	  public native String getLameVersion();
	  public void convert(final String pcm, final String mp3) {
		  if(!"".equals(pcm) && !"".equals(mp3)){
			  convertmp3(pcm, mp3);
		  }
	  }

}

/*
 * Callbacks a video player uses to report pause, resume, play, error and completion.
 */
package com.obrorix.custom;

public interface IMAVideoPlayer {
	public interface PlayerCallback {
		//Callback Methods
		 public void onPause();
    	 public void onResume();
    	 public void onPlay();
    	 public void onError();
    	 public void onCompleted();
	}	
}

/*
 * Plays a video ad described by the app's own API, with an optional web end card and a ten-second
 * guard timer. startAd clears the finished flag, sends the request and starts the timer. The
 * response fills m_video, m_click_through and m_end_card, then loadInHouse adds a full-size
 * VideoView, wires its listeners and preloads the hidden end card. Preparing the video cancels the
 * timer, and completion shows the end card or ends with success. finishAd cancels the timer, marks
 * the ad finished, removes both views and calls back. All state is static, so every call shares
 * one set of fields.
 */
package com.obrorix.adsdks;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.obrorix.CommercialBreakSDKActivity;
import com.obrorix.CommercialBreakSDKUtils;
import com.obrorix.custom.MyAsyncHttpClient;
import com.obrorix.custom.MyCallback;
import com.obrorix.custom.WebServiceResponse;

import org.json.JSONObject;

public class PerkInHouse {

	/**
	 * Null whenever no video view is attached; removeViewsFromLayout resets it and onResume checks
	 * it.
	 */
	static VideoView adViewInHouse = null;
	static RelativeLayout m_parentView;
	/**
	 * These three are set only when a response has the matching key, so a value stored for an
	 * earlier ad in this process stays if the key is absent.
	 */
	static String m_video = "";
	static String m_click_through = "";
	static WebView m_webView;
	static String m_end_card = "";
	
	static CountDownTimer m_countDownTimer;
	
    static AdSDKCallback m_callback;
    static boolean m_bIsFinished;
    
    /**
     * Playback position saved when a tap or an "apsalar:" link opens the click-through, so
     * onResume can seek back to it; nothing resets it between ads.
     */
    static int stopPosition = 0;
    
	public static void startAd(RelativeLayout parentView, AdSDKCallback callback) {
		m_parentView = parentView;
		m_callback = callback;
		m_bIsFinished = false;
		callAPIForInHouseAd();
		
		// Started right after the request is sent. If ten seconds pass without the video being
		// prepared or the ad finishing, the ad ends as failed.
		startForceStopTimer();
	}
	
	private static void finishAd(boolean success) {
		
		// Cancelled first, so the timer cannot run finishAd a second time for an ad that has
		// already ended.
		stopForceStopTimer();
		m_bIsFinished = true;
		
		removeViewsFromLayout();
		
		m_callback.onAdFinished(success);
	}
	
	@SuppressWarnings("deprecation")
	private static void loadInHouse() {
		
		// With no video URL stored, as after a parse failure on the first ad, the ad ends at once
		// as failed.
		if(m_video.length() < 1) {
			finishAd(false);
			return;
		}
		
		adViewInHouse = new VideoView(CommercialBreakSDKActivity.m_activity);
		
		RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_parentView.addView(adViewInHouse, adViewLayoutParams);
		
        adViewInHouse.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finishAd(false);
				Log.w(CommercialBreakSDKUtils.TAG, "setOnErrorListener");
				return false;
			}
        	
        });
		
        // Only the guard timer is stopped here; playback itself was already requested by start()
        // below.
        adViewInHouse.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Log.w(CommercialBreakSDKUtils.TAG, "setOnPreparedListener");
				stopForceStopTimer();
			}
        });
        
        adViewInHouse .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
            public void onCompletion(MediaPlayer mp) {
            	
            	showEndCard();
            	
            }  
        });
        
		adViewInHouse.setOnTouchListener( new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				try {
					if(m_click_through.length() > 0) {
						// The placeholder is replaced in the stored URL itself, so later taps find
						// nothing left to replace and reuse the same link.
						m_click_through = m_click_through.replace("%%AppKey%%", CommercialBreakSDKUtils.getAPIKey(CommercialBreakSDKActivity.m_activity));
						
						stopPosition = adViewInHouse.getCurrentPosition(); 
						
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_click_through));
						CommercialBreakSDKActivity.m_activity.startActivity(browserIntent);
					}
				} catch (Exception e) {
				}

				// Returning false leaves the touch unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
        });
		
		// Exceptions here are swallowed; if the video then never prepares, the running guard timer
		// ends the ad.
		try {
			adViewInHouse.setMediaController(null);
			adViewInHouse.setVideoURI(Uri.parse(m_video));
			adViewInHouse.start();
		}
		catch (Exception e) {
		}
		
		// check for end card
		loadEndCard();
	}
	
	/**
	 * Stops playback before removing the video view, and removes the web view before destroying
	 * it. Each view has its own try block, so a failure with one still lets the other be cleaned
	 * up.
	 */
	private static void removeViewsFromLayout() {
		try {
			if(m_parentView != null && adViewInHouse != null) {
				try {
					if(adViewInHouse != null)
						adViewInHouse.stopPlayback();
				}
				catch (Exception e) {}
				m_parentView.removeView(adViewInHouse);
				adViewInHouse = null;
			}
		}
		catch (Exception e) {

		}
		try {
			if(m_parentView != null && m_webView != null) {
				m_parentView.removeView(m_webView);
				m_webView.destroy();
				m_webView = null;
			}
		}
		catch (Exception e) {

		}
	}

	
    private static void callAPIForInHouseAd() {
    	
        MyAsyncHttpClient client = new MyAsyncHttpClient();  
        // The response handler below sees every completed request, whatever its status.
        client.get(CommercialBreakSDKUtils.kInHouseAd_API_URL, "", new MyCallback() {
        	
            @Override
            public void onStart() {
            } 
        	
            @Override  
            public void onFinished(WebServiceResponse result) {
            	
            	// An answer that comes after the ad already ended, such as after the timeout, is dropped.
            	if (m_bIsFinished)
            		return;
    			try {
    				
    				// Only a 200 answer updates the ad fields. Other codes go to the common error
    				// check, and loadInHouse still runs with whatever fields are already stored.
    				if(result.responseStatusCode == 200) {
	    				
						// Expects the ad under data.ad. A missing level throws a JSONException,
						// which the empty catch swallows before loadInHouse runs.
						JSONObject jObject = new JSONObject(result.responseString).getJSONObject("data").getJSONObject("ad");
						
						if(jObject.has("video"))
							m_video = String.valueOf(jObject.get("video"));	
						
						if(jObject.has("click_through"))
							m_click_through = String.valueOf(jObject.get("click_through"));
						
						// This URL is what loadEndCard opens in the hidden web view.
						if (jObject.has("end_card") && jObject.get("end_card") != null) {
							m_end_card = String.valueOf(jObject.get("end_card"));
							Log.w(CommercialBreakSDKUtils.TAG, m_end_card);
						}
    					
    				}
    				else {
						CommercialBreakSDKUtils.checkForCommonError(result.responseString);
    				}
    				            
            	}
            	catch (Exception e) {}
            	
            	// Reached after any parse outcome, so loadInHouse alone decides from m_video
            	// whether to play or fail.
            	loadInHouse();
            }  
        });  

    }
	
	/**
	 * Seeks to the last saved click-through position, or 0 if none was saved in this process, then
	 * restarts playback.
	 */
	public static void onResume() {
		if(adViewInHouse != null) {
			adViewInHouse.seekTo(stopPosition); 
			adViewInHouse.start();
		}
	}
	
    private static void startForceStopTimer() {
    	Log.w(CommercialBreakSDKUtils.TAG, "startForceStopTimer");
    	// Interval and total are both 10,000 ms, so onTick only logs and onFinish fires about ten
    	// seconds after start.
    	m_countDownTimer = new CountDownTimer(10 * 1000, 10 * 1000) {
    		
    		@Override
    		public void onTick(long millisUntilFinished) {
    			Log.w(CommercialBreakSDKUtils.TAG, "startForceStopTimer onTick");
    		}
    		
    		@Override
    		public void onFinish() {
    			Log.w(CommercialBreakSDKUtils.TAG, "startForceStopTimer onFinish");
    			forceStopEverything();
    		}
    	}.start();
    }
    
    private static void stopForceStopTimer() {
    	
    	try {
    		if(m_countDownTimer != null)
    			m_countDownTimer.cancel();
    	} catch (Exception e) {
    		
    	}
    	Log.w(CommercialBreakSDKUtils.TAG, "stopForceStopTimer");
    	
    }
    
    private static void forceStopEverything() {
    	Log.w(CommercialBreakSDKUtils.TAG, "forceStopEverything");
    	finishAd(false);
    }
    
	@SuppressWarnings("deprecation")
	private static void loadEndCard() {
		// The web view is built and loaded while the video plays, hidden, so showEndCard only has
		// to make it visible.
		if(m_end_card.length() > 0) {
			
			m_webView = new WebView(m_parentView.getContext());
			m_webView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			adViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_parentView.addView(m_webView, adViewLayoutParams);
			
			m_webView.loadUrl(m_end_card);
			
			m_webView.getSettings().setJavaScriptEnabled(true);
			m_webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			m_webView.setWebViewClient(new WebViewClient() {

				// Every URL passes through here and true is returned, so the web view loads a page
				// only through the explicit loadUrl calls below.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.w(CommercialBreakSDKUtils.TAG, url);
					
					if (url.startsWith("tel:")) {
				    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	CommercialBreakSDKUtils.m_context.startActivity(intent);
				    } else if (url.startsWith("mailto:")) {
				    	// Splitting on the scheme gives, for example, "mailto:x?subject=y" → ["",
				    	// "x?subject=y"], so index 1 holds everything after the scheme.
				    	String[] emailParts = url.split("mailto:");
				    	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				    	emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	emailIntent.setType("text/plain");
				    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				    			new String[] { emailParts[1] });
				    	CommercialBreakSDKUtils.m_context.startActivity(emailIntent);
				    } else if (url.startsWith("market://")
							|| url.startsWith("https://play.google.com/store/apps/details?id=")) {

			    		// Store links are both loaded in the web view and handed to an outside
			    		// activity, whose failure is only printed.
			    		view.loadUrl(url);
						

						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							CommercialBreakSDKUtils.m_context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (url.startsWith("closewindow:")) {
				    	// The card's close link ends the ad as a success, which removes both
				    	// views.
				    	finishAd(true);
				    } else if (url.startsWith("apsalar:")) {
				    	
						try {
							if(m_click_through.length() > 0) {
								m_click_through = m_click_through.replace("%%AppKey%%", CommercialBreakSDKUtils.getAPIKey(CommercialBreakSDKActivity.m_activity));
								
								stopPosition = adViewInHouse.getCurrentPosition(); 
								
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_click_through));
								CommercialBreakSDKActivity.m_activity.startActivity(browserIntent);
							}
						} catch (Exception e) {
						}
				    	
				    } else {
				    	view.loadUrl(url);
				    }
				    return true;
				}
			  
			});
			
		}
	}
	
	private static void showEndCard() {
		
		// With an end card, the web view is shown above the finished video and the ad stays open
		// until a "closewindow:" link. Without one, the ad ends at once as a success.
		if(m_end_card.length() > 0) {
			
			m_webView.setVisibility(View.VISIBLE);
			m_parentView.bringChildToFront(m_webView);
		        
		}
		else {
			finishAd(true);
		}
		
    }

}

package com.obrorix;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obrorix.adsdks.AdSDKCallback;
import com.obrorix.adsdks.CommercialBreakSDKVideoCallback;
import com.obrorix.adsdks.PerkInHouse;
import com.obrorix.custom.CustomProgressBar;

/**
 * Plays "max_ads" in-house ads one after another, full screen, then reports how many succeeded
 * and finishes. The ads play in their own layout, under the close button.
 */
public class CommercialBreakSDKActivity extends Activity {
	
	/**
	 * The running break activity, which the ad classes build their views in.
	 */
	public static Activity m_activity;
	
	/**
	 * Set by CommercialBreakSDK.showVideoAd for the break it starts.
	 */
	static CommercialBreakSDKVideoCallback m_videoCallback;
	
	static final int COUNTDOWN_MS = 3000;
	
	CommercialBreakSDKVideoCallback m_callback;
	RelativeLayout m_adLayout;
	CountDownTimer m_countDownTimer;
	int m_maxAds;
	int m_playedAds = 0;
	int m_successAds = 0;
	boolean m_bIsFinished = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		m_callback = m_videoCallback;
		m_maxAds = Integer.parseInt(getIntent().getStringExtra("max_ads"));
		
		RelativeLayout layout = new RelativeLayout(this);
		m_adLayout = new RelativeLayout(this);
		layout.addView(m_adLayout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);
		
		if ("true".equals(getIntent().getStringExtra("close_button"))) {
			Button closeButton = new Button(this);
			closeButton.setText("Close");
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finishBreak();
				}
			});
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(closeButton, buttonParams);
		}
		
		m_callback.onCommercialBreakStart();
		
		if ("true".equals(getIntent().getStringExtra("show_countdown_screen")))
			startCountdown();
		else
			playNextAd();
	}
	
	/**
	 * The ring fills over COUNTDOWN_MS, then the ads start.
	 */
	private void startCountdown() {
		final CustomProgressBar progressBar = new CustomProgressBar(this);
		m_adLayout.addView(progressBar, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		m_countDownTimer = new CountDownTimer(COUNTDOWN_MS, 100) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				progressBar.setProgress((int) (100 * (COUNTDOWN_MS - millisUntilFinished) / COUNTDOWN_MS));
			}
			
			@Override
			public void onFinish() {
				m_adLayout.removeView(progressBar);
				playNextAd();
			}
		}.start();
	}
	
	private void playNextAd() {
		if (m_playedAds >= m_maxAds) {
			finishBreak();
			return;
		}
		m_callback.onCommercialBreakAdStart();
		PerkInHouse.startAd(m_adLayout, new AdSDKCallback() {
			public void onAdFinished(boolean success) {
				// An ad still running when the break was closed reports to nobody.
				if (m_bIsFinished)
					return;
				m_playedAds++;
				if (success)
					m_successAds++;
				m_callback.onCommercialBreakAdComplete();
				playNextAd();
			}
		});
	}
	
	/**
	 * Reports once, with the ads played so far, and closes the activity.
	 */
	private void finishBreak() {
		if (m_bIsFinished)
			return;
		m_bIsFinished = true;
		if (m_countDownTimer != null)
			m_countDownTimer.cancel();
		m_callback.onCommercialBreakComplete(m_maxAds, m_successAds);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PerkInHouse.onResume();
	}
	
	/**
	 * A break left by the back key still reports what was played.
	 */
	@Override
	protected void onDestroy() {
		finishBreak();
		super.onDestroy();
	}
}

/*
 * Starts the Unity Ads and StartApp SDKs for one activity in the constructor. showAds then rotates
 * between the two: every third call plays a Unity video, and the other calls show a StartApp
 * interstitial. Both show paths post to the UI thread.
 */
package com.gallavex.rabbit.runner.looneytunedash;

import android.app.Activity;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.unity3d.ads.UnityAds;

public class ManagerAds {
	
	private Activity mActivity;
	private int mCount = 0;
	
	private String mUnityGameId = "YOUR_UNITY_GAME_ID";
	private String mStartAppId = "YOUR_STARTAPP_APP_ID";
	
	public ManagerAds(Activity activity) {
		mActivity = activity;	
		
		initAds();
	}
	
	private void initAds() {
		try {
			UnityAds.initialize(mActivity, mUnityGameId, null);
			StartAppAd.init(mActivity, mStartAppId, "");
		} catch (Exception e) {}
	}
	
	public void showAds() {
		mCount++;
		// The counter is raised before the test. Calls 1 and 2 show interstitials, call 3 a video,
		// calls 4 and 5 interstitials, call 6 a video, and so on.
		if(mCount % 3==0) {
			showVideo();
		}
		else {
			showInter();
		}
	}
	
	private void showInter() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					StartAppAd.showAd(mActivity);
				} catch (Exception e) {}
			}
		});
	}
	
	public void showVideo() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// When no video is ready this call shows nothing. It does not fall back to an
					// interstitial.
					if(UnityAds.isReady()) {
						UnityAds.show(mActivity);
					}
				} catch (Exception e) {}					
			}
		});
	}
}

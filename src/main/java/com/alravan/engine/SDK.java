/*
 * Static front that forwards game, ad, purchase and video events to the one AbsSDK instance
 * installed by init. Every forwarding method checks for null first, so calls made before init or
 * after release do nothing. TAG and DEBUG are plain static fields.
 */
package com.alravan.engine;

public class SDK {
	public static AbsSDK absSDK = null;

	public static String TAG = null;
	private static final boolean DEBUG = false;

	/**
	 * Replaces any instance already installed. Passing null has the same effect as release.
	 */
	public static void init(AbsSDK absSDK) {
		SDK.absSDK = absSDK;
	}

	/**
	 * Until init is called again, every forwarding method below returns without doing anything.
	 */
	public static void release() {
		SDK.absSDK = null;
	}

	public static void onExit() {
		if (absSDK != null)
			absSDK.onExit();
	}

	public static void onRate() {
		if (absSDK != null)
			absSDK.onRate();
	}

	public static void onShare() {
		if (absSDK != null)
			absSDK.onShare();
	}

	public static void onGameOver() {
		if (absSDK != null)
			absSDK.onGameOver();
	}

	public static void onGamePause() {
		if (absSDK != null)
			absSDK.onGamePause();
	}

	public static void onGameResume() {
		if (absSDK != null)
			absSDK.onGameResume();
	}

	public static void onGameNextLevel() {
		if (absSDK != null)
			absSDK.onGameNextLevel();
	}

	public static void onShowInteristitial() {
		if (absSDK != null)
			absSDK.onShowInteristitial();
	}

	/**
	 * Banner, purchase and video events come in overloads: an int, a String or no argument. Each
	 * one passes its argument unchanged to the AbsSDK overload of the same shape.
	 */
	public static void onShowBanner(final int value) {
		if (absSDK != null)
			absSDK.onShowBanner(value);
	}

	public static void onShowBanner() {
		if (absSDK != null)
			absSDK.onShowBanner();
	}

	public static void onHideBanner() {
		if (absSDK != null)
			absSDK.onHideBanner();
	}

	public static void onShowMore() {
		if (absSDK != null)
			absSDK.onShowMore();
	}

	public static void onShowAd(String message) {
		if (absSDK != null)
			absSDK.onShowAd(message);
	}

	public static void onGameMenuHome() {
		if (absSDK != null)
			absSDK.onGameMenuHome();
	}

	public static void onBuy(String value) {
		if (absSDK != null)
			absSDK.onBuy(value);
	}

	public static void onBuy(int value) {
		if (absSDK != null)
			absSDK.onBuy(value);
	}

	public static void onShowVideo(int value) {
		if (absSDK != null)
			absSDK.onShowVideo(value);
	}

	public static void onShowVideo(String value) {
		if (absSDK != null)
			absSDK.onShowVideo(value);
	}

    public static void onShowVideo() {
        if (absSDK != null)
            absSDK.onShowVideo();
    }
}

/*
 * Callback contract for game, ad and purchase events that SDK forwards. The overloads take the
 * same kind of event with an int, a String or no argument.
 */
package com.alravan.engine;

/**
 * Receiver of the game events that SDK forwards.
 */
public interface AbsSDK {
	void onExit();

	void onRate();

	void onShare();

	void onGameOver();

	void onGamePause();

	void onGameResume();

	void onGameNextLevel();

	void onShowInteristitial();

	void onShowBanner(int value);

	void onShowBanner();

	void onHideBanner();

	void onShowMore();

	void onShowAd(String message);

	void onGameMenuHome();

	void onBuy(String value);

	void onBuy(int value);

	void onShowVideo(int value);

	void onShowVideo(String value);

	void onShowVideo();
}

/*
 * Extends the in-game activity with AbsSDK ad hooks. onCreate creates a ManagerAds, and of the
 * callbacks only game pause, interstitial and the parameterless video request do anything, each
 * forwarding to it. The activity registers itself with SDK on resume and replaces that with null
 * on pause.
 */
package com.zenbenia.ui;

import android.content.Intent;
import android.os.Bundle;

import biz.obralin.toonrunner.ToonInGameActivity;

import com.alravan.engine.AbsSDK;
import com.alravan.engine.SDK;
import com.gallavex.rabbit.runner.looneytunedash.ManagerAds;

public class MyGamePlayActivity extends ToonInGameActivity implements AbsSDK {
    private ManagerAds managerAds;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Exceptions from the parent's onCreate are printed rather than rethrown, and managerAds
        // is set only when that call returns normally.
        try {
            super.onCreate(savedInstanceState);

            managerAds = new ManagerAds(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SDK.init(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SDK.init(null);
    }

    @Override
    public void onExit() {

    }

    @Override
    public void onRate() {

    }

    @Override
    public void onShare() {

    }

    @Override
    public void onGameOver() {

    }

    @Override
    public void onGamePause() {
        // Pausing the game shows an ad, the same call onShowInteristitial makes.
        managerAds.showAds();
    }

    @Override
    public void onGameResume() {

    }

    @Override
    public void onGameNextLevel() {

    }

    @Override
    public void onShowInteristitial() {
        managerAds.showAds();
    }

    @Override
    public void onShowBanner(int banner_type) {

    }

    @Override
    public void onShowBanner() {

    }

    @Override
    public void onHideBanner() {

    }

    @Override
    public void onShowMore() {

    }

    @Override
    public void onShowAd(String URL) {

    }

    @Override
    public void onGameMenuHome() {

    }

    @Override
    public void onBuy(String id) {

    }

    @Override
    public void onBuy(int id) {


    }

    @Override
    public void onShowVideo(int point) {

    }

    @Override
    public void onShowVideo(String point) {

    }

    @Override
    public void onShowVideo() {
        // Only this video overload acts; the int and String ones are empty here.
        managerAds.showVideo();
    }
}

/*
 * Static getters for number and string settings kept in app resources, each read from the
 * application context on every call. They work only after ToonApplication.onCreate has set the
 * context.
 */
package com.meldelix.alravan.managers;

import android.content.res.Resources;

import biz.obralin.toonrunner.ToonApplication;

import com.gallavex.rabbit.runner.looneytunedash.R;

/** The game's settings, read from res/values/config.xml. */
public class AlravanConfigManager {

    /**
     * Fetched on each call rather than cached, so every getter sees the current resources.
     */
    private static Resources res() {
        return ToonApplication.getAppContext().getResources();
    }

    public static int getBigCoinCurrencyValue() {
        return res().getInteger(R.integer.config_big_coin_currency_value);
    }

    public static int getCoinBagCurrencyValue() {
        return res().getInteger(R.integer.config_coin_bag_currency_value);
    }

    public static int getEconomyTimeoutInSeconds() {
        // The value is in seconds.
        return res().getInteger(R.integer.config_economy_timeout_seconds);
    }

    public static int getInviteIncentivizeAmount() {
        return res().getInteger(R.integer.config_invite_incentivize_amount);
    }

    public static int getZoneTicketsNeededToUnlock() {
        return res().getInteger(R.integer.config_zone_tickets_needed_to_unlock);
    }

    /** Comma-separated level ids whose completion is reported to the attribution tracker. */
    public static String getHasOffersReportingLevels() {
        return res().getString(R.string.config_hasoffers_reporting_levels);
    }

    /** The patched content folder, relative to the app's files directory. */
    public static String getPatcherClientAssetLocation() {
        return res().getString(R.string.config_patcher_client_asset_location);
    }
}

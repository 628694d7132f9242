/*
 * A splash-screen Runnable that shows a non-cancelable update alert. Its one button opens the
 * app's listing through the market: scheme. If no app handles that link, it opens the splash's
 * fallback web URL with the package name appended. The alert has no way to be dismissed, so the
 * player can't get past it.
 */
package com.meldelix.alravan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Shows the alert that demands an upgrade. It can't be dismissed; its button opens the app's store page.
 */
public class ForceUpgradeAlertRunnable implements Runnable
{
    private final SplashScreenActivity mActivity;

    public ForceUpgradeAlertRunnable(SplashScreenActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void run()
    {
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle("Update required")
                .setMessage("A new version is available. Please update to keep playing.")
                .setCancelable(false)
                .setPositiveButton("Update", null)
                .show();
        // Set after show so a tap opens the store without dismissing the alert.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String packageName = mActivity.getPackageName();
                try
                {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
                catch (ActivityNotFoundException e)
                {
                    // Web fallback for devices where nothing handles market: links; it appends the
                    // same package name.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mActivity.mFallbackPlayStoreUrl + packageName)));
                }
            }
        });
    }
}

/*
 * A Runnable that asks the age question in a dialog and passes true for Yes or false for No to the
 * engine. It builds a dialog, so it must run on the UI thread.
 */
package com.meldelix.alravan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks the age question and hands the answer to the engine.
 */
public class CoppaDialogRunnable implements Runnable
{
    private final Activity mActivity;

    public CoppaDialogRunnable(Activity activity)
    {
        mActivity = activity;
    }

    @Override
    public void run()
    {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both buttons share this listener, and which tells them apart.
                AlravanJNI.setCoppaState(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        new AlertDialog.Builder(mActivity)
                .setMessage("Are you 13 or older?")
                .setCancelable(false)
                .setPositiveButton("Yes", answer)
                .setNegativeButton("No", answer)
                .show();
    }
}

/*
 * Cancels a posted notification by its id through the system notification service.
 */
package com.meldelix.alravan.managers;

import android.app.NotificationManager;
import android.content.Context;

import biz.obralin.toonrunner.ToonApplication;

public class AlravanNotificationManager
{
    /** The local notification the player opened the app from is done: cancel it. */
    public static void handleLocalNotification(int notificationId)
    {
        NotificationManager manager = (NotificationManager) ToonApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that isn't showing does nothing.
        manager.cancel(notificationId);
    }
}

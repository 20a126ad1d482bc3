/*
 * Posts and cancels status-bar notifications that open MainActivity when tapped. Both
 * newNotification overloads build a message notification whose vibration and sound follow stored
 * Settings flags, post it under ID 20 (one untagged, one with a caller tag) and return true.
 * newProgressNotification posts an ongoing progress notification under ID 21 and returns its
 * builder. The caller keeps that builder and passes it to updateProgressNotification to repost the
 * same notification with new progress. cancelNotification removes a notification by ID, with or
 * without the tag it was posted with.
 */
package com.garvarix.red_messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class Notify {



    /**
     * Every call posts under the same untagged ID, so a newer message notification replaces one
     * still shown instead of adding another.
     */
    public static boolean newNotification(String Title, String Field,
            Context context) {

        Settings settings = new Settings(context);


        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

        // The PendingIntent to launch our activity if the user selects this
        // notification
        // Set the icon, scrolling text and timestamp
        int icon = R.drawable.red_messenger_notify;
        CharSequence tickerText = Title;
        CharSequence contentTitle = tickerText;
        CharSequence contentText = Field;

        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        // The constructor sets the ticker to Title, but it is overwritten with Field below, so the
        // scrolling text shows the body while the expanded title stays Title.
        Notification mNotification = new Notification(icon, tickerText, when);

        // Both sound and vibration settings default to true when never stored, so a fresh install
        // vibrates and plays sound.
        if (settings.getBoolean(Settings.Fields.VibrateByNewMessages,true))
               mNotification.defaults |= Notification.DEFAULT_VIBRATE;

        // While the received message source is to be spoken, the default sound stays off whatever
        // the sound setting says; vibration does not depend on this.
        if ( !settings.getBoolean(Settings.Fields.speakRecivedMessageSource,false)) {
            if (settings.getBoolean(Settings.Fields.PlaySoundByNewMessages, true))
                mNotification.defaults |= Notification.DEFAULT_SOUND;
        }
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // clear the notification when it is clicked
        mNotification.defaults |= Notification.DEFAULT_LIGHTS; // LED
        mNotification.tickerText = Field;



        mNotification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);



        // Pass the Notification to the NotificationManager:
        mNotificationManager.notify(20, mNotification);

        return true;
    }



    /**
     * Unlike the untagged overload, this one adds sound without checking the speak setting. It
     * posts under the pair (TAG, 20), so it only replaces an earlier notification with the same
     * tag, and only the tagged cancelNotification removes it.
     */
    public static boolean newNotification(String TAG, String Title, String Field,
                                          Context context) {
        Settings settings = new Settings(context);
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        // The PendingIntent to launch our activity if the user selects this
        // notification
        // Set the icon, scrolling text and timestamp
        int icon = R.drawable.red_messenger_notify;
        CharSequence tickerText = Title;
        CharSequence contentTitle = tickerText;
        CharSequence contentText = Field;
        long when = System.currentTimeMillis();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        Notification mNotification = new Notification(icon, tickerText, when);
        if (settings.getBoolean(Settings.Fields.VibrateByNewMessages,true))
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        if (settings.getBoolean(Settings.Fields.PlaySoundByNewMessages, true))
            mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL; // clear the notification when it is clicked
        mNotification.defaults |= Notification.DEFAULT_LIGHTS; // LED
        mNotification.tickerText = Field;
        mNotification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);
// Pass the Notification to the NotificationManager:
        mNotificationManager.notify(TAG, 20, mNotification);
        return true;
    }


    /**
     * Reposts the builder under ID 21, replacing what newProgressNotification showed; a null
     * builder posts nothing and returns false. The bar is determinate: 30 of 120 fills a quarter.
     */
    public static boolean updateProgressNotification(Context context, String text, int Progress,int max,
                                                     NotificationCompat.Builder mBuilder) {

        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
        if (mBuilder != null) {
            mBuilder.setProgress(max, Progress, false);
            mBuilder.setContentText(text);
            Notification n = mBuilder.build();

            mNotificationManager.notify(21, n);
            return true;
        } else
            return false;
    }

    public static NotificationCompat.Builder newProgressNotification(String Title, String Field,
                                                  Context context,int Progress,int max) {

        Settings settings = new Settings(context);


        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(Title);
        mBuilder.setContentText(Field);
        mBuilder.setProgress(max, Progress, false);
        // Ongoing keeps the user from swiping it away, so it stays until
        // cancelNotification(context, 21) removes it.
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.red_messenger_notify);
        mBuilder.setContentIntent(contentIntent);


// Displays the progress bar for the first time.
        mNotificationManager.notify(21, mBuilder.build());

        // The returned builder keeps title, icon and tap intent, so updates only change progress
        // and text.
        return mBuilder;
    }




    /**
     * Removes only a notification whose tag and ID both match, such as one from the tagged
     * newNotification.
     */
    public static void cancelNotification(String TAG, Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(TAG,notifyId);
    }

    /**
     * Matches untagged notifications only, e.g. 20 from the untagged newNotification or 21 from
     * the progress methods.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);
    }
}

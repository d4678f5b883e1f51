/*
 * Turns a push-message Bundle into a posted system notification. sendNotification takes its text
 * from a "payload" or "message" extra and its title from the app label. It opens the app's launch
 * intent, carrying the "p" code, an optional shop flag and a from-notification marker, inside a
 * PendingIntent keyed by the notification id. Lights are always on, and sound is on unless the
 * bundle turns it off. Each helper absorbs lookup failures, falling back to empty text,
 * "(unknown)" or sound on.
 */
package com.zaldelix.ctr.pushes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.zaldelix.ctrexperiments.ads.R;

import java.util.Date;

public class ZPushes {
	private static final String TAG = "ZPushes";
	/**
	 * A "p" value counts as a code only when it is longer than these 5 characters.
	 */
	private static final Integer pCodeLength = 5;
	public static final String STARTED_FROM_NOTIFICATION = "startedFromNotification";
	public static final String SHOP_KEY = "openShop";
	public static final String SOUNDS_KEY = "playSounds";

    private static CharSequence getCode(Bundle extras){
        try {
			String code = "";

            // The key match ignores case. If several keys match, the last one in iteration order
            // wins.
            for (String key : extras.keySet()) {
                if (key.compareToIgnoreCase("p") == 0 && extras.getString(key).length()> pCodeLength) {
                    code = extras.getString(key);
                }
            }
        return code;
        } catch (NullPointerException e) {
            // A null bundle or a null value on any "p" key ends in an empty code, even if an
            // earlier key had already matched.
            return "";
        }
    }

    private static CharSequence getMessageText(Bundle message) {
        String messageText = "";
        try {
            // Whichever qualifying key comes first in iteration wins: a non-empty "payload" stops
            // the scan, and a non-null "message" returns at once.
            for (String key : message.keySet()) {
                if (key.compareToIgnoreCase("payload") == 0) {
                    String payload = message.getString(key);
                    if (payload != null)
                        if (payload.length() > 0) {
                            messageText = payload;
                            Log.d(TAG, String.format("onMessage: %s = %s", key, message.getString(key)));
                            break;
                        }
                }
                if (key.compareToIgnoreCase("message") == 0) {
                    String msg = message.getString(key);
                    if (msg != null) {
                        return msg;
                    }
                }
            }
        } catch (NullPointerException e) {
            messageText = "";
        }
        return messageText;

    }

	public static void sendNotification(Context ctx, Bundle extras) {
        // The current time in milliseconds, cast to int, keeps only its low 32 bits, so separate
        // calls normally get different ids and do not replace each other's notifications.
        sendNotification(ctx, extras, (int) new Date().getTime());
    }

    public static void sendNotification(Context ctx, Bundle extras, int id) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
		String app_name = getApplicationName(ctx);
		CharSequence contentText = getMessageText(extras);

        Intent notificationIntent = getLaunchIntent(ctx);
        notificationIntent.putExtra("p",getCode(extras));
        // Only the exact string "true" passes the shop flag on to the game.
        if ("true".equals(extras.getString(SHOP_KEY)))
        {
        	notificationIntent.putExtra(SHOP_KEY,"true");
        }
		//ADDED TO KNOW THAT WE STARTED GAME FROM THE NOTIFICATION
        notificationIntent.putExtra(STARTED_FROM_NOTIFICATION,"true");
		// Using the id as the request code keeps PendingIntents separate for different
		// notifications, because their extras are ignored when intents are matched.
		// FLAG_UPDATE_CURRENT refreshes the extras when the same id is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification;
        Notification.Builder nb = new Notification.Builder(ctx.getApplicationContext());

        nb.setSmallIcon(R.drawable.notification_small_icon);
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.notification_large_icon);
        nb.setLargeIcon(bitmap);
		nb.setContentIntent(contentIntent);
        nb.setTicker(contentText);
		nb.setContentText(contentText) ;
        nb.setContentTitle(app_name);
        nb.setWhen(when);

        nb.setAutoCancel(true);
        // Lights are always on, and sound is added only when shouldPlaySounds allows it.
        nb.setDefaults(shouldPlaySounds(extras)
                ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS);

        notification = nb.build();

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, notification);
     }

    // helper for sendNotification
    private static Intent getLaunchIntent(Context context)  {
        return context
            .getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
    }
    // helper for sendNotification
    private static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
      try {
        applicationInfo = packageManager.getApplicationInfo(
          context.getPackageName(), 0);
      } catch (final PackageManager.NameNotFoundException e) {
        applicationInfo = null;
      }
      // The label falls back to "(unknown)" when the package cannot be found.
      return (applicationInfo != null ? packageManager
          .getApplicationLabel(applicationInfo) : "(unknown)").toString();
    }

    // Helper for sendNotification
    private static boolean shouldPlaySounds(Bundle extras) {
        boolean shouldPlaySounds = true;

        try {
            // When the key is absent, sound stays on. When it is present, its boolean value
            // decides.
            if (extras.keySet().contains(SOUNDS_KEY)) {
				shouldPlaySounds = extras.getBoolean(SOUNDS_KEY);
			}
        }
        catch (Exception e) {
            shouldPlaySounds = true;
        }
        return shouldPlaySounds;
    }
}

/*
 * Exposes a React Native method that posts a local notification whose tap target depends on the
 * exact header text. ShowNotification gets the system NotificationManager and makes sure the
 * "default" channel exists on Android 8 and later. It then builds a NotificationCompat on that
 * channel with the app icon, the header as title, the message as text, default sound and
 * auto-cancel. The header chooses both the screen opened on tap and the notification id.
 */
package com.prinezo.squirrel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Random;

public class MyNotificationModule extends ReactContextBaseJavaModule {

    public MyNotificationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules, so renaming it
        // breaks every JS caller.
        return "MyNotificationModule";
    }

    @ReactMethod
    public void ShowNotification(String message, String header) {
        Log.d("PN", "Inside");
        NotificationManager mNotificationManager;
        Random random = new Random();
        // Can be any int, including negatives. Two branches use it as the notification id, so
        // repeated calls usually add a new notification rather than replacing the last one.
        int randomNum = random.nextInt();
        mNotificationManager =  (NotificationManager) this.getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from API 26. Creating the same channel id again does not add a
        // second channel, so doing this on every call still leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"My Default Channel",NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        // This is an exact, case-sensitive match, and a null header throws here before anything is
        // posted. For example, "Turn on GPS!" opens location source settings, "Allow Squirrel To
        // Track Your Location!" opens security settings, and any other header opens MainActivity.
        if(header.equals("Turn on GPS!")) {
            Intent callIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resultIntent = PendingIntent.getActivity(this.getReactApplicationContext(), 0, callIntent , 0);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this.getReactApplicationContext(), "default");
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(header);
            mBuilder.setContentText(message);
            mBuilder.setContentIntent(resultIntent);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setAutoCancel(true);
            // The fixed id 0 means a newer GPS notice replaces the earlier one instead of
            // stacking.
            mNotificationManager.notify(0, mBuilder.build());
        } else if(header.equals("Allow Squirrel To Track Your Location!")){
          Intent callIntent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
          PendingIntent resultIntent = PendingIntent.getActivity(this.getReactApplicationContext(), 0, callIntent , 0);
          NotificationCompat.Builder mBuilder =
                  new NotificationCompat.Builder(this.getReactApplicationContext(), "default");
          mBuilder.setSmallIcon(R.mipmap.ic_launcher);
          mBuilder.setContentTitle(header);
          mBuilder.setContentText(message);
          mBuilder.setContentIntent(resultIntent);
          mBuilder.setDefaults(Notification.DEFAULT_SOUND);
          mBuilder.setAutoCancel(true);
          mNotificationManager.notify(randomNum, mBuilder.build());
        } else {
            Intent notificationIntent = new Intent(this.getReactApplicationContext(), MainActivity.class);
            PendingIntent resultIntent = PendingIntent.getActivity(this.getReactApplicationContext(), 0, notificationIntent, 0);

            // notification
            NotificationCompat.Builder mBuilder =
                  new NotificationCompat.Builder(this.getReactApplicationContext(), "default");
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setContentTitle(header);
            mBuilder.setContentText(message);
            mBuilder.setContentIntent(resultIntent);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setAutoCancel(true);
            mNotificationManager.notify(randomNum, mBuilder.build());
        }

        Log.d("PN", "SENT");

    }
}

/*
 * Runs as queued background work that reminds the user about location access and then starts the
 * location task. onCreate fetches the LocationManager and the preference helper that the handlers
 * rely on. onHandleWork checks fine and coarse location permission; if either is missing, it may
 * post two notifications, one opening location source settings when GPS is off and one opening
 * security settings. Both reminders stay silent until the "FirstSync" preference is true and the
 * device lists a GPS provider. Whatever the permission state, the work ends by asking
 * MyLocationManager to start the headless location task.
 */
package com.prinezo.squirrel.location;

import static android.location.LocationManager.GPS_PROVIDER;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prinezo.squirrel.R;
import com.prinezo.squirrel.sharedpreferences.AccessSharedPreferences;

import java.util.Random;

public class BackgroundService extends JobIntentService {
    private LocationManager locationManager;
    AccessSharedPreferences accessSharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
        accessSharedPreferences = new AccessSharedPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Either permission missing is enough. For example, coarse granted but fine denied still
        // posts the reminders.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The GPS notification is posted first and the permission one second, each under its
            // own id, so both show.
            if (!locationManager.isProviderEnabled(GPS_PROVIDER)) showGPSDisabledAlertToUser();
            showAllowLocationNotification();
        }

        // This line is reached whether or not the permissions are granted. MyLocationManager only
        // starts the task when the app is not in the foreground.
        MyLocationManager.getInstance(getApplicationContext()).startLocationTask();
    }

    

    private void showAllowLocationNotification() {
            // only notify after the first sync and
            // if GPS exists
            if(!accessSharedPreferences.getBoolean(this, "FirstSync")) return;
            // getAllProviders lists providers the device has whether or not they are enabled, so
            // this tests that GPS exists, not that it is on.
            if(!locationManager.getAllProviders().contains(GPS_PROVIDER)) return;

            Intent intent;
            NotificationCompat.Builder mNotifyBuilder;
            NotificationManager mNotificationManager;
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            // Tapping opens the system security settings, and auto-cancel removes the notice once
            // it is tapped.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
            Log.d("PN", "Inside");
            mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), "default");
            mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mNotifyBuilder.setContentTitle("Allow Squirrel To Track Your Location");
            mNotifyBuilder.setContentText("Squirrel needs to track your location during office hours. Tap on notification to continue");
            mNotifyBuilder.setContentIntent(pendingIntent);
            mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mNotifyBuilder.setAutoCancel(true);
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel must exist before posting on API 26 and later. It is created here even
            // though showGPSDisabledAlertToUser and MyNotificationModule create the same "default"
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              String CHANNEL_ID = "default";
              NotificationChannel channel = new NotificationChannel(CHANNEL_ID,"My Default Channel",NotificationManager.IMPORTANCE_DEFAULT);
              mNotificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 replaces any earlier permission reminder. MyNotificationModule also
            // posts its "Turn on GPS!" notice under id 0, so the two replace each other.
            mNotificationManager.notify(0, mNotifyBuilder.build());
    }

    private void showGPSDisabledAlertToUser() {
        // only notify after the first sync and
        // if GPS exists
        if(!accessSharedPreferences.getBoolean(this, "FirstSync")) return;
        if(!locationManager.getAllProviders().contains(GPS_PROVIDER)) return;

        Intent intent;
        NotificationCompat.Builder mNotifyBuilder;
        NotificationManager mNotificationManager;
        // Tapping opens the location source settings so the user can switch GPS on.
        intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, 0);
        Log.d("PN", "Inside");
        Random random = new Random();
        // The random id lets repeated GPS reminders stack instead of replacing each other. It
        // matches the fixed id 0 only by chance.
        int randomNum = random.nextInt();
        mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), "default");
        mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mNotifyBuilder.setContentTitle("Turn on GPS");
        mNotifyBuilder.setContentText("Turn on your GPS, Squirrel need to track your location");
        mNotifyBuilder.setContentIntent(pendingIntent);
        mNotifyBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mNotifyBuilder.setAutoCancel(true);
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "default";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "My Default Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(randomNum, mNotifyBuilder.build());
    }
}

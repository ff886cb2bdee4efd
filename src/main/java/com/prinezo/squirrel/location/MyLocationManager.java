/*
 * Starts the headless JavaScript location task when the app is not in the foreground. A single
 * shared instance keeps the Context from its first getInstance call. startLocationTask checks the
 * running processes and, unless this package's process is the first foreground one, starts
 * LocationTaskService and takes the headless task wake lock.
 */
package com.prinezo.squirrel.location;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;

import java.util.List;

class MyLocationManager {
    /**
     * Created lazily on first use; later getInstance calls ignore their Context argument.
     */
    private static MyLocationManager instance;
    private Context context;

    private MyLocationManager(Context ctx) {
        context = ctx;
    }

    static MyLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyLocationManager(context);
        }

        return instance;
    }

    void startLocationTask() {

        // When the app is in the foreground, nothing is started.
        if (!isAppOnForeground(context)) {
            Intent hsIntent = new Intent(context, LocationTaskService.class);
            context.startService(hsIntent);
            Log.d("Location ", "starting service");
            // Takes the partial wake lock that HeadlessJsTaskService keeps for running headless
            // tasks.
            HeadlessJsTaskService.acquireWakeLockNow(context);
            Log.d("Location ", "headless service");
        }
    }

    private boolean isAppOnForeground(Context context) {
        // The first foreground process decides whether this app is in the foreground.
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing system service or process list counts as background, so the task is started.
        if (activityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return packageName.equals(appProcess.processName);
            }
        }
        return false;
    }
}

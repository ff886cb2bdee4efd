/*
 * Runs BackgroundService's job by hand under Robolectric, with permissions, the FirstSync flag and
 * foreground state set per test, then checks the posted notification and whether
 * LocationTaskService started. The static helpers clear per-process singletons, move the app to
 * the background and run one job; AppStartTest reuses the last two.
 */
package com.prinezo.squirrel.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.facebook.react.HeadlessJsTaskService;
import com.prinezo.squirrel.sharedpreferences.AccessSharedPreferences;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Clears what one process keeps across jobs, as each test is a new start of the app. */
    static void newProcess() throws Exception {
        // Both fields are static, so values set in one test would outlive it in the same JVM;
        // nulling them gives each test a fresh start.
        for (Field kept : new Field[] {MyLocationManager.class.getDeclaredField("instance"),
                HeadlessJsTaskService.class.getDeclaredField("sWakeLock")}) {
            kept.setAccessible(true);
            kept.set(null, null);
        }
    }

    /** Robolectric's app starts in the foreground; this moves it to the background. */
    static void putInBackground(Application app) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED is a background importance, and setProcesses makes this the only
        // process ActivityManager reports.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** Runs one queued job as JobScheduler would, and returns what it posted to. */
    static NotificationManager runQueuedCheck(Application app) {
        // Calling onHandleWork directly on a created service runs the job synchronously, so its
        // notifications and started services are visible as soon as it returns.
        Robolectric.buildService(BackgroundService.class).create().get().onHandleWork(new Intent());
        return app.getSystemService(NotificationManager.class);
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    @Test
    public void missingPermissionWarnsAndStartsLocationTask() {
        new AccessSharedPreferences().saveBoolean(app, "FirstSync", true);
        // Only coarse location is granted, leaving fine location missing.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        putInBackground(app);

        Notification warning = shadowOf(runQueuedCheck(app)).getNotification(0);

        assertEquals("Allow Squirrel To Track Your Location", warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(warning.contentIntent).getSavedIntent().getAction());
        assertEquals(LocationTaskService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A wake lock taken during the job is still held when it returns.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void grantedInForegroundPostsAndStartsNothing() {
        new AccessSharedPreferences().saveBoolean(app, "FirstSync", true);
        // With both permissions and Robolectric's default foreground state, the job neither warns
        // nor starts the location task.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        assertTrue(shadowOf(runQueuedCheck(app)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noWarningBeforeFirstSync() {
        // FirstSync was never saved, so getBoolean reads false and no warning is posted even with
        // no location permission granted.
        assertTrue(shadowOf(runQueuedCheck(app)).getAllNotifications().isEmpty());
    }
}

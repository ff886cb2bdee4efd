/*
 * Follows the whole start path inside one Robolectric app, reaching the host's protected package
 * list by reflection and reusing BackgroundServiceTest's helpers to background the app and run the
 * queued job by hand.
 */
package com.prinezo.squirrel.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.prinezo.squirrel.MainApplication;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Android creates MainApplication from the manifest, React Native builds its
 * module registry from the host's packages, and the queued location check runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startJoinsModulesAndQueuesLocationCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the manifest's application class, so MainApplication.onCreate has
        // already queued its job before this body runs.
        assertTrue(app instanceof MainApplication);

        // getPackages is protected on ReactNativeHost, so reflection is the only way this test can
        // call it.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(new ReactApplicationContext(app), null);
        // Every package the host lists is processed in turn, gathering its modules into the
        // builder.
        for (Object reactPackage : (List<?>) getPackages.invoke(((ReactApplication) app).getReactNativeHost())) {
            builder.processPackage((ReactPackage) reactPackage);
        }
        NativeModuleRegistry registry = builder.build();
        assertTrue(registry.hasModule("MyNotificationModule"));
        assertTrue(registry.hasModule("PKConfiguration"));

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Exactly one pending job, since onCreate enqueues once per app start under one fixed id.
        assertEquals(1, jobs.size());
        assertEquals(BackgroundService.class.getName(), jobs.get(0).getService().getClassName());

        // Once in the background, the job starts LocationTaskService even though FirstSync was
        // never saved in this test.
        BackgroundServiceTest.putInBackground(app);
        BackgroundServiceTest.runQueuedCheck(app);
        assertEquals(LocationTaskService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

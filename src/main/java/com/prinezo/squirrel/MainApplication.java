package com.prinezo.squirrel;

import android.app.Application;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.prinezo.squirrel.location.BackgroundService;

import java.util.Arrays;
import java.util.List;

/**
 * The manifest's application. Its ReactNativeHost hands React Native the packages whose modules
 * JavaScript calls, and HeadlessJsTaskService reaches React Native through it.
 */
public class MainApplication extends Application implements ReactApplication {

    // The JobScheduler id under which BackgroundService's work is queued.
    private static final int BACKGROUND_JOB_ID = 1000;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new SquirrelPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Queues the background location check once for each start of the app.
        JobIntentService.enqueueWork(this, BackgroundService.class, BACKGROUND_JOB_ID, new Intent());
    }
}

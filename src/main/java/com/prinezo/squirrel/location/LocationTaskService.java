package com.prinezo.squirrel.location;

import android.content.Intent;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/**
 * Started by MyLocationManager only while the app is not in the foreground.
 */
public class LocationTaskService extends HeadlessJsTaskService {
    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        // A timeout of 0 means the task is never timed out.
        return new HeadlessJsTaskConfig(
                "LocationTask", //this is the name of our registered service in AppRegistry
                null, //(WritableMap) Extra bundle to be passed to our js function
                0, //Optional timeout for the task
                true //Optional boolean indicating whether the task is allowed to be
                //run in foreground
        );
    }
}

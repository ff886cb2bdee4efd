/*
 * Builds the native modules React Native exposes to JavaScript once MainApplication's host lists
 * this package: MyNotificationModule and PKConfiguration, both sharing the ReactApplicationContext
 * passed in.
 */
package com.prinezo.squirrel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.prinezo.squirrel.certificatehandling.PKConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's native modules to React Native. It has no view managers.
 */
public class SquirrelPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call returns new module instances, and AppStartTest finds both module names in the
        // registry built from this list.
        return Arrays.<NativeModule>asList(
                new MyNotificationModule(reactContext),
                new PKConfiguration(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}

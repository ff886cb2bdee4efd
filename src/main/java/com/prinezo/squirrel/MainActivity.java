package com.prinezo.squirrel;

import com.facebook.react.ReactActivity;

/**
 * The launcher activity. React Native renders the JavaScript app registered under the name
 * returned by getMainComponentName.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "Squirrel";
    }
}

// Stand-in, for tests only: React Native's Arguments.createMap() builds a WritableNativeMap, which
// needs React Native's native library, and that can't load on a JVM. This Robolectric shadow hands
// back React Native's own pure-Java JavaOnlyMap instead. robolectric.properties applies it.
package com.prinezo.squirrel.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {

    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}

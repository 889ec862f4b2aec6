// Stand-in for the Android host's android.app.NativeActivity under Robolectric: the real onCreate
// casts the class loader to dalvik's and loads the native engine, neither of which a JVM has.
// This onCreate loads no native library and goes on to Activity.onCreate.
package com.allevo.doom;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike NativeActivity.onCreate, this does not take the window's surface or input queue,
        // set the soft input mode or create the native content view. The @Direct reflector runs
        // Activity's own onCreate directly, skipping the shadow chain.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle savedInstanceState);
    }
}

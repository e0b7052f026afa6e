/*
 * Stand-in for the Android host's NativeActivity under Robolectric (registered with shadows= in
 * robolectric.properties). NativeActivity's own onCreate loads the engine through a
 * BaseDexClassLoader and throws ClassCastException here; this onCreate runs Activity.onCreate and
 * sets a plain content view where NativeActivity sets the engine's surface view. The engine
 * library itself is the stand-in in stubs/engine, loaded by MuNativeActivity.
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
        // No surface or input queue is taken from the window here, unlike NativeActivity, so no
        // native surface or input callbacks follow.
        nativeActivity.setContentView(new View(nativeActivity));
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}

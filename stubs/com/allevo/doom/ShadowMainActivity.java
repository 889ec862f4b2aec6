// Stand-in for the native game engine's side of MainActivity's bridge under Robolectric: the
// engine's library cannot load in a JVM. nativeTextChanged keeps what the engine's open text field
// receives in `text`.
package com.allevo.doom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {

    /**
     * Stays null until the first call, which lets tests detect that nothing reached the engine.
     */
    public String text;

    @Implementation
    protected void nativeTextChanged(String text) {
        this.text = text;
    }
}

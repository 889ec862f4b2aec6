package com.allevo.doom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private EditText field;

    // Launches the app as the launcher does and finds the hidden field.
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        field = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    @Test
    public void launch_setsUpWindowAndHiddenField() {
        launch();
        LayoutParams lp = activity.getWindow().getAttributes();
        assertNotEquals(0, lp.flags & LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, lp.flags & LayoutParams.FLAG_FULLSCREEN);
        assertEquals(LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
        assertEquals(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_NOTHING, lp.softInputMode);
        assertEquals(1, field.getLayoutParams().width);
        assertEquals(1, field.getLayoutParams().height);
        assertFalse(field.isFocusable());
        assertFalse(keyboardShown());
    }
}

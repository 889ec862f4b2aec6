/*
 * Drives MainActivity under Robolectric from its real launch intent and checks the window setup,
 * the one-pixel hidden EditText that carries engine text input, and the bridge in both directions.
 * showTextInput seeds and focuses the field, typed text reaches the engine transliterated and
 * upper-cased through the ShadowMainActivity stub, and Done or hideTextInput closes it. Each test
 * calls launch first, which sets the activity, field and engine fields that the helpers read. The
 * keyboard request is posted to the main looper, so tests idle it before they check whether the
 * keyboard is visible.
 */
package com.allevo.doom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private EditText field;
    /**
     * The stub's shadow of activity; its text stays null until the field forwards an edit.
     */
    private ShadowMainActivity engine;

    // Launches the app as the launcher does and finds the hidden field.
    private void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails unless the launcher entry point is MainActivity itself.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The hidden field is taken as the first child of the content view.
        field = (EditText) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        engine = Shadow.extract(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean keyboardShown() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible();
    }

    private void assertSystemBarsHidden() {
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // Every system-bar type must be requested invisible; any set bit left in this mask means a
        // bar stays visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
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

    @Test
    public void engineOpensField_seedsWithoutEchoAndShowsKeyboard() {
        launch();
        activity.showTextInput("IDKFA", 8);
        assertEquals("IDKFA", field.getText().toString());
        assertEquals(5, field.getSelectionStart());
        // Seeding the field must not echo the seed back to the engine.
        assertNull(engine.text);
        assertTrue(field.isFocused());
        // The keyboard request is only posted, so it runs after the looper idles.
        idle();
        assertTrue(keyboardShown());
    }

    @Test
    public void typing_reachesEngineAsDoomText() {
        launch();
        activity.showTextInput("", 100);
        field.setText("абвгдеёжзийклмнопрстуфхцчшщъыьэюя іїєґ Save_1: [ok]? `~{}€\u263A");
        // Cyrillic maps to Latin (щ to SCH, ё to YO, ї to YI, й to J), ъ and ь vanish, letters are
        // upper-cased, digits, spaces and _:[]? pass through, and `~{}€ and the smiley are
        // dropped.
        assertEquals("ABVGDEYOZHZIJKLMNOPRSTUFHCCHSHSCHYEYUYA IYIYEG SAVE_1: [OK]? ", engine.text);
    }

    @Test
    public void maxLen_capsTypedCharactersAtLeastOne() {
        launch();
        activity.showTextInput("", 0);
        field.setText("ab");
        // A maxLen of 0 still allows one typed character, so "ab" is cut to "A".
        assertEquals("A", engine.text);
        activity.showTextInput("", 2);
        field.setText("щщщ");
        // The cap counts typed characters, not output letters: two щ become six letters and the
        // third щ is cut.
        assertEquals("SCHSCH", engine.text);
    }

    @Test
    public void done_hidesKeyboardAndBars_laterEditsStillReachEngine() {
        launch();
        activity.showTextInput("", 8);
        idle();
        // Done gives up focus and the keyboard, yet later edits still reach the engine.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(keyboardShown());
        assertFalse(field.isFocusable());
        assertSystemBarsHidden();
        field.setText("go");
        assertEquals("GO", engine.text);
    }

    @Test
    public void engineClosesField_hidesKeyboardAndStopsEdits() {
        launch();
        activity.showTextInput("", 8);
        idle();
        activity.hideTextInput();
        assertFalse(keyboardShown());
        // Once the engine has closed the field, edits are no longer forwarded.
        field.setText("lost");
        assertNull(engine.text);
        // Closed before the posted keyboard request runs: the keyboard stays hidden.
        activity.showTextInput("", 8);
        activity.hideTextInput();
        idle();
        assertFalse(keyboardShown());
    }

    @Test
    public void windowRegainsFocus_hidesSystemBars() {
        launch();
        activity.onWindowFocusChanged(true);
        assertSystemBarsHidden();
    }

    // Plays an input method that accepts text or not, and counts the keyboard requests.
    @Implements(InputMethodManager.class)
    public static class ShadowCountingInputMethodManager extends ShadowInputMethodManager {
        /**
         * Static state, so the test that installs this shadow resets both fields before each use.
         */
        static int requests;
        static boolean accepting;

        @Implementation
        protected boolean showSoftInput(View view, int flags) {
            // Counts every keyboard request, including retries, before showing it as the base
            // shadow does.
            requests++;
            return super.showSoftInput(view, flags);
        }

        @Implementation
        protected boolean isAcceptingText() {
            return accepting;
        }
    }

    @Test
    @Config(shadows = ShadowCountingInputMethodManager.class)
    public void keyboardRequest_retriesWhileNotAcceptingThenStops() {
        launch();
        ShadowCountingInputMethodManager.requests = 0;
        ShadowCountingInputMethodManager.accepting = false;
        activity.showTextInput("", 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // While the input method refuses text, the request is repeated and then abandoned: five
        // requests in two seconds and no more.
        assertEquals(5, ShadowCountingInputMethodManager.requests);

        ShadowCountingInputMethodManager.requests = 0;
        ShadowCountingInputMethodManager.accepting = true;
        activity.showTextInput("", 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Text is accepted at once, so a single request is made and nothing is retried.
        assertEquals(1, ShadowCountingInputMethodManager.requests);
    }
}

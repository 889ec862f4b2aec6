package com.allevo.doom;

import android.app.NativeActivity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public class MainActivity extends NativeActivity {

    // Hidden 1x1 EditText that is focusable only while a text field is open. Its text is
    // converted to DOOM text (0x20..0x5F) and passed to the native side on every change.
    private EditText textInput;
    private InputMethodManager inputMethodManager;
    private boolean textActive, settingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Let the window render into the display-cutout region on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // The cutout mode is set before super.onCreate.
        super.onCreate(savedInstanceState);
        // Soft keyboard hidden initially; the window is not resized or panned for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        createTextInput();
    }

    private void createTextInput() {
        textInput = new EditText(this);
        textInput.setBackgroundColor(Color.TRANSPARENT);
        textInput.setTextColor(Color.TRANSPARENT);
        textInput.setCursorVisible(false);
        textInput.setSingleLine(true);
        textInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field is not focusable until a text field opens, so it cannot take focus while none
        // is open.
        textInput.setFocusable(false);
        textInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable e) {
                if (settingText || !textActive) return;   // only listen while a text field is open
                nativeTextChanged(toDoomText(e.toString()));
            }
        });
        textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action hides the keyboard, but textActive stays set, so later edits
                // are still forwarded.
                closeKeyboard();
                return true;
            }
        });
        addContentView(textInput, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
    }

    // Called from native code when a text field opens: seed the current text and show the IME.
    public void showTextInput(final String initial, final int maxLen) {
        // The native side may call this off the UI thread, so all view work is posted to it.
        runOnUiThread(new Runnable() { public void run() {
            if (textInput == null) return;       // view not created yet
            textActive = true;
            // maxLen of 0 or less still allows one character. The limit counts typed characters,
            // not the converted text.
            textInput.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(Math.max(1, maxLen)) });
            // Raise settingText while seeding so afterTextChanged ignores this setText and the
            // initial text is not echoed back to the native side as if the user had typed it.
            settingText = true;
            textInput.setText(initial);
            textInput.setSelection(textInput.getText().length());
            settingText = false;
            textInput.setFocusable(true);
            textInput.setFocusableInTouchMode(true);
            textInput.requestFocus();
            // Request the keyboard, retrying a few times while the IME does not accept text.
            showKeyboardWithRetry(5);
        }});
    }

    public void hideTextInput() {
        runOnUiThread(new Runnable() { public void run() {
            // Cleared first so pending keyboard retries and text-change callbacks stop at once.
            textActive = false;
            closeKeyboard();
        }});
    }

    // Show soft keyboard; if the IME is not accepting text yet, retry after a short delay.
    private void showKeyboardWithRetry(final int tries) {
        if (!textActive || textInput == null) return;
        textInput.post(new Runnable() { public void run() {
            // Checked again because this runs later, after hideTextInput may have closed the
            // field.
            if (!textActive) return;      // field closed in the meantime -> do not show keyboard
            inputMethodManager.showSoftInput(textInput, 0);
            // Gives at most `tries` showSoftInput calls, 100 ms apart, and stops early once the
            // IME accepts text. With 5 tries the wait adds up to at most 400 ms.
            if (tries > 1 && !inputMethodManager.isAcceptingText()) {
                textInput.postDelayed(new Runnable() { public void run() {
                    showKeyboardWithRetry(tries - 1);
                }}, 100);
            }
        }});
    }

    private void closeKeyboard() {
        if (textInput == null) return;
        inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        textInput.setFocusable(false);
        textInput.clearFocus();
        hideSystemUi();
    }

    // UTF-16 -> DOOM text (0x20..0x5F).
    // Uppercase, keep ASCII 0x20..0x5F as-is, transliterate Cyrillic (incl. Ukrainian І Ї Є Ґ),
    // drop everything else.
    private static String toDoomText(String str) {
        String up = str.toUpperCase(Locale.ROOT);
        // The extra 8 leaves room for transliteration growth, since one Cyrillic letter can become
        // up to three Latin ones.
        StringBuilder sb = new StringBuilder(up.length() + 8);
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            // toUpperCase above moves lowercase Cyrillic into U+0410..U+042F, so the index is
            // 0..31 and matches CYR's 32 entries. For example, Щ (U+0429) is index 25 and becomes
            // "SCH". Ъ and Ь map to "" and are dropped.
            if (c >= 0x0410 && c <= 0x042F) sb.append(CYR[c - 0x0410]);
            else if (c == 0x0401) sb.append("YO");          // Ё
            else if (c == 0x0406) sb.append('I');           // І (Ukr)
            else if (c == 0x0407) sb.append("YI");          // Ї
            else if (c == 0x0404) sb.append("YE");          // Є
            else if (c == 0x0490) sb.append('G');           // Ґ
            else if (c >= 0x20 && c <= 0x5F) sb.append(c);  // ASCII as-is
        }
        return sb.toString();
    }

    // Latin transliteration of Cyrillic capitals U+0410..U+042F (А..Я).
    private static final String[] CYR = {"A","B","V","G","D","E","ZH","Z","I","J",
            "K","L","M","N","O","P","R","S","T","U",
            "F","H","C","CH","SH","SCH","","Y","","E","YU","YA"};

    // Re-hide the system bars whenever the window regains focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    private void hideSystemUi() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController c = window.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    private native void nativeTextChanged(String text);   // defined in native code
}

/*
 * Composes a search bar from an inflated layout with a mic control, a keyboard button and a text
 * field, and routes input to two optional listeners. Focus listeners drive the visuals: the mic
 * and keyboard button scale up and swap backgrounds when focused, and both recompute whether the
 * keyboard button is shown. Clicking the keyboard button reveals the field and focuses it, which
 * opens the soft keyboard, and losing focus hides the keyboard and the field again. Pressing
 * search or Enter in the field passes the trimmed query on.
 */
package com.elmevel.ai.topbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.elmevel.ai.R;
import com.elmevel.ai.ui.UiTheme;

/**
 * Search bar with a voice (mic) button and a keyboard button.
 *
 * <p>The text input is hidden until the keyboard button is clicked, and is
 * hidden again when it loses focus. The keyboard button is only visible while
 * it or the mic button has focus.</p>
 */
public final class SearchBarView extends FrameLayout {

    public interface OnVoiceSearch {
        void onVoiceSearch();
    }

    public interface OnTextSearch {
        void onTextSearch(String query);
    }

    private EditText input;
    private View micWrapper;
    private @Nullable OnVoiceSearch voiceListener;
    private @Nullable OnTextSearch textListener;
    private View keyboardButton;

    public SearchBarView(Context context) { this(context, null); }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Children scale to 1.15 on focus, so clipping is turned off to let them draw past the
        // bar's bounds.
        setClipChildren(false);
        setClipToPadding(false);

        // Inflating with attachToRoot true adds the layout under this FrameLayout, so the
        // findViewById calls below search it.
        LayoutInflater.from(context).inflate(R.layout.search_bar_view, this, true);

        input = findViewById(R.id.search_input);
        micWrapper = findViewById(R.id.mic_wrapper);
        keyboardButton = findViewById(R.id.keyboard_button);

        micWrapper.setOnClickListener(v -> {
            if (voiceListener != null) voiceListener.onVoiceSearch();
        });

        micWrapper.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                micWrapper.setBackgroundResource(R.drawable.bg_voice_button_focused);
                micWrapper.animate()
                    .scaleX(1.15f)
                    .scaleY(1.15f)
                    .setDuration(UiTheme.FOCUS_ANIM_MS)
                    .start();
            } else {
                // Unlike the keyboard button, which returns to its own background drawable, the
                // mic goes fully transparent when unfocused.
                micWrapper.setBackgroundResource(android.R.color.transparent);
                micWrapper.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(UiTheme.FOCUS_ANIM_MS)
                    .start();
            }

            updateKeyboardVisibility();
        });

        keyboardButton.setOnClickListener(v -> {
            input.setVisibility(View.VISIBLE);
            input.requestFocus();
        });

        keyboardButton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                keyboardButton.setBackgroundResource(R.drawable.bg_voice_button_focused);
                keyboardButton.animate()
                        .scaleX(1.15f)
                        .scaleY(1.15f)
                        .setDuration(UiTheme.FOCUS_ANIM_MS)
                        .start();
            } else {
                keyboardButton.setBackgroundResource(R.drawable.bg_voice_button);
                keyboardButton.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(UiTheme.FOCUS_ANIM_MS)
                        .start();
            }

            updateKeyboardVisibility();
        });

        // Shows the soft keyboard when the field gains focus and hides it otherwise; both calls
        // are skipped if the input method service is unavailable.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (hasFocus && imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            } else if (imm != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }

            if (hasFocus) {
                input.setBackgroundResource(R.drawable.bg_search_bar);
            } else {
                input.setBackgroundResource(R.drawable.bg_search_bar_null);
                // Collapsing the field on focus loss means it is shown only between a
                // keyboard-button click and the next move of focus away.
                input.setVisibility(View.GONE);
            }
        });

        input.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the IME search action or an Enter key-down; anything else returns false so
            // the default editor handling still applies.
            boolean isEnter = actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            if (!isEnter) return false;

            String q = input.getText().toString().trim();
            // Blank or whitespace-only input is consumed without calling the listener, and "  cats
            // " is sent as "cats"; the action returns true in both cases.
            if (!q.isEmpty() && textListener != null) {
                textListener.onTextSearch(q);
            }
            return true;
        });
    }

    public void setOnVoiceSearch(@Nullable OnVoiceSearch l) { this.voiceListener = l; }
    public void setOnTextSearch(@Nullable OnTextSearch l) { this.textListener = l; }

    /**
     * Called from both button focus listeners; keeps the keyboard button visible while either it
     * or the mic wrapper holds focus, and otherwise sets it GONE so it takes no layout space.
     */
    private void updateKeyboardVisibility() {
        if (keyboardButton == null) return;

        boolean visible =
            (micWrapper != null && micWrapper.hasFocus()) ||
                keyboardButton.hasFocus();

        keyboardButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The voice (mic) wrapper view. */
    public View micButton() { return micWrapper; }
}

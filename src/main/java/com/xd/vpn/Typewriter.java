/*
 * Shows its text one character more per delay, driven by a main-thread handler that reposts the
 * same runnable until the full text is shown. animateText cancels any run in progress and starts
 * again from an empty view.
 */
package com.xd.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that types its text: one more character each delay. A new call replaces the running
 * one.
 */
public class Typewriter extends AppCompatTextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence text = "";
    private int index;
    private long delay = 150L;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // index runs from 0 up to the length inclusive, so the first tick shows an empty
            // prefix and the last shows the whole text; "abc" takes four ticks.
            setText(text.subSequence(0, index++));
            if (index <= text.length()) {
                handler.postDelayed(this, delay);
            }
        }
    };

    public Typewriter(Context context) {
        super(context);
    }

    public Typewriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        this.text = text;
        index = 0;
        setText("");
        handler.removeCallbacks(characterAdder);
        handler.postDelayed(characterAdder, delay);
    }

    public void setCharacterDelay(long millis) {
        // Takes effect from the next scheduled tick, since run reads delay each time.
        delay = millis;
    }
}

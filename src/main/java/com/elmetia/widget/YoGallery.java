package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery whose fling speed is scaled by a factor; with a factor below 0 a fling turns one page.
 */
@SuppressWarnings("deprecation")
public class YoGallery extends Gallery {
    private float scrollFactor = 1f;

    public YoGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollFactor(float factor) {
        scrollFactor = factor;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A negative factor makes a fling one D-pad step: a rightward fling steps left, a leftward
        // one right.
        if (scrollFactor < 0) {
            return onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        }
        // Only horizontal speed is scaled: 0.5 halves it.
        return super.onFling(e1, e2, velocityX * scrollFactor, velocityY);
    }
}

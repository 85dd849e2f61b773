package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a touched view while the finger is on it; the touch goes on to the view's click handling.
 */
public class ItemTouchListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.6f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        // Returning false lets the view handle the touch too, so its click still fires.
        return false;
    }
}

/*
 * Routes every touch on the image through one GestureDetector. A single tap calls the dismiss
 * listener. A drag, while moving is enabled, shifts the image by the drag distance: it switches to
 * matrix scaling and applies a translated copy of the current image matrix. Moving stays off until
 * setMoveEnabled(true), and the listener may be left unset.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view whose image the finger pans once moving is enabled; a tap dismisses it.
 */
public class YoMoveImage extends ImageView {
    public interface OnDismissListener {
        void onDismiss();
    }

    private OnDismissListener dismissListener;
    private boolean moveEnabled;
    private final GestureDetector detector;

    public YoMoveImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report the taps and
                // scrolls that follow it.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (moveEnabled) {
                    // The deltas are the distance since the last event, taken as previous minus
                    // current, so they are negated: a finger moving 30px right gives dx = -30 and
                    // a +30 translation.
                    Matrix moved = new Matrix(getImageMatrix());
                    moved.postTranslate(-dx, -dy);
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(moved);
                }
                return true;
            }
        });
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setMoveEnabled(boolean enabled) {
        moveEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes only to the detector, so the ImageView's own click handling never sees
        // it.
        return detector.onTouchEvent(event);
    }
}

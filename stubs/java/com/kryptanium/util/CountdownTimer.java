// Stand-in for the Kryptanium SDK's countdown (outside code that no registry serves): counts
// seconds down on the main thread and tells its listener at the start, on each tick and at the end.
package com.kryptanium.util;

import android.os.Handler;
import android.os.Looper;

public class CountdownTimer {
    public interface CountdownListener {
        void onTimerStart(CountdownTimer timer);

        void onTimerTick(CountdownTimer timer, int leftSeconds);

        void onTimerFinish(CountdownTimer timer);
    }

    private final int totalSeconds;
    private final int intervalSeconds;
    private int left;
    private boolean running;
    private CountdownListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            left -= intervalSeconds;
            if (left <= 0) {
                stop();
                if (listener != null) {
                    listener.onTimerFinish(CountdownTimer.this);
                }
            } else {
                if (listener != null) {
                    listener.onTimerTick(CountdownTimer.this, left);
                }
                handler.postDelayed(this, intervalSeconds * 1000L);
            }
        }
    };

    public CountdownTimer(int totalSeconds, int intervalSeconds) {
        this.totalSeconds = totalSeconds;
        this.intervalSeconds = intervalSeconds;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        stop();
        running = true;
        left = totalSeconds;
        if (listener != null) {
            listener.onTimerStart(this);
            listener.onTimerTick(this, left);
        }
        handler.postDelayed(tick, intervalSeconds * 1000L);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

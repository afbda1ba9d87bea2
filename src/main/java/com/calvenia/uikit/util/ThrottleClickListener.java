/*
 * Passes a click on to onThrottleClick at most once per INTERVAL for each view. onClick keeps the
 * last accepted tap time of each view in a map shared by every implementation. It returns early
 * when the previous accepted tap on that view was less than 500 ms ago.
 */
package com.calvenia.uikit.util;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Click listener that drops repeated taps on the same view within {@link #INTERVAL} ms; the taps
 * that pass go to onThrottleClick.
 */
public interface ThrottleClickListener extends View.OnClickListener {

    long INTERVAL = 500L;

    /**
     * Last accepted tap time per view (weak keys, so views are not kept alive).
     */
    Map<View, Long> LAST_CLICK_TIMES = new WeakHashMap<>();

    void onThrottleClick(View view);

    @Override
    default void onClick(View view) {
        // elapsedRealtime is monotonic, so changing the wall clock can't block or release taps.
        long now = SystemClock.elapsedRealtime();
        // The map is a shared interface constant, so access is locked. The callback runs after the
        // lock is released.
        synchronized (LAST_CLICK_TIMES) {
            Long last = LAST_CLICK_TIMES.get(view);
            // Accepted at 1000 ms, a tap at 1400 is dropped (400 < 500), and one at 1500 passes.
            // Dropped taps don't move the stored time.
            if (last != null && now - last < INTERVAL) {
                return;
            }
            LAST_CLICK_TIMES.put(view, now);
        }
        onThrottleClick(view);
    }
}

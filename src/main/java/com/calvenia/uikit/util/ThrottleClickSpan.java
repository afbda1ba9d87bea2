/*
 * A ClickableSpan that forwards a tap to onSpanClick only when the same widget had no accepted tap
 * in the last INTERVAL ms. Each span instance has its own map of widget to last accepted time,
 * unlike the map shared by all ThrottleClickListener implementations.
 */
package com.calvenia.uikit.util;

import android.os.SystemClock;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Clickable span that drops repeated taps within {@link ThrottleClickListener#INTERVAL} ms, per
 * widget; the taps that pass go to onSpanClick.
 */
public abstract class ThrottleClickSpan extends ClickableSpan {

    /**
     * Last accepted tap time per widget.
     */
    public Map lastClickTimes = new WeakHashMap<>();

    public abstract void onSpanClick();

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(@NonNull View widget) {
        long now = SystemClock.elapsedRealtime();
        Object last = lastClickTimes.get(widget);
        // A widget with no entry fails the instanceof test and passes. With the last accepted tap
        // at 2000 ms, a tap at 2300 is dropped and one at 2500 passes.
        if (last instanceof Long && now - (Long) last < ThrottleClickListener.INTERVAL) {
            return;
        }
        lastClickTimes.put(widget, now);
        onSpanClick();
    }
}

/*
 * Custom view that draws a two-state switch and flips it on tap. The click listener set in the
 * constructor toggles checked, redraws and then notifies listener. turnOn and turnOff set the
 * state and redraw without notifying. onMeasure asks for 44 by 24 dp unless the parent fixes the
 * size. onDraw paints the track and thumb from checked and the current size, reusing one Paint and
 * one RectF.
 */
package com.calvenia.uikit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calvenia.uikit.util.SizeUtils;

/**
 * Two-state switch drawn as a rounded track with a round thumb. A tap flips checked and then calls
 * the listener; turnOn/turnOff change the state without calling it.
 */
public class IosLikeToggleButton extends View {

    public interface Listener {
        void onToggleChanged(IosLikeToggleButton button, boolean checked);
    }

    public static final int COLOR_ON = 0xFF3D7BFF;
    public static final int COLOR_OFF = 0xFFDDDDDD;

    public boolean checked;
    public Listener listener;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();

    public IosLikeToggleButton(Context context) {
        this(context, null);
    }

    public IosLikeToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IosLikeToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // The view registers its own OnClickListener, so a later setOnClickListener call on it
        // replaces the toggling.
        setOnClickListener(v -> {
            checked = !checked;
            invalidate();
            if (listener != null) {
                listener.onToggleChanged(this, checked);
            }
        });
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops notifications.
     */
    public void setToggleChangedListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The switch has no animation; animate is accepted for the callers.
     */
    public void turnOn(boolean animate) {
        // listener is not called here, even when the state changes.
        checked = true;
        invalidate();
    }

    public void turnOff(boolean animate) {
        checked = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the desired size unless the spec is EXACTLY, or AT_MOST with a smaller
        // limit.
        int width = resolveSize(SizeUtils.dp2px(44), widthMeasureSpec);
        int height = resolveSize(SizeUtils.dp2px(24), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Half the height as corner radius turns the track's ends into semicircles: 24 dp at
        // density 2 gives 48 px height and a radius of 24.
        float radius = height / 2f;
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float inset = SizeUtils.dp2px(2);
        // The thumb centre sits one radius in from the right end when checked and from the left
        // end when not. With width 88 and radius 24, cx is 64 or 24.
        float cx = checked ? width - radius : radius;
        paint.setColor(Color.WHITE);
        // The thumb is drawn 2 dp smaller than the track's radius, leaving a coloured ring. At
        // density 2 the radius is 24 − 4 = 20 px.
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}

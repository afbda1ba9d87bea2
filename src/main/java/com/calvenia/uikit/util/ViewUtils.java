/*
 * Static helpers that set a view's corner clipping, top margin and height, with dp converted
 * through SizeUtils.dp2px. The layout setters change the existing LayoutParams and set them back,
 * which triggers a new layout. A view without suitable params is left unchanged.
 */
package com.calvenia.uikit.util;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Clips the view to a rounded rectangle with the radius in dp.
     */
    public static void setCornerRadius(View view, float dp) {
        // The radius is rounded to whole pixels by dp2px before it is used as a float.
        final float radius = SizeUtils.dp2px(dp);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The size is read each time the outline is requested, not when the provider is
                // created, so the rounding follows the view's current bounds.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // Without clip-to-outline the outline would only shape the shadow, and the content would
        // not be cut to the rounded corners.
        view.setClipToOutline(true);
    }

    /**
     * Top margin in dp; the view needs margin layout params.
     */
    public static void setMarginTop(View view, float dp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params of any other type, or null params, are ignored without error.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = SizeUtils.dp2px(dp);
            view.setLayoutParams(params);
        }
    }

    /**
     * Height in dp.
     */
    public static void setHeightDp(View view, float dp) {
        setHeight(view, SizeUtils.dp2px(dp));
    }

    /**
     * Height in px, or a LayoutParams constant such as WRAP_CONTENT.
     */
    public static void setHeight(View view, int px) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no params yet, such as one not added to a parent, is left unchanged.
        if (params != null) {
            params.height = px;
            view.setLayoutParams(params);
        }
    }
}

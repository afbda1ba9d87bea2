/*
 * A title bar view that inflates a layout with a back arrow and a title, applies the cnv_
 * attributes from XML, and switches between a dark and a white color style. A tap on the arrow
 * goes through CommonViewClickListener kind 0. That handler calls listener.onBack() when a
 * listener is set. Otherwise it finishes the hosting Activity, if the view's context is one.
 */
package com.calvenia.vpn.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.jsclient.glimmer.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CommonNavView extends ConstraintLayout {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Style {
    }

    /**
     * Holds the last style applied, which setStyle compares against to skip repeat work; it starts
     * equal to the attribute's default value 0.
     */
    public int style = 0;

    public @Nullable Listener listener;

    public final @NonNull TextView titleView;
    public final @NonNull ImageView returnIcon;

    public CommonNavView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);

        View.inflate(context, R.layout.app_common_nav, this);

        returnIcon = findViewById(R.id.iv_return);
        titleView = findViewById(R.id.tv_title);

        // attribute indices: 0 = return button visible, 1 = style, 2 = title
        final TypedArray array = context.obtainStyledAttributes(attrs, com.calvenia.vpn.R.styleable.CommonNavView, 0, 0);
        try {
            // The return arrow shows unless cnv_showReturn is set to false; an absent attribute
            // counts as true.
            returnIcon.setVisibility(array.getBoolean(R.styleable.CommonNavView_cnv_showReturn, true) ? View.VISIBLE : View.GONE);

            // Without cnv_title the layout's own title text is left untouched.
            if (array.hasValue(R.styleable.CommonNavView_cnv_title)) {
                setTitle(array.getString(R.styleable.CommonNavView_cnv_title));
            }

            setStyle(array.getInt(R.styleable.CommonNavView_cnv_style, 0));
        } finally {
            // TypedArray is AutoCloseable only from API 31; recycle() works on every level.
            array.recycle();
        }

        returnIcon.setOnClickListener(new CommonViewClickListener(this, 0));
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void setStyle(@Style int style) {
        // Because style starts at 0, a first call with 0 returns here and leaves the layout's own
        // arrow drawable and text color in place.
        if (this.style == style) {
            return;
        }
        this.style = style;
        // 0 picks the dark arrow and the theme text color; every other value picks the white arrow
        // and white text.
        if (style == 0) {
            returnIcon.setImageResource(R.drawable.app_arrow_left);
            titleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.uikit_color_text, null));
        } else {
            returnIcon.setImageResource(R.drawable.app_arrow_left_white);
            titleView.setTextColor(ResourcesCompat.getColor(getResources(), android.R.color.white, null));
        }
    }

    public void setTitle(@Nullable CharSequence title) {
        titleView.setText(title);
    }

    public interface Listener {

        void onBack();
    }
}

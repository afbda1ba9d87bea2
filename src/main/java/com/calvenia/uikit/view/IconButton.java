/*
 * A text view set up as a button: its content is centred and it is clickable and focusable. The
 * one- and two-argument constructors chain to the three-argument one, so the setup applies however
 * the view is created.
 */
package com.calvenia.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Centered button label; an icon comes from the layout's drawableStart/drawableTop.
 */
public class IconButton extends AppCompatTextView {

    public IconButton(Context context) {
        this(context, null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // These calls run after super, so they override any gravity, clickable or focusable values
        // from the layout attributes.
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
    }
}

/*
 * Template for dialogs opened from an Activity with the UikitDialog theme; the layout and the
 * initView hook are applied in onCreate, which AppCompatDialog runs when the dialog is first
 * created.
 */
package com.calvenia.uikit.dialog;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.jsclient.glimmer.R;

/**
 * Base of the app's dialogs. onCreate sets getLayoutId() as the content view, then runs initView.
 */
public abstract class BaseDialog extends AppCompatDialog {

    public BaseDialog(Activity activity) {
        super(activity, R.style.UikitDialog);
    }

    public abstract int getLayoutId();

    /**
     * Runs once, after the layout is set. Subclasses call super first.
     */
    public void initView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before initView, so subclasses can find their views there.
        setContentView(getLayoutId());
        initView(savedInstanceState);
    }
}

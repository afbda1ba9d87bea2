/*
 * Adds two things to the dialog template. initView makes the window draw behind the system bars
 * and keeps an optional spacer as tall as the navigation bar. setFullScreen switches the window
 * size between the whole screen and its content. Only the bottom navigation inset is applied; no
 * view is padded for the status bar here.
 */
package com.calvenia.uikit.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calvenia.uikit.activity.BaseActivity;

/**
 * Dialog that can cover the whole screen while the status bar stays visible over it. The view of
 * getNavigationBarViewId() is sized to the navigation bar.
 */
public abstract class KeepStatusBarDialog extends BaseDialog {

    /**
     * The last value passed to setFullScreen; it is stored even when there is no window to apply
     * it to.
     */
    public boolean fullScreen;

    public KeepStatusBarDialog(Activity activity) {
        super(activity);
    }

    /**
     * Id of the view whose height follows the navigation bar; 0 means none.
     */
    public int getNavigationBarViewId() {
        return 0;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        final Window window = getWindow();
        if (window == null) {
            return;
        }
        // findViewById works here because BaseDialog sets the content view before calling
        // initView.
        final View naviView = getNavigationBarViewId() != 0 ? findViewById(getNavigationBarViewId()) : null;
        // Without a spacer, the window keeps fitting the system bars.
        if (naviView != null) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            View decor = window.getDecorView();
            // The listener sits on the decor view, which receives the insets of the whole window.
            ViewCompat.setOnApplyWindowInsetsListener(decor, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // Only navigation bar insets are read, so a spacer at the bottom gets, say, 48
                // while the top stays untouched.
                BaseActivity.setHeight(naviView, bars.bottom);
                return insets;
            });
            // Forces a dispatch, so the spacer is sized even if the insets were already delivered.
            ViewCompat.requestApplyInsets(decor);
        }
    }

    /**
     * true stretches the window to the whole screen; false wraps its content.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        final Window window = getWindow();
        if (window == null) {
            return;
        }
        // MATCH_PARENT on both axes stretches the window over the screen; WRAP_CONTENT shrinks it
        // back to its layout.
        if (fullScreen) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}

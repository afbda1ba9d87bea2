/*
 * Template for activities: onCreate calls the hooks at fixed points and onDestroy calls the
 * teardown hook. When a subclass names a status or navigation spacer view, the window goes
 * edge-to-edge. An insets listener on the content root then keeps the spacers as tall as the
 * system bars, including after later inset changes. setHeight is shared with the dialog and
 * fragment bases.
 */
package com.calvenia.uikit.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Base of every screen. onCreate runs the hooks in this order:
 * readIntentExtras (false finishes the screen and stops the set-up), setContentView(getLayoutId()),
 * the status/navigation bar spacers (getStatusViewId / getNaviViewId, sized to the system bars),
 * then initViews. onDestroy calls onRelease before the activity goes away.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Layout set as the content view before initViews.
     */
    public abstract int getLayoutId();

    /**
     * Id of the view whose height follows the status bar; 0 means none.
     */
    public int getStatusViewId() {
        return 0;
    }

    /**
     * Id of the view whose height follows the navigation bar; 0 means none.
     */
    public int getNaviViewId() {
        return 0;
    }

    /**
     * Runs before the layout is set. Subclasses call super first; false stops the set-up.
     */
    public boolean readIntentExtras(@Nullable Bundle savedInstanceState) {
        return true;
    }

    /**
     * Runs after the layout and the bar spacers are set. Subclasses call super first.
     */
    public void initViews(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Teardown hook, called from onDestroy: unregister from buses, clear listeners.
     */
    public void onRelease() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish is called before any layout is set, so initViews never runs for a rejected start.
        // onDestroy still calls onRelease, so onRelease must cope with views that were never
        // created.
        if (!readIntentExtras(savedInstanceState)) {
            finish();
            return;
        }
        // The layout must be set before setupSystemBars, which finds the spacer views by id.
        setContentView(getLayoutId());
        setupSystemBars();
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // onRelease runs before super.onDestroy, so listeners are cleared while the activity still
        // exists.
        onRelease();
        super.onDestroy();
    }

    /**
     * Draws behind the system bars and sizes the two spacer views to the bar insets.
     */
    public void setupSystemBars() {
        final View statusView = getStatusViewId() != 0 ? findViewById(getStatusViewId()) : null;
        final View naviView = getNaviViewId() != 0 ? findViewById(getNaviViewId()) : null;
        // With no spacer views the window keeps fitting the system bars, so screens without
        // spacers are laid out as usual.
        if (statusView == null && naviView == null) {
            return;
        }
        // From here the content draws under the bars, and the spacers push it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            setHeight(statusView, bars.top);
            setHeight(naviView, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Asks for a new dispatch, so the listener runs even if the insets were already delivered.
        ViewCompat.requestApplyInsets(content);
    }

    public static void setHeight(View view, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Writes only when the height changes, since setLayoutParams starts a layout pass; a view
        // without layout params is left alone. Example: a top inset of 63 on a spacer of height 0
        // sets 63 once, and a repeated 63 does nothing.
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }
}

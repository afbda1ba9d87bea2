/*
 * Template for fragments that mirrors BaseActivity, reusing its setHeight helper for the spacers.
 * It keeps a WindowInsetsControllerCompat for the host window, so the status bar icon style can be
 * set again each time the fragment is resumed. The insets listener sits on the fragment's root
 * view, so it sees whatever insets the host passes down to it.
 */
package com.calvenia.uikit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;

import com.calvenia.uikit.activity.BaseActivity;

/**
 * Base of the screens' fragments. onCreateView inflates getLayoutId(); onViewCreated sizes the
 * status/navigation bar spacers (getStatusBarViewId / getNavigationBarViewId) to the system bars and
 * creates insetsController; onResume applies lightStatusBar when it is set.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Light status bar icons while this fragment is resumed; null leaves the window as it is.
     */
    public Boolean lightStatusBar;
    /**
     * Created in onViewCreated for the host activity's window; null before that.
     */
    public WindowInsetsControllerCompat insetsController;

    public abstract int getLayoutId();

    /**
     * Id of the view whose height follows the status bar; 0 means none.
     */
    public int getStatusBarViewId() {
        return 0;
    }

    /**
     * Id of the view whose height follows the navigation bar; 0 means none.
     */
    public int getNavigationBarViewId() {
        return 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller acts on the activity's window, so styles set through it affect the whole
        // screen, not only this fragment.
        insetsController = WindowCompat.getInsetsController(requireActivity().getWindow(), view);

        final View statusView = getStatusBarViewId() != 0 ? view.findViewById(getStatusBarViewId()) : null;
        final View naviView = getNavigationBarViewId() != 0 ? view.findViewById(getNavigationBarViewId()) : null;
        if (statusView != null || naviView != null) {
            // This switches the whole activity window to edge-to-edge, and the setting stays in
            // place for other fragments too.
            WindowCompat.setDecorFitsSystemWindows(requireActivity().getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                BaseActivity.setHeight(statusView, bars.top);
                BaseActivity.setHeight(naviView, bars.bottom);
                // The insets are returned unconsumed, so child views also see them.
                return insets;
            });
            ViewCompat.requestApplyInsets(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so coming back from another screen restores this fragment's
        // icon style; null or a missing controller leaves the window as it is.
        if (lightStatusBar != null && insetsController != null) {
            insetsController.setAppearanceLightStatusBars(lightStatusBar);
        }
    }

    /**
     * Looks the id up in this fragment's view; null before onCreateView has returned.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View root = getView();
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return root == null ? null : (T) root.findViewById(id);
    }
}

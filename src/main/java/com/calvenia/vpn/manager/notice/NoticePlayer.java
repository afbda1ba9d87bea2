/*
 * Cycles through notice titles in a single ellipsized line: updateNotices replaces the list, shows
 * the first title and, when there are two or more and the view is attached, posts nextRunnable,
 * which calls showNext to advance and post itself again. The list is refilled from
 * NoticesManager's last notices at construction and on every attach, and from NoticesChangedEvent
 * on the main thread while attached, so notices, currentIndex and the posted runnable are only
 * touched there. Each refill also passes every notice to showPopup, and a click reports the notice
 * at currentIndex.
 */
package com.calvenia.vpn.manager.notice;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.calvenia.datacenter.event.NoticesChangedEvent;
import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.datacenter.manager.notice.NoticesManager;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.vpn.ui.common.NoticeDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Home notice ticker: shows the notice titles one at a time, moving on every few seconds, and
 * hands a tapped notice to the listener. Hidden (GONE) while there is no notice.
 */
public class NoticePlayer extends AppCompatTextView implements View.OnClickListener {
    /**
     * Time each notice stays on screen.
     */
    public static final long SHOW_TIME = 5000L;

    /**
     * Set after construction, so the constructor's own updateNotices call never reaches it.
     */
    public Listener listener;
    public final List<NoticesBean.NoticeBean> notices = new ArrayList<>();
    /**
     * Index into notices of the title on screen; reset to 0 on every refill.
     */
    public int currentIndex = 0;
    /**
     * One stored instance, so removeCallbacks cancels exactly what postDelayed queued.
     */
    public final Runnable nextRunnable = this::showNext;

    public NoticePlayer(Context context) {
        this(context, null);
    }

    public NoticePlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setOnClickListener(this);
        // The view is not attached yet, so scheduleNext posts nothing here; rotation starts from
        // the refill in onAttachedToWindow.
        updateNotices(NoticesManager.getInstance().lastNotices);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!VPNRepository.getInstance().getEventBus().isRegistered(this)) {
            VPNRepository.getInstance().getEventBus().register(this);
        }
        // Picks up notices that changed while detached, since no events arrive then.
        updateNotices(NoticesManager.getInstance().lastNotices);
    }

    @Override
    protected void onDetachedFromWindow() {
        VPNRepository.getInstance().getEventBus().unregister(this);
        // Stops the rotation so no queued step runs against a detached view.
        removeCallbacks(nextRunnable);
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoticesChanged(NoticesChangedEvent event) {
        updateNotices(event.notices);
    }

    /**
     * A popup notice not shown yet this server day pops up in a NoticeDialog.
     */
    private void showPopup(NoticesBean.NoticeBean notice) {
        NoticesManager manager = NoticesManager.getInstance();
        Activity activity = ActivityUtils.getActivityByContext(getContext());
        if (notice.isPopup() && !manager.isInShowPeriod(notice) && activity != null) {
            NoticeDialog dialog = new NoticeDialog(activity, notice);
            dialog.listener = new NoticeDialog.Listener() {
            };
            dialog.show();
            // Recorded only when the dialog was really shown; a notice skipped for lack of an
            // activity is not recorded.
            manager.recordPopupShown(notice);
        }
    }

    /**
     * Shows the new list from its first notice; the visibility follows whether it has any.
     */
    public final void updateNotices(NoticesBean bean) {
        notices.clear();
        if (bean != null && bean.getNotices() != null) {
            for (NoticesBean.NoticeBean notice : bean.getNotices()) {
                // Null entries are dropped, so indexing into notices never yields null.
                if (notice != null) {
                    notices.add(notice);
                    showPopup(notice);
                }
            }
        }
        currentIndex = 0;
        // Cancels any pending step from the old list before a new one may be posted, so at most
        // one is ever queued.
        removeCallbacks(nextRunnable);
        int visibility = notices.isEmpty() ? View.GONE : View.VISIBLE;
        if (!notices.isEmpty()) {
            setText(notices.get(0).getTitle());
            scheduleNext();
        } else {
            setText(null);
        }
        // The listener hears only real changes: a refill from three notices to two stays VISIBLE
        // and is silent, while a refill to none switches to GONE and calls it.
        if (getVisibility() != visibility) {
            setVisibility(visibility);
            if (listener != null) {
                listener.onVisibilityChanged();
            }
        }
    }

    public final void showNext() {
        if (notices.isEmpty()) {
            return;
        }
        // Wraps around: with 3 notices, index 2 goes to (2 + 1) % 3 = 0.
        currentIndex = (currentIndex + 1) % notices.size();
        setText(notices.get(currentIndex).getTitle());
        scheduleNext();
    }

    /**
     * Moves on only while more than one notice is shown on screen.
     */
    public final void scheduleNext() {
        // A single notice never changes, so nothing is posted; otherwise each showNext posts the
        // next step, keeping the loop going.
        if (notices.size() > 1 && isAttachedToWindow()) {
            postDelayed(nextRunnable, SHOW_TIME);
        }
    }

    @Override
    public void onClick(View view) {
        // The bound check also covers an empty list: index 0 is not below size 0, so nothing is
        // reported.
        if (listener != null && currentIndex < notices.size()) {
            listener.onNoticeClick(notices.get(currentIndex));
        }
    }

    public interface Listener {
        void onVisibilityChanged();

        void onNoticeClick(NoticesBean.NoticeBean notice);
    }
}

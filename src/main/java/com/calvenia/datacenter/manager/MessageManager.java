/*
 * Keeps one lazily created manager whose loadUnread fetches the unread count and hands it to
 * MessageCallback on the main thread. onLogin is both the bus subscriber and a direct entry point
 * for loading. unreadCount and unreadListener are public state that MessageCallback works with.
 */
package com.calvenia.datacenter.manager;

import androidx.annotation.Nullable;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.message.beans.UnreadBean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The number of unread messages of the user, reloaded at each login. MessageCallback posts the
 * changes on SelfRepository's bus once unreadListener is set.
 */
public class MessageManager {
	public static MessageManager instance;
	public boolean initialized = false;
	public int unreadCount = 0;
	public Listener unreadListener;
	public Disposable loadObserver;

	public static MessageManager getInstance() {
		if (instance == null) {
			instance = new MessageManager();
		}
		return instance;
	}

	/**
	 * Loads the unread count. event may be null (a login that happened before the manager
	 * started).
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogin(@Nullable LoginEvent event) {
		// The event is never read, so a direct call with null behaves like a delivery from the
		// bus.
		loadUnread();
	}

	/**
	 * Keeps one load in flight: a new call disposes the previous one.
	 */
	public final void loadUnread() {
		// For example, after two logins in a row the first request is disposed, and only the
		// second one's count arrives.
		if (loadObserver != null) {
			loadObserver.dispose();
			loadObserver = null;
		}
		// Failures go to MultiCallback(5), so MessageCallback sees only successful answers.
		loadObserver = new HttpBuilder("/api/user/message/unread").get(UnreadBean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new MessageCallback(this), new MultiCallback(5));
	}

	/**
	 * Marker set by SelfRepository; while it is set, unread changes are posted.
	 */
	public interface Listener {
	}
}

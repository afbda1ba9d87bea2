/*
 * Keeps one lazily created manager. It loads the lottery description after start() and on each
 * LoginEvent from VerifyRepository's bus, replacing any load still running. LotteryCallback
 * receives each result on the main thread. The listeners set is where changes and draw starts fan
 * out. Its built-in entry forwards description changes to the event bus, and on a draw it reloads
 * both the description and the account.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.LotteryInfoChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans.DescBean;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The lottery activity: its description (null until loaded) and the listeners told when it
 * changes or a draw starts. A changed description is posted as LotteryInfoChangedEvent on
 * VPNRepository's bus.
 */
public class LotteryManager {
	public static LotteryManager instance;
	public DescBean desc;
	/**
	 * LinkedHashSet keeps registration order and ignores adding the same listener twice; the
	 * built-in listener is added first.
	 */
	public final Collection<Listener> listeners = new LinkedHashSet<>();
	public boolean started = false;
	public Disposable loadObserver;

	public LotteryManager() {
		listeners.add(new Listener() {
			@Override
			public void onDescChanged(DescBean desc) {
				VPNRepository.getInstance().getEventBus().post(new LotteryInfoChangedEvent(desc));
			}

			/**
			 * A draw may end the activity for this user, so the description is reloaded; the prize
			 * may change the VIP time, so the account is reloaded too.
			 */
			@Override
			public void onStarted() {
				loadDesc();
				AccountManager.getInstance().refreshAccountInfo();
			}
		});
	}

	public static LotteryManager getInstance() {
		if (instance == null) {
			instance = new LotteryManager();
		}
		return instance;
	}

	/**
	 * Only the first call loads and registers for logins.
	 */
	public final void start() {
		if (started) {
			return;
		}
		started = true;
		// Loads before registering, so the first description is fetched without waiting for a
		// login.
		loadDesc();
		VerifyRepository.getInstance().getEventBus().register(this);
	}

	public final void loadDesc() {
		// Only the newest request reaches LotteryCallback; for example, a login during start's
		// load cancels that load and starts over.
		if (loadObserver != null) {
			loadObserver.dispose();
			loadObserver = null;
		}
		loadObserver = new HttpBuilder("/api/hall/activity/lottery/desc").get(DescBean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new LotteryCallback(this), new MultiCallback(4));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogin(LoginEvent event) {
		loadDesc();
	}

	public interface Listener {
		void onDescChanged(DescBean desc);

		void onStarted();
	}
}

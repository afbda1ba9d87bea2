/*
 * Keeps one lazily created manager. After start() and on each LoginEvent from VerifyRepository's
 * bus, it reloads /api/user/info, and the refreshing flag keeps reloads from overlapping.
 * doFinally clears that flag whether the reload ends in success, error or dispose. Logout cancels
 * the expiry countdown. When an ExpireTimer finishes, it clears expireTimer and marks the account
 * expired, which posts AccountTimeExpiredEvent. The default listener turns a traffic run-out into
 * AccountTrafficOverEvent.
 */
package com.calvenia.datacenter.manager;

import android.os.CountDownTimer;

import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.event.AccountTimeExpiredEvent;
import com.calvenia.datacenter.event.AccountTrafficOverEvent;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.LogoutEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The account state (VIP expiry, traffic) of the logged-in user. Loads it from /api/user/info at
 * each login and on demand; MultiCallback(21) saves it as the cached user (SelfInfoProxy), then
 * ManagerCallback(this, 0) stores it in AccountInfoProxy and runs the expiry and traffic checks.
 * Expiry and traffic run-out are posted on VPNRepository's bus.
 */
public class AccountManager {
	public static AccountManager instance;
	/**
	 * True while a reload is running.
	 */
	public boolean refreshing = false;
	/**
	 * Set by the first start() so later calls do not register again; greenrobot EventBus throws if
	 * the same subscriber registers twice.
	 */
	public boolean started = false;
	/**
	 * True once the VIP time has run out (server time).
	 */
	public boolean expired = false;
	/**
	 * Held so onLogout can cancel it; ExpireTimer.onFinish sets it back to null.
	 */
	public CountDownTimer expireTimer;
	public Listener listener;
	/**
	 * Overwritten by each reload. Overlap is prevented by the refreshing flag, not by disposing
	 * this subscription.
	 */
	public Disposable loadObserver;

	public AccountManager() {
		// The listener field is public and can be replaced. This default only forwards a run-out
		// to VPNRepository's bus as AccountTrafficOverEvent.
		listener = new Listener() {
			@Override
			public void onTrafficRunOut() {
				VPNRepository.getInstance().getEventBus().post(new AccountTrafficOverEvent());
			}
		};
	}

	public static AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}

	/**
	 * Only the first call registers for login and logout; it loads at once when a user is
	 * already logged in.
	 */
	public final void start() {
		if (started) {
			return;
		}
		started = true;
		// Registering before the first load means any later login reaches onLogin. If the
		// repository is not initialized yet, the first load waits for that event.
		VerifyRepository repository = VerifyRepository.getInstance();
		repository.getEventBus().register(this);
		if (repository.initialized) {
			refreshAccountInfo();
		}
	}

	/**
	 * Reloads the account info unless a reload is already running.
	 */
	public final void refreshAccountInfo() {
		// A request made while a reload runs is dropped, not queued; for example, a LoginEvent
		// arriving mid-load does not start a second load.
		if (refreshing) {
			return;
		}
		refreshing = true;
		// From observeOn on, the flatMap, doFinally and subscriber callbacks run on the main
		// thread, where the login events also arrive. Errors from the request or from
		// MultiCallback(21) go to MultiCallback(1).
		loadObserver = new HttpBuilder("/api/user/info").get(InfoBean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.flatMap(new MultiCallback(21))
				.doFinally(() -> refreshing = false)
				.subscribe(new ManagerCallback(this, 0), new MultiCallback(1));
	}

	/**
	 * Keeps the expired state; a change to expired is posted as AccountTimeExpiredEvent when
	 * notify is set.
	 */
	public final void updateExpireState(boolean expired, boolean notify) {
		// Posts only on a false-to-true change. For example, with expired false, a call of (true,
		// true) posts; a second (true, true) posts nothing. A change back to false is stored
		// silently.
		boolean changed = this.expired != expired;
		this.expired = expired;
		if (changed && expired && notify) {
			VPNRepository.getInstance().getEventBus().post(new AccountTimeExpiredEvent());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogin(LoginEvent event) {
		refreshAccountInfo();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogout(LogoutEvent event) {
		// Cancelling a CountDownTimer stops its onFinish, so the account is not marked expired
		// after logout. The expired flag itself is left as it was.
		if (expireTimer != null) {
			expireTimer.cancel();
			expireTimer = null;
		}
	}

	/**
	 * Counts down to the VIP expiry; at the end the account is expired.
	 */
	public static class ExpireTimer extends CountDownTimer {
		public final AccountManager manager;

		/**
		 * millisInFuture is the time left until the end of the countdown; countDownInterval only
		 * paces onTick, which does nothing.
		 */
		public ExpireTimer(AccountManager manager, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.manager = manager;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			// The reference is cleared first so onLogout will not cancel a timer that has already
			// finished; then the account is marked expired with notification.
			manager.expireTimer = null;
			manager.updateExpireState(true, true);
		}
	}

	public interface Listener {
		void onTrafficRunOut();
	}
}

/*
 * Keeps one lazily created manager that reloads the server list after start() and on each
 * LoginEvent from VerifyRepository's bus, keeping only the newest request. Every load first moves
 * loadState to 1. A success hands the list to ClashServerManager and then moves to 2. setLoadState
 * logs and posts ServersLoadingStateChangedEvent only on a real change.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.ServersLoadingStateChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;
import com.calvenia.vpn.manager.clash.ClashServerManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Loads the VPN server list (/api/user/servers) for ClashServerManager, at start and at each
 * login. The loading state (1 loading, 2 loaded, 3 failed) is posted on routeRepo's bus.
 */
public class ServersManager {
	public static ServersManager instance;
	/**
	 * 0 before any load; loadServers always sets 1 first, so 0 is never posted from here.
	 */
	public int loadState = 0;
	/**
	 * Fetched once in the constructor and reused for every post.
	 */
	public VPNRepository routeRepo;
	public boolean started = false;
	public Disposable loadObserver;

	public ServersManager() {
		routeRepo = VPNRepository.getInstance();
	}

	public static ServersManager getInstance() {
		if (instance == null) {
			instance = new ServersManager();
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
		// Loads before registering, so the first list does not wait for a login.
		loadServers();
		VerifyRepository.getInstance().getEventBus().register(this);
	}

	/**
	 * Keeps one load in flight: a new call disposes the previous one. Failures go to
	 * ManagerCallback, which sets state 3.
	 */
	public final void loadServers() {
		if (loadObserver != null) {
			loadObserver.dispose();
			loadObserver = null;
		}
		// Set before the request, so a reload after state 2 or 3 posts 1 again. A reload while
		// already loading posts nothing, because the state is unchanged.
		setLoadState(1);
		loadObserver = new HttpBuilder("/api/user/servers").get(ClashServerManager.AppServersBean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(servers -> {
					CentralHub.getService(ILogger.class)
							.info("com.calvenia.datacenter.manager.ServersManager", "Load servers success.");
					// The list reaches ClashServerManager before state 2 is posted, so listeners
					// of that event find the new servers in place.
					ClashServerManager.getInstance().setServers(servers);
					setLoadState(2);
				}, new ManagerCallback(this, 2));
	}

	public final void setLoadState(int state) {
		// Same-state calls are dropped; for example, 2 followed by 2 posts once.
		if (loadState != state) {
			loadState = state;
			CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.repository.VPNRepository",
					"onServersLoadingStateChanged: " + state);
			routeRepo.getEventBus().post(new ServersLoadingStateChangedEvent(state));
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogin(LoginEvent event) {
		loadServers();
	}
}

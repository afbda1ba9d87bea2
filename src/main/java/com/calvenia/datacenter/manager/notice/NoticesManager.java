/*
 * Keeps the hall notices fetched from /api/hall/notices and tracks, per notice id, when each popup
 * notice was last shown. The constructor seeds those popup records from PopNoticeProxy's saved
 * list. recordPopupShown stamps a record with server time, and isInShowPeriod compares that stamp
 * with today. updateNotices rebuilds the records from a new notice set, saves them and posts
 * NoticesChangedEvent. start begins loading and subscribes to login and logout events, which clear
 * the notices or load them again.
 */
package com.calvenia.datacenter.manager.notice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callbacks.ToastErrorConsumer;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.utils.AppUtils;
import com.calvenia.core.utils.FinallyRunner;
import com.calvenia.core.utils.TimeUtil;
import com.calvenia.datacenter.event.LoginEvent;
import com.calvenia.datacenter.event.LogoutEvent;
import com.calvenia.datacenter.event.NoticesChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.datacenter.proxy.PopNoticeProxy;
import com.calvenia.datacenter.proxy.beans.PopNoticeBean;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.datacenter.repository.VerifyRepository;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleDoFinally;

import java.util.Objects;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoticesManager {
	public static NoticesManager instance;
	public VPNRepository eventSource;
	/**
	 * Last set passed to updateNotices. It is compared with Objects.equals, so an equal set skips
	 * both saving and the change event.
	 */
	public NoticesBean lastNotices;
	public long lastLoadTime;
	public boolean started = false;
	/**
	 * Subscription of the request in flight. loadNotices disposes it before starting another, so
	 * only the newest response is delivered.
	 */
	public ConsumerSingleObserver loadObserver;
	public final PopNoticesManager popManager;

	public NoticesManager() {
		PopNoticesManager manager = new PopNoticesManager();
		List<PopNoticeBean> savedList = PopNoticeProxy.getInstance().notices;
		HashMap<Long, PopNoticeBean> savedMap = new HashMap<>(savedList.size());
		for (PopNoticeBean bean : savedList) {
			// Records are keyed by notice id. If the saved list holds the same id twice, the later
			// entry wins.
			savedMap.put(bean.getNotice().getId(), bean);
		}
		manager.noticeMap = savedMap;
		popManager = manager;
		// The notice views listen on VPNRepository's bus.
		eventSource = VPNRepository.getInstance();
	}

	public static NoticesManager getInstance() {
		if (instance == null) {
			instance = new NoticesManager();
		}
		return instance;
	}

	public final boolean isInShowPeriod(@NonNull NoticesBean.NoticeBean notice) {
		// A notice with no record gives false. Otherwise the result is true only while server time
		// falls on the same day as the recorded show time, so a notice shown yesterday gives
		// false.
		PopNoticeBean bean = popManager.noticeMap.get(notice.getId());
		if (bean == null) {
			return false;
		}
		// The result is discarded. The call only makes sure the first-call setup in
		// CommonRepository.getInstance has run before server time is read.
		CommonRepository.getInstance();
		return TimeUtil.isSameDay(CommonRepository.getServerTime(), bean.getShowTime());
	}

	public final void loadNotices() {
		// cancel last load
		if (loadObserver != null) {
			loadObserver.dispose();
			loadObserver = null;
		}

		CentralHub.getService(ILogger.class)
				.info("com.calvenia.datacenter.manager.notice.NoticesManager", "Start load notices.");
		Single<NoticesBean> single = new HttpBuilder("/api/hall/notices").get(NoticesBean.class);
		// From here on, the finally runner and the observer run on the Android main thread.
		single = single.observeOn(AndroidSchedulers.mainThread());
		single = new SingleDoFinally<>(single, new FinallyRunner(this, 1));
		ConsumerSingleObserver observer = new ConsumerSingleObserver(new ToastErrorConsumer(this, 14),
				new MultiCallback(6));
		single.subscribe(observer);
		// Stored after subscribe so that the next loadNotices can dispose this request.
		loadObserver = observer;
	}

	public final void recordPopupShown(@NonNull NoticesBean.NoticeBean notice) {
		PopNoticesManager popMgr = this.popManager;
		// The record is created on the first show and restamped on later shows, so each id keeps
		// one record. The whole map is saved either way.
		PopNoticeBean bean = popMgr.noticeMap.get(notice.getId());
		if (bean == null) {
			CommonRepository.getInstance();
			popMgr.noticeMap.put(notice.getId(),
					new PopNoticeBean(notice, CommonRepository.getServerTime()));
		} else {
			CommonRepository.getInstance();
			bean.setShowTime(CommonRepository.getServerTime());
		}
		popMgr.save();
	}

	public final void updateNotices(@Nullable NoticesBean notices) {
		// Nothing happens for an equal set: no save and no event.
		if (!Objects.equals(this.lastNotices, notices)) {
			this.lastNotices = notices;
			PopNoticesManager popMgr = this.popManager;
			if (notices == null) {
				popMgr.noticeMap.clear();
				popMgr.save();
			} else {
				// Only popup notices get records. The other notices are ignored here but still
				// travel with the posted event.
				List<NoticesBean.NoticeBean> validNoticeList = new LinkedList<>();
				if (notices.getNotices() != null) {
					for (NoticesBean.NoticeBean item : notices.getNotices()) {
						if (item.isPopup()) {
							validNoticeList.add(item);
						}
					}
				}
				// A null set, or a set with no popup notices, empties the records.
				if (validNoticeList.isEmpty()) {
					popMgr.noticeMap.clear();
					popMgr.save();
				} else {
					// The map is replaced rather than edited, so records for notices missing from
					// the new set are dropped. A notice equal to its stored copy keeps its old
					// record and therefore its show time.
					HashMap<Long, PopNoticeBean> oldNoticeMap = popMgr.noticeMap;
					HashMap<Long, PopNoticeBean> newNoticesMap = new HashMap<>();
					popMgr.noticeMap = newNoticesMap;
					for (NoticesBean.NoticeBean item : validNoticeList) {
						PopNoticeBean record = oldNoticeMap.get(item.getId());
						if (record == null) {
							record = new PopNoticeBean(item);
						} else if (!item.equals(record.getNotice())) {
							// A notice whose content changed gets a fresh record with the new
							// content and show time 0, so it counts as unshown and pops up again.
							record = new PopNoticeBean(item);
						}
						// If the list holds duplicate ids, the last record put wins.
						newNoticesMap.put(record.getNotice().getId(), record);
					}
					popMgr.save();
				}
			}
			// The event is posted after saving, for every change, including a change to null.
			if (this.eventSource != null) {
				this.eventSource.getEventBus().post(new NoticesChangedEvent(notices));
			}
		}
	}

	public final void start() {
		// The flag makes start run once; repeated calls return at once.
		if (started) {
			return;
		}
		started = true;
		loadNotices();
		AppUtils.addListener(new Runnable() {
			@Override
			public void run() {
				loadNotices();
			}
		});
		// This registration is what delivers onLogin and onLogout. Without it, neither fires.
		VerifyRepository.getInstance().getEventBus().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogin(@NonNull LoginEvent event) {
		// Any type other than 0 drops the cached notices before the reload. Type 0 keeps them
		// until the new response arrives.
		if (event.type != 0) {
			updateNotices(null);
		}
		loadNotices();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogout(@NonNull LogoutEvent event) {
		// Clearing first posts NoticesChangedEvent with null before the new request starts.
		updateNotices(null);
		loadNotices();
	}

	public interface Listener {
	}
}

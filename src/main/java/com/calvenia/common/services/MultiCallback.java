/*
 * Bundles many small Rx callbacks, chosen by the kind number given at construction, for account,
 * config, shop and user flows. As a Consumer, kind 2 sets the API server and the other kinds log a
 * throwable with a tag and message fixed per kind. As a BiFunction, it puts two config beans into
 * an array (kind 7), collapses two Optionals to empty (kind 9), or pairs plans with a VIP
 * activity. As a Function, it saves config changes to MMKV and posts change events, turns server
 * config into an available update, saves user info, merges activity data into plan lists and
 * stores login tokens.
 */
package com.calvenia.common.services;

import callbacks.ToastErrorConsumer;

import android.util.Pair;

import com.blankj.utilcode.util.AppUtils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.centralhub.services.config.beans.AndroidBean;
import com.calvenia.centralhub.services.config.beans.ServerConfigBean;
import com.calvenia.centralhub.services.config.beans.VersionBean;
import com.calvenia.core.Optional;
import com.calvenia.datacenter.BaseModule;
import com.calvenia.datacenter.DataCenter;
import com.calvenia.datacenter.base.EventDispatcher;
import com.calvenia.datacenter.event.ApiConfigChangedEvent;
import com.calvenia.datacenter.event.ServerConfigChangedEvent;
import com.calvenia.datacenter.event.TestConfigChangedEvent;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.base.beans.ActivateBean;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.hall.activity.beans.BuyVipActivityBean;
import com.calvenia.datacenter.http.modules.base.hall.activity.beans.InviteActivityBean;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansBean;
import com.calvenia.datacenter.http.modules.base.trans.shop.beans.PlansByIdBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByGoogleBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByPhoneCodeBean;
import com.calvenia.datacenter.manager.ApiServerManager;
import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.proxy.ServerConfigProxy;
import com.calvenia.datacenter.proxy.TestConfigProxy;
import com.calvenia.datacenter.proxy.UserSettingInfoProxy;
import com.calvenia.datacenter.repository.ConfigListener;
import com.calvenia.datacenter.repository.InviteActivityMapper;
import com.calvenia.datacenter.repository.PlansByIdMapper;
import com.calvenia.datacenter.repository.SelfRepository;
import com.calvenia.datacenter.repository.ShopRepository;
import com.calvenia.datacenter.repository.beans.PlansActivityBean;
import com.google.gson.Gson;
import com.tencent.mmkv.MMKV;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleJust;
import io.reactivex.internal.operators.single.SingleMap;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class MultiCallback implements Function, Consumer, BiFunction, MessageManager.Listener {
	/**
	 * Selects the branch in every method. A kind with no matching case falls to that method's
	 * default branch, whose cast then decides whether the input is accepted.
	 */
	private final int kind;

	public MultiCallback(int kind) {
		super();
		this.kind = kind;
	}

	/**
	 * The owner argument is not stored; only kind is kept.
	 */
	public MultiCallback(Object owner, int kind) {
		super();
		this.kind = kind;
	}

	@Override  // io.reactivex.functions.Consumer
	public void accept(Object value) {
		Object error;
		switch (this.kind) {
			case 1: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.manager.AccountManager",
						"Load account info failed.", ((Throwable) error));
				return;
			}
			case 2: {
				// Kind 2 receives a server address string, not an error.
				ApiServerManager.setApiServer(((String) value));
				return;
			}
			case 3: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.manager.ApiServerManager",
						"pickFastestApiServer failed", ((Throwable) error));
				return;
			}
			case 4: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.manager.LotteryManager",
						"Load lottery desc failed.", ((Throwable) error));
				return;
			}
			case 5: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.manager.MessageManager",
						"Load message unread failed.", ((Throwable) error));
				return;
			}
			case 6: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.manager.notice.NoticesManager",
						"Load notices failed.", ((Throwable) error));
				return;
			}
			case 17: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.repository.CommonRepository",
						"getApiConfig exception", ((Throwable) error));
				return;
			}
			case 18: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.repository.CommonRepository",
						"getTestConfig exception", ((Throwable) error));
				return;
			}
			default: {
				error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.repository.VerifyRepository",
						"forceLogout exception", ((Throwable) error));
			}
		}
	}

	@Override  // io.reactivex.functions.BiFunction
	public Object apply(Object first, Object second) {
		Object result;
		// Every kind other than 7 and 9 builds the PlansBean/BuyVipActivityBean pair that Function
		// kind 24 unpacks.
		if (this.kind != 7) {
			if (this.kind != 9) {
				return new Pair(((PlansBean) first)
						, ((BuyVipActivityBean) second));
			}

			Optional firstOptional = (Optional) first;
			Optional secondOptional = (Optional) second;
			// Both inputs are discarded, so any zip joined with kind 9 always emits
			// Optional.EMPTY.
			return Optional.EMPTY;
		}

		// The array has two elements: the API config first and the test config second.
		result = new Object[]{((ConfigBean) first)
				, ((com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean) second)};
		return result;
	}

	@Override  // io.reactivex.functions.Function
	public Object apply(Object value) throws Exception {
		switch (this.kind) {
			case 0: {
				// Stores the current version code in the "common" MMKV instance. If encode returns
				// false, the stream errors instead of emitting an empty result.
				if (!MMKV.mmkvWithID("common").encode("installed_version_code", AppUtils.getAppVersionCode())) {
					throw new Exception("save installed version code failed");
				}
				return Optional.EMPTY;
			}
			case 8: {
				return Optional.EMPTY;
			}
			case 10: {
				com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean bean =
						(com.calvenia.datacenter.http.modules.base.base.test.beans.ConfigBean) value;
				TestConfigProxy proxy = TestConfigProxy.getInstance();
				// When the bean equals the held config, nothing is stored or posted, and the same
				// bean is passed on.
				if (!Objects.equals(proxy.config, bean)) {
					proxy.config = bean;
					// The config is stored as JSON under the test config key, so the stored copy
					// follows every change.
					MMKV.mmkvWithID("data_center").encode("data_center_test_config", new Gson().toJson(proxy.config));
					ConfigListener listener = proxy.listener;
					// Without a listener the change is still saved; it is just not broadcast.
					if (listener != null) {
						EventDispatcher dispatcher = listener.dispatcher;
						CentralHub.getService(ILogger.class).info(
								"com.calvenia.datacenter.repository.CommonRepository",
								"onTestConfigChanged: " + bean);
						dispatcher.getEventBus().post(new TestConfigChangedEvent(bean));
					}
				}
				return bean;
			}
			case 11: {
				ConfigBean bean = (ConfigBean) value;
				ApiConfigProxy proxy = ApiConfigProxy.getInstance();
				// Same flow as kind 10, for the API config and its own storage key.
				if (!Objects.equals(proxy.config, bean)) {
					proxy.config = bean;
					MMKV.mmkvWithID("data_center").encode("data_center_api_config_8", new Gson().toJson(proxy.config));
					ConfigListener listener = proxy.listener;
					if (listener != null) {
						EventDispatcher dispatcher = listener.dispatcher;
						CentralHub.getService(ILogger.class).info(
								"com.calvenia.datacenter.repository.CommonRepository",
								"onApiConfigChanged: " + bean);
						dispatcher.getEventBus().post(new ApiConfigChangedEvent(bean));
					}
				}
				return bean;
			}
			case 12: {
				// The input is ignored, and a new activate request Single is returned to continue
				// the chain.
				return new HttpBuilder("/api/base/activate").request(ActivateBean.class);
			}
			case 13: {
				List modules = DataCenter.getInstance().modules;
				Optional empty = Optional.EMPTY;
				Single single;
				// Example: three modules give zip(zip(just, just), just), which emits
				// Optional.EMPTY; a null or empty list gives a single just(EMPTY).
				// module.getClass() throws NullPointerException for a null entry.
				if (modules != null && !modules.isEmpty()) {
					single = null;
					// every module adds an empty result, zipped into one Single
					for (BaseModule module : (List<BaseModule>) modules) {
						module.getClass();
						if (single == null) {
							single = Single.just(empty);
							continue;
						}
						single = Single.zip(single, Single.just(empty), new MultiCallback(9));
					}
				} else {
					single = Single.just(empty);
				}
				return single;
			}
			case 14: {
				Throwable error = (Throwable) value;
				CentralHub.getService(ILogger.class).error(
						"com.calvenia.datacenter.repository.CommonRepository",
						"getServerConfigFromServer error", error);
				// Resumes with whatever server config the proxy currently holds, so an error does
				// not end the stream.
				return ServerConfigProxy.getInstance().serverConfig;
			}
			case 15: {
				VersionBean version = ((ServerConfigBean) value).getData().getVersion();
				Optional optional;
				// Only an installed version code below the server's Android versionCode yields an
				// update. Example: installed 41 against server 42 wraps the AndroidBean; 42
				// against 42 gives Optional.EMPTY. A missing version or Android section also gives
				// empty.
				if (version != null && version.getAndroid() != null
						&& AppUtils.getAppVersionCode() < version.getAndroid().getVersionCode()) {
					AndroidBean androidBean = version.getAndroid();
					optional = new Optional<>(androidBean);
				} else {
					optional = Optional.EMPTY;
				}
				return optional;
			}
			case 16: {
				ServerConfigBean bean = (ServerConfigBean) value;
				ServerConfigProxy proxy = ServerConfigProxy.getInstance();
				// Unlike kinds 10 and 11, this compares by reference, so any new bean instance,
				// even one equal to the old, is saved and announced.
				if (proxy.serverConfig != bean) {
					proxy.serverConfig = bean;
					MMKV.mmkvWithID("data_center").encode("data_center_server_config_2", new Gson().toJson(proxy.serverConfig));
					ConfigListener listener = proxy.listener;
					if (listener != null) {
						EventDispatcher dispatcher = listener.dispatcher;
						CentralHub.getService(ILogger.class).info(
								"com.calvenia.datacenter.repository.CommonRepository",
								"onServerConfigChanged: " + bean);
						dispatcher.getEventBus().post(new ServerConfigChangedEvent(bean));
					}
				}
				return bean;
			}
			case 20: {
				Optional optional = (Optional) value;
				InfoBean info = SelfInfoProxy.getInstance().userInfo;
				Single single;
				// With no cached user info, the optional is passed through without saving
				// anything.
				if (info == null) {
					single = Single.just(optional);
				} else {
					// The cached info is copied instead of changed in place, and only set_password
					// is set on the copy before it is saved; the result is then mapped by kind 16
					// with the original optional.
					InfoBean copy = new InfoBean(info);
					copy.setSet_password(true);
					SingleJust saved = SelfRepository.saveInfo(copy);
					ToastErrorConsumer mapper = new ToastErrorConsumer(optional, 16);
					single = new SingleMap<>(saved, mapper);
				}
				return single;
			}
			case 21: {
				InfoBean bean = (InfoBean) value;
				// Saves the given bean as it is; the result is mapped through ToastErrorConsumer
				// kind 17 with that bean.
				SingleJust saved = SelfRepository.saveInfo(bean);
				ToastErrorConsumer mapper = new ToastErrorConsumer(bean, 17);
				return new SingleMap<>(saved, mapper);
			}
			case 22: {
				Optional optional = (Optional) value;
				InfoBean info = SelfInfoProxy.getInstance().userInfo;
				Single single;
				if (info == null) {
					single = Single.just(optional);
				} else {
					InfoBean copy = new InfoBean(info);
					// Same as kind 20, but only is_bind_parent is set on the copy.
					copy.setIs_bind_parent(true);
					SingleJust saved = SelfRepository.saveInfo(copy);
					ToastErrorConsumer mapper = new ToastErrorConsumer(optional, 16);
					single = new SingleMap<>(saved, mapper);
				}
				return single;
			}
			case 24: {
				Pair pair = (Pair) value;
				HashMap activityByTarget = new HashMap<>();
				// Activities are indexed by target only when the activity status is true and
				// content exists; otherwise every plan gets a null desc. When two entries share a
				// target, the later one wins.
				if (((BuyVipActivityBean) pair.second).isStatus()
						&& ((BuyVipActivityBean) pair.second).getContent() != null) {
					for (BuyVipActivityBean.ContentBean content : ((BuyVipActivityBean) pair.second).getContent()) {
						activityByTarget.put(content.getTarget(), content);
					}
				}
				int size = ((PlansBean) pair.first).getPlans().size();
				ArrayList plans = new ArrayList<>(size);
				for (PlansBean.PlanGoodsBean plan : ((PlansBean) pair.first).getPlans()) {
					// A match needs getTarget() and getProduct_id() to return equal keys. A plan
					// with no match gets a null desc, and the plans keep their original order.
					BuyVipActivityBean.ContentBean content =
							(BuyVipActivityBean.ContentBean) activityByTarget.get(plan.getProduct_id());
					String desc = content == null ? null : content.getDesc();
					PlansActivityBean.PlanGoodsActivityBean planActivity = new PlansActivityBean.PlanGoodsActivityBean();
					planActivity.plan = plan;
					planActivity.desc = desc;
					plans.add(planActivity);
				}
				PlansActivityBean result = new PlansActivityBean();
				result.plans = plans;
				return result;
			}
			case 25: {
				InviteActivityBean bean = (InviteActivityBean) value;
				com.calvenia.datacenter.repository.beans.InviteActivityBean result =
						new com.calvenia.datacenter.repository.beans.InviteActivityBean();
				result.status = bean.isStatus();
				Single single;
				// When the activity is off or has no content, the result carries only the status
				// and no request is made.
				if (!bean.isStatus()) {
					single = Single.just(result);
				} else {
					List<InviteActivityBean.ContentBean> content = bean.getContent();
					if (content != null && !content.isEmpty()) {
						LinkedList productIds = new LinkedList<>();
						for (InviteActivityBean.ContentBean item : content) {
							// Each target becomes a Long product id, kept in content order, for
							// the plansById query.
							productIds.add(Long.valueOf(item.getTarget()));
						}
						ShopRepository.getInstance().getClass();
						Single plans;
						if (productIds.isEmpty()) {
							plans = Single.just(Collections.EMPTY_LIST);
						} else {
							HashMap params = new HashMap<>();
							// The ids are sent as one JSON array string under product_ids.
							params.put("product_ids", new Gson().toJson(productIds));
							HttpBuilder builder = new HttpBuilder("/api/trans/shop/plansById");
							builder.params = params;
							Single response = builder.request(PlansByIdBean.class);
							PlansByIdMapper plansMapper = new PlansByIdMapper(productIds, 0);
							plans = new SingleMap<>(response, plansMapper);
						}
						InviteActivityMapper activityMapper = new InviteActivityMapper(content,
								result, 2);
						single = new SingleMap<>(plans, activityMapper);
					} else {
						single = Single.just(result);
					}
				}
				return single;
			}
			case 27: {
				RegisterByGoogleBean bean = (RegisterByGoogleBean) value;
				// Stores the token from the Google registration and emits Optional.EMPTY.
				SelfInfoProxy.getInstance().setToken(bean.getToken());
				return Optional.EMPTY;
			}
			case 28: {
				Optional optional = (Optional) value;
				UserSettingInfoProxy proxy = UserSettingInfoProxy.getInstance();
				// Drops the cached settings and the pending settings request, then passes the
				// input through unchanged.
				proxy.settingInfo = null;
				proxy.settingRequest = null;
				return optional;
			}
			default: {
				// Every kind not matched above ends here, so its input must be a
				// RegisterByPhoneCodeBean.
				RegisterByPhoneCodeBean bean = (RegisterByPhoneCodeBean) value;
				SelfInfoProxy.getInstance().setToken(bean.getToken());
				return Optional.EMPTY;
			}
		}
	}
}

/*
 * Tracks whether the Clash core is running and turns connect and disconnect into Completables.
 * Connector.connect applies the profile and starts the core. If the core returns a permission
 * intent, the connect's emitter is parked in consentEmitter while the ClashStateAction shows the
 * request, and onConsentResult later completes or fails it. Core start and stop arrive through
 * onStateChanged, which keeps connected in step and tells listeners on the main thread. Route and
 * mode events from the event bus apply the profile again while connected.
 */
package com.calvenia.vpn.manager.clash;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.Utils;
import com.calvenia.datacenter.event.RouteChangedEvent;
import com.calvenia.datacenter.event.VPNModeChangedEvent;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.manager.rule.download.GlobalRuleManager;
import com.calvenia.datacenter.manager.rule.download.InRuleManager;
import com.calvenia.datacenter.manager.rule.download.OutRuleManager;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.repository.VPNRepository;
import com.github.kr328.clash.service.ClashCore;
import com.jsclient.glimmer.R;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * VPN connection state: connects and disconnects the Clash core, asks for the VPN permission
 * through the launcher of the screen that connects, and tells listeners when the state changes.
 * The core runs with the rule file and proxy mode chosen, also when they change while it runs.
 */
public class ClashStateManager implements ClashCore.Listener {
    /**
     * Shared instance, filled by getInstance on first use; creating it registers with the core and
     * the event bus.
     */
    public static ClashStateManager instance;

    public static ClashStateManager getInstance() {
        if (instance == null) {
            instance = new ClashStateManager();
        }
        return instance;
    }

    /**
     * VPN-permission launcher of each screen that can connect; registered when the screen is
     * created and removed when it is destroyed.
     */
    public final Map<Fragment, ActivityResultLauncher<Intent>> launchers = new HashMap<>();
    public final Collection<Listener> listeners = new LinkedHashSet<>();
    /**
     * Mirrors the core's running state and is changed only by onStateChanged on the main thread.
     */
    public boolean connected;
    public final Connector connector = new Connector(this);
    /**
     * The connect waiting for the VPN-permission answer; null when none.
     */
    public CompletableEmitter consentEmitter;

    public ClashStateManager() {
        ClashCore core = ClashCore.getInstance();
        // Seeding from isRunning keeps onStateChanged from reporting a core that was already
        // running as a change.
        connected = core.isRunning();
        core.addListener(this);
        // Registration lets the @Subscribe methods below receive RouteChangedEvent and
        // VPNModeChangedEvent.
        VPNRepository.getInstance().getEventBus().register(this);
    }

    /**
     * Gives the core the rule file that the proxy mode and route pick (global mode: global; rule
     * mode: out for route 0, in otherwise; null while not loaded) and the mode.
     */
    public static void applyProfile() {
        // "global".equals tolerates a null mode, which selects rule mode. Example: in rule mode,
        // route 0 uses OutRuleManager's currentPath, while route 1 or any other non-zero value
        // uses InRuleManager's.
        boolean global = "global".equals(AppProxy.getInstance().appInfo.getVpnMode2());
        BaseDownloadManager rules = global ? GlobalRuleManager.instance
                : VPNRepository.getRoute() == 0 ? OutRuleManager.instance : InRuleManager.instance;
        ClashCore.getInstance().setProfile(rules == null ? null : rules.currentPath, global ? "global" : "rule");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRouteChanged(RouteChangedEvent event) {
        // A stopped core is left alone; the next connect applies the current profile before
        // starting.
        if (connected) {
            applyProfile();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVPNModeChanged(VPNModeChangedEvent event) {
        if (connected) {
            applyProfile();
        }
    }

    /**
     * Stops the VPN; done at once when it is not running.
     */
    public final Completable disconnect() {
        // fromAction defers the stop until subscription and runs it on the subscribing thread;
        // connected changes later, through onStateChanged.
        return Completable.fromAction(() -> ClashCore.getInstance().stop());
    }

    /**
     * The answer to the VPN-permission request: on consent the VPN is started and the waiting
     * connect completes; a refusal fails it with ApiException -4, which the connect caller keeps
     * silent.
     */
    public final void onConsentResult(boolean granted) {
        // The emitter is taken and cleared first, so a second answer, or one with no connect
        // waiting, does nothing.
        CompletableEmitter emitter = consentEmitter;
        consentEmitter = null;
        if (emitter == null) {
            return;
        }
        // start returning null counts as started, as in connect. A non-null intent after consent
        // means the permission is still missing, and it is treated like a refusal.
        if (granted && ClashCore.getInstance().start(Utils.getApp()) == null) {
            emitter.onComplete();
        } else {
            emitter.onError(new ApiException(Utils.getApp().getString(R.string.app_clash_vpn_permission_denied), -4, null));
        }
    }

    /**
     * The core started or stopped; listeners are told on the main thread, once per change.
     */
    @Override
    public final void onStateChanged(boolean running) {
        // The core may report from any thread; the call is posted again to the main looper, so
        // connected and the listeners are only touched there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> onStateChanged(running));
            return;
        }
        // Duplicate reports are dropped: two "running" reports in a row produce one listener call.
        if (connected == running) {
            return;
        }
        connected = running;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onConnectionChanged(running);
        }
    }

    /**
     * Starts the VPN for a screen, asking for the VPN permission through that screen first when
     * it is missing.
     */
    public static class Connector {
        public final ClashStateManager manager;

        public Connector(ClashStateManager manager) {
            this.manager = manager;
        }

        public final Completable connect(ClashStateAction action) {
            return Completable.create(emitter -> {
                // Applied before start so the core comes up with the rule file and mode chosen
                // now.
                applyProfile();
                Intent consent = ClashCore.getInstance().start(Utils.getApp());
                // null means the core started without needing the permission.
                if (consent == null) {
                    emitter.onComplete();
                    return;
                }
                // A connect still waiting gives way to this one.
                CompletableEmitter previous = manager.consentEmitter;
                // Set before launch because launch can answer synchronously. With no launcher it
                // calls onConsentResult(false), which must find this emitter.
                manager.consentEmitter = emitter;
                emitter.setCancellable(() -> {
                    // The identity check keeps an older connect that is disposed or failed below
                    // from clearing the slot a newer connect now owns.
                    if (manager.consentEmitter == emitter) {
                        manager.consentEmitter = null;
                    }
                });
                if (previous != null) {
                    previous.onError(new ApiException(Utils.getApp().getString(R.string.app_clash_vpn_permission_denied), -4, null));
                }
                action.launch(consent);
            });
        }
    }

    public interface Listener {
        /**
         * Called on the main thread, only when the running state actually changes.
         */
        void onConnectionChanged(boolean connected);
    }
}

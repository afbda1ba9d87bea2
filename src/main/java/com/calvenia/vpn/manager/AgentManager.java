/*
 * Lazily created singleton that holds the agent info and intro text last loaded from the server.
 * refreshInfo and refreshAgent each make one GET request, switch to the main thread, store the
 * result in a field and then pass it to the listener, if one is set. Both subscriptions use an
 * unbound scope, so no lifecycle disposes them and they finish even after the listener's screen is
 * gone. Errors are only logged.
 */
package com.calvenia.vpn.manager;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.modules.base.user.agent.beans.InfoBean;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

/**
 * Holds the user's agent (rebate) info and the agent intro text, and reloads them on request.
 */
public class AgentManager {
    public static AgentManager instance;

    /**
     * Agent intro text; shown when the agent screen opens, and on it when a load brings it.
     */
    public String intro;
    /**
     * Agent info; null until loaded.
     */
    public InfoBean info;
    /**
     * Only one listener is held; a new one replaces the old.
     */
    public Listener listener;

    public static AgentManager getInstance() {
        if (instance == null) {
            instance = new AgentManager();
        }
        return instance;
    }

    /**
     * Reloads the agent info; a changed value goes to the listener.
     */
    public final void refreshInfo() {
        new HttpBuilder("/api/user/agent/info").get(InfoBean.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.<InfoBean>autoDisposable(ScopeProvider.UNBOUND))
                .subscribe(bean -> {
                    // An equal bean, judged by InfoBean's equals, causes neither a write nor a
                    // callback. The first load always passes, because info starts null and a
                    // Single never emits null.
                    if (Objects.equals(info, bean)) {
                        return;
                    }
                    info = bean;
                    if (listener != null) {
                        // force is always false from this path.
                        listener.updateInfo(bean, false);
                    }
                }, throwable -> CentralHub.getService(ILogger.class)
                        .error("com.calvenia.vpn.manager.AgentManager", "refreshInfo failed", throwable));
    }

    /**
     * Reloads the agent intro text; the listener (the open agent screen) shows it.
     */
    public final void refreshAgent() {
        new HttpBuilder("/api/user/agent/intro").get(String.class)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.<String>autoDisposable(ScopeProvider.UNBOUND))
                .subscribe(text -> {
                    // Unlike refreshInfo, every successful load replaces intro and calls the
                    // listener, even when the text is unchanged.
                    intro = text;
                    if (listener != null) {
                        listener.updateIntro(text);
                    }
                }, throwable -> CentralHub.getService(ILogger.class)
                        .error("com.calvenia.vpn.manager.AgentManager", "refreshAgent failed", throwable));
    }

    public interface Listener {
        void updateInfo(InfoBean info, boolean force);

        void updateIntro(String intro);
    }
}

/*
 * Holds the loaded server list and works out which label and node the stored AppInfo server points
 * to. setServers is the entry point. It stores the list, tells listeners the list changed, then
 * resolves the stored selection (or falls back to the first node) and hands it to selectServer.
 * selectServer builds an AppInfo.ServerBean from the label code and node proxy name, runs the
 * activation on an io thread, and tells listeners on the main thread once it succeeds. Lookups
 * walk the nested labels, filters and nodes and skip any null level, so a partly filled list never
 * throws.
 */
package com.calvenia.vpn.manager.clash;

import android.util.Pair;

import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;
import com.calvenia.datacenter.repository.VPNRepository;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The VPN servers and the selected one. The selection is stored as AppInfo.vpnServer (label code
 * and proxy name) and applied to the Clash core's PROXY group.
 */
public class ClashServerManager {
    /**
     * Shared instance; getInstance fills it on first use and returns it afterwards.
     */
    public static ClashServerManager instance;

    public static ClashServerManager getInstance() {
        if (instance == null) {
            instance = new ClashServerManager();
        }
        return instance;
    }

    /**
     * Insertion-ordered and free of duplicates, so a listener added twice is told once, in the
     * order listeners were added. Each notification loop iterates a copy, so a listener may add or
     * remove listeners from inside its callback.
     */
    public final Collection<Listener> listeners = new LinkedHashSet<>();
    /**
     * The server list; null until loaded.
     */
    public AppServersBean servers;

    /**
     * Takes a new server list. The stored selection is applied to the core again; when it is not
     * in the list, the first server is selected.
     */
    public final void setServers(AppServersBean servers) {
        // The list is stored before listeners run, so their callbacks already see the new servers
        // through getServers.
        this.servers = servers;
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onServerListChanged();
        }
        // Example: the stored selection is label "hk" with proxy "A". If the new list still has
        // "A" under a label coded "hk", that pair is applied again; otherwise the first node of
        // the list is chosen. With an empty or null list neither is found, selectServer is not
        // called and the stored AppInfo server is left as it was.
        Pair<AppServersBean.LabelBean, AppServersBean.LabelBean.FilterBean.NodeBean> selected = getSelectedServer();
        if (selected == null) {
            selected = getFirstServer();
        }
        if (selected != null) {
            selectServer(selected.first, selected.second);
        }
    }

    /**
     * The selected label and node, or null when nothing is selected or the selection is not in
     * the server list.
     */
    public final Pair<AppServersBean.LabelBean, AppServersBean.LabelBean.FilterBean.NodeBean> getSelectedServer() {
        // getInstance is called only for its effect; the returned class is discarded.
        VPNRepository.getInstance().getClass();
        AppInfo.ServerBean server = AppProxy.getInstance().appInfo.getVpnServer();
        if (server == null || servers == null || servers.labels == null) {
            return null;
        }
        // Only labels whose code equals the stored label code are searched. Within them every
        // filter is scanned, so the first node in list order with a matching proxy name wins, even
        // if another filter of the same label repeats that name.
        for (AppServersBean.LabelBean label : servers.labels) {
            if (label == null || label.filters == null || !equals(label.code, server.getLabelCode())) {
                continue;
            }
            for (AppServersBean.LabelBean.FilterBean filter : label.filters) {
                if (filter == null || filter.nodes == null) {
                    continue;
                }
                for (AppServersBean.LabelBean.FilterBean.NodeBean node : filter.nodes) {
                    if (node != null && equals(node.proxyName, server.getProxyName())) {
                        return new Pair<>(label, node);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Every selectable server as label and node, in list order; empty while no list is loaded.
     */
    public final List<Pair<AppServersBean.LabelBean, AppServersBean.LabelBean.FilterBean.NodeBean>> getServers() {
        // Flattens labels, filters and nodes into one list, pairing each node with its label and
        // dropping the filter level. For L1 with filters {a,b} and {c}, and L2 with {d}, the
        // result is (L1,a), (L1,b), (L1,c), (L2,d). A fresh list is built on each call.
        List<Pair<AppServersBean.LabelBean, AppServersBean.LabelBean.FilterBean.NodeBean>> result = new ArrayList<>();
        if (servers == null || servers.labels == null) {
            return result;
        }
        for (AppServersBean.LabelBean label : servers.labels) {
            if (label == null || label.filters == null) {
                continue;
            }
            for (AppServersBean.LabelBean.FilterBean filter : label.filters) {
                if (filter == null || filter.nodes == null) {
                    continue;
                }
                for (AppServersBean.LabelBean.FilterBean.NodeBean node : filter.nodes) {
                    if (node != null) {
                        result.add(new Pair<>(label, node));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The head of getServers, or null when no node exists; the whole flattened list is built to
     * take it.
     */
    public final Pair<AppServersBean.LabelBean, AppServersBean.LabelBean.FilterBean.NodeBean> getFirstServer() {
        List<Pair<AppServersBean.LabelBean, AppServersBean.LabelBean.FilterBean.NodeBean>> all = getServers();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Points the core's PROXY group at node, stores it as the active server, then tells the
     * listeners. A failure is logged and the selection stays as it was.
     */
    public final void selectServer(AppServersBean.LabelBean label, AppServersBean.LabelBean.FilterBean.NodeBean node) {
        // label and node must be non-null, since their code and proxyName are read here; null
        // values of those fields are passed on as they are.
        AppInfo.ServerBean server = new AppInfo.ServerBean(label.code, node.proxyName);
        // Nothing runs until the subscribe at the end. The source runs on an io thread and results
        // are delivered on the main thread, so doOnSuccess and the listeners run there. Listeners
        // are told only when the chain succeeds; an error goes to the second subscribe consumer,
        // the one built with 1.
        Single.create(new ServerActivator(server, 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new ServerActivator(server, 0))
                .doOnSuccess(result -> {
                    for (Listener listener : new ArrayList<>(listeners)) {
                        listener.onSelectedServerChanged();
                    }
                })
                .subscribe(new ServerActivator(server, 0), new ServerActivator(server, 1));
    }

    /**
     * String comparison that tolerates nulls: two nulls count as equal, so a node with no
     * proxyName matches a stored server with no proxy name.
     */
    private static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Server list bean: labels (regions), each with filters (groups) of nodes. A node's proxyName
     * is its name in the core's PROXY group.
     */
    public static class AppServersBean {
        /**
         * All bean fields are public and may be null; the lookups above skip null lists and null
         * entries instead of failing.
         */
        public List<LabelBean> labels;

        public static class LabelBean {
            public String code;
            public String name;
            /**
             * A bundled icon; wins over iconUrl.
             */
            public Integer iconRes;
            public String iconUrl;
            public List<FilterBean> filters;

            public static class FilterBean {
                public String name;
                public List<NodeBean> nodes;

                public static class NodeBean {
                    public String name;
                    public String proxyName;
                }
            }
        }
    }

    /**
     * onServerListChanged runs on whatever thread calls setServers; onSelectedServerChanged always
     * runs on the main thread after a successful selectServer.
     */
    public interface Listener {
        void onServerListChanged();

        void onSelectedServerChanged();
    }
}

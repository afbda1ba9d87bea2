/*
 * Switches the Clash proxy core to one chosen server and reports the outcome, with one object
 * filling three RxJava roles. As the SingleOnSubscribe it points the GLOBAL selector at the PROXY
 * group, then selects the server's proxy inside PROXY and emits true. As the Function it stores
 * the server as the active one in the repository and passes the Boolean on unchanged. As the
 * Consumer it logs success or failure depending on type.
 */
package com.calvenia.vpn.manager.clash;

import android.os.RemoteException;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.datacenter.proxy.beans.AppInfo;
import com.calvenia.datacenter.repository.VPNRepository;
import com.calvenia.vpn.util.RemoteUtil;
import com.github.kr328.clash.service.remote.IClashManager;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class ServerActivator implements Consumer, SingleOnSubscribe, Function {

    public final int type;
    public final AppInfo.ServerBean server;

    public ServerActivator(AppInfo.ServerBean server, int type) {
        this.type = type;
        this.server = server;
    }

        @Override
        public void accept(Object o) {
            // type 0 makes this the success consumer. Any other value makes it the error consumer,
            // and then the argument must be a Throwable or the cast throws.
            switch (type) {
                case 0:
                    CentralHub.getService(ILogger.class).info("com.calvenia.vpn.manager.clash.ClashServerManager", "ActiveServer success: " + server);
                    return;
                default: {
                    Throwable throwable = (Throwable) o;
                    CentralHub.getService(ILogger.class).error("com.calvenia.vpn.manager.clash.ClashServerManager", "ActiveServer failed: " + server, throwable);
                    return;
                }
            }
        }

        @Override
        public Object apply(Object o) {
            Boolean result = (Boolean) o;
            VPNRepository.getInstance().getClass();
            VPNRepository.setActiveServer(server);
            CentralHub.getService(ILogger.class).info("com.calvenia.vpn.manager.clash.ClashServerManager", "activeServer success server: " + server);
            return result;
        }

        @Override
        public void subscribe(SingleEmitter emitter) throws RemoteException {
            IClashManager manager = RemoteUtil.getClashManager();
            manager.selectProxy("GLOBAL", "PROXY");
            manager.selectProxy("PROXY", server.getProxyName());
            emitter.onSuccess(Boolean.TRUE);
        }
}

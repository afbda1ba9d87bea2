/*
 * Adapts three Rx and listener callbacks to one object that holds an owner and a kind, and each
 * body casts owner to the type it needs. accept uses kind to record a value, show an error or
 * update notices. apply ignores its argument and returns owner. onSelfInfoChanged posts the
 * changed info on the owner's event bus. The owner must match the kind in use, or the cast throws
 * ClassCastException.
 */
package callbacks;

import com.calvenia.centralhub.services.IToast;
import com.calvenia.common.services.CrashReportImpl;
import com.calvenia.datacenter.event.SelfInfoChangedEvent;
import com.calvenia.datacenter.http.modules.base.hall.beans.NoticesBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.manager.notice.NoticesManager;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.repository.SelfRepository;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

/**
 * Merged callback holder; kind chooses the body.
 */
public final class ToastErrorConsumer implements Consumer, Function, SelfInfoProxy.Listener {
	public final int kind;
	public final Object owner;

	public ToastErrorConsumer(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void accept(Object obj) {
		// Every kind other than 12 and 13 takes the default branch, so for those kinds owner must
		// be a NoticesManager and obj a NoticesBean.
		switch (kind) {
			case 12:
				// The OAID goes with every crash report.
				((CrashReportImpl) owner).putUserData("oaid", (String) obj);
				return;
			case 13:
				((IToast) owner).showError((Throwable) obj);
				return;
			default:
				((NoticesManager) owner).updateNotices((NoticesBean) obj);
		}
	}

	/**
	 * Kinds 16 and 17 replace the mapped value with the captured one.
	 */
	@Override
	public final Object apply(Object obj) {
		return owner;
	}

	/**
	 * Kind 15: the cached user info changed.
	 */
	@Override
	public final void onSelfInfoChanged(InfoBean info) {
		((SelfRepository) owner).getEventBus().post(new SelfInfoChangedEvent(info));
	}
}

/*
 * Keeps a MessageManager's unread count in step with server responses: an unread result stores the
 * new count, and a loaded message list resets it to zero and passes the list through. Either path
 * posts a MessageUnreadNumChangedEvent on SelfRepository's event bus, but only when the count
 * actually changes and an unread listener is set.
 */
package com.calvenia.datacenter.manager;

import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.datacenter.event.MessageUnreadNumChangedEvent;
import com.calvenia.datacenter.http.modules.base.user.message.beans.ListBean;
import com.calvenia.datacenter.http.modules.base.user.message.beans.UnreadBean;
import com.calvenia.datacenter.repository.SelfRepository;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class MessageCallback implements Consumer, Function {

    public final MessageManager messageManager;

    public MessageCallback(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    @Override
    public final void accept(Object obj) {
        UnreadBean unreadBean = (UnreadBean) obj;
        CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.manager.MessageManager", "Load message unread success.");
        int unread = unreadBean.getUnread();
        int i = messageManager.unreadCount;
        // An unchanged count is ignored, so polling the same value repeatedly posts nothing.
        if (i != unread) {
            messageManager.unreadCount = unread;
            // The listener is only checked for null; the notice goes out through the event bus,
            // and without a listener the count still updates silently.
            if (messageManager.unreadListener != null) {
                CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.repository.SelfRepository", "onMessageUnreadNumChanged: " + unread);
                SelfRepository.getInstance().getEventBus().post(new MessageUnreadNumChangedEvent(unread));
            }
        }
    }

    @Override
    public final Object apply(Object obj) {
        ListBean listBean = (ListBean) obj;
        // Loading the message list marks everything as read.
        if (messageManager.unreadCount != 0) {
            messageManager.unreadCount = 0;
            if (messageManager.unreadListener != null) {
                CentralHub.getService(ILogger.class).info("com.calvenia.datacenter.repository.SelfRepository", "onMessageUnreadNumChanged: 0");
                SelfRepository.getInstance().getEventBus().post(new MessageUnreadNumChangedEvent(0));
            }
        }
        return listBean;
    }
}

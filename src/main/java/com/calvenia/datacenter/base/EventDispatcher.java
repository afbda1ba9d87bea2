/*
 * Contract for objects that expose their EventBus so that others can post on it.
 */
package com.calvenia.datacenter.base;

import org.greenrobot.eventbus.EventBus;

/**
 * Something that owns an event bus (a repository); listeners post on it.
 */
public interface EventDispatcher {
	EventBus getEventBus();
}

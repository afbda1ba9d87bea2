/*
 * Gives each repository its own EventBus instance, so an event posted on one repository reaches
 * only the subscribers registered on that repository's bus.
 */
package com.calvenia.datacenter.repository;

import com.calvenia.datacenter.base.EventDispatcher;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the repositories. Each repository owns one event bus and posts its events there, so a
 * screen registers on the buses of the repositories it follows.
 */
public abstract class BaseRepository implements EventDispatcher {
	/**
	 * Built quietly: posting an event with no subscriber logs nothing and sends no
	 * NoSubscriberEvent.
	 */
	private final EventBus eventBus = EventBus.builder()
			.logNoSubscriberMessages(false)
			.sendNoSubscriberEvent(false)
			.build();

	@Override
	public EventBus getEventBus() {
		return eventBus;
	}
}

/*
 * Plain holder of a module's state; other classes read and write these public fields directly.
 */
package com.calvenia.datacenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;

import java.util.ArrayList;

/**
 * A data module plugged into DataCenter. Its event bus is built lazily (VerifyRepository) from
 * indexes, under lock.
 */
public class BaseModule {
	/**
	 * volatile, so a bus built under lock by one thread is seen fully by threads reading it
	 * without the lock.
	 */
	public volatile EventBus eventBus;
	public final Object lock = new Object();
	public final ArrayList<SubscriberInfoIndex> indexes = new ArrayList<>();
}

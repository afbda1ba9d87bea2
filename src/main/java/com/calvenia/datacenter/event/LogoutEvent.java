package com.calvenia.datacenter.event;

/**
 * Posted when the user has logged out.
 */
public class LogoutEvent {
}

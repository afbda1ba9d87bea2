package com.calvenia.datacenter.event;

/**
 * Posted when the traffic of the account runs out.
 */
public class AccountTrafficOverEvent {
}

package com.calvenia.datacenter.event;

/**
 * Posted when the VIP time of the account runs out.
 */
public class AccountTimeExpiredEvent {
}

package com.calvenia.datacenter.event;

/**
 * Posted once when the user agrees to the privacy policy.
 */
public class PrivacyAgreedEvent {
}

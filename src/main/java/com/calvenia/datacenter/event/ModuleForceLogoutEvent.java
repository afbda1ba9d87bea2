package com.calvenia.datacenter.event;

/**
 * Posted on a module's bus when that module needs the user logged out.
 */
public class ModuleForceLogoutEvent {
}

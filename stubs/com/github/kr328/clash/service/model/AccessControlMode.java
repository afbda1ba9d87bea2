/*
 * Stand-in for the Clash VPN core's service model (com.github.kr328.clash.service.model
 * .AccessControlMode), which no registry serves. Written from the app's callers only.
 */
package com.github.kr328.clash.service.model;

/**
 * Which apps the VPN carries: all apps, only the selected ones, or all but the selected ones.
 */
public enum AccessControlMode {
    AcceptAll,
    AcceptSelected,
    DenySelected
}

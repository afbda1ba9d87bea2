/*
 * Lazily created singleton whose only state is accountInUsing. The field starts null and nothing
 * here sets it; other code writes and reads it.
 */
package com.calvenia.vpn.manager;

/**
 * Tracks the official account in use, if any; while one is, switching away from a guest account
 * is not offered.
 */
public class CheckOfficialAccountManager {
    public static CheckOfficialAccountManager instance;

    /**
     * The official account in use; null when none.
     */
    public Object accountInUsing;

    public static CheckOfficialAccountManager getInstance() {
        if (instance == null) {
            instance = new CheckOfficialAccountManager();
        }
        return instance;
    }
}

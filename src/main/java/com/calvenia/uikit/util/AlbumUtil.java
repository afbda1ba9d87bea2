/*
 * Holder that cannot be instantiated, with one shared AtomicInteger that starts at 0.
 */
package com.calvenia.uikit.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Album helpers; counter makes the names of saved images unique within a run.
 */
public final class AlbumUtil {

    public static final AtomicInteger counter = new AtomicInteger();

    private AlbumUtil() {
    }
}

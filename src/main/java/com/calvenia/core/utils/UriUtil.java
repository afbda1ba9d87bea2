/*
 * Returns null when the url has no path segments; the query and fragment never appear in the
 * result.
 */
package com.calvenia.core.utils;

import android.net.Uri;

public class UriUtil {
	/**
	 * The last path segment of url.
	 */
	public static String getFileName(String url) {
		return Uri.parse(url).getLastPathSegment();
	}
}

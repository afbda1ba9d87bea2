/*
 * Formats with the device's default locale, so digits and separators follow the user's language
 * settings.
 */
package com.calvenia.core.utils;

import java.util.Locale;

public class I18nUtil {
	public static String format(String format, Object... args) {
		return String.format(Locale.getDefault(), format, args);
	}
}

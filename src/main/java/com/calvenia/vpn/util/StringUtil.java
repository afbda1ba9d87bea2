/*
 * Formats byte counts for display as short strings with a unit.
 */
package com.calvenia.vpn.util;

import java.util.Locale;

public class StringUtil {
	/**
	 * Bytes as B, KB, MB, GB or TB with up to two decimals.
	 */
	public static String formatTraffic(long bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = bytes;
		int unit = 0;
		// Dividing stops at TB, so very large counts stay in TB: 2048 TB shows as "2048TB".
		// Negative counts are never divided and keep "B".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		String text = String.format(Locale.US, "%.2f", value);
		// Trailing zeros and a bare dot are removed. For example, 1536 bytes gives "1.50", then
		// "1.5KB"; 1024 gives "1KB"; 0 gives "0B".
		text = text.replaceAll("\\.?0+$", "");
		return text + units[unit];
	}
}

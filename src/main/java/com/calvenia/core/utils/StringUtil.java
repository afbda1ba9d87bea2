/*
 * Number formatting for display.
 */
package com.calvenia.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtil {
	/**
	 * The number to two decimals without trailing zeros: 25.0 gives "25", 2.5 gives "2.5", and
	 * 0.3f * 100 (30.000002) gives "30".
	 */
	public static String formatNumber(float number) {
		// Float.toString gives the short decimal text rather than the binary expansion of the
		// float, and HALF_UP then rounds 2.345 to 2.35.
		return new BigDecimal(Float.toString(number)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}

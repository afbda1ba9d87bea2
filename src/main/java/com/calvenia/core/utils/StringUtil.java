package com.calvenia.core.utils;

import java.math.BigDecimal;

public class StringUtil {
	/**
	 * The number without trailing zeros: 25.0 gives "25", 2.5 gives "2.5".
	 */
	public static String formatNumber(float number) {
		return new BigDecimal(Float.toString(number)).stripTrailingZeros().toPlainString();
	}
}

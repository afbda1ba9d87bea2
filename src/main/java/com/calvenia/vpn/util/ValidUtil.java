/*
 * Checks the shape of user-entered values.
 */
package com.calvenia.vpn.util;

public class ValidUtil {
	/**
	 * A password has 6 to 20 letters or digits.
	 */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("[A-Za-z0-9]{6,20}");
	}
}

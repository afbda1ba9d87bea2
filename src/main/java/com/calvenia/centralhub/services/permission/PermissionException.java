/*
 * Checked exception with only a message; callers tell it apart from other errors by its type.
 */
package com.calvenia.centralhub.services.permission;

/**
 * A permission the user refused; callers show no error toast for it.
 */
public class PermissionException extends Exception {
	public PermissionException(String message) {
		super(message);
	}
}

/*
 * Holds the api config as a value: the routes list, the billing type, a help-page url and five
 * login and registration flags. Equality, hashing and toString cover all eight fields.
 */
package com.calvenia.datacenter.http.modules.base.base.beans;

import java.util.List;
import java.util.Objects;

/**
 * Answer of /api/base/config (the api config). billing_type: 0 time, 1 traffic, 2 both.
 */
public class ConfigBean {
	/**
	 * The getter hands this list out as it is, not a copy, and it is null when never set.
	 */
	private List<Integer> available_routes;
	private int billing_type;
	private String common_problem_url;
	private boolean is_guest_register;
	private boolean is_account_login;
	private boolean is_phone_code_login;
	private boolean is_skip_third_register_invite;
	private boolean is_invite_force;

	public List<Integer> getAvailable_routes() {
		return available_routes;
	}

	public int getBilling_type() {
		return billing_type;
	}

	public String getCommon_problem_url() {
		return common_problem_url;
	}

	public boolean isIs_guest_register() {
		return is_guest_register;
	}

	public boolean isIs_account_login() {
		return is_account_login;
	}

	public boolean isIs_phone_code_login() {
		return is_phone_code_login;
	}

	public boolean isIs_skip_third_register_invite() {
		return is_skip_third_register_invite;
	}

	public boolean isIs_invite_force() {
		return is_invite_force;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ConfigBean that = (ConfigBean) o;
		// Objects.equals boxes the primitive fields and compares them by value. available_routes
		// is compared with List.equals, so the same routes in another order make two configs
		// differ, while two null lists count as equal.
		return Objects.equals(available_routes, that.available_routes)
				&& Objects.equals(billing_type, that.billing_type)
				&& Objects.equals(common_problem_url, that.common_problem_url)
				&& Objects.equals(is_guest_register, that.is_guest_register)
				&& Objects.equals(is_account_login, that.is_account_login)
				&& Objects.equals(is_phone_code_login, that.is_phone_code_login)
				&& Objects.equals(is_skip_third_register_invite, that.is_skip_third_register_invite)
				&& Objects.equals(is_invite_force, that.is_invite_force);
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, so equal configs always have equal
		// hashes.
		return Objects.hash(available_routes, billing_type, common_problem_url, is_guest_register, is_account_login, is_phone_code_login, is_skip_third_register_invite, is_invite_force);
	}

	@Override
	public String toString() {
		// Every field is printed, and the routes list through its own toString, so a null list
		// shows as "null".
		return "ConfigBean{" + "available_routes=" + available_routes + ", billing_type=" + billing_type + ", common_problem_url=" + common_problem_url + ", is_guest_register=" + is_guest_register + ", is_account_login=" + is_account_login + ", is_phone_code_login=" + is_phone_code_login + ", is_skip_third_register_invite=" + is_skip_third_register_invite + ", is_invite_force=" + is_invite_force + "}";
	}
}

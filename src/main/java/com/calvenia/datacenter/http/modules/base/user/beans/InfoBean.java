/*
 * Holds the logged-in user's identity, VIP state and traffic figures as they come from the answer.
 * After loading, only set_password and is_bind_parent can change, and only through their setters.
 * The copy constructor lets such a change be made on a separate bean. isVIPValid checks the expiry
 * against the server clock. equals and hashCode cover every field, so two loads compare equal only
 * when nothing differs.
 */
package com.calvenia.datacenter.http.modules.base.user.beans;

import com.calvenia.datacenter.http.HttpMethods;

import java.util.Objects;

/**
 * Answer of /api/user/info: the logged-in user. expire_time_v2 is epoch milliseconds (the server
 * clock's unit); transfer_enable is the traffic quota and u + d the traffic used, in bytes.
 */
public class InfoBean {
	private long user_id;
	private String user_name;
	private String account;
	private boolean is_guest;
	private int node_class;
	private boolean set_password;
	private boolean is_bind_parent;
	private boolean is_lifelong_vip;
	private long expire_time_v2;
	/**
	 * The quota and counters are long because an int tops out at 2 147 483 647 bytes, which is
	 * under 2 GiB.
	 */
	private long transfer_enable;
	private long u;
	private long d;
	private String invite_code;

	public InfoBean() {
	}

	/**
	 * Copy, so a changed copy can be saved without touching the cached bean.
	 */
	public InfoBean(InfoBean other) {
		// Copies field by field. Every field is a primitive or an immutable String, so the copy
		// shares no mutable state with other. other must not be null, or the first read throws
		// NullPointerException.
		this.user_id = other.user_id;
		this.user_name = other.user_name;
		this.account = other.account;
		this.is_guest = other.is_guest;
		this.node_class = other.node_class;
		this.set_password = other.set_password;
		this.is_bind_parent = other.is_bind_parent;
		this.is_lifelong_vip = other.is_lifelong_vip;
		this.expire_time_v2 = other.expire_time_v2;
		this.transfer_enable = other.transfer_enable;
		this.u = other.u;
		this.d = other.d;
		this.invite_code = other.invite_code;
	}

	public long getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getAccount() {
		return account;
	}

	public boolean isIs_guest() {
		return is_guest;
	}

	public int getNode_class() {
		return node_class;
	}

	public boolean isSet_password() {
		return set_password;
	}

	/**
	 * Only set_password and is_bind_parent have setters; every other field changes only through
	 * the answer or the copy constructor.
	 */
	public void setSet_password(boolean set_password) {
		this.set_password = set_password;
	}

	public boolean isIs_bind_parent() {
		return is_bind_parent;
	}

	public void setIs_bind_parent(boolean is_bind_parent) {
		this.is_bind_parent = is_bind_parent;
	}

	public boolean isIs_lifelong_vip() {
		return is_lifelong_vip;
	}

	public long getExpire_time_v2() {
		return expire_time_v2;
	}

	public long getTransfer_enable() {
		return transfer_enable;
	}

	public long getU() {
		return u;
	}

	public long getD() {
		return d;
	}

	/**
	 * The user's own invite code, which others enter to bind this user as their inviter.
	 */
	public String getInvite_code() {
		return invite_code;
	}

	/**
	 * VIP is valid when lifelong, or when the expiry lies after the server time.
	 */
	public boolean isVIPValid() {
		// The lifelong flag short-circuits, so getServerTime is not called for lifelong users.
		// Otherwise the test is strict: with expiry 1000, a server time of 1000 gives false and
		// 999 gives true.
		return is_lifelong_vip || expire_time_v2 > HttpMethods.getInstance().getServerTime();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		InfoBean that = (InfoBean) o;
		// Every field is compared, including the traffic counters, so a reload in which only u or
		// d moved makes the beans unequal.
		return user_id == that.user_id && is_guest == that.is_guest
				&& node_class == that.node_class && set_password == that.set_password
				&& is_bind_parent == that.is_bind_parent && is_lifelong_vip == that.is_lifelong_vip
				&& expire_time_v2 == that.expire_time_v2 && transfer_enable == that.transfer_enable
				&& u == that.u && d == that.d
				&& Objects.equals(user_name, that.user_name) && Objects.equals(account, that.account)
				&& Objects.equals(invite_code, that.invite_code);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal beans hash alike. Objects.hash boxes each value
		// into a new array on every call.
		return Objects.hash(user_id, user_name, account, is_guest, node_class, set_password,
				is_bind_parent, is_lifelong_vip, expire_time_v2, transfer_enable, u, d, invite_code);
	}

	@Override
	public String toString() {
		// Prints only the identity and VIP fields; invite_code, the traffic figures and the
		// password and parent flags are left out.
		return "InfoBean{user_id=" + user_id + ", user_name=" + user_name + ", account=" + account
				+ ", is_guest=" + is_guest + ", node_class=" + node_class + ", expire_time_v2="
				+ expire_time_v2 + ", is_lifelong_vip=" + is_lifelong_vip + "}";
	}
}

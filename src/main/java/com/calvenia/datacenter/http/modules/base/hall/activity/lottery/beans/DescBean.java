/*
 * Holds the lottery's running flag and its text as a value, with equality and hashing over both
 * fields.
 */
package com.calvenia.datacenter.http.modules.base.hall.activity.lottery.beans;

import java.util.Objects;

/**
 * Lottery description: whether the lottery runs, and its text.
 */
public class DescBean {
	private boolean status;
	private String desc;

	public boolean isStatus() {
		return status;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DescBean that = (DescBean) o;
		// status is boxed by Objects.equals; desc may be null on either side, and two nulls count
		// as equal.
		return Objects.equals(status, that.status)
				&& Objects.equals(desc, that.desc);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares.
		return Objects.hash(status, desc);
	}

	@Override
	public String toString() {
		return "DescBean{" + "status=" + status + ", desc=" + desc + "}";
	}
}

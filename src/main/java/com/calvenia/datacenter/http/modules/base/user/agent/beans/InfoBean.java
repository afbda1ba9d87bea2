/*
 * Holds the two rebate ratios as boxed Floats, so an unset ratio stays null; equals and hashCode
 * compare both ratios null-safely, so two beans with nothing set are equal.
 */
package com.calvenia.datacenter.http.modules.base.user.agent.beans;

import java.util.Objects;

/**
 * The agent (rebate) info of the user. The ratios are fractions (0.1 = 10 %); null when unset.
 */
public class InfoBean {
	private Float rebate_ratio;
	private Float first_rebate_ratio;

	public Float getRebate_ratio() {
		return rebate_ratio;
	}

	public Float getFirst_rebate_ratio() {
		return first_rebate_ratio;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		InfoBean that = (InfoBean) o;
		// Objects.equals treats two nulls as equal, and Float.equals compares bit patterns, so NaN
		// equals NaN but 0.0 and -0.0 differ.
		return Objects.equals(rebate_ratio, that.rebate_ratio)
				&& Objects.equals(first_rebate_ratio, that.first_rebate_ratio);
	}

	@Override
	public int hashCode() {
		return Objects.hash(rebate_ratio, first_rebate_ratio);
	}
}

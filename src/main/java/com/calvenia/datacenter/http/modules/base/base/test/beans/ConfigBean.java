/*
 * An empty answer type whose equality depends on class alone, so any two instances are equal.
 */
package com.calvenia.datacenter.http.modules.base.base.test.beans;

/**
 * Answer of /api/base/test/config (the test config). No field is read.
 */
public class ConfigBean {
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// No field is mapped, so any two test configs are equal.
		return true;
	}

	@Override
	public int hashCode() {
		// A constant hash, consistent with equals treating every instance as equal.
		return 0;
	}

	@Override
	public String toString() {
		return "ConfigBean{}";
	}
}

/*
 * Settings record for the app. It holds the privacy-consent flag, a route number, the enhanced
 * mode, a VPN mode string and the chosen server. It also keeps the last URLs that loaded
 * successfully for the server config, the API server and six rule lists, plus a statement
 * timestamp and an auto-guest-login flag. Every field has a plain getter and setter with no
 * validation. CommonRepository.agreePrivacy reads the consent flag and sets it through AppProxy,
 * which saves the record. @Keep stops code shrinking from removing or renaming this class and
 * ServerBean.
 */
package com.calvenia.datacenter.proxy.beans;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.util.Objects;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class AppInfo {
	/**
	 * Starts false. CommonRepository.agreePrivacy sets it true and saves it.
	 */
	private boolean isPrivacyAgreed = false;
	private int route = 0;
	/**
	 * Defaults to ENHANCED_MODE_FAKE_IP. The constant can be used above its declaration because it
	 * is a compile-time constant.
	 */
	@EnhancedMode
	private String enhancedMode = ENHANCED_MODE_FAKE_IP;
	@Nullable
	private String vpnMode2;
	@Nullable
	private ServerBean vpnServer;
	@Nullable
	private String lastSuccessServerConfigUrl;
	@Nullable
	private String lastSuccessApiServerUrl;
	@Nullable
	private String lastSuccessGlobalRuleUrl;
	@Nullable
	private String lastSuccessInRuleUrl;
	@Nullable
	private String lastSuccessOutRuleUrl;
	@Nullable
	private String lastSuccessBlackGlobalRuleUrl;
	@Nullable
	private String lastSuccessBlackInRuleUrl;
	@Nullable
	private String lastSuccessBlackOutRuleUrl;
	/**
	 * Defaults to 0. Nothing in this class enforces a unit or range.
	 */
	private long lastShowStatementTime;
	private boolean hasAutoGuestLoggedIn;

	public String getEnhancedMode() {
		return enhancedMode;
	}

	public long getLastShowStatementTime() {
		return lastShowStatementTime;
	}

	@Nullable
	public String getLastSuccessApiServerUrl() {
		return lastSuccessApiServerUrl;
	}

	@Nullable
	public String getLastSuccessBlackGlobalRuleUrl() {
		return lastSuccessBlackGlobalRuleUrl;
	}

	@Nullable
	public String getLastSuccessBlackInRuleUrl() {
		return lastSuccessBlackInRuleUrl;
	}

	@Nullable
	public String getLastSuccessBlackOutRuleUrl() {
		return lastSuccessBlackOutRuleUrl;
	}

	@Nullable
	public String getLastSuccessGlobalRuleUrl() {
		return lastSuccessGlobalRuleUrl;
	}

	@Nullable
	public String getLastSuccessInRuleUrl() {
		return lastSuccessInRuleUrl;
	}

	@Nullable
	public String getLastSuccessOutRuleUrl() {
		return lastSuccessOutRuleUrl;
	}

	@Nullable
	public String getLastSuccessServerConfigUrl() {
		return lastSuccessServerConfigUrl;
	}

	public int getRoute() {
		return route;
	}

	@Nullable
	public String getVpnMode2() {
		return vpnMode2;
	}

	@Nullable
	public ServerBean getVpnServer() {
		return vpnServer;
	}

	public boolean isHasAutoGuestLoggedIn() {
		return hasAutoGuestLoggedIn;
	}

	public boolean isPrivacyAgreed() {
		return isPrivacyAgreed;
	}

	public void setEnhancedMode(String enhancedMode) {
		this.enhancedMode = enhancedMode;
	}

	public void setHasAutoGuestLoggedIn(boolean hasAutoGuestLoggedIn) {
		this.hasAutoGuestLoggedIn = hasAutoGuestLoggedIn;
	}

	public void setLastShowStatementTime(long lastShowStatementTime) {
		this.lastShowStatementTime = lastShowStatementTime;
	}

	public void setLastSuccessApiServerUrl(@Nullable String lastSuccessApiServerUrl) {
		this.lastSuccessApiServerUrl = lastSuccessApiServerUrl;
	}

	public void setLastSuccessBlackGlobalRuleUrl(@Nullable String lastSuccessBlackGlobalRuleUrl) {
		this.lastSuccessBlackGlobalRuleUrl = lastSuccessBlackGlobalRuleUrl;
	}

	public void setLastSuccessBlackInRuleUrl(@Nullable String lastSuccessBlackInRuleUrl) {
		this.lastSuccessBlackInRuleUrl = lastSuccessBlackInRuleUrl;
	}

	public void setLastSuccessBlackOutRuleUrl(@Nullable String lastSuccessBlackOutRuleUrl) {
		this.lastSuccessBlackOutRuleUrl = lastSuccessBlackOutRuleUrl;
	}

	public void setLastSuccessGlobalRuleUrl(@Nullable String lastSuccessGlobalRuleUrl) {
		this.lastSuccessGlobalRuleUrl = lastSuccessGlobalRuleUrl;
	}

	public void setLastSuccessInRuleUrl(@Nullable String lastSuccessInRuleUrl) {
		this.lastSuccessInRuleUrl = lastSuccessInRuleUrl;
	}

	public void setLastSuccessOutRuleUrl(@Nullable String lastSuccessOutRuleUrl) {
		this.lastSuccessOutRuleUrl = lastSuccessOutRuleUrl;
	}

	public void setLastSuccessServerConfigUrl(@Nullable String lastSuccessServerConfigUrl) {
		this.lastSuccessServerConfigUrl = lastSuccessServerConfigUrl;
	}

	public void setPrivacyAgreed(boolean privacyAgreed) {
		isPrivacyAgreed = privacyAgreed;
	}

	public void setRoute(int route) {
		this.route = route;
	}

	public void setVpnMode2(@Nullable String vpnMode2) {
		this.vpnMode2 = vpnMode2;
	}

	public void setVpnServer(@Nullable ServerBean vpnServer) {
		this.vpnServer = vpnServer;
	}

	@Keep
	public static class ServerBean {
		private String labelCode;
		private String proxyName;

		/**
		 * Leaves both fields null.
		 */
		public ServerBean() {
		}

		public ServerBean(String labelCode, String proxyName) {
			this.labelCode = labelCode;
			this.proxyName = proxyName;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			// The getClass comparison means a subclass instance never equals a ServerBean, even
			// with identical fields.
			if (o == null || getClass() != o.getClass())
				return false;
			ServerBean that = (ServerBean) o;
			// Objects.equals treats two null fields as equal, so two beans built with the no-arg
			// constructor are equal.
			return Objects.equals(labelCode, that.labelCode) &&
					Objects.equals(proxyName, that.proxyName);
		}

		public String getLabelCode() {
			return labelCode;
		}

		public String getProxyName() {
			return proxyName;
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal beans share a hash. Both
			// fields can change through the setters, so a bean changed after being stored as a
			// hash key no longer lands in its old slot.
			return Objects.hash(labelCode, proxyName);
		}

		public void setLabelCode(String labelCode) {
			this.labelCode = labelCode;
		}

		public void setProxyName(String proxyName) {
			this.proxyName = proxyName;
		}
	}

	/**
	 * SOURCE retention means only lint sees this annotation; nothing checks it at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@StringDef({ENHANCED_MODE_NONE, ENHANCED_MODE_FAKE_IP})
	public @interface EnhancedMode {
	}

	public static final String ENHANCED_MODE_NONE = "none";
	public static final String ENHANCED_MODE_FAKE_IP = "fake-ip";
}

/*
 * Read-only mirror of the server-config JSON, filled by Gson. The top-level object holds only
 * data, and data nests the version info, two address lists and three page addresses. Every getter
 * returns null when its key was missing from the JSON.
 */
package com.calvenia.centralhub.services.config.beans;

import java.util.List;

/**
 * The server config: the newest version, the server-config and API server addresses, and the
 * web pages.
 */
public class ServerConfigBean {
	private DataBean data;

	public DataBean getData() {
		return data;
	}

	public static class DataBean {
		private VersionBean version;
		private List<String> endpoints2;
		/**
		 * Each JSON key has to match the field name exactly, because there are no name
		 * annotations.
		 */
		private List<String> apiServers;
		private String officialWebsite;
		private String userAgreement;
		private String privacyPolicy;

		public VersionBean getVersion() {
			return version;
		}

		public List<String> getEndpoints2() {
			return endpoints2;
		}

		public List<String> getApiServers() {
			return apiServers;
		}

		public String getOfficialWebsite() {
			return officialWebsite;
		}

		public String getUserAgreement() {
			return userAgreement;
		}

		public String getPrivacyPolicy() {
			return privacyPolicy;
		}
	}
}

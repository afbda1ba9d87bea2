/*
 * Gives BaseDownloadManager the file name global.yaml and ties it to AppInfo's last global rule
 * url; loading, checking and retries all come from the base class.
 */
package com.calvenia.datacenter.manager.rule.download;

import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.proxy.beans.AppInfo;

/**
 * Loads the global rule file.
 */
public class GlobalRuleManager extends BaseDownloadManager {
	public static GlobalRuleManager instance;

	public GlobalRuleManager(String tag) {
		super(tag);
	}

	@Override
	public String getFileName() {
		// start() resolves this as /rules/global.yaml on the API server.
		return "global.yaml";
	}

	@Override
	public String getLastSuccessUrl(AppInfo appInfo) {
		return appInfo.getLastSuccessGlobalRuleUrl();
	}

	@Override
	public void setLastSuccessUrl(AppInfo appInfo, String url) {
		appInfo.setLastSuccessGlobalRuleUrl(url);
	}
}

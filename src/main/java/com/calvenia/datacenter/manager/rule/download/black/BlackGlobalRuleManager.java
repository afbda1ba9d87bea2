/*
 * Gives BaseDownloadManager the file name black_global.yaml and ties it to AppInfo's last global
 * block rule url; loading, checking and retries all come from the base class.
 */
package com.calvenia.datacenter.manager.rule.download.black;

import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.proxy.beans.AppInfo;

/**
 * Loads the global block rule file.
 */
public class BlackGlobalRuleManager extends BaseDownloadManager {
	public static BlackGlobalRuleManager instance;

	public BlackGlobalRuleManager(String tag) {
		super(tag);
	}

	@Override
	public String getFileName() {
		// start() resolves this as /rules/black_global.yaml on the API server.
		return "black_global.yaml";
	}

	@Override
	public String getLastSuccessUrl(AppInfo appInfo) {
		return appInfo.getLastSuccessBlackGlobalRuleUrl();
	}

	@Override
	public void setLastSuccessUrl(AppInfo appInfo, String url) {
		appInfo.setLastSuccessBlackGlobalRuleUrl(url);
	}
}

/*
 * Gives BaseDownloadManager the file name black_in.yaml and ties it to AppInfo's last "in" block
 * rule url; loading, checking and retries all come from the base class.
 */
package com.calvenia.datacenter.manager.rule.download.black;

import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.proxy.beans.AppInfo;

/**
 * Loads the "in" route block rule file.
 */
public class BlackInRuleManager extends BaseDownloadManager {
	public static BlackInRuleManager instance;

	public BlackInRuleManager(String tag) {
		super(tag);
	}

	@Override
	public String getFileName() {
		// start() resolves this as /rules/black_in.yaml on the API server.
		return "black_in.yaml";
	}

	@Override
	public String getLastSuccessUrl(AppInfo appInfo) {
		return appInfo.getLastSuccessBlackInRuleUrl();
	}

	@Override
	public void setLastSuccessUrl(AppInfo appInfo, String url) {
		appInfo.setLastSuccessBlackInRuleUrl(url);
	}
}

/*
 * Gives BaseDownloadManager the file name black_out.yaml and ties it to AppInfo's last "out" block
 * rule url; loading, checking and retries all come from the base class.
 */
package com.calvenia.datacenter.manager.rule.download.black;

import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.proxy.beans.AppInfo;

/**
 * Loads the "out" route block rule file.
 */
public class BlackOutRuleManager extends BaseDownloadManager {
	public static BlackOutRuleManager instance;

	public BlackOutRuleManager(String tag) {
		super(tag);
	}

	@Override
	public String getFileName() {
		// start() resolves this as /rules/black_out.yaml on the API server.
		return "black_out.yaml";
	}

	@Override
	public String getLastSuccessUrl(AppInfo appInfo) {
		return appInfo.getLastSuccessBlackOutRuleUrl();
	}

	@Override
	public void setLastSuccessUrl(AppInfo appInfo, String url) {
		appInfo.setLastSuccessBlackOutRuleUrl(url);
	}
}

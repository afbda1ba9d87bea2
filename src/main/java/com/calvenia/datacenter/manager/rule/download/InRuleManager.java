/*
 * Gives BaseDownloadManager the file name in.yaml and ties it to AppInfo's last "in" rule url;
 * loading, checking and retries all come from the base class.
 */
package com.calvenia.datacenter.manager.rule.download;

import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.proxy.beans.AppInfo;

/**
 * Loads the "in" route rule file.
 */
public class InRuleManager extends BaseDownloadManager {
	public static InRuleManager instance;

	public InRuleManager(String tag) {
		super(tag);
	}

	@Override
	public String getFileName() {
		// start() resolves this as /rules/in.yaml on the API server.
		return "in.yaml";
	}

	@Override
	public String getLastSuccessUrl(AppInfo appInfo) {
		return appInfo.getLastSuccessInRuleUrl();
	}

	@Override
	public void setLastSuccessUrl(AppInfo appInfo, String url) {
		appInfo.setLastSuccessInRuleUrl(url);
	}
}

/*
 * Gives BaseDownloadManager the file name out.yaml and ties it to AppInfo's last "out" rule url;
 * loading, checking and retries all come from the base class.
 */
package com.calvenia.datacenter.manager.rule.download;

import com.calvenia.datacenter.manager.BaseDownloadManager;
import com.calvenia.datacenter.proxy.beans.AppInfo;

/**
 * Loads the "out" route rule file.
 */
public class OutRuleManager extends BaseDownloadManager {
	public static OutRuleManager instance;

	public OutRuleManager(String tag) {
		super(tag);
	}

	@Override
	public String getFileName() {
		// start() resolves this as /rules/out.yaml on the API server.
		return "out.yaml";
	}

	@Override
	public String getLastSuccessUrl(AppInfo appInfo) {
		return appInfo.getLastSuccessOutRuleUrl();
	}

	@Override
	public void setLastSuccessUrl(AppInfo appInfo, String url) {
		appInfo.setLastSuccessOutRuleUrl(url);
	}
}

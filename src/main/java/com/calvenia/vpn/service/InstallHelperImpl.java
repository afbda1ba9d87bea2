/*
 * Tracks installation per app version: isInstalled compares the version code stored under
 * installed_version_code in the "common" store, 0 when absent, with the running one, so after an
 * upgrade it reads false until install runs again. install runs its task on the io scheduler, and
 * isBindable checks which package installed the app.
 */
package com.calvenia.vpn.service;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.services.IInstallHelper;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;
import com.tencent.mmkv.MMKV;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

/**
 * Installs the files shipped in the assets once per app version.
 */
public class InstallHelperImpl implements IInstallHelper {
	/**
	 * The store that installed the app; only its installs may bind an invite code.
	 */
	public static final String STORE_INSTALLER = "com.android.vending";

	@Override
	public boolean isInstalled() {
		return MMKV.mmkvWithID("common").decodeInt("installed_version_code", 0) == AppUtils.getAppVersionCode();
	}

	/**
	 * Copies the install files (RepositoryTaskHandler 21), then records this version as
	 * installed (MultiCallback 0).
	 */
	@Override
	public Single<?> install() {
		return Single.create(new RepositoryTaskHandler(21))
				.subscribeOn(Schedulers.io())
				.map(new MultiCallback(0));
	}

	@Override
	public boolean isBindable() {
		String installer = Utils.getApp().getPackageManager().getInstallerPackageName(Utils.getApp().getPackageName());
		// A null installer, as for a sideloaded build, is not equal, so the result is false.
		return STORE_INSTALLER.equals(installer);
	}
}

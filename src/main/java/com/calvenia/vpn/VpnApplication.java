/*
 * Process start-up. It prepares the utility library and the data layer, installs a global RxJava
 * error handler, and fills CentralHub with one implementation per service interface. It then hooks
 * the upgrade dialog to the repository's event bus. All of this runs once in Application.onCreate,
 * before any activity is created, so later lookups through CentralHub find these services
 * registered.
 */
package com.calvenia.vpn;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.ICrashReport;
import com.calvenia.centralhub.services.IDeviceId;
import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.centralhub.services.IHttpHeader;
import com.calvenia.centralhub.services.IInstallHelper;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.centralhub.services.IMigration;
import com.calvenia.centralhub.services.IToast;
import com.calvenia.common.services.CrashReportImpl;
import com.calvenia.common.services.HttpHeaderImpl;
import com.calvenia.common.services.ToastImpl;
import com.calvenia.datacenter.DataCenter;
import com.calvenia.datacenter.repository.CommonRepository;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;
import com.calvenia.datacenter.services.download.DownloaderImpl;
import com.calvenia.vpn.manager.UpgradeDialogManager;
import com.calvenia.vpn.service.DeviceIdImpl;
import com.calvenia.vpn.service.InstallHelperImpl;
import com.calvenia.vpn.service.LoggerImpl;
import com.calvenia.vpn.service.MigrationImpl;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * The app: registers every service in CentralHub, in the order their constructors need them.
 */
public class VpnApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Utils.init comes first because code such as SaveBitmapOnSubscribe and LoginManager
		// reaches the app through Utils.getApp().
		Utils.init(this);
		// The data layer: request headers are filled in once HttpHeaderImpl has the device ids.
		DataCenter.getInstance();
		// Errors with no subscriber left to take them are logged.
		RxJavaPlugins.setErrorHandler(new RepositoryTaskHandler(20));
		CentralHub.register(ILogger.class, new LoggerImpl());
		CentralHub.register(IToast.class, new ToastImpl());
		CentralHub.register(IDeviceId.class, new DeviceIdImpl());
		CentralHub.register(IInstallHelper.class, new InstallHelperImpl());
		// The static field is set before registering, so the same MigrationImpl object is reached
		// both through MigrationImpl.instance and through CentralHub.
		MigrationImpl.instance = new MigrationImpl();
		CentralHub.register(IMigration.class, MigrationImpl.instance);
		CentralHub.register(IHttpHeader.class, new HttpHeaderImpl());
		CentralHub.register(ICrashReport.class, new CrashReportImpl());
		CentralHub.register(IDownloader.class, new DownloaderImpl());
		// An "upgrade needed" answer during use shows the upgrade dialog.
		UpgradeDialogManager.instance = new UpgradeDialogManager();
		// Registering makes the event bus find the @Subscribe method onNeedUpgrade. Without it,
		// NeedUpgradeEvent posts would show nothing. The static instance is also set here, so it
		// is non-null once start-up finishes.
		CommonRepository.getInstance().getEventBus().register(UpgradeDialogManager.instance);
	}
}

/*
 * Runs many small repository tasks through one class, where the integer type fixed at construction
 * picks the branch that each callback interface runs. As an RxJava Function it stores tokens from
 * login and register responses, builds the guest login request, chains the Google sign-in steps,
 * imports migration data and starts log uploads. As a Consumer it logs errors, shows loading,
 * starts the data managers or releases migration waiters. As a SingleOnSubscribe it resets install
 * files, zips logs or waits for an activity. The Google chain creates handlers of types 14 and 15
 * itself, and unmatched types fall into each method's default branch.
 */
package com.calvenia.datacenter.repository;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LanguageUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.CentralHub;
import com.calvenia.centralhub.services.IDeviceId;
import com.calvenia.centralhub.services.ILoading;
import com.calvenia.centralhub.services.ILogger;
import com.calvenia.common.services.MultiCallback;
import com.calvenia.core.Optional;
import com.calvenia.core.compat.FileStreamCompat;
import com.calvenia.core.utils.FileUploadTask;
import com.calvenia.core.utils.PathUtil;
import com.calvenia.datacenter.BaseModule;
import com.calvenia.datacenter.DataCenter;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.base.base.beans.ConfigBean;
import com.calvenia.datacenter.http.modules.base.user.beans.InfoBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByAccountBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByDypnsBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByGoogleBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByGuestV2Bean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.LoginByPhoneCodeBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByDypnsBean;
import com.calvenia.datacenter.http.modules.base.user.passport.beans.RegisterByPhoneBean;
import com.calvenia.datacenter.manager.AccountManager;
import com.calvenia.datacenter.manager.LotteryManager;
import com.calvenia.datacenter.manager.MessageManager;
import com.calvenia.datacenter.manager.ServersManager;
import com.calvenia.datacenter.manager.notice.NoticesManager;
import com.calvenia.datacenter.manager.rule.download.GlobalRuleManager;
import com.calvenia.datacenter.manager.rule.download.InRuleManager;
import com.calvenia.datacenter.manager.rule.download.OutRuleManager;
import com.calvenia.datacenter.manager.rule.download.black.BlackGlobalRuleManager;
import com.calvenia.datacenter.manager.rule.download.black.BlackInRuleManager;
import com.calvenia.datacenter.manager.rule.download.black.BlackOutRuleManager;
import com.calvenia.datacenter.proxy.ApiConfigProxy;
import com.calvenia.datacenter.proxy.AppProxy;
import com.calvenia.datacenter.proxy.SelfInfoProxy;
import com.calvenia.datacenter.proxy.beans.AppInfo;
import com.calvenia.logger.LogUtil;
import com.calvenia.third.login.compat.CredentialEmitter;
import com.calvenia.uikit.util.ActivityUtil;
import com.calvenia.uikit.util.ThrottleOnItemClickListener;
import com.calvenia.vpn.provider.MigrationData;
import com.calvenia.vpn.service.EmitterActivityCallback;
import com.calvenia.vpn.service.LoggerImpl;
import com.calvenia.vpn.service.MigrationImpl;
import com.calvenia.vpn.ui.dialog.InviteActivityRuleDialog;
import com.calvenia.vpn.util.ClipboardUtil;
import com.calvenia.vpn.util.MigrationCryptoUtil;
import com.github.kr328.clash.core.Clash;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import tasks.TaskSupplier;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleFlatMap;
import io.reactivex.internal.operators.single.SingleMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Shared handler for several reactive and UI callbacks; the type picks the task to run
public final class RepositoryTaskHandler implements Function, Consumer, SingleOnSubscribe, ThrottleOnItemClickListener,
        InviteActivityRuleDialog.Listener {
    /**
     * Each interface method switches on this value and sends unmatched numbers to its own default
     * branch, so a number has its listed meaning only in the method whose switch names it.
     */
    public final int type;

    /**
     * The type is final, so one instance always runs the same task in every callback.
     */
    public RepositoryTaskHandler(int type) {
        this.type = type;
    }

    /**
     * Does nothing for every type; the click index is ignored.
     */
    @Override
    public void onClick(int which) {
    }

    @Override
    public void accept(Object value) {
        // Types 10, 12 and 20 cast the value to Throwable, so any other value there throws
        // ClassCastException; type 19 never reads the value.
        switch (type) {
            case 10:
                {
                    Throwable e = (Throwable) value;
                    // Type 10 logs the throwable at error level through the central logger service
                    // under the verify repository tag.
                    CentralHub.getService(ILogger.class)
                            .error("com.calvenia.datacenter.repository.VerifyRepository", "forceLogout exception", e);
                    return;
                }
            case 12:
                {
                    Throwable e = (Throwable) value;
                    Log.e("com.calvenia.core.utils.CommonUtil", e.getLocalizedMessage(), e);
                    return;
                }
            case 19:
                {
                    // Type 19 only shows the loading indicator, whatever value it receives.
                    CentralHub.getService(ILoading.class).show();
                    return;
                }
            case 20:
                {
                    Throwable e = (Throwable) value;
                    // RxJava wraps errors that have no downstream left to receive them in
                    // UndeliverableException; logging its cause records the real error rather than
                    // the wrapper.
                    if (e instanceof UndeliverableException) {
                        Throwable cause = e.getCause();
                        CentralHub.getService(ILogger.class)
                                .error("com.calvenia.vpn.VPNProvider", "Undeliverable exception received", cause);
                    } else {
                        // Every other throwable goes to the Android log, with its localized
                        // message as the text.
                        Log.e("com.calvenia.core.utils.CommonUtil", e.getLocalizedMessage(), e);
                    }
                    return;
                }
            case 22:
                {
                    // Starts all data managers
                    CommonRepository.getInstance();
                    // The initialized flag makes this block run once per manager instance, so
                    // running this branch twice does not register the message manager on the event
                    // bus twice; when the verify repository is already initialized, onLogin(null)
                    // is called before registering.
                    MessageManager manager = MessageManager.getInstance();
                    if (!manager.initialized) {
                        manager.initialized = true;
                        if (VerifyRepository.getInstance().initialized) {
                            manager.onLogin(null);
                        }
                        VerifyRepository.getInstance().getEventBus().register(manager);
                    }
                    // The notice, server and account managers are started on every run of this
                    // branch, with no guard against a second start here.
                    NoticesManager.getInstance().start();
                    ServersManager.getInstance().start();
                    AccountManager.getInstance().start();
                    // Each rule manager is created lazily with its own class name as the argument,
                    // so one shared instance is kept per manager, but start() is still called
                    // every time this branch runs.
                    if (InRuleManager.instance == null) {
                        InRuleManager.instance = new InRuleManager("com.calvenia.datacenter.manager.rule.download.InRuleManager");
                    }
                    InRuleManager.instance.start();
                    if (OutRuleManager.instance == null) {
                        OutRuleManager.instance = new OutRuleManager("com.calvenia.datacenter.manager.rule.download.OutRuleManager");
                    }
                    OutRuleManager.instance.start();
                    if (GlobalRuleManager.instance == null) {
                        GlobalRuleManager.instance = new GlobalRuleManager("com.calvenia.datacenter.manager.rule.download.GlobalRuleManager");
                    }
                    GlobalRuleManager.instance.start();
                    if (BlackInRuleManager.instance == null) {
                        BlackInRuleManager.instance = new BlackInRuleManager("com.calvenia.datacenter.manager.rule.download.black.BlackInRuleManager");
                    }
                    BlackInRuleManager.instance.start();
                    if (BlackOutRuleManager.instance == null) {
                        BlackOutRuleManager.instance = new BlackOutRuleManager("com.calvenia.datacenter.manager.rule.download.black.BlackOutRuleManager");
                    }
                    BlackOutRuleManager.instance.start();
                    if (BlackGlobalRuleManager.instance == null) {
                        BlackGlobalRuleManager.instance = new BlackGlobalRuleManager("com.calvenia.datacenter.manager.rule.download.black.BlackGlobalRuleManager");
                    }
                    BlackGlobalRuleManager.instance.start();
                    // The lottery manager is started last, after all six rule managers.
                    LotteryManager.getInstance().start();
                    return;
                }
            default:
                {
                    // Marks migration as done and releases every waiting emitter
                    if (MigrationImpl.instance == null) {
                        // The migration singleton is created on demand, so this branch works even
                        // if nothing created it earlier.
                        MigrationImpl.instance = new MigrationImpl();
                    }
                    MigrationImpl migration = MigrationImpl.instance;
                    // The ready flag is set before the queue is drained.
                    migration.ready = true;
                    LinkedList pending = migration.pendingEmitters;
                    // The pending emitters are copied and the list cleared before any of them
                    // completes, so the loop walks a snapshot; with three waiting emitters,
                    // pending ends empty and each of the three receives Optional.EMPTY.
                    ArrayList list = new ArrayList<>(pending);
                    pending.clear();
                    int size = list.size();
                    int i = 0;
                    while (i < size) {
                        Object emitter = list.get(i);
                        i++;
                        ((SingleEmitter) emitter).onSuccess(Optional.EMPTY);
                    }
                    return;
                }
        }
    }

    @Override
    public Object apply(Object value) throws GoogleIdTokenParsingException {
        // These locals are shared by several branches: applied and token by type 23, single and
        // result by type 8.
        boolean applied = false;
        String token = null;
        Single single = null;
        Object result = null;
        Optional empty = Optional.EMPTY;
        switch (type) {
            // Types 0, 3, 4, 5, 6, 7, 9 and 11 cast the value to their response bean, store its
            // token in SelfInfoProxy and emit Optional.EMPTY, so the chain continues with no
            // payload.
            case 0:
                {
                    RegisterByDypnsBean bean = (RegisterByDypnsBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 1:
                // Type 1 discards its input and only turns it into Optional.EMPTY.
                return empty;
            case 2:
                {
                    // Type 2 ignores its input and returns whatever request produces for an empty
                    // parameter map, so a flatMap caller gets the guest login call as its next
                    // source.
                    HashMap map = new HashMap<>();
                    HttpBuilder builder = new HttpBuilder("/api/user/passport/loginByGuestV2");
                    builder.params = map;
                    return builder.request(LoginByGuestV2Bean.class);
                }
            case 3:
                {
                    LoginByGuestV2Bean bean = (LoginByGuestV2Bean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 4:
                {
                    RegisterBean bean = (RegisterBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 5:
                {
                    RegisterByPhoneBean bean = (RegisterByPhoneBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 6:
                {
                    LoginByAccountBean bean = (LoginByAccountBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 7:
                {
                    LoginByDypnsBean bean = (LoginByDypnsBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 8:
                {
                    // Combines one single per module into a zipped chain
                    List modules = DataCenter.getInstance().modules;
                    if (modules != null && !modules.isEmpty()) {
                        for (BaseModule module : (List<BaseModule>) modules) {
                            // result is null only on the first pass, which picks the base single
                            // instead of a zip.
                            if (result == null) {
                                single = Single.just(empty);
                            } else {
                                single = Single.zip(single, Single.just(empty), new MultiCallback(9));
                            }
                            result = single;
                        }
                    } else {
                        result = Single.just(empty);
                    }
                    return result;
                }
            case 9:
                {
                    LoginByGoogleBean bean = (LoginByGoogleBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 11:
                {
                    LoginByPhoneCodeBean bean = (LoginByPhoneCodeBean) value;
                    SelfInfoProxy.getInstance().setToken(bean.getToken());
                    return empty;
                }
            case 13:
                {
                    // Type 13 begins Google sign-in and accepts only a CustomCredential of the
                    // Google ID token type; any other credential becomes an error single rather
                    // than a thrown exception.
                    Credential credential = ((GetCredentialResponse) value).getCredential();
                    Single signIn;
                    if (credential instanceof CustomCredential
                            && credential.getType().equals("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL")) {
                        // createFrom throws GoogleIdTokenParsingException on malformed credential
                        // data, which this method declares, so that failure leaves apply as an
                        // exception.
                        String idToken = GoogleIdTokenCredential.Companion.createFrom(credential.getData()).getIdToken();
                        // The Firebase credential is built from the ID token alone, with a null
                        // access token.
                        AuthCredential authCredential = GoogleAuthProvider.getCredential(idToken, null);
                        // The credential is wrapped with code 28 and emitted through a
                        // CredentialEmitter; the resulting single subscribes on the main thread
                        // and is flat-mapped through a type 14 handler.
                        TaskSupplier supplier = new TaskSupplier(authCredential, 28);
                        Scheduler scheduler = AndroidSchedulers.mainThread();
                        CredentialEmitter emitter = new CredentialEmitter(supplier, 0);
                        Single on = new SingleCreate<>(emitter).subscribeOn(scheduler);
                        RepositoryTaskHandler handler = new RepositoryTaskHandler(14);
                        signIn = new SingleFlatMap<>(on, handler);
                    } else {
                        signIn = Single.error(new Exception("Received an invalid credential type"));
                    }
                    return signIn;
                }
            case 14:
                {
                    // Type 14 receives the sign-in result: a null user ends the chain with an
                    // error, otherwise the user is wrapped with code 29 and the emitted value is
                    // mapped by a type 15 handler.
                    FirebaseUser user = ((AuthResult) value).getUser();
                    Single idToken;
                    if (user == null) {
                        idToken = Single.error(new Exception("Get user from AuthResult null"));
                    } else {
                        TaskSupplier supplier = new TaskSupplier(user, 29);
                        CredentialEmitter emitter = new CredentialEmitter(supplier, 0);
                        // This inner single has no subscribeOn, so it subscribes on whatever
                        // thread runs the outer flatMap.
                        SingleCreate create = new SingleCreate<>(emitter);
                        RepositoryTaskHandler handler = new RepositoryTaskHandler(15);
                        idToken = new SingleMap<>(create, handler);
                    }
                    return idToken;
                }
            case 15:
                // Type 15 returns the token string, which is the final value of the chain started
                // by type 13.
                return ((GetTokenResult) value).getToken();
            case 23:
                // Type 23 does its work only when the upstream Boolean is true; false skips
                // straight to emitting Optional.EMPTY.
                if ((Boolean) value) {
                    // Reads migration data from the content provider of the package named in the clipboard
                    String packageName = ClipboardUtil.readMigrationPackage();
                    // An empty package name in the clipboard means there is no source to read, and
                    // the branch ends with EMPTY.
                    if (!TextUtils.isEmpty(packageName)) {
                        Context context = Utils.getApp();
                        Uri uri = Uri.parse("content://" + packageName + ".migrationdataprovider" + "/data");
                        // The encrypted constant is sent as the only selection argument; a null
                        // result from encrypt skips the query and leaves json null.
                        String selection = MigrationCryptoUtil.encrypt("zn@9=5TPT!>X]+,n");
                        String json;
                        if (selection != null) {
                            // Every exit path closes the cursor and leaves json null when the
                            // cursor is null, has no row, lacks a data column or holds an empty
                            // string.
                            Cursor cursor = context.getContentResolver().query(uri, null, null, new String[]{selection}, null);
                            if (cursor != null) {
                                if (!cursor.moveToFirst()) {
                                    cursor.close();
                                    json = null;
                                } else {
                                    int columnIndex = cursor.getColumnIndex("data");
                                    if (columnIndex < 0) {
                                        cursor.close();
                                        json = null;
                                    } else {
                                        String string = cursor.getString(columnIndex);
                                        cursor.close();
                                        if (!TextUtils.isEmpty(string)) {
                                            // Only the first row is read, and decrypt may still
                                            // return an empty value, which the next check treats
                                            // like no data.
                                            json = MigrationCryptoUtil.decrypt(string);
                                        } else {
                                            json = null;
                                        }
                                    }
                                }
                            } else {
                                json = null;
                            }
                        } else {
                            json = null;
                        }
                        // The labeled block lets a null parse result or any exception jump to the
                        // token fallback below; only a full parse reaches the clipboard clear and
                        // the early return.
                        fallback: {
                            if (!TextUtils.isEmpty(json)) {
                                try {
                                    MigrationData data = (MigrationData) new Gson()
                                            .fromJson(json, TypeToken.get(MigrationData.class));
                                    if (data == null) {
                                        break fallback;
                                    }
                                    String dataToken = data.getToken();
                                    if (!TextUtils.isEmpty(dataToken)) {
                                        SelfRepository.getInstance();
                                        // The token is applied only when non-empty, and the result
                                        // of applyToken is not checked on this path.
                                        SelfRepository.applyToken(dataToken);
                                    }
                                    String guid = data.getGuid();
                                    if (!TextUtils.isEmpty(guid)) {
                                        // A non-empty guid from the migration data replaces the
                                        // device id service's guid.
                                        CentralHub.getService(IDeviceId.class).setGuid(guid);
                                    }
                                    boolean hasAutoGuestLoggedIn = data.isHasAutoGuestLoggedIn();
                                    VerifyRepository.getInstance();
                                    AppProxy proxy = AppProxy.getInstance();
                                    AppInfo appInfo = proxy.appInfo;
                                    // The auto-guest flag is written and saved only when it
                                    // differs, so equal values cause no save.
                                    if (appInfo.isHasAutoGuestLoggedIn() != hasAutoGuestLoggedIn) {
                                        appInfo.setHasAutoGuestLoggedIn(hasAutoGuestLoggedIn);
                                        proxy.save();
                                    }
                                } catch (Exception e) {
                                    break fallback;
                                }
                                // The clipboard is cleared only after a full migration, so when
                                // both paths fail the package name stays in the clipboard.
                                ClipboardUtil.clear();
                                return empty;
                            }
                        }
                        // Falls back to reading only the token
                        Context tokenContext = Utils.getApp();
                        Uri tokenUri = Uri.parse("content://" + packageName + ".migrationdataprovider"
                                + "/token");
                        String tokenSelection = MigrationCryptoUtil.encrypt("zn@9=5TPT!>X]+,n");
                        if (tokenSelection != null) {
                            Cursor cursor = tokenContext.getContentResolver()
                                    .query(tokenUri, null, null, new String[]{tokenSelection}, null);
                            if (cursor != null) {
                                if (!cursor.moveToFirst()) {
                                    cursor.close();
                                } else {
                                    int columnIndex = cursor.getColumnIndex("token");
                                    if (columnIndex < 0) {
                                        cursor.close();
                                    } else {
                                        String string = cursor.getString(columnIndex);
                                        cursor.close();
                                        if (!TextUtils.isEmpty(string)) {
                                            token = MigrationCryptoUtil.decrypt(string);
                                        }
                                    }
                                }
                            }
                        }
                        // applied stays false unless a non-empty token was decrypted and
                        // applyToken reported success.
                        if (!TextUtils.isEmpty(token)) {
                            SelfRepository.getInstance();
                            applied = SelfRepository.applyToken(token);
                        }
                        if (applied) {
                            // The clipboard is cleared only when the fallback token was applied.
                            ClipboardUtil.clear();
                        }
                    }
                }
                // Every path of type 23 that returns normally emits EMPTY.
                return empty;
            default:
                {
                    // Uploads the given log file under a time, user and random based name
                    String path = (String) value;
                    // Any other function type takes a file path and uploads it under a name shaped
                    // yyyyMMddHHmmss_<user id>_<random>, or with unknown when no user info is
                    // cached.
                    String time = new SimpleDateFormat("yyyyMMddHHmmss", LanguageUtils.getAppContextLanguage()).format(new Date());
                    SelfRepository.getInstance();
                    InfoBean info = SelfInfoProxy.getInstance().userInfo;
                    // Math.random() is below 1, so the truncated value lies between 0 and 9999.
                    int random = (int) (Math.random() * 10000.0);
                    String name = new StringBuilder().append(time).append("_")
                            .append(info == null ? "unknown" : (Object) Long.valueOf(info.getUser_id())).append("_")
                            .append(random).toString();
                    CommonRepository repository = CommonRepository.getInstance();
                    File file = new File(path);
                    ConfigBean config = ApiConfigProxy.getInstance().config;
                    // When ApiConfigProxy holds no config, it is loaded first, otherwise the
                    // cached one is used; either way the result is observed on the main thread and
                    // then flat-mapped into the upload task created with code 3.
                    Single on = (config == null ? CommonRepository.loadAppConfig() : Single.just(config))
                            .observeOn(AndroidSchedulers.mainThread());
                    FileUploadTask task = new FileUploadTask(3, file, name, null);
                    return new SingleFlatMap<>(on, task);
                }
        }
    }

    @Override
    public void subscribe(SingleEmitter emitter) throws IOException {
        // Type 21 resets the install files, type 25 builds a log zip, and every other type hands
        // the emitter to an activity callback.
        switch (type) {
            case 21:
                {
                    // Replaces the install files with the ones from the assets
                    if (TextUtils.isEmpty(PathUtil.installDir)) {
                        File filesDir = Utils.getApp().getFilesDir();
                        PathUtil.installDir = PathUtils.join(filesDir == null ? "" : filesDir.getAbsolutePath(), "app/install");
                    }
                    // A failed delete ends with an error, and nothing is copied.
                    if (!FileUtils.delete(FileUtils.getFileByPath(PathUtil.installDir))) {
                        emitter.onError(new Exception("remove old install files failed"));
                    } else {
                        // When the asset folder lists no entries, the branch still succeeds with
                        // TRUE and leaves the install directory removed.
                        String[] assets = Utils.getApp().getAssets().list("app/install");
                        if (assets != null && assets.length > 0) {
                            if (TextUtils.isEmpty(PathUtil.installDir)) {
                                File filesDir = Utils.getApp().getFilesDir();
                                PathUtil.installDir = PathUtils.join(filesDir != null ? filesDir.getAbsolutePath() : "",
                                        "app/install");
                            }
                            // A failed copy reports an error and returns before the success call,
                            // so the emitter gets exactly one terminal signal.
                            if (!ResourceUtils.copyFileFromAssets("app/install", PathUtil.installDir)) {
                                emitter.onError(new Exception("copyFileFromAssets failed"));
                                return;
                            }
                        }
                        emitter.onSuccess(Boolean.TRUE);
                    }
                    return;
                }
            case 25:
                {
                    // Zips the system info and all log files into the cache directory
                    ArrayList list = LogUtil.getLogFiles();
                    if (list.isEmpty()) {
                        emitter.onError(new ApiException("Log file not found.", 0, null));
                    } else {
                        list.add(new File(Clash.logPath));
                        // The time has minute precision, so two zips made in the same minute are
                        // kept apart by the random number and the counter.
                        String time = new SimpleDateFormat("yyyyMMddHHmm", LanguageUtils.getAppContextLanguage()).format(new Date());
                        int random = (int) (Math.random() * 10000.0);
                        // The shared counter grows on each zip, so within one process two runs
                        // with the same minute and random value still differ, such as
                        // time-1234-0.zip and time-1234-1.zip.
                        int sequence = LoggerImpl.zipCounter.getAndIncrement();
                        String absolutePath;
                        File externalCacheDir;
                        // The external cache is used only when storage is mounted and the
                        // directory exists; otherwise the internal cache is used, and if both are
                        // missing, the path hangs off an empty base.
                        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                                && (externalCacheDir = Utils.getApp().getExternalCacheDir()) != null) {
                            absolutePath = externalCacheDir.getAbsolutePath();
                        } else {
                            absolutePath = "";
                        }
                        if (TextUtils.isEmpty(absolutePath)) {
                            File cacheDir = Utils.getApp().getCacheDir();
                            absolutePath = cacheDir != null ? cacheDir.getAbsolutePath() : "";
                        }
                        String zipPath = PathUtils.join(absolutePath,
                                String.format(Locale.getDefault(), "%s-%d-%d.zip", time, Integer.valueOf(random),
                                Integer.valueOf(sequence)));
                        // The zip file is created or reused first; when that fails, the branch
                        // errors without opening a stream.
                        if (FileUtils.createOrExistsFile(FileUtils.getFileByPath(zipPath))) {
                            // try-with-resources closes the zip stream on every path, and
                            // system.txt is always the first entry, written as UTF-8.
                            try (ZipOutputStream stream = new ZipOutputStream(FileStreamCompat.openOutputStream(zipPath))) {
                                stream.putNextEntry(new ZipEntry("system.txt"));
                                stream.write(LoggerImpl.getSystemInfo().getBytes(StandardCharsets.UTF_8));
                                stream.closeEntry();
                                int size = list.size();
                                int i = 0;
                                while (i < size) {
                                    Object entry = list.get(i);
                                    i++;
                                    File file = (File) entry;
                                    try (InputStream input = new BufferedInputStream(FileStreamCompat.openInputStream(file))) {
                                        // Each file becomes an entry named by its file name alone,
                                        // so two files with the same name make putNextEntry throw
                                        // a ZipException, which the catch below turns into the
                                        // failure error.
                                        stream.putNextEntry(new ZipEntry(file.getName()));
                                        byte[] buffer = new byte[8192];
                                        while (true) {
                                            // Data is copied in 8192-byte chunks until read
                                            // returns -1 at end of file.
                                            int read = input.read(buffer, 0, 8192);
                                            if (read == -1) {
                                                break;
                                            }
                                            stream.write(buffer, 0, read);
                                        }
                                        stream.closeEntry();
                                    }
                                }
                                // finish writes the zip's central directory before the stream is
                                // closed by the try block.
                                stream.finish();
                            } catch (IOException e) {
                                // Any IOException becomes an ApiException with code 0, and the
                                // partly written zip stays on disk.
                                emitter.onError(new ApiException("Zip log files failed.", 0, null));
                                return;
                            }
                        } else {
                            // A zip file that cannot be created is a failure, not a success with
                            // a path that has no zip.
                            emitter.onError(new ApiException("Zip log files failed.", 0, null));
                            return;
                        }
                        // On success the emitted value is the absolute zip path, which callers can
                        // hand to the upload branch of apply.
                        emitter.onSuccess(zipPath);
                    }
                    return;
                }
            default:
                // Every other source type passes the emitter to an EmitterActivityCallback, and
                // the completion of this single is left to that callback.
                ActivityUtil.runWithActivity(new EmitterActivityCallback(emitter));
                return;
        }
    }

    /**
     * Builds the same handler as the one-argument constructor, keeping only the type.
     */
    public RepositoryTaskHandler(Object owner, int type) {
        this.type = type;
    }
}

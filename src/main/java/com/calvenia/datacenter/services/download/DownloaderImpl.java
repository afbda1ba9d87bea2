/*
 * Downloads files by url into a directory under the app's files dir, keeping records in a Room
 * database so repeat requests can be answered from disk. startDownload first answers from an
 * existing record, then joins a download already running for the same url, and only otherwise
 * starts an HTTP request whose response goes to a save step and a completion handler. Running
 * downloads are shared per url in tasksByUrl; each caller holds a block under a per-task id and
 * gets a key of the form url_id, which cancelTask uses to drop just that caller. enqueue schedules
 * a DownloadTaskRunner under a request id kept in wrappersById for cancelById. Database work and
 * results run on RxJava's single scheduler, network work on the io scheduler.
 */
package com.calvenia.datacenter.services.download;

import android.text.TextUtils;

import androidx.room.RoomDatabase;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.Utils;
import com.calvenia.centralhub.services.IDownloader;
import com.calvenia.core.utils.FinallyRunner;
import com.calvenia.core.utils.PathUtil;
import com.calvenia.datacenter.db.BaseDatabaseHelper;
import com.calvenia.datacenter.db.DatabaseException;
import com.calvenia.datacenter.http.HttpBuilder;
import com.calvenia.datacenter.http.HttpResultFunction;
import com.calvenia.datacenter.http.HttpTimeoutInterceptor;
import com.calvenia.datacenter.http.HttpWrapper;
import com.calvenia.datacenter.http.exceptions.ApiException;
import com.calvenia.datacenter.http.modules.Api;
import com.calvenia.datacenter.repository.RepositoryTaskHandler;
import com.calvenia.datacenter.services.download.db.DownloadDatabase;
import com.calvenia.datacenter.services.download.db.DownloadDatabaseHelper;
import com.calvenia.datacenter.services.download.db.entity.TRecord;
import com.calvenia.third.login.compat.CredentialEmitter;
import com.jsclient.glimmer.R;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.observers.CallbackCompletableObserver;
import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleDoFinally;
import io.reactivex.internal.operators.single.SingleMap;
import io.reactivex.internal.operators.single.SingleResumeNext;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloaderImpl implements IDownloader {

    // 单例实例
    public static volatile DownloaderImpl instance;
    /**
     * Records store paths relative to this root, so if it changes, deleteMissingRecord treats
     * their files as missing and deletes those records.
     */
    public final String downloadDir;
    // 检查某一个url是否已经进入下载队列
    public final HashMap<String, DownloadingTask> tasksByUrl = new HashMap<>();
    // 下载请求id到DownloadWrapper的映射
    public final HashMap<Long, DownloadWrapper> wrappersById = new HashMap<>();
    /**
     * Source of enqueue ids: it starts at 1, and getAndIncrement gives each caller a distinct
     * value even across threads.
     */
    public final AtomicLong idCounter = new AtomicLong(1L);

    /**
     * Sets the shared download path once, then only schedules the database open; a startDownload
     * that runs before helper.database is set reports a DatabaseException to its listener.
     */
    public DownloaderImpl() {
        if (TextUtils.isEmpty(PathUtil.downloadPath)) {
            File filesDir = Utils.getApp().getFilesDir();
            // If getFilesDir returns null, the join starts from an empty string instead of
            // failing.
            PathUtil.downloadPath = PathUtils.join(filesDir == null ? "" : filesDir.getAbsolutePath(), "app/download");
        }
        downloadDir = PathUtil.downloadPath;

        DownloadDatabaseHelper helper = DownloadDatabaseHelper.getInstance();
        Single openDatabase = new SingleCreate<>(new CredentialEmitter(helper, 14)).subscribeOn(Schedulers.single());
        // Bound to ScopeProvider.UNBOUND, so no lifecycle scope disposes the open; success is
        // ignored and errors go to RepositoryTaskHandler(12).
        SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.autoDisposable(ScopeProvider.UNBOUND).apply(openDatabase);
        proxy.subscribe(Functions.emptyConsumer(),
                new RepositoryTaskHandler(12)
        );
    }

    /**
     * Maps a content type and url to a path relative to downloadDir; for example type 1 with a url
     * ending in photo.png gives image/ plus 32 hex digits plus .png, and any type outside 1 to 6
     * goes under other.
     */
    public static String buildFilePath(int contentType, String url) {
        String relPath = "";
        // Type 5 keeps the url's own file name instead of a hashed one.
        if (contentType == 5) {
            relPath = FileUtils.getFileName(url);
        } else {

            // 以url的MD5作为文件名
            if (url != null && url.length() != 0) {
                byte[] shaArr = null;
                byte[] strArr = url.getBytes();
                if (strArr != null && strArr.length > 0) {
                    try {
                        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                        messageDigest.update(strArr);
                        shaArr = messageDigest.digest();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
                // MD5 gives 16 bytes, so a non-empty url yields 32 hex digits; the same url always
                // maps to the same name, which lets getLocalPath find the file without the
                // database.
                relPath = ConvertUtils.bytes2HexString(shaArr, true);
            } else {
                relPath = "";
            }

            // 获取文件类型扩展名
            String fileType = FileUtils.getFileExtension(url);
            if (!TextUtils.isEmpty(fileType)) {
                relPath = relPath + "." + fileType;
            }

        }

        if (TextUtils.isEmpty(null)) {
            switch (contentType) {
                case 1:
                    return PathUtils.join("image", relPath);
                case 2:
                    return PathUtils.join("video", relPath);
                case 3:
                    return PathUtils.join("audio", relPath);
                case 4:
                    return PathUtils.join("file", relPath);
                case 5:
                    return PathUtils.join("system", relPath);
                case 6:
                    return PathUtils.join("apk", relPath);
                default:
                    return PathUtils.join("other", relPath);
            }
        } else {
            switch (contentType) {
                case 1:
                    return PathUtils.join(PathUtils.join("image", null), relPath);
                case 2:
                    return PathUtils.join(PathUtils.join("video", null), relPath);
                case 3:
                    return PathUtils.join(PathUtils.join("audio", null), relPath);
                case 4:
                    return PathUtils.join(PathUtils.join("file", null), relPath);
                case 5:
                    return PathUtils.join(PathUtils.join("system", null), relPath);
                case 6:
                    return PathUtils.join(PathUtils.join("apk", null), relPath);
                default:
                    return PathUtils.join(PathUtils.join("other", null), relPath);
            }
        }
    }

    @Override
    public final Single queryRecord(final String key) {
        // The emitter runs on the single scheduler, the one thread that also opens the database
        // and receives download results, so the query is ordered with that work.
        Single single = new SingleCreate<>(
                new ProgressTaskHelper(this, key)
        );
        DownloadDatabaseHelper.getInstance();
        return single.subscribeOn(Schedulers.single());
    }

    @Override
    public final String getLocalPath(String url) {
        // Always uses type 4 naming, so a url saved under another type is not found here; it
        // returns null when nothing is on disk and never consults the database.
        String relpath = buildFilePath(4, url);
        String fullPath = PathUtils.join(downloadDir, relpath);
        if (FileUtils.isFileExists(fullPath)) {
            return fullPath;
        }
        return null;
    }

    @Override
    public final long enqueue(String url, String name, int contentType, final IDownloader.ProgressListener progressListener, IDownloader.CompletionListener listener) {
        // These ids come from idCounter, not from a task's nextId, so they are separate from the
        // url_id keys.
        long reqId = idCounter.getAndIncrement();

        // 准备下载器
        DownloadWrapper wrapper = new DownloadWrapper();

        // 同步写入HashMap
        synchronized (wrappersById) {
            // Registered before the work is scheduled, so cancelById can find the wrapper even
            // when it is called right after enqueue returns.
            wrappersById.put(reqId, wrapper);
        }

        wrapper.id = reqId;
        wrapper.url = url;
        wrapper.listener = listener;

        DownloadDatabaseHelper.getInstance();
        Scheduler scheduler = Schedulers.single();
        // Hands DownloadTaskRunner to the single scheduler instead of running it on the caller's
        // thread.
        Completable completable = Completable.complete().observeOn(scheduler);
        CallbackCompletableObserver observer = new CallbackCompletableObserver(
                new DownloadTaskRunner(this, reqId, url, name, contentType, progressListener, listener));
        completable.subscribe(observer);
        wrapper.observer = observer;

        return reqId;
    }

    public final void cancelTask(String key) {
        int index = key.lastIndexOf("_");
        if (index == -1) return;
        String url = key.substring(0, index);
        long reqId = Long.parseLong(key.substring(index + 1));

        synchronized (tasksByUrl) {
            DownloadingTask task = tasksByUrl.get(url);
            if (task != null) {
                DownloadingTask.DownloadingTaskBlock block = task.blocks.remove(reqId);
                // The shared download is disposed and the url freed only when its last caller
                // leaves; other callers of the same url keep their download.
                if (task.blocks.size() == 0) {
                    task.observer.dispose();
                    tasksByUrl.remove(url);
                }
                // Only the removed caller gets a cancel error with code -1; an id that is already
                // gone gets no callback.
                if (block != null) {
                    IDownloader.CompletionListener listener = block.completionListener;
                    String message = Utils.getApp().getString(R.string.datacenter_http_canceled);
                    listener.onError(this, new ApiException(message, -1, null));
                }
            }
        }
    }

    /**
     * Removes the wrapper and disposes its runner. With no key stored, it reports the cancel to
     * the wrapper's listener; otherwise cancelTask reports to that block's listener. cancelTask
     * runs while wrappersById is held, so the locks are taken in the order wrappersById, then
     * tasksByUrl.
     */
    public final void cancelById(long reqId) {
        synchronized (wrappersById) {
            DownloadWrapper wrapper = wrappersById.remove(reqId);
            if (wrapper != null) {
                wrapper.observer.dispose();
                String key = wrapper.key;
                if (key == null) {
                    IDownloader.CompletionListener listener = wrapper.listener;
                    if (listener != null) {
                        listener.onError(this, new ApiException(Utils.getApp().getString(R.string.datacenter_http_canceled), -1, null));
                    }
                } else {
                    cancelTask(key);
                }
            }
        }
    }

    // 下载方法
    public final String startDownload(String url, String name, int contentType, IDownloader.ProgressListener progressListener, IDownloader.CompletionListener completionListener) {

        // 前期准备
        // 检查数据库中的记录，如果存在就直接回调
        try {
            // Drops the url's record first if its file is gone, so the url lookup below cannot
            // answer with a missing file.
            deleteMissingRecord(url);

            TRecord record = null;
            // A name lets a record saved under another url answer this request; a null name skips
            // straight to the url lookup.
            if (name != null) {
                BaseDatabaseHelper helper = DownloadDatabaseHelper.getInstance();
                AtomicInteger useCount = helper.useCount;
                RoomDatabase database = helper.database;
                if (database == null) {
                    throw new DatabaseException("DB not open!");
                }
                useCount.getAndIncrement();
                record = ((DownloadDatabase) database).recordDao().findByName(name.toLowerCase());
                useCount.getAndDecrement();
                // A named record whose file is gone falls through to the url's own record.
                if (record != null && !FileUtils.isFileExists(PathUtils.join(downloadDir, record.getPath()))) {
                    record = null;
                }
            }

            if (record == null) {
                BaseDatabaseHelper helper = DownloadDatabaseHelper.getInstance();
                AtomicInteger useCount = helper.useCount;
                RoomDatabase database = helper.database;
                if (database == null) {
                    throw new DatabaseException("DB not open!");
                }
                useCount.getAndIncrement();
                record = ((DownloadDatabase) database).recordDao().findByUrl(url);
                useCount.getAndDecrement();
            }
            if (record != null) {
                // A recorded file of another content type is refused with code 0 rather than
                // returned under the wrong type.
                if (record.getContentType() != contentType) {
                    completionListener.onError(this, new ApiException(Utils.getApp().getString(R.string.datacenter_download_wrong_content_type), 0, null));
                    return null;
                } else {
                    String relPath = record.getPath();
                    String fullPath = PathUtils.join(downloadDir, relPath);
                    // The listener is called on the caller's thread before startDownload returns
                    // null; null means the request was answered here and there is nothing to
                    // cancel.
                    completionListener.onComplete(this, fullPath);
                    return null;
                }
            }
        } catch (DatabaseException e) {
            // Any database failure, including a database that is not open yet, goes to the
            // listener and ends the call with null.
            completionListener.onError(this, e);
            return null;
        }

        // 检查记录，如果当前任务已经在下载队列中，就记录一个额外的引用
        synchronized (tasksByUrl) {
            DownloadingTask task = tasksByUrl.get(url);
            if (task != null) {
                // Joining a running download also needs the same content type; a mismatch gets the
                // same code 0 error.
                if (task.contentType != contentType) {
                    completionListener.onError(this, new ApiException(Utils.getApp().getString(R.string.datacenter_download_wrong_content_type), 0, null));
                    return null;
                }
                // The id comes from the task's own counter, so the returned key picks out this
                // caller within this download.
                long reqId = task.nextId;
                task.nextId += 1;

                DownloadingTask.DownloadingTaskBlock block = new DownloadingTask.DownloadingTaskBlock(progressListener, completionListener);
                task.blocks.put(reqId, block);

                return url + "_" + reqId;
            }
        }

        // 建立需要下载的文件路径
        String relPath = buildFilePath(contentType, url);
        String fullPath = PathUtils.join(downloadDir, relPath); // 本地文件的完整地址

        ProgressTaskHelper progressHelper = new ProgressTaskHelper(this, url);

        // 发起download请求
        final AtomicBoolean active = new AtomicBoolean(false);
        // The active flag is shared by this progress callback and the FinallyRunner added below,
        // so both see the same state for this download.
        DownloadTaskCallback progressWrapper = new DownloadTaskCallback(16, active, progressHelper);
        AtomicInteger requestCounter = Api.requestSequence;

        HttpBuilder builder = new HttpBuilder(url);
        builder.supportProgress = true;
        builder.progressListener = progressWrapper;
        builder.prepare();
        Integer timeout = builder.callTimeout;
        // The call timeout header is sent only when the prepared builder has a timeout; the other
        // header arguments are null.
        Single snapshot = builder.createService()
                .get(timeout == null ? null : HttpTimeoutInterceptor.Timeout.CallTimeout.header(timeout.intValue()),
                        null, null, null, null, null, null, url);
        SingleMap response = new SingleMap<>(snapshot, new HttpResultFunction(builder, 3));
        // Successful responses are mapped by HttpResultFunction(3), and errors are handed to
        // HttpResultFunction(0) through SingleResumeNext.
        Single resumed = new SingleResumeNext<>(response, new HttpResultFunction(builder, 0));
        Scheduler scheduler = Schedulers.io();
        // The request runs and is observed on the io scheduler, so the save step at fullPath stays
        // off the caller's thread and the single thread.
        Single observedResponse = HttpWrapper.wrap(resumed.subscribeOn(scheduler)).observeOn(scheduler);
        SingleMap saved = new SingleMap<>(observedResponse, new DownloadTaskCallback(15, fullPath, name));
        // FinallyRunner runs on success, error or disposal alike.
        Single finished = new SingleDoFinally<>(saved, new FinallyRunner(active, 3));
        DownloadDatabaseHelper.getInstance();
        // Results arrive on the single scheduler; DownloadCompletionHandler gets a success and
        // ProgressTaskHelper gets an error.
        Single observed = finished.observeOn(Schedulers.single());

        ConsumerSingleObserver observer = new ConsumerSingleObserver<>(
                new DownloadCompletionHandler(this, url, contentType, relPath, fullPath),
                new ProgressTaskHelper(this, url)
        );

        // The task owns the observer, so cancelTask can dispose the whole download when its last
        // block is removed.
        DownloadingTask task = new DownloadingTask(observer, contentType);
        long reqId = task.nextId;
        task.nextId += 1;

        DownloadingTask.DownloadingTaskBlock block = new DownloadingTask.DownloadingTaskBlock(progressListener, completionListener);
        task.blocks.put(reqId, block);

        // Registered before the request is subscribed, so a download that finishes at once still
        // finds and ends its task. Calls for this url before this point start a separate download.
        synchronized (tasksByUrl) {
            tasksByUrl.put(url, task);
        }
        // Subscribing starts the request; nothing is sent before this line.
        observed.subscribe(observer);

        return url + "_" + reqId;
    }

    /**
     * Throws DatabaseException when the database is not open; otherwise it deletes the url's
     * record only when its file under downloadDir no longer exists, leaving other records and
     * files untouched.
     */
    public final void deleteMissingRecord(String url) throws DatabaseException {
        // 记录存在但本地文件已丢失时，删除该记录
        BaseDatabaseHelper helper = DownloadDatabaseHelper.getInstance();
        AtomicInteger useCount = helper.useCount;
        RoomDatabase database = helper.database;
        if (database == null) {
            throw new DatabaseException("DB not open!");
        }
        useCount.getAndIncrement();
        TRecord record = ((DownloadDatabase) database).recordDao().findByUrl(url);
        useCount.getAndDecrement();
        if (record != null) {
            String record_path = record.getPath();
            String record_fullPath = PathUtils.join(downloadDir, record_path);
            if (!FileUtils.isFileExists(record_fullPath)) {
                BaseDatabaseHelper deleteHelper = DownloadDatabaseHelper.getInstance();
                AtomicInteger deleteUseCount = deleteHelper.useCount;
                RoomDatabase deleteDatabase = deleteHelper.database;
                if (deleteDatabase == null) {
                    throw new DatabaseException("DB not open!");
                }
                deleteUseCount.getAndIncrement();
                ((DownloadDatabase) deleteDatabase).recordDao().deleteById(record.getId());
                deleteUseCount.getAndDecrement();
            }
        }
    }

    // DownloaderImpl的内部类，记录下载请求的基本信息
    public static class DownloadWrapper {

        // 下载请求的标识符
        public long id;
        // 下载的url
        public String url;
        // 执行下载的Observer，取消时释放
        public CallbackCompletableObserver observer;
        // 下载完成回调
        public IDownloader.CompletionListener listener;
        // 下载任务的key，格式为url_序号
        public String key;
    }
}

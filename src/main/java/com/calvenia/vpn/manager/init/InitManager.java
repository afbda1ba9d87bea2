/*
 * Runs a fixed chain of startup tasks one at a time for the splash screen, keeping progress in a
 * static instance so it outlives any one screen. runTask hands the shared params map to a task,
 * observes its Single on the main thread and passes success to a CredentialEmitter bound to this
 * manager. Passing the last index sets finished and notifies the attached screen. attachActivity
 * and detachActivity move the current screen onto and off the running task, so a task can close
 * its dialog on one screen and show it again on the next.
 */
package com.calvenia.vpn.manager.init;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.calvenia.third.login.compat.CredentialEmitter;
import com.calvenia.uikit.util.ConfigErrorAction;
import com.calvenia.vpn.manager.init.tasks.CheckActivateTask;
import com.calvenia.vpn.manager.init.tasks.CheckConfigTask;
import com.calvenia.vpn.manager.init.tasks.CheckLoginTask;
import com.calvenia.vpn.manager.init.tasks.CheckVersionTask;
import com.calvenia.vpn.manager.init.tasks.InstallTask;
import com.calvenia.vpn.manager.init.tasks.MigrationTask;
import com.calvenia.vpn.manager.init.tasks.PrivacyTask;
import com.calvenia.vpn.manager.init.tasks.StatementTask;
import com.calvenia.vpn.manager.init.tasks.Task;
import com.calvenia.vpn.ui.SplashActivity;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ScopeProvider;
import com.uber.autodispose.SingleSubscribeProxy;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 初始化任务
 */
public class InitManager {

    public static InitManager instance;

    public static InitManager getInstance() {
        if (instance == null) {
            instance = new InitManager();
        }
        return instance;
    }

    public final ArrayList tasks = new ArrayList<>();
    public boolean finished = false;
    /**
     * Index into tasks of the running step: -1 before the first step starts and again after the
     * last one ends.
     */
    public int currentIndex = -1;
    /**
     * Shared by every task's execute; CheckVersionTask reads an optional check_version_url String
     * from it.
     */
    public final HashMap params = new HashMap<>();

    public SplashActivity splashActivity;
    /**
     * Destroying the attached screen detaches it, so the running task drops its dialog and no
     * destroyed activity is kept.
     */
    public final LifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public final void onDestroy(LifecycleOwner owner) {
            detachActivity();
        }
    };

    public InitManager() {
        tasks.add(new PrivacyTask());
        tasks.add(new InstallTask(new InitStepCallback(this, 0)));
        tasks.add(new MigrationTask());
        tasks.add(new StatementTask());
        tasks.add(new CheckVersionTask(new InitStepCallback(this, 1)));
        tasks.add(new CheckConfigTask(new InitStepCallback(this, 2), new ConfigErrorAction(this, 2)));
        tasks.add(new CheckActivateTask());
        tasks.add(new CheckLoginTask());
    }

    /**
     * Attaches the splash screen. Once init has finished it is told at once. Otherwise the run
     * starts from the first task, or, when a task is already running, that task gets the screen
     * so it can show its pending dialog again.
     */
    public final void attachActivity(SplashActivity activity) {
        if (finished) {
            activity.onFinished();
            return;
        }
        // A different screen still attached is detached first, so its observer is removed and the
        // task closes its dialog there.
        if (splashActivity != null && splashActivity != activity) {
            detachActivity();
        }
        splashActivity = activity;
        activity.getLifecycle().addObserver(lifecycleObserver);
        // -1 here means nothing has started, so the first attach starts at index 0; later attaches
        // hand the screen to the running task.
        if (currentIndex == -1) {
            runTask(0);
        } else {
            ((Task) tasks.get(currentIndex)).attach(activity);
        }
    }

    public final ComponentActivity detachActivity() {
        SplashActivity activity = splashActivity;
        if (activity != null) {
            this.splashActivity = null;
            activity.getLifecycle().removeObserver(lifecycleObserver);
            if (!finished) {
                int index = this.currentIndex;
                if (index != -1) {
                    ((Task) tasks.get(index)).detach(activity);
                }
            }
        }
        return activity;
    }

    public final void runTask(int index) {
        // With eight tasks, index 8 ends the run. finished is set before detachActivity so that it
        // skips telling any task.
        if (index >= tasks.size()) {
            finished = true;
            currentIndex = -1;
            // The attached screen is cast to Listener, so a SplashActivity that does not implement
            // it would throw here.
            Listener listener = (Listener) detachActivity();
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }
        this.currentIndex = index;
        Task task = (Task) tasks.get(index);
        task.activity = splashActivity;
        Single on = task.execute(params).observeOn(AndroidSchedulers.mainThread());
        SingleSubscribeProxy proxy = (SingleSubscribeProxy) AutoDispose.autoDisposable(ScopeProvider.UNBOUND).apply(on);
        // The scope is UNBOUND, so AutoDispose never disposes this. Errors are ignored here, which
        // leaves currentIndex on the failed task.
        proxy.subscribe(new CredentialEmitter(this, 2), Functions.emptyConsumer());
    }

    public interface Listener {
        void onFinished();
    }
}

/*
 * The same object is both an RxJava Single source and a Consumer; subscribe and accept each switch
 * on kind and cast owner to the type that branch needs. As a source, it either bridges a Play
 * services Task to the emitter or opens the download database. As a consumer, it advances
 * InitManager, records an install failure, or tells a login controller that a code was sent.
 */
package com.calvenia.third.login.compat;

import com.calvenia.datacenter.services.download.db.DownloadDatabaseHelper;
import com.calvenia.vpn.manager.init.InitManager;
import com.calvenia.vpn.manager.init.tasks.InstallTask;
import com.calvenia.vpn.ui.login.controller.top.BaseTopController;
import com.google.android.gms.tasks.Task;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import tasks.TaskSupplier;

/**
 * Merged callback holder; kind chooses the body.
 */
public final class CredentialEmitter implements SingleOnSubscribe, Consumer {
	public final int kind;
	public final Object owner;

	public CredentialEmitter(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void subscribe(SingleEmitter emitter) {
		// Any kind other than 0 opens the database, so owner must then be a
		// DownloadDatabaseHelper.
		switch (kind) {
			case 0: {
				// Emits the result of the sign-in service's task.
				Task task = ((TaskSupplier) owner).get();
				task.addOnCompleteListener(done -> {
					if (done.isSuccessful()) {
						emitter.onSuccess(done.getResult());
					} else {
						// tryOnError drops an error that comes after disposal, instead of passing
						// it to the global RxJava error handler.
						emitter.tryOnError(done.getException());
					}
				});
				return;
			}
			default: {
				// Opens the download database.
				emitter.onSuccess(((DownloadDatabaseHelper) owner).open());
			}
		}
	}

	@Override
	public final void accept(Object obj) {
		// Kinds other than 2 and 3 expect owner to be a BaseTopController.
		switch (kind) {
			case 2: {
				// The task finished: run the next one.
				InitManager manager = (InitManager) owner;
				// Example: with currentIndex 2, the task at index 3 starts.
				manager.runTask(manager.currentIndex + 1);
				return;
			}
			case 3: {
				// The install failed: count the try and offer a retry.
				InstallTask task = (InstallTask) owner;
				task.retryCount++;
				task.pendingError = true;
				if (task.activity != null) {
					task.showErrorDialog(task.activity);
				}
				return;
			}
			default:
				((BaseTopController) owner).onPhoneCodeSent();
		}
	}
}

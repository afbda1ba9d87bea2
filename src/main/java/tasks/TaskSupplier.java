/*
 * Wraps a single Firebase Auth call, chosen by kind, to run later through get.
 */
package tasks;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Supplies a sign-in service's task; kind chooses which.
 */
public final class TaskSupplier {
	public final int kind;
	public final Object owner;

	public TaskSupplier(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	public final Task get() {
		// Kind 28 signs in with owner as an AuthCredential. Every other kind treats owner as a
		// FirebaseUser and asks for a fresh ID token, so a wrong owner type fails with a
		// ClassCastException.
		switch (kind) {
			case 28:
				return FirebaseAuth.getInstance().signInWithCredential((AuthCredential) owner);
			default:
				return ((FirebaseUser) owner).getIdToken(true);
		}
	}
}

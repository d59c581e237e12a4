// Stand-in for com.google.firebase.database.DatabaseReference (Firebase's SDK is not served here): a path in the
// in-memory tree (Repo). Writes apply at once; their Task completes at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {

	DatabaseReference(Repo repo, List<String> path) {
		super(repo, path);
	}

	public DatabaseReference child(String path) {
		return new DatabaseReference(repo, Repo.parse(this.path, path));
	}

	public DatabaseReference push() {
		return child(Repo.pushId());
	}

	public DatabaseReference getParent() {
		return path.isEmpty() ? null : new DatabaseReference(repo, path.subList(0, path.size() - 1));
	}

	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	public Task<Void> setValue(Object value) {
		repo.set(path, value);
		return Tasks.forResult(null);
	}

	public Task<Void> removeValue() {
		return setValue(null);
	}

	public void removeValue(CompletionListener listener) {
		repo.set(path, null);
		Repo.post(null, () -> listener.onComplete(null, this));
	}

	public void runTransaction(Transaction.Handler handler) {
		// The handler's doTransaction runs once, right away on the calling thread under the repo's
		// lock; Firebase may call it several times, first with cached data, retrying when the node
		// changes meanwhile.
		repo.transaction(this, handler);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DatabaseReference && ((DatabaseReference) other).repo == repo
				&& ((DatabaseReference) other).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}
}

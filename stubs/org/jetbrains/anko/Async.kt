// Stand-in for Anko's async helpers (org.jetbrains.anko, not served here): doAsync runs a task on a background
// thread, onComplete hands the result back to the main thread. Only the members this app calls.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Unlike Anko's doAsync, this stub takes no exception handler, so a failing task only prints its
 * stack trace.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
	val context = AnkoAsyncContext(WeakReference(this))
	return backgroundExecutor.submit<Unit> {
		try {
			context.task()
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}
}

fun <T> AnkoAsyncContext<T>.onComplete(f: (T?) -> Unit): Boolean {
	val ref = weakRef.get()
	if (Looper.myLooper() == Looper.getMainLooper()) {
		f(ref)
		return true
	}
	return mainHandler.post { f(ref) }
}

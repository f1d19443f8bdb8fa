// Stand-in for Anko commons' Async.kt (org.jetbrains.anko:anko-commons, not served by the registry): doAsync runs a
// task on a background executor; uiThread runs a block on the main thread if its receiver is still alive.
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService by lazy {
    Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())
}

private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }

/** Runs [task] on a background thread; the returned Future completes when it ends. */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
        }
    }
}

/**
 * Runs [f] on the main thread (at once when already there) if the receiver is still alive; an Activity that is
 * finishing counts as gone. Returns whether [f] was run or posted.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (ref is Activity && ref.isFinishing) return false
    if (Looper.getMainLooper() == Looper.myLooper()) f(ref) else Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}

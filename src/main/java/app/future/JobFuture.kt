/*
 * Bridges a coroutine Job to a ListenableFuture. The result comes only from complete(), and the
 * Job's end passes cancellation or failure on to the future. complete must run before the Job
 * finishes normally, or require fails.
 */
package app.future

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class JobFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create(),
) : ListenableFuture<R> by underlying {
    init {
        job.invokeOnCompletion { t: Throwable? ->
            if (t == null) {
                require(underlying.isDone())
            } else if (t is CancellationException) {
                underlying.cancel(true)
            } else {
                // Passes on the cause when there is one, or else the throwable itself.
                underlying.setException(t.cause ?: t)
            }
        }
    }

    fun complete(value: R) {
        underlying.set(value)
    }
}

/*
 * schedule works out how long to wait from the spec's next run time and registers a runnable with
 * the RunnableScheduler, which later passes the spec to the Scheduler. cancel withdraws that
 * runnable by work spec id. The id-to-runnable map links the two calls, because the
 * RunnableScheduler cancels by runnable instance, not by id.
 */
package app.work;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one pending delayed run per {@link WorkSpec} id and hands the
 * work spec to the scheduler when its time comes.
 */

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final Scheduler scheduler;
    private final RunnableScheduler executor;
    private final Map<String, Runnable> runnables;

    public DelayedWorkTracker(Scheduler scheduler, RunnableScheduler executor) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.runnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {
        // Rescheduling the same id first cancels the earlier pending runnable, so only the latest
        // spec is handed on.
        Runnable runnable = runnables.remove(workSpec.id);
        if (runnable != null) {
            executor.cancel(runnable);
        }

        Runnable cmd = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s",
                        workSpec.id));
                scheduler.schedule(workSpec);
            }
        };

        runnables.put(workSpec.id, cmd);
        long now = System.currentTimeMillis();
        // The delay is the next run time minus the current wall-clock time; for example, a next
        // run at 10,000 ms with now at 7,000 ms gives 3,000 ms, and it is zero or negative once
        // that time has passed.
        long delay = workSpec.calculateNextRunTime() - now;
        executor.scheduleWithDelay(delay, cmd);
    }

    public void cancel(String workSpecId) {
        // An id with nothing pending is ignored.
        Runnable runnable = runnables.remove(workSpecId);
        if (runnable != null) {
            executor.cancel(runnable);
        }
    }
}

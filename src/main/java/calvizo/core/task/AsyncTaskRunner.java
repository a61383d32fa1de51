/*
 * Wraps one AsyncTask and starts it so that it runs alongside other tasks instead of queueing
 * behind them. The factory builds the runner, then start() hands the task and its arguments to the
 * right execute call.
 */
package calvizo.core.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Starts an AsyncTask so that tasks run side by side on every API level.
 */
public class AsyncTaskRunner<Params, Progress, Result> {

    private final AsyncTask<Params, Progress, Result> mTask;

    AsyncTaskRunner(AsyncTask<Params, Progress, Result> task) {
        mTask = task;
    }

    @SuppressLint("NewApi")
    @SafeVarargs
    public final void start(Params... params) {
        // From API 11 on, plain execute() runs tasks one at a time, so the thread pool executor is
        // named to keep tasks parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            mTask.execute(params);
        }
    }
}

/*
 * The only way to build an AsyncTaskRunner from outside its package, because the runner's
 * constructor is package-private.
 */
package calvizo.core.task;

import android.os.AsyncTask;

public final class AsyncTaskRunnerFactory {

    private AsyncTaskRunnerFactory() {
        // do nothing.
    }

    public static <Params, Progress, Result> AsyncTaskRunner<Params, Progress, Result> newAsyncTaskRunner(AsyncTask<Params, Progress, Result> task) {
        // The explicit type arguments carry the task's three generic types over to the runner
        // unchanged.
        return new AsyncTaskRunner<Params, Progress, Result>(task);
    }
}

/*
 * Runs a download callable on a background thread and reports its outcome on the main thread.
 * execute queues the callable on this instance's executor, then posts either its returned string
 * or its exception through a main-looper Handler. Callback methods therefore run on the main
 * thread, where the caller can touch views and show toasts.
 */
package com.meltenia.watermarkremover.io.executor;

import android.os.Handler;
import android.os.Looper;

import com.meltenia.watermarkremover.io.executorCallable.FileDownloadCallable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileDownloadExecutor {
    /**
     * One worker thread per instance runs queued callables one at a time, in the order they were
     * submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor(); // change according to your requirements
    private final Handler handler = new Handler(Looper.getMainLooper());
    public FileDownloadExecutor() {
    }

    public void execute(final FileDownloadCallable<String> callable, final FileDownloadExecutor.Callback callback) {
        executor.execute(() -> {
            try {
                final String result = callable.call();
                handler.post(() -> callback.onComplete(result));
            } catch (final Exception e) {
                e.printStackTrace();
                handler.post(() -> callback.onError(e));
            }
        });
    }

    public interface Callback {
        void onComplete(String result);
        void onError(Exception e);
    }
}

/*
 * Runs work on a shared thread pool and hands the outcome back to the main looper. execute calls
 * onPreExecute, submits call() to the pool, and posts the result or error to a main-thread
 * Handler, where finish picks the callback. The cancelled flag is the only thing that stops the
 * callbacks.
 */
package com.jaldatec.game.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs call() off the main thread. onPreExecute runs on the thread that calls execute() (the main
 * thread); onSuccess or onThrowable, then onFinally, run on the main thread in that order. A throw
 * in onPreExecute or onSuccess reaches onThrowable. After cancel, neither onSuccess nor
 * onThrowable runs, but onFinally still does.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

	/**
	 * One cached pool for all tasks: idle threads are reused and new ones are made on demand, so
	 * tasks run side by side rather than queued.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Bound to the main looper whatever thread builds the task, so finish always runs there after
	 * background work.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because cancel may be called from any thread while finish reads the flag on the
	 * main thread.
	 */
	private volatile boolean cancelled;
	private Future<?> future;

	public void execute() {
		try {
			onPreExecute();
		} catch (final Throwable t) {
			// A failure here goes to finish at once on the calling thread, and call() never runs.
			finish(null, t);
			return;
		}
		future = EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				ResultT result = null;
				Throwable error = null;
				try {
					result = call();
				} catch (Throwable t) {
					error = t;
				}
				final ResultT finalResult = result;
				final Throwable finalError = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						finish(finalResult, finalError);
					}
				});
			}
		});
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		// Before execute there is no future and this returns false, but the flag alone still
		// blocks onSuccess and onThrowable.
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	private void finish(ResultT result, Throwable error) {
		try {
			if (!cancelled) {
				if (error == null) {
					try {
						onSuccess(result);
					} catch (Throwable t) {
						onThrowable(t);
					}
				} else {
					onThrowable(error);
				}
			}
		} finally {
			// Runs even when onThrowable throws.
			onFinally();
		}
	}

	protected void onPreExecute() throws Exception {
	}

	protected void onSuccess(ResultT t) throws Exception {
	}

	protected void onThrowable(Throwable t) throws RuntimeException {
		Ln.e(t, "Exception caught during background processing");
	}

	protected void onFinally() throws RuntimeException {
	}
}

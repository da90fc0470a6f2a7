package net.sf.dorvitia.util;

import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * "FutureTask" with completion notification listeners.
 * A listener added after the task is done is notified immediately.
 */
public class ANFutureTask<V> extends FutureTask<V> {

	/**
	 * Listeners registered before completion are notified while holding the listeners lock,
	 * so they should return quickly.
	 */
	public static interface ANFListener<V> {
		/**
		 * @param f         a reference to the "this" task object
		 * @param isCompleted   false if the task was cancelled, true otherwise
		 */
		void taskReady(ANFutureTask<V> f, boolean isCompleted);
	}

	/**
	 * Guarded by its own monitor, which done() also holds. A listener added twice is stored and
	 * notified once, in registration order.
	 */
	private final LinkedHashSet<ANFListener<V>> listeners = new LinkedHashSet<ANFListener<V>>();

	public ANFutureTask(final Callable<V> vCallable) {
		super(vCallable);
	}

	public ANFutureTask(final Runnable runnable, final V result) {
		super(runnable, result);
	}

	public void addListener(ANFListener<V> listener) {
		final int ready;	// 0=running, 1=done, 2=cancelled
		// Checked under the same lock done() holds, so each listener is either stored and notified
		// by done() or called here, never both and never neither.
		synchronized (listeners) {
			if (isDone() && isCancelled()) {
				ready = 2;
			} else if (isDone()) {
				ready = 1;
			} else {
				ready = 0;
				listeners.add(listener);
			}
		}
		// Late listeners run after the lock is released.
		if (ready == 1) {
			listener.taskReady(this, true);
		} else if (ready == 2) {
			listener.taskReady(this, false);
		}
	}

	/**
	 * Notifies the registered listeners.
	 */
	@Override
	protected void done() {
		synchronized (listeners) {
			// done() runs after completion, so success reflects only cancellation.
			final boolean success = this.isDone() && !this.isCancelled();
			for (final ANFListener<V> i : listeners) {
				i.taskReady(this, success);
			}
		}
	}
}

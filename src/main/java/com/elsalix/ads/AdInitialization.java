/*
 * Runs a one-time, cancellable startup in three hops: `start` hands the `Starter` to the worker
 * executor, the starter's completion callback hops to the main executor, and there `configure` and
 * `onSuccess` run. Any exception from the worker or main executor, or from the starter, is routed
 * to `onFailure`. Two atomic flags coordinate this. `started` admits only the first `start` call.
 * `terminal` is claimed by whichever outcome arrives first, or by `cancel`, so at most one of
 * success or failure handling runs.
 */
package com.elsalix.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class AdInitialization {
    public interface Starter { void start(Runnable done); }

    /**
     * Stays set after the first call, so repeated `start` calls do nothing, even after `cancel`.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Set by `cancel` or by whichever outcome claims it first; nothing ever clears it.
     */
    private final AtomicBoolean terminal = new AtomicBoolean();

    public void cancel() {
        terminal.set(true);
    }

    public void start(Executor worker, Executor main, Starter starter, Runnable configure,
                      Runnable onSuccess, Consumer<Throwable> onFailure) {
        if (!started.compareAndSet(false, true) || terminal.get()) return;

        try {
            worker.execute(() -> {
                if (terminal.get()) return;

                try {
                    starter.start(() -> deliver(main, () -> {
                        // Claiming `terminal` here drops completion that arrives after a cancel or
                        // an earlier failure; if `configure` or `onSuccess` then throws,
                        // `onFailure` still runs once.
                        if (!terminal.compareAndSet(false, true)) return;

                        try {
                            configure.run();
                            onSuccess.run();
                        } catch (RuntimeException | LinkageError error) {
                            onFailure.accept(error);
                        }
                    }, onFailure));
                } catch (RuntimeException | LinkageError error) {
                    reject(main, error, onFailure);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            reject(main, error, onFailure);
        }
    }

    private void reject(Executor main, Throwable error, Consumer<Throwable> onFailure) {
        deliver(main, () -> {
            if (terminal.compareAndSet(false, true)) onFailure.accept(error);
        }, onFailure);
    }

    private void deliver(Executor main, Runnable action, Consumer<Throwable> onFailure) {
        try {
            main.execute(action);
        } catch (RuntimeException | LinkageError error) {
            // If the main executor rejects the task, `onFailure` runs on the calling thread
            // instead, possibly the worker.
            if (terminal.compareAndSet(false, true)) onFailure.accept(error);
        }
    }
}

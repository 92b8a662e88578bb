/* Stand-in for the band's SDK, which is not in this repository (see README.md). */
package com.lanralix.neurosdk.utils;

/** Runs its listener's doTask on a thread of its own; running from start until stop or until doTask returns. */
public class AsyncLoadTask {
    private Listener listener = null;
    private Thread thread = null;

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        final Listener task = listener;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (task != null) {
                        task.doTask();
                    }
                } finally {
                    finished(Thread.currentThread());
                }
            }
        });
        thread.start();
    }

    private synchronized void finished(Thread finishedThread) {
        if (thread == finishedThread) {
            thread = null;
        }
    }

    public synchronized void stop() {
        thread = null;
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public interface Listener {
        void doTask();
    }
}

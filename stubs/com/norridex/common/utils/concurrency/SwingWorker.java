// Replacement for the maker's utility library: runs work off the event thread.
package com.norridex.common.utils.concurrency;

import javax.swing.SwingUtilities;

/**
 * start() runs construct() on a new thread; when it returns, finished() runs on the event
 * dispatch thread. get() waits for construct()'s result.
 */
public abstract class SwingWorker {

    private final Thread thread;
    private Object value;
    private boolean done;

    public SwingWorker() {
        thread = new Thread(new Runnable() {
            public void run() {
                Object result = null;
                try {
                    result = construct();
                } finally {
                    setValue(result);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        }, "SwingWorker");
    }

    /** The work; runs on the worker's own thread. */
    public abstract Object construct();

    /** Runs on the event dispatch thread after construct() has returned. Does nothing here. */
    public void finished() {
    }

    /** Must be called before start(). */
    public void setDaemon(boolean daemon) {
        thread.setDaemon(daemon);
    }

    public void start() {
        thread.start();
    }

    /** Waits for construct() to return and gives its result (null when interrupted). */
    public synchronized Object get() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return value;
    }

    private synchronized void setValue(Object v) {
        value = v;
        done = true;
        notifyAll();
    }
}

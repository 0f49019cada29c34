package com.galtevio.utils;

import android.os.Process;

/**
 * A named thread that runs its task at background priority, so work such as storing messages or
 * loading contacts does not compete with the UI thread. Callers start it themselves.
 */
public class BackgroundThread extends Thread {

    private final Runnable runnable;

    public BackgroundThread(Runnable runnable, String name) {
        super(name);
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();
    }
}

/*
 * Runs onWork on a background Handler after a fixed delay, then posts the result to a main
 * Handler, where onFinished runs unless cancel was called first. start must be called before
 * cancel for cancel to remove pending work; the canceled flag covers work that already ran.
 */
package com.galtevio.notifications.newpicture;

import android.os.Handler;

abstract class DelayedBackgroundTask<Param,Result> {

    private final Handler bgHandler;
    private final Handler mainHandler;
    private final Param param;
    private final long delay;

    private Runnable task;
    private boolean canceled;

    DelayedBackgroundTask(Param param, Handler bgHandler, Handler mainHandler, long delay) {
        this.param = param;
        this.bgHandler = bgHandler;
        this.mainHandler = mainHandler;
        this.delay = delay;
    }

    void start() {

        task = new Runnable() {
            @Override
            public void run() {

                final Result result = onWork(param);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (!canceled) {
                            onFinished(result);
                        }
                    }
                });
            }
        };

        bgHandler.postDelayed(task, delay);
    }

    /**
     * Only a task that is still queued can be removed; if onWork has already started, setting
     * canceled is what keeps onFinished from running.
     */
    void cancel() {

        if (task != null) {
            bgHandler.removeCallbacks(task);
        }

        canceled = true;
    }

    abstract Result onWork(Param param);

    abstract void onFinished(Result result);
}

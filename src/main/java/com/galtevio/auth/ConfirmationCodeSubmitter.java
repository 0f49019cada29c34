/*
 * Keeps an ordered queue of candidate codes and posts them one at a time to the confirm endpoint,
 * holding a partial wake lock while a request is outstanding. Only the head of the queue is sent.
 * A 403 marks the head's code as failed, removes it and sends the next head, while success or any
 * other error goes to the Listener. Codes that got a 403 are not queued again, and each queued
 * code carries the failure listeners of every caller that prepended it. After shutdown, late
 * responses are ignored.
 */
package com.galtevio.auth;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.PowerManager;

import com.galtevio.CurrentInstall;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

class ConfirmationCodeSubmitter {

    /**
     * Groups one code with the failure listeners of every caller that prepended it.
     */
    private static class CodeAttempt {
        final String code;
        private final List<FailureListener> failureListeners;
        CodeAttempt(String code) {
            this.code = code;
            this.failureListeners = new ArrayList<>();
        }
        void addListener(FailureListener failureListener) {
            this.failureListeners.add(failureListener);
        }
        /**
         * Calls every listener even if earlier ones throw; the last exception is rethrown, wrapped
         * in FailureException, once all have run.
         */
        void onFailure() {
            Exception deferredException = null;
            for (FailureListener failureListener : this.failureListeners) {
                try {
                    failureListener.onFailure();
                } catch (Exception e) {
                    deferredException = e;
                }
            }
            if (deferredException != null) {
                throw new FailureException(deferredException);
            }
        }
    }

    private static final String PARAM_INSTALL_ID = "install_id";
    private static final String PARAM_PHONE_NUMBER = "phone_number";
    private static final String PARAM_SECRET = "secret";
    private static final String PARAM_CODE = "confirmation_code";
    private static final String REQUEST_PATH = "/api/auth/confirm";

    private static final String WAKELOCK_TAG = ConfirmationCodeDetector.class.getSimpleName();

    private final Context context;
    private final HelloAsyncHttpClient client;
    private final String confirmUri;
    private final String ownNumber;
    private final String installId;
    private final String secret;
    private final List<CodeAttempt> pending = new LinkedList<>();
    private final Set<String> failedCodes = new HashSet<>();
    private final PowerManager.WakeLock wakeLock;
    private final Listener listener;

    private boolean isShutdown = false;

    ConfirmationCodeSubmitter(Context context, HelloAsyncHttpClient client, String ownNumber,
                              Listener listener) {
        // Requests are posted and cancelled with this wrapper rather than with the caller's
        // context.
        this.context = new ContextWrapper(context);
        this.client = client;
        this.confirmUri = UriHelper.siteUrl(REQUEST_PATH);
        this.ownNumber = ownNumber;
        this.installId = CurrentInstall.getInstallId(context);
        this.secret = CurrentInstall.getSecret(context);
        this.listener = listener;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
    }

    /**
     * Pushes a code to the front of the queue. A code already rejected fails its listener at once.
     * If the same code is the head and a request is in flight, the listener just joins that
     * attempt. Otherwise an existing entry for the code is moved to the front with its listeners
     * kept, or a new entry is made.
     */
    void prepend(String code, FailureListener failureListener) {
        if (!failedCodes.contains(code)) {
            if (!pending.isEmpty() && pending.get(0).code.equals(code) && wakeLock.isHeld()) {
                // The head is in flight; its outcome also reaches this listener.
                pending.get(0).addListener(failureListener);
                return;
            }
            CodeAttempt attempt = null;
            for (Iterator<CodeAttempt> it = pending.iterator(); it.hasNext();) {
                CodeAttempt a = it.next();
                if (a.code.equals(code)) {
                    attempt = a;
                    it.remove();
                    break;
                }
            }
            if (attempt == null) {
                attempt = new CodeAttempt(code);
            }
            attempt.addListener(failureListener);
            pending.add(0, attempt);
            // Example: with an empty queue, prepending 1111 makes the size one and posts it.
            // Prepending 2222 while 1111 is in flight gives [2222, 1111] and no new post, and 2222
            // is sent only after 1111 gets a 403.
            startIfIdle();
        } else {
            failureListener.onFailure();
        }
    }

    /**
     * Adds to the tail and ignores codes that were rejected or are already queued; no failure
     * listener is attached.
     */
    void append(String code) {
        if (!isKnownCode(code)) {
            pending.add(new CodeAttempt(code));
            startIfIdle();
        }
    }

    void shutdown() {
        // Set first so that the handlers in tryCode drop any responses that arrive after
        // cancellation.
        isShutdown = true;
        try {
            // we need to cancel this work
            client.cancelRequests(context, true);

            // left over pending jobs are failed
            for (CodeAttempt c : pending) {
                c.onFailure();
            }
            pending.clear();
        } finally {
            // Runs even when a failure listener throws FailureException; in that case the loop
            // stops and the queue is not cleared.
            releaseWakeLock();
        }
    }

    private void acquireWakeLock() {
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void startIfIdle() {
        // Posts only when the queue has exactly one entry; with more, nothing is posted here, and
        // later entries are reached only through the 403 path in tryCode.
        if (pending.size() == 1) {
            acquireWakeLock();
            tryCode(pending.get(0));
        }
    }

    private boolean isKnownCode(String code) {
        if (failedCodes.contains(code)) {
            return true;
        }
        for (CodeAttempt a : pending) {
            if (a.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    private void tryCode(final CodeAttempt attempt) {
        RequestParams rp = new RequestParams();
        rp.put(PARAM_INSTALL_ID, installId);
        rp.put(PARAM_PHONE_NUMBER, ownNumber);
        rp.put(PARAM_SECRET, secret);
        rp.put(PARAM_CODE, attempt.code);
        client.post(context, confirmUri, rp, new HelloJsonHttpResponseHandler() {
            private static final String PROP_PHONE_NUMBER_EXISTED = "phone_number_existed";
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (!ConfirmationCodeSubmitter.this.isShutdown) {
                    try {
                        pending.remove(attempt);
                        // optBoolean gives false when the response lacks phone_number_existed.
                        listener.onSuccess(response.optBoolean(PROP_PHONE_NUMBER_EXISTED));
                    } finally {
                        releaseWakeLock();
                    }
                }
            }
            @Override
            public void onFailure(Throwable error, String content) {
                if (!ConfirmationCodeSubmitter.this.isShutdown) {
                    try {
                        // Failure listeners run on every failed response, whether it was a 403 or
                        // not.
                        attempt.onFailure();
                    } catch (Throwable e) {
                        try {
                            // If a failure listener threw, the request error itself is reported
                            // and the 403 handling below is skipped.
                            listener.onError(error);
                        } finally {
                            releaseWakeLock();
                        }
                        return;
                    }

                    if ((error instanceof HttpResponseException) &&
                            ((HttpResponseException) error).getStatusCode() == 403) {
                        // invalid codes are tracked so we don't try them again
                        failedCodes.add(attempt.code);
                        // The removal and the next post happen without releasing the wake lock, so
                        // it stays held across a chain of rejected codes.
                        pending.remove(attempt);
                        if (!pending.isEmpty()) {
                            tryCode(pending.get(0));
                        } else {
                            releaseWakeLock();
                        }
                    } else {
                        try {
                            // A non-403 error leaves the attempt in the queue and stops further
                            // posting.
                            listener.onError(error);
                        } finally {
                            releaseWakeLock();
                        }
                    }
                }
            }
        });
    }

    interface Listener {
        void onSuccess(boolean phoneNumberExisted);
        void onError(Throwable e);
    }

    interface FailureListener {
        void onFailure();
    }

    static class FailureException extends RuntimeException {
        FailureException(Throwable throwable) {
            super(throwable);
        }
    }

}

/*
 * Runs one phone-number confirmation with three parts: a server status observer, a database
 * observer fed by the code detector, and a submitter that posts candidate codes. Codes found in
 * incoming messages are pushed to the front of the submitter's queue. The first terminal outcome
 * from either the server observer or the submitter is passed to the Listener, and then all three
 * parts are shut down.
 */
package com.galtevio.auth;

import android.content.Context;

import com.galtevio.net.HelloAsyncHttpClient;

class ConfirmNumber {

    private final ServerStatusObserver serverObserver;
    private final ConfirmationCodeSubmitter codeSubmitter;
    private final DatabaseChangeObserver databaseObserver;
    private final ConfirmationCodeDetector detector;
    private final Listener listener;

    ConfirmNumber(Context context, HelloAsyncHttpClient client, String ownNumber,
                  ConfirmationCodeDetector detector, Listener listener) {
        this.listener = listener;
        this.detector = detector;
        // serverListener and codeListener are field initializers, which run before this
        // constructor body, so they are already set when passed here.
        this.serverObserver = new ServerStatusObserver(context, client, ownNumber, serverListener);
        this.codeSubmitter = new ConfirmationCodeSubmitter(context, client, ownNumber, codeListener);
        this.databaseObserver = new DatabaseChangeObserver(context, detector, codeSubmitter);
    }

    void start() {
        // The submitter needs no start call; it begins posting as soon as the first code is
        // queued.
        serverObserver.start();
        databaseObserver.start();
    }

    // note that this can be called before start()
    boolean addConfirmationMessage(String fromNumber, String body,
            final OttAuthService.FailedConfirmationCallback failedCallback) {
        // A code is found only when the sender is a known number and the whole body matches the
        // code pattern.
        String code = detector.getCode(fromNumber, body);
        if (code != null) {
            addConfirmationCode(code, failedCallback);
        }
        return code != null;
    }

    void addConfirmationCode(String code,
            final OttAuthService.FailedConfirmationCallback failedCallback) {
        codeSubmitter.prepend(code, new ConfirmationCodeSubmitter.FailureListener() {
            @Override
            public void onFailure() {
                failedCallback.onFailed();
            }
        });
    }

    void shutdown() {
        serverObserver.shutdown();
        codeSubmitter.shutdown();
        databaseObserver.shutdown();
    }

    private final ServerStatusObserver.Listener serverListener = new ServerStatusObserver.Listener() {
        @Override
        public void onFailure() {
            // The listener is told before shutdown, and shutdown fails any codes still queued,
            // which fires their failure callbacks.
            listener.onAuthFailed();
            shutdown();
        }

        @Override
        public void onImpossible() {
            listener.onAuthImpossible();
            shutdown();
        }
    };

    private final ConfirmationCodeSubmitter.Listener codeListener =
            new ConfirmationCodeSubmitter.Listener() {
        @Override
        public void onSuccess(boolean phoneNumberExisted) {
            listener.onAuthSuccess(phoneNumberExisted);
            shutdown();
        }

        @Override
        public void onError(Throwable error) {
            listener.onAuthError(error);
            shutdown();
        }
    };

    interface Listener {
        void onAuthSuccess(boolean phoneNumberExisted);
        void onAuthFailed();
        void onAuthError(Throwable error);
        void onAuthImpossible();
    }

}

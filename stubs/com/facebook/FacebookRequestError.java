package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x FacebookRequestError: why a request failed.
 */
public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

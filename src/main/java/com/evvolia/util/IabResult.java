/*
 * Immutable result of a billing call, whose message already carries the code, for example "Setup
 * successful (response: 0)".
 */
package com.evvolia.util;

// Outcome of an in-app billing operation: a billing v3 response code (0 = OK) and a message.
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override public String toString() { return "IabResult: " + message; }
}

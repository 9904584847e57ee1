/*
 * Stand-in for Google Play services' Status (not served): the status of a finished call.
 */
package com.google.android.gms.common.api;

/**
 * Offers no getStatusCode or isSuccess, unlike the real Status.
 */
public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + "}";
    }
}

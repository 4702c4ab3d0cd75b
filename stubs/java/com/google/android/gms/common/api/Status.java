/*
 * Holds only a code and a message, without the isSuccess() and resolution of the Play services
 * Status.
 */
package com.google.android.gms.common.api;

/**
 * Replacement for the Play services status: a code and a message.
 */
public final class Status implements g {
    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getStatusCode() {
        return code;
    }

    public String getStatusMessage() {
        return message;
    }
}

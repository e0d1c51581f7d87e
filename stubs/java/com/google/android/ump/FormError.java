/*
 * Stand-in for the User Messaging Platform's FormError: an error code with a message. The
 * stand-in SDK never fails, so it never makes one.
 */
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Stand-in for Fast Android Networking's ANError: the exception handed to onError() listeners
 * (HTTP error status, network or file failure, unparsable answer, or cancellation).
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}

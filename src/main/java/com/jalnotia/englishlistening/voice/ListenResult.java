/*
 * Holds a recognition outcome: the text, and whether it is an error.
 */
package com.jalnotia.englishlistening.voice;

public class ListenResult {
    public boolean isError;
    public String result;

    public ListenResult(boolean isError, String result) {
        this.isError = isError;
        this.result = result;
    }
}

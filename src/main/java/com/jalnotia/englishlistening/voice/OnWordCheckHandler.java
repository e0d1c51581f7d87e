/*
 * Callback that updates the UI for the checked word.
 */
package com.jalnotia.englishlistening.voice;

public interface OnWordCheckHandler {
    public void updateUI(String word);
}

/*
 * Callback that starts voice input for the item at a position.
 */
package com.jalnotia.englishlistening.voice;

public interface OnClickVoice {
    public void startVoice(int pos);
}

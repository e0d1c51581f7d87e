/*
 * Callback contract for reporting either a chosen result string or a clicked button's resource id.
 */
package com.jalnotia.englishlistening.awabetranslate.handwrite;

public interface OnHandWriteListener {
    void onClickResults(String value);
    void onButtonClicked(int buttonResource);
}

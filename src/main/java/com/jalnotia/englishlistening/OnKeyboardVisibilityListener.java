/*
 * Package-private callback taking one boolean whenever keyboard visibility changes.
 */
package com.jalnotia.englishlistening;

interface OnKeyboardVisibilityListener {
    void onKeyboardVisibilityChanged(boolean visible);
}

/*
 * Stand-in for Google Mobile Ads' MediaContent (the media of a native ad). No native ad ever
 * loads in the stand-in SDK, so nothing implements it.
 */
package com.google.android.gms.ads;

public interface MediaContent {
    VideoController getVideoController();
}

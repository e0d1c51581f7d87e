/*
 * Stand-in for Google Mobile Ads' VideoController. No native ad ever loads in the stand-in SDK,
 * so no instance is ever handed out; it reports no video and never calls its callbacks.
 */
package com.google.android.gms.ads;

public class VideoController {
    private VideoController() {
    }

    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
    }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {
        }
    }
}

package com.jalnotia.englishlistening.amination;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * One view animation. Subclasses put their animators into getAnimatorAgent() in prepare(); YoYo
 * sets the duration, the target and starts it.
 */
public abstract class BaseViewAnimator {
    public static final long DURATION = 1000;

    private final AnimatorSet animatorSet = new AnimatorSet();
    private long duration = DURATION;

    public abstract void prepare(View target);

    public BaseViewAnimator setTarget(View target) {
        prepare(target);
        return this;
    }

    public BaseViewAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void start() {
        animatorSet.setDuration(duration);
        animatorSet.start();
    }

    public AnimatorSet getAnimatorAgent() {
        return animatorSet;
    }
}

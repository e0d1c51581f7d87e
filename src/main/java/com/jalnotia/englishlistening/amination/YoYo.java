/*
 * Plays a view animation in one chained call. with() takes a fresh animator from a Techniques
 * entry, and duration() replaces the one-second default. playOn() then passes the duration and the
 * target to the animator and starts it.
 */
package com.jalnotia.englishlistening.amination;

import android.view.View;

/**
 * Plays a Techniques animation on a view: YoYo.with(Techniques.SlideInUp).duration(300).playOn(view).
 */
public class YoYo {

    public static AnimationComposer with(Techniques technique) {
        return new AnimationComposer(technique);
    }

    public static final class AnimationComposer {
        private final BaseViewAnimator animator;
        private long duration = BaseViewAnimator.DURATION;

        private AnimationComposer(Techniques technique) {
            this.animator = technique.getAnimator();
        }

        public AnimationComposer duration(long duration) {
            this.duration = duration;
            return this;
        }

        public void playOn(View target) {
            // The duration is set first. setTarget runs prepare, which fills the AnimatorSet, and
            // start applies the duration to it.
            animator.setDuration(duration).setTarget(target).start();
        }
    }
}

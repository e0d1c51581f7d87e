package com.jalnotia.englishlistening.amination;

import com.jalnotia.englishlistening.amination.rotarting.RotateInAnimator;
import com.jalnotia.englishlistening.amination.slide.SlideInUpAnimator;

/**
 * The animations YoYo can play, each backed by its animator class.
 */
public enum Techniques {
    Rotate {
        @Override
        public BaseViewAnimator getAnimator() {
            return new RotateInAnimator();
        }
    },
    SlideInUp {
        @Override
        public BaseViewAnimator getAnimator() {
            return new SlideInUpAnimator();
        }
    };

    /**
     * A new animator on every call, so two plays never share one AnimatorSet.
     */
    public abstract BaseViewAnimator getAnimator();
}

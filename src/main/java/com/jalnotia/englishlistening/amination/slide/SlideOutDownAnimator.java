/*
 * Slides a view down to its parent's bottom edge while fading it out, then hides it.
 */
package com.jalnotia.englishlistening.amination.slide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotia.englishlistening.amination.BaseViewAnimator;

public class SlideOutDownAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        // Uses the same distance as SlideInUpAnimator, so the two motions mirror each other.
        int distance = ((ViewGroup)target.getParent()).getHeight()-target.getTop();
        final View view = target;
        ObjectAnimator fade = ObjectAnimator.ofFloat(target, "alpha", 1, 0);
        // Setting GONE after the fade ends frees the view's layout space; SlideInUpAnimator makes
        // it visible again.
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        getAnimatorAgent().playTogether(
                fade,
                ObjectAnimator.ofFloat(target, "translationY", 0, distance)
        );
    }
}

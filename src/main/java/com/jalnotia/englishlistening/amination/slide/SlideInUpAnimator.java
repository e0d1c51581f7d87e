/*
 * Slides a view up from its parent's bottom edge to its place while fading it in.
 */
package com.jalnotia.englishlistening.amination.slide;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotia.englishlistening.amination.BaseViewAnimator;

public class SlideInUpAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        // For example, parent height 800 and view top 500 give a distance of 300, so the view
        // starts 300 px lower, at the parent's bottom.
        int distance = ((ViewGroup)target.getParent()).getHeight()-target.getTop();

        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", distance, 0)
        );
        // Visibility is set here, so a hidden target can be animated into view.
        target.setVisibility(View.VISIBLE);
    }
}

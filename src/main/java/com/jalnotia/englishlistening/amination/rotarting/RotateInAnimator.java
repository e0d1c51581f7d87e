/*
 * Spins a view from -200 degrees to upright while fading it in from fully transparent, with both
 * animations running together on the shared agent.
 */
package com.jalnotia.englishlistening.amination.rotarting;

import android.animation.ObjectAnimator;
import android.view.View;

import com.jalnotia.englishlistening.amination.BaseViewAnimator;

public class RotateInAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                 ObjectAnimator.ofFloat(target, "rotation", -200, 0),
                 ObjectAnimator.ofFloat(target, "alpha", 0, 1)
        );
    }
}

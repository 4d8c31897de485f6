/*
 * Fades the target from transparent (alpha 0) to opaque (alpha 1) over the duration set on the
 * effect.
 */
package com.cyradex.cesu.animation;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class FadeInEffect extends AnimationEffect {

  @Override public void animateView(View target) {
    getAnimatorSet().playTogether(
        ObjectAnimator.ofFloat(target, "alpha", 0, 1)
    );
  }
}

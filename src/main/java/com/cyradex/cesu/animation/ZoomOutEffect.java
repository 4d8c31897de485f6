/*
 * Enlarges the view to three times its size about its centre pivot while fading it to alpha 0, so
 * it ends invisible; a 200px-wide view ends up looking 600px wide. The easing is a quintic
 * ease-out whose length is read from getDuration when the animators are built.
 */
package com.cyradex.cesu.animation;

import android.view.View;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.ObjectAnimator;

public class ZoomOutEffect extends AnimationEffect {
  @Override protected void animateView(View target) {
    getAnimatorSet().playTogether(
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target, "scaleX", 1, 3)),
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target, "scaleY", 1, 3)),
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target, "alpha", 1, 0))
    );
  }
}

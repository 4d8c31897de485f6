/*
 * Grows the view from 60% to full size while raising its alpha from 0.4 to 1, all three properties
 * together with a quintic ease-out. The easing length comes from getDuration when the animators
 * are built.
 */
package com.cyradex.cesu.animation;

import android.view.View;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.ObjectAnimator;

public class ZoomInEffect extends AnimationEffect {
  @Override protected void animateView(View target) {
    getAnimatorSet().playTogether(
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target, "scaleX", .6f, 1))
        , Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target, "scaleY", .6f, 1))
        , Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target, "alpha", .4f, 1))
    );
  }
}

/*
 * Base for view animations. applyTo resets the view to a neutral transform and lets the subclass
 * fill the shared AnimatorSet, then start applies the stored duration and plays the set. Setters
 * return this so calls can be chained. Start delay, listeners and interpolator go straight onto
 * the set, but the duration is copied to it only when startAnimation runs.
 */
package com.cyradex.cesu.animation;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.view.ViewHelper;

public abstract class AnimationEffect {

  private long duration = 1000;

  private AnimatorSet animatorSet = new AnimatorSet();

  public AnimationEffect applyTo(View view) {
    resetView(view);
    animateView(view);
    return this;
  }

  public void start() {
    startAnimation();
  }

  public void resetView(View view) {
    ViewHelper.setAlpha(view, 1);
    ViewHelper.setScaleX(view, 1);
    ViewHelper.setScaleY(view, 1);
    ViewHelper.setTranslationX(view, 0);
    ViewHelper.setTranslationY(view, 0);
    ViewHelper.setRotation(view, 0);
    ViewHelper.setRotationY(view, 0);
    ViewHelper.setRotationX(view, 0);
    // The pivot is the view's centre from its measured size, so 200x100 gives (100, 50); an
    // unmeasured view has size 0, which puts the pivot at its top-left corner.
    ViewHelper.setPivotX(view, view.getMeasuredWidth() / 2.0f);
    ViewHelper.setPivotY(view, view.getMeasuredHeight() / 2.0f);
  }

  protected abstract void animateView(View view);

  public void startAnimation() {
    animatorSet.setDuration(duration);
    animatorSet.start();
  }

  public AnimationEffect setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  public AnimationEffect setStartDelay(long delay) {
    getAnimatorSet().setStartDelay(delay);
    return this;
  }

  public AnimationEffect addListener(Animator.AnimatorListener listener) {
    animatorSet.addListener(listener);
    return this;
  }

  public AnimationEffect setInterpolator(Interpolator interpolator) {
    animatorSet.setInterpolator(interpolator);
    return this;
  }

  public long getDuration() {
    return duration;
  }

  public AnimatorSet getAnimatorSet() {
    return animatorSet;
  }
}

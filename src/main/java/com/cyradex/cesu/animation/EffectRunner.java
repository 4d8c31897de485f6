/*
 * Builder-style entry point for the effects. builderFor picks an EffectType and creates its effect
 * at once, and into supplies the target view. A runner then copies the builder's settings, runs
 * the effect and wraps it with the view in a StartedEffect. With this builder only the duration
 * can be changed; the delay stays 0, the interpolator null and the listener list empty.
 */
package com.cyradex.cesu.animation;

import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

public class EffectRunner {

  private AnimationEffect   effect;
  private long              duration;
  private long              delay;
  private Interpolator      interpolator;
  private List<Animator.AnimatorListener> listeners;
  private View              target;

  private EffectRunner(EffectBuilder builder) {
    effect = builder.effect;
    duration = builder.duration;
    delay = builder.delay;
    interpolator = builder.interpolator;
    listeners = builder.listeners;
    target = builder.target;
  }

  public static EffectBuilder builderFor(EffectType type) {
    return new EffectBuilder(type);
  }

  private AnimationEffect run() {
    // The animators are built here, before the duration is set, so subclasses that read
    // getDuration while building see the effect's value at that moment, which is 1000 for a new
    // effect.
    effect.applyTo(target);
    effect.setDuration(duration).setInterpolator(interpolator).setStartDelay(delay);
    if (listeners.size() > 0) {
      for (Animator.AnimatorListener animatorListener : listeners) {
        effect.addListener(animatorListener);
      }
    }
    effect.start();
    return effect;
  }

  public static final class StartedEffect {

    private AnimationEffect effect;
    private View            target;

    private StartedEffect(AnimationEffect effect, View target) {
      this.target = target;
      this.effect = effect;
    }
  }

  public static final class EffectBuilder {

    private Interpolator      interpolator;
    private List<Animator.AnimatorListener> listeners = new ArrayList<Animator.AnimatorListener>();
    private View              target;
    private long              delay          = 0;
    private long              duration       = 1000;
    private AnimationEffect   effect;

    private EffectBuilder(EffectType type) {
      effect = type.createEffect();
    }

    public EffectBuilder setDuration(long duration) {
      this.duration = duration;
      return this;
    }

    public StartedEffect into(View target) {
      this.target = target;
      return new StartedEffect(new EffectRunner(this).run(), this.target);
    }
  }
}

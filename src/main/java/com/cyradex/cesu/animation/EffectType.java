/*
 * Maps each effect name to an AnimationEffect class. createEffect builds a new instance by
 * reflection on every call and rethrows any instantiation failure as an Error.
 */
package com.cyradex.cesu.animation;

public enum EffectType {
  FadeIn(FadeInEffect.class),
  TakingOff(ZoomOutEffect.class),
  TakingOn(ZoomInEffect.class);

  private Class effectClass;

  EffectType(Class effectClass) {
    this.effectClass = effectClass;
  }

  public AnimationEffect createEffect() {
    try {
      return (AnimationEffect) effectClass.newInstance();
    } catch (Exception e) {
      throw new Error("Can not init animatorClazz instance");
    }
  }
}

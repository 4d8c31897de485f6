/*
 * Checks that each EffectType, built with EffectRunner.builderFor and applied to a plain View with
 * into(), sets the view to its first frame at once and leaves it at its end alpha and scale once
 * the main looper has run past the 300 ms duration. A table row per effect drives the same
 * start-then-end check.
 */
package com.cyradex.cesu.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EffectRunnerTest {

    /** Each effect starts from its first frame at once and ends, after the set duration, where it says. */
    @Test
    public void effectsRunFromTheirStartToTheirEndValues() {
        // type, start alpha, start scale, end alpha, end scale
        Object[][] cases = {
                {EffectType.FadeIn, 0f, 1f, 1f, 1f},
                {EffectType.TakingOff, 1f, 1f, 0f, 3f},
                {EffectType.TakingOn, .4f, .6f, 1f, 1f},
        };
        for (Object[] c : cases) {
            View view = new View(RuntimeEnvironment.getApplication());
            // Alpha 0.5 matches none of the start rows, so the start check proves into() wrote the
            // first frame instead of leaving the view as it was.
            view.setAlpha(.5f);
            EffectRunner.builderFor((EffectType) c[0]).setDuration(300).into(view);
            assertView(c[0] + " start", view, (float) c[1], (float) c[2]);

            // The two steps add up to 350 ms, past the 300 ms duration, so the end check sees the
            // final frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertView(c[0] + " end", view, (float) c[3], (float) c[4]);
        }
    }

    /**
     * Scale is checked on both axes with a 0.001 tolerance, so every effect must scale X and Y
     * together.
     */
    private static void assertView(String what, View view, float alpha, float scale) {
        assertEquals(what, alpha, view.getAlpha(), 0.001f);
        assertEquals(what, scale, view.getScaleX(), 0.001f);
        assertEquals(what, scale, view.getScaleY(), 0.001f);
    }
}

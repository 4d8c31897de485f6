/*
 * Drives SpeedView directly through onSpeed and onFinish and reads its private fields by
 * reflection. The tests cover the dial's target angle and text across a spread of speeds, the
 * pointer coming to rest on a fractional angle, and the result badge, share-of-users percent, slow
 * flag and the text stored in the "Net" preferences after a finish. A Handler on the main looper
 * records the what of every message the view posts. tearDown stops the view with setRunning(false)
 * and nulls MultiThreadDownloader's static listeners, so no callback outlives the test.
 */
package com.cyradex.cesu.speed.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyradex.cesu.speed.MultiThreadDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedViewTest {

    /**
     * The what codes of messages the view sent to the handler, in arrival order.
     */
    private final List<Integer> messages = new ArrayList<>();
    private Context context;
    private SpeedView view;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        view = new SpeedView(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        view.setRunning(false);
        field(MultiThreadDownloader.class, "listeners").set(null, null);
    }

    @Test
    public void dialAngleAndTextFollowTheSpeedBands() {
        // Speeds are in K. Values up to 768 print with one decimal and K, while 1536 and above are
        // divided by 1000 and printed to two places with M, for example 1536 gives "1.54 M". A
        // negative speed gives angle 0 yet keeps "-5.0 K" in the text, and 20000 gives 55, the
        // largest angle in the table.
        float[] speeds = {-5, 256, 768, 1536, 3584, 7680, 20000};
        float[] angles = {0, 10, 23.5f, 32.5f, 41.5f, 50.5f, 55};
        String[] texts = {"-5.0 K", "256.0 K", "768.0 K", "1.54 M", "3.58 M", "7.68 M", "20.00 M"};
        for (int i = 0; i < speeds.length; i++) {
            view.onSpeed(speeds[i]);
            assertEquals("speed " + speeds[i], angles[i], view.getTargetAngle(), 0.001f);
            assertEquals(texts[i], view.getSpeedText());
        }
    }

    @Test
    public void pointerComesToRestOnAFractionalTarget() throws Exception {
        view.onSpeed(1536);
        // The loop only sleeps and never idles the main looper, so the pointer must reach the
        // target without main-looper work. The 15 s wall-clock limit keeps the loop from hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while ((Float) get("pointerAngle") != 32.5f && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Waiting 200 ms more, then comparing with zero tolerance, shows the pointer stays exactly
        // on 32.5 instead of passing through it.
        Thread.sleep(200);
        assertEquals(32.5f, (Float) get("pointerAngle"), 0f);
    }

    @Test
    public void resultBadgeShareOfUsersAndSlowMessage() throws Exception {
        // The result badge is compared by identity with one of these images.
        Object[] badges = (Object[]) get("qualityBitmaps");
        float[] speeds = {100, 300, 1500, 6000};
        // 100 K/s gets badge 0 and beats 16 percent of users. 300 gets badge 1 and 46 percent.
        // 1500 and 6000 both get badge 2, with 86 and 99 percent. The stored text switches to M/s
        // with one decimal from 1500 up.
        int[] badge = {0, 1, 2, 2};
        float[] share = {16, 46, 86, 99};
        String[] stored = {"100.0 K/s", "300.0 K/s", "1.5 M/s", "6.0 M/s"};
        for (int i = 0; i < speeds.length; i++) {
            view.onFinish(speeds[i]);
            assertSame("speed " + speeds[i], badges[badge[i]], get("qualityBitmap"));
            assertEquals(share[i], (Float) get("percent"), 0.001f);
            assertFalse((Boolean) get("slow"));
            assertEquals(stored[i], context.getSharedPreferences("Net", 0).getString("download", null));
        }
        // A 30 K/s result sets slow. percent still reads 99, the value the 6000 call left, while
        // the stored text is updated to "30.0 K/s".
        view.onFinish(30);
        assertTrue((Boolean) get("slow"));
        assertEquals(99, (Float) get("percent"), 0.001f);
        assertEquals("30.0 K/s", context.getSharedPreferences("Net", 0).getString("download", null));
        // Each of the five onFinish calls posted one message with the same what, and they reach
        // the handler only once the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {17689, 17689, 17689, 17689, 17689}, messages.toArray());
    }

    private Object get(String name) throws Exception {
        return field(SpeedView.class, name).get(view);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

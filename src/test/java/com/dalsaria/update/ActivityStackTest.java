/*
 * Pushes two activities onto the ActivityStack singleton and reads its private stack of weak
 * references by reflection, checking that they keep push order with the newest on top.
 */
package com.dalsaria.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Stack;

@RunWith(RobolectricTestRunner.class)
public class ActivityStackTest {

    @Test
    public void pushKeepsActivitiesInOrder() throws Exception {
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        ActivityStack stack = ActivityStack.getInstance();

        stack.push(first);
        stack.push(second);

        Field field = ActivityStack.class.getDeclaredField("activities");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Stack<WeakReference<Activity>> activities = (Stack<WeakReference<Activity>>) field.get(stack);
        int size = activities.size();
        // The last element of a Stack is its top, and the weak references still resolve because
        // the test holds strong references to both activities.
        assertSame(second, activities.get(size - 1).get());
        assertSame(first, activities.get(size - 2).get());
        assertEquals(2, size);
    }
}

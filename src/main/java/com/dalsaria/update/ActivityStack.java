/*
 * Keeps one lazily created, process-wide instance that holds activities through weak references,
 * so an activity added by push is not kept alive after it finishes. The stack itself is only
 * created on the first push.
 */
package com.dalsaria.update;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityStack {

    private static ActivityStack instance;

    /**
     * 使用弱引用，防止内存泄漏
     */
    private Stack<WeakReference<Activity>> activities;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    /**
     * 将Activity压入堆栈中
     *
     * @param activity 待存入的Activity
     */
    public void push(Activity activity) {
        try {
            if (activities == null) {
                activities = new Stack<>();
            }
            // Each call adds a new reference, even for an activity that is already stored, so the
            // same activity can appear more than once.
            activities.add(new WeakReference<>(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

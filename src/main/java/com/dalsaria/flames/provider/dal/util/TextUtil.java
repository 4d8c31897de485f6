/*
 * Null-safe string checks used across the provider code.
 */
package com.dalsaria.flames.provider.dal.util;

/**
 * 字符串工具
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(String text) {
        // Only null and "" count as empty. Whitespace such as " " does not.
        return text == null || text.length() == 0;
    }

    /**
     * 两个都为null时相等
     */
    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

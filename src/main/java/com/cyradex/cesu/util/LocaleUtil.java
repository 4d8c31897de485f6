/*
 * Compares the default locale's language code with zh, so every Chinese region counts.
 */
package com.cyradex.cesu.util;

import java.util.Locale;

public class LocaleUtil {

    /** True when the device's language is Chinese. */
    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}

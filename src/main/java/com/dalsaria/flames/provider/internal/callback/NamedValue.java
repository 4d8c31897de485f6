/*
 * Serializable holder. The constructor stores null as given, so getValue may return null.
 */
package com.dalsaria.flames.provider.internal.callback;

import java.io.Serializable;

//持有一个不可变的字符串值，通过getter获取内容
public class NamedValue implements Serializable {
    private final String value;

    public NamedValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

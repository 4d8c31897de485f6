package com.dalsaria.flames.provider.internal.callback;

/**
 * 布尔异步处理
 */
public interface BooleanCallback {
    /**
     * 结果
     * @param result
     */
    void onResult(boolean result);
}

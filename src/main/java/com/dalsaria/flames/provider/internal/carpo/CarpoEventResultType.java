/*
 * Outcome of a package event, each paired with a numeric code visible only within this package.
 */
package com.dalsaria.flames.provider.internal.carpo;

public enum CarpoEventResultType {

    SUCCESS(0), //成功
    FAILURE(1), //失败
    CANCEL(2),  //中途取消
    WAITING(3), //等待
    START(4), //开始
    UNKNOW(-1);

    CarpoEventResultType(int code) {
        this.code = code;
    }

    int code;

}

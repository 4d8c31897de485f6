/*
 * Each constant carries a numeric code readable only inside this package; UNKNOW uses -1.
 */
package com.dalsaria.flames.provider.internal.carpo;

/**
 * 区分安装、卸载、更新三种event安装类型
 */
public enum CarpoEventType {

    INSTALL(0),
    UNINSTALL(1),
    UPDATE(2),
    UNKNOW(-1);

    CarpoEventType(int code) {
        this.code = code;
    }

    int code;

}

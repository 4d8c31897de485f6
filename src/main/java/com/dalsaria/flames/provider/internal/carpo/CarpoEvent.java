/*
 * Describes one package change: the package name, whether it was an install, uninstall or update,
 * and the outcome. PackageChangeReceiver builds these and posts them on the EventBus. The fields
 * are set only in the constructor and have no setters.
 */
package com.dalsaria.flames.provider.internal.carpo;

import java.io.Serializable;

public class CarpoEvent implements Serializable {

    @SuppressWarnings("SpellCheckingInspection")
    public CarpoEvent(String packageName, CarpoEventType carpoEventType, CarpoEventResultType carpoEventResultType) {
        this.packageName = packageName;
        this.eventType = carpoEventType;
        this.resultType = carpoEventResultType;
    }

    private String packageName;
    private CarpoEventType eventType;
    private CarpoEventResultType resultType;
    private String errMsg;

    public CarpoEventType getEventType() {
        return eventType;
    }

    public CarpoEventResultType getResultType() {
        return resultType;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        // The labels differ from the field names: eventType prints as carpoEventType and
        // resultType as carpoEventResultType.
        return "CarpoEvent{" +
                "packageName='" + packageName + '\'' +
                ", carpoEventType=" + eventType +
                ", carpoEventResultType=" + resultType +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}

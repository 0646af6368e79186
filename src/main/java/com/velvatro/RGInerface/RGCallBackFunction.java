package com.velvatro.RGInerface;

/**
 * Callback handed to the ad helpers; each outcome carries its own arguments.
 */
public interface RGCallBackFunction {
    void onComplete(Object... args);

    void onCancel(Object... args);

    void onError(Object... args);
}

/*
 * Receives the outcome of an asynchronous ad-info lookup, as either a result string or an
 * exception.
 */
package com.velvatro.util;

public interface FacebookAdInfoCallback {
    void onSuccess(String adInfoString);

    void onFailure(Exception e);
}

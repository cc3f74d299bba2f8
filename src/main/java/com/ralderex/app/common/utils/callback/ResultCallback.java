/*
 * Generic result of ApiClient.doSyncPost, which calls it on the main thread.
 */
package com.ralderex.app.common.utils.callback;

/**
 * Result of an asynchronous request: exactly one of the two methods is called.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(int code, String message);
}

/*
 * Both methods carry the sid of the request, so one callback can serve several categories.
 */
package com.ralderex.app.common.utils.net;

/**
 * Result of a material list request for one category id: the raw answer or a failure.
 */
public interface CategoryCallback {
    void onSuccess(int sid, String json);

    void onFail(int sid, String message);
}

/*
 * Stand-in for the channel's game service (sign-in, current player), which can't run here: the
 * answer of one of its calls, delivered on the main thread.
 */
package com.huawei.hms.jos;

public interface ResultListener<T> {

    void onSuccess(T result);

    void onFailure(int code, String message);
}

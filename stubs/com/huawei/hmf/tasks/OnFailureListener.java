/*
 * Stand-in for the channel SDK's task failure listener.
 */
package com.huawei.hmf.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}

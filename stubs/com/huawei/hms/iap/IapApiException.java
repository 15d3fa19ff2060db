/*
 * Stand-in for the channel in-app purchase SDK's error: a failed call with its status.
 */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {

    private final int statusCode;
    private final Status status;

    public IapApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.status = new Status(statusCode, message, null);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Status getStatus() {
        return status;
    }
}

/*
 * Has only a failure method, which carries a numeric code and a message.
 */
package com.dalnezo.pay;

/** Told when a pay request cannot start. */
public interface PayCallback {

    void fail(int code, String msg);
}

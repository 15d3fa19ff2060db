/*
 * Single-field bean; rtnCode is a String, so compare it with equals, and it is null until set.
 */
package com.dalnezo.sdk.api;

/**
 * The backend's answer to a player sign check: rtnCode "0" when the sign is valid.
 */
public class CheckPlayerSignResponse {

    private String rtnCode;

    public String getRtnCode() {
        return rtnCode;
    }

    public void setRtnCode(String rtnCode) {
        this.rtnCode = rtnCode;
    }
}

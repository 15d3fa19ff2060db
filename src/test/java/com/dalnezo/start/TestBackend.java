/*
 * Registered as a run listener, it starts one BackendServer when the run begins and sets
 * HttpUtils.BACKEND_PROPERTY to that server's base URL. Test classes call startOwn for a server of
 * their own, and each call overwrites the property for code that reads it afterwards.
 */
package com.dalnezo.start;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.common.utils.HttpUtils;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener: one backend stand-in for the whole test run, so that the SDK init that the
 * Application runs before every test reaches this machine. A test class may point the setting at
 * a backend of its own.
 */
public class TestBackend extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        startOwn();
    }

    /** Starts a backend stand-in and points the setting at it. */
    public static BackendServer startOwn() throws Exception {
        BackendServer backend = BackendServer.start();
        // The last caller wins: the property holds only the most recently started server's URL.
        System.setProperty(HttpUtils.BACKEND_PROPERTY, backend.baseUrl());
        return backend;
    }
}

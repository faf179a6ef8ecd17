package se.lanteno.dynapp;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

/** Base of the tests that run the app against the backend stand-in serving the shipped data. */
public abstract class BackendHost {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = AppHost.startBackend(new File(BackendServer.DEFAULT_DATA), "demo");
    }

    @After
    public void stopBackend() {
        server.stop();
    }
}

package com.calrinor.suite;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/** Test classes whose jobs call the suite's web server run with the stub server standing in for it. */
public abstract class WithStubServer {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }
}

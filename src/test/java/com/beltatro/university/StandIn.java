package com.beltatro.university;

import java.net.BindException;

import stubs.UniversityServer;

/** Starts the stand-in servers of stubs/ once per test JVM, on the port that the address settings name. */
public final class StandIn {
    private static boolean started;

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        for (int i = 0; !started; i++) {
            try {
                UniversityServer.start(8099);
                started = true;
            } catch (BindException e) {
                if (i > 120) throw e;
                Thread.sleep(1000);
            }
        }
    }
}

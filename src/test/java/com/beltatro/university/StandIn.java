package com.beltatro.university;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.Scanner;

import stubs.UniversityServer;

/**
 * Starts the stand-in servers of stubs/ once per test JVM, on the port that the address settings
 * name. The server is kept in the system properties, which every Robolectric sandbox shares.
 */
public final class StandIn {
    private static final String KEY = "standin.server";

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        for (int i = 0; System.getProperties().get(KEY) == null; i++) {
            try {
                System.getProperties().put(KEY, UniversityServer.start(8099));
            } catch (BindException e) {
                if (i > 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** What the stand-in answers to a GET of the path, as JSON. */
    public static JSONObject get(String path) throws Exception {
        return new JSONObject(testo(path));
    }

    /** What the stand-in answers to a GET of the path, as text. */
    public static String testo(String path) throws Exception {
        try (InputStream in = new URL("http://localhost:8099" + path).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Stops the stand-in, so that its addresses are unreachable until the next start(). */
    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(KEY);
        if (server != null) server.stop(0);
    }
}

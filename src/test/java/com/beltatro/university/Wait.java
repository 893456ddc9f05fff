package com.beltatro.university;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: downloads and Volley answers arrive on it. */
public final class Wait {
    private Wait() {
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
    }
}

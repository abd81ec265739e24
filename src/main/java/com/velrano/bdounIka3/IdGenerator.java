package com.velrano.bdounIka3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a code no other call in this process gave.
 */
public final class IdGenerator {

    // Seeded from the clock so that codes of an earlier run are not handed out again soon.
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}

/*
 * An atomic counter starting at 1 gives each caller a distinct int, even across threads, until it
 * overflows past Integer.MAX_VALUE.
 */
package com.velnevio.musikindieindonesia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a fresh one per call, so no PendingIntent of the app
 * replaces another.
 */
final class IdGenerator {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return NEXT_ID.getAndIncrement();
    }
}

package com.mivorio.dev800077.app907749;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ for the life of the process, for PendingIntent request codes.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}

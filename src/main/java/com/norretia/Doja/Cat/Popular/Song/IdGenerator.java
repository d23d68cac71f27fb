package com.norretia.Doja.Cat.Popular.Song;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents: a new one on each call.
 */
final class IdGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first id is 1. Ids are unique only within one process, because the counter restarts
        // with it.
        return LAST.incrementAndGet();
    }
}

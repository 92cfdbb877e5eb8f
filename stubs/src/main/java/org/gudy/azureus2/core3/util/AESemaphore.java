/* Stand-in for the Vuze client (the maker's, not used here): a named counting semaphore. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.Semaphore;

public class AESemaphore {
    private final Semaphore semaphore = new Semaphore(0);

    public AESemaphore(String name) {
    }

    public void reserve() {
        semaphore.acquireUninterruptibly();
    }

    public void release() {
        semaphore.release();
    }
}

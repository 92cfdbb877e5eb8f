/* Stand-in for the Vuze client (the maker's, not used here): a task the client's threads and dispatchers run. */
package org.gudy.azureus2.core3.util;

public abstract class AERunnable implements Runnable {
    public final void run() {
        try {
            runSupport();
        } catch (Throwable e) {
            Debug.out(e);
        }
    }

    public abstract void runSupport();
}

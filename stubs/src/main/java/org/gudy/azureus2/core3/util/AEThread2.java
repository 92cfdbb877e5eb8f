/* Stand-in for the Vuze client (the maker's, not used here): a named thread, a daemon unless told otherwise. */
package org.gudy.azureus2.core3.util;

public abstract class AEThread2 {
    private final Thread thread;

    public AEThread2(String name) {
        this(name, true);
    }

    public AEThread2(String name, boolean daemon) {
        thread = new Thread(this::run, name);
        thread.setDaemon(daemon);
    }

    public abstract void run();

    public void start() {
        thread.start();
    }
}

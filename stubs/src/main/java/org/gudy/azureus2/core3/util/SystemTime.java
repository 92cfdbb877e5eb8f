/* Stand-in for the Vuze client (the maker's, not used here): wall-clock and monotonous time in milliseconds. */
package org.gudy.azureus2.core3.util;

public class SystemTime {
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getMonotonousTime() {
        return System.nanoTime() / 1000000;
    }

    public static long getOffsetTime(long offset) {
        return getCurrentTime() + offset;
    }
}

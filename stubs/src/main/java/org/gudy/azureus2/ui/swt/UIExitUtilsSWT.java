/* Stand-in for the Vuze client (the maker's, not used here): who the client asks before it closes. */
package org.gudy.azureus2.ui.swt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UIExitUtilsSWT {
    private static final List<canCloseListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(canCloseListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(canCloseListener listener) {
        listeners.remove(listener);
    }

    /** Whether every listener lets the client close. */
    public static boolean canClose() {
        return listeners.stream().allMatch(canCloseListener::canClose);
    }

    public interface canCloseListener {
        boolean canClose();
    }
}

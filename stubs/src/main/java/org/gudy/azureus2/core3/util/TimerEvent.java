/* Stand-in for the Vuze client (the maker's, not used here): a scheduled timer event. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.Future;

public class TimerEvent {
    Future<?> future;

    public void cancel() {
        future.cancel(false);
    }
}

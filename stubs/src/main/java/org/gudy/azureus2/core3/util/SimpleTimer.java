/* Stand-in for the Vuze client (the maker's, not used here): runs timer events at a time or periodically, on a
 * daemon thread. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleTimer {
    private static final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "SimpleTimer");
        t.setDaemon(true);
        return t;
    });

    /** Performs the event once at the absolute time 'when'. */
    public static TimerEvent addEvent(String name, long when, TimerEventPerformer performer) {
        TimerEvent event = new TimerEvent();
        event.future = timer.schedule(() -> performer.perform(event), when - SystemTime.getCurrentTime(), TimeUnit.MILLISECONDS);
        return event;
    }

    public static TimerEventPeriodic addPeriodicEvent(String name, long period, TimerEventPerformer performer) {
        TimerEventPeriodic event = new TimerEventPeriodic();
        event.future = timer.scheduleAtFixedRate(() -> performer.perform(event), period, period, TimeUnit.MILLISECONDS);
        return event;
    }
}

/* Stand-in for the Vuze client (the maker's, not used here): runs the tasks dispatched to it in order, on one
 * daemon thread that ends after a quiet period. */
package org.gudy.azureus2.core3.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncDispatcher {
    private final ThreadPoolExecutor executor;

    public AsyncDispatcher() {
        this(10 * 1000);
    }

    public AsyncDispatcher(int quiesce_millis) {
        executor = new ThreadPoolExecutor(1, 1, quiesce_millis, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "AsyncDispatcher");
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void dispatch(AERunnable target) {
        executor.execute(target);
    }
}

/*
 * Runs background work on one shared, lazily built thread pool. The static runner is a
 * ThreadPoolRunner with three core threads, three maximum threads and a 5000 ms keep-alive. Each
 * execute call first makes sure a live pool exists and then hands the task to it. A pool that was
 * shut down is replaced on the next call instead of rejecting work.
 */
package com.privaria.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTasks {
    private static ThreadPoolRunner runner = new ThreadPoolRunner(3, 3, 5000L);
    public static ThreadPoolRunner getRunner() {
        return runner;
    }

    public static class ThreadPoolRunner {
        private final long keepAliveTime;
        private final int maxPoolSize;
        private ThreadPoolExecutor pool;
        private final int corePoolSize;

        public ThreadPoolRunner(int corePoolSize, int maxPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maxPoolSize = maxPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * A new executor is built only when none exists yet or the current one is shut down. The
         * LinkedBlockingQueue has no bound, so once the three threads are busy, extra tasks wait
         * in line. Because core and maximum sizes are equal, the keep-alive never retires a
         * thread. Any task the executor does reject is dropped silently by DiscardPolicy rather
         * than throwing.
         */
        private void ensurePool() {
            if ((this.pool == null) || (this.pool.isShutdown())) {
                ThreadFactory factory = Executors.defaultThreadFactory();
                this.pool = new ThreadPoolExecutor(this.corePoolSize, this.maxPoolSize,
                        this.keepAliveTime, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(), factory,
                        new ThreadPoolExecutor.DiscardPolicy());
            }
        }

        public void execute(Runnable runnable) {
            ensurePool();
            this.pool.execute(runnable);
        }
    }
}

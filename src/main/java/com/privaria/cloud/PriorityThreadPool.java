/*
 * Runs background tasks on a ThreadPoolExecutor whose queue orders waiting work by priority.
 * putRunnable wraps a task in PriorityRunnable, execute stamps it with a global sequence number,
 * and the comparator sorts by Priority ordinal and then by that number. inst() returns a lazily
 * created process-wide pool built with fifo false, so among equal priorities the most recently
 * submitted task starts first. Because a PriorityBlockingQueue accepts every offer, the executor
 * does not grow past its core size of 5 threads, and all further work waits in the queue.
 */
package com.privaria.cloud;

import android.content.Context;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityThreadPool extends ThreadPoolExecutor {
    private static Context sContext;

    private static PriorityThreadPool sInst;
    /**
     * Builds the pool only on the first call; later calls just replace the stored context and keep
     * the existing pool.
     */
    public static void initialize(Context context) {
        sContext = context;
        if(sInst == null) {
            sInst = new PriorityThreadPool(false);
        }
    }
    /**
     * Works without an earlier initialize: the pool is then created with whatever context is
     * stored, possibly null.
     */
    public static PriorityThreadPool inst() {
        if(sInst == null) {
            PriorityThreadPool.initialize(sContext);
        }
        return sInst;
    }

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 256;
    private static final int KEEP_ALIVE = 1;

    /**
     * Static, so sequence numbers keep increasing across all pool instances.
     */
    private static final AtomicLong SEQ_SEED = new AtomicLong(0);
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "PriorityThreadPool #" + mCount.getAndIncrement());
        }
    };

    /**
     * A negative result means lhs runs first. HIGH (ordinal 0) against LOW (ordinal 2) gives -2,
     * so HIGH leaves the queue first; equal priorities with SEQ 7 and 9 also give -2, so the older
     * task runs first. Any other Runnable, such as the FutureTask made by submit, compares equal
     * to everything.
     */
    private static final Comparator<Runnable> FIFO = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            if(lhs instanceof PriorityRunnable && rhs instanceof PriorityRunnable) {
                PriorityRunnable l = (PriorityRunnable)lhs;
                PriorityRunnable r = (PriorityRunnable)rhs;

                // High priority runnable should be execute earlier than low priority.
                int result = l.priority.ordinal() - r.priority.ordinal();

                // If equal, FIFO instead.
                if(result == 0) {
                    result = (int)(l.SEQ - r.SEQ);
                }
                return result;
            } else {
                return 0;
            }
        }
    };

    /**
     * Same priority order as FIFO, but within a priority SEQ 9 goes ahead of SEQ 7.
     */
    private static final Comparator<Runnable> LIFO = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            if(lhs instanceof PriorityRunnable && rhs instanceof PriorityRunnable) {
                PriorityRunnable l = (PriorityRunnable)lhs;
                PriorityRunnable r = (PriorityRunnable)rhs;

                int result = l.priority.ordinal() - r.priority.ordinal();
                if(result == 0) result = (int)(r.SEQ - l.SEQ); //the latest one can be early started.
                return result;
            } else {
                return 0;
            }
        }
    };

    public PriorityThreadPool(boolean fifo) {
        this(CORE_POOL_SIZE, fifo);
    }

    public PriorityThreadPool(int corePoolSize, boolean fifo) {
        // 256 is only the queue's initial capacity; PriorityBlockingQueue grows as needed and
        // never rejects a task.
        this(corePoolSize, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE, fifo ? FIFO : LIFO), sThreadFactory);
    }

    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    public boolean isBusy() {
        // For the default pool, this turns true once 5 tasks are running at the same time.
        return getActiveCount() >= getCorePoolSize();
    }

    @Override
    public void execute(Runnable command) {
        // SEQ is stamped before super.execute can place the task in the queue, because the
        // comparator reads it there.
        if(command instanceof PriorityRunnable) {
            ((PriorityRunnable) command).SEQ = SEQ_SEED.getAndIncrement();
        }
        super.execute(command);
    }

    public static enum Priority {
        HIGH,
        NORMAL,
        LOW
    }

    public void putRunnable(Priority priority, Runnable command) {
        execute(new PriorityRunnable(priority, command));
    }

    static class PriorityRunnable implements Runnable {
        public final Priority priority;
        private final Runnable runnable;

        long SEQ;

        public PriorityRunnable(Priority priority, Runnable runnable) {
            // A null priority is treated as NORMAL, so the comparator never sees a null ordinal.
            this.priority = priority == null ? Priority.NORMAL : priority;
            this.runnable = runnable;
        }

        @Override
        public final void run() {
            runnable.run();
        }
    }
}

// Stand-in for the shared background executor: runs periodic housekeeping tasks on daemon threads.
package com.vmware.vcde.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundExecutorService {

   private static final int THREADS = 2;

   private final ScheduledExecutorService executor;

   public BackgroundExecutorService() {
      final AtomicInteger count = new AtomicInteger();
      final ThreadFactory threads = runnable -> {
         final Thread thread = new Thread(runnable, "background-" + count.incrementAndGet());
         thread.setDaemon(true);
         return thread;
      };
      executor = Executors.newScheduledThreadPool(THREADS, threads);
   }

   public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable task, final long initialDelay,
                                                    final long delay, final TimeUnit unit) {
      return executor.scheduleWithFixedDelay(task, initialDelay, delay, unit);
   }

   /** Stops the tasks; Spring calls it when the context closes. */
   public void shutdown() {
      executor.shutdownNow();
   }
}

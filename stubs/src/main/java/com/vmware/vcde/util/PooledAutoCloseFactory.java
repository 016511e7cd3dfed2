// Stand-in for the pool of reusable clients: a client is borrowed as an AutoCloseable whose close
// gives it back.
package com.vmware.vcde.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class PooledAutoCloseFactory<T> {

   private final Queue<T> idle = new ConcurrentLinkedQueue<>();

   /** @return a new client, made when the pool has no idle one */
   protected abstract T create() throws Exception;

   public PooledAutoClose<T> getAutoCloseable() throws Exception {
      final T client = idle.poll();
      return new PooledAutoClose<>(client != null ? client : create(), this);
   }

   public static class PooledAutoClose<T> implements AutoCloseable {
      private final T client;
      private final PooledAutoCloseFactory<T> pool;

      PooledAutoClose(final T client, final PooledAutoCloseFactory<T> pool) {
         this.client = client;
         this.pool = pool;
      }

      public T getClient() {
         return client;
      }

      /** Gives the client back to the pool. */
      @Override
      public void close() {
         pool.idle.add(client);
      }
   }
}

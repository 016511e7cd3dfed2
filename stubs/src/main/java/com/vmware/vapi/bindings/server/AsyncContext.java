// Stand-in for the remote call runtime's AsyncContext: the reply slot of one call, which records
// the result or the error that the provider sets and lets the caller wait for it.
package com.vmware.vapi.bindings.server;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncContext<T> {

   private final CompletableFuture<T> outcome = new CompletableFuture<>();

   public void setResult(final T result) {
      outcome.complete(result);
   }

   public void setError(final RuntimeException error) {
      outcome.completeExceptionally(error);
   }

   /**
    * Waits for the reply: returns the result, or throws the error that was set.
    */
   public T waitForResult(final long timeout, final TimeUnit unit)
         throws InterruptedException, TimeoutException {
      try {
         return outcome.get(timeout, unit);
      } catch (ExecutionException e) {
         throw (RuntimeException) e.getCause();
      }
   }
}

// Stand-in for a task of the management server: runs one piece of work and keeps its state,
// progress, result or error.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.CompletableFuture;

public class StandInTask implements Task {

   /** The work of a task; what it returns is the task's result. */
   @FunctionalInterface
   interface Work {
      Object run(StandInTask task) throws Exception;
   }

   private final ManagedObjectReference ref;
   private final CompletableFuture<Object> future = new CompletableFuture<>();
   private volatile TaskInfo.State state = TaskInfo.State.queued;
   private volatile Integer progress;
   private volatile Object result;
   private volatile Exception error;
   private volatile boolean cancelRequested;
   private volatile long endTime;

   StandInTask(final ManagedObjectReference ref) {
      this.ref = ref;
   }

   ManagedObjectReference getRef() {
      return ref;
   }

   CompletableFuture<Object> getFuture() {
      return future;
   }

   void run(final Work work) {
      state = TaskInfo.State.running;
      try {
         result = work.run(this);
         endTime = System.currentTimeMillis();
         state = TaskInfo.State.success;
         future.complete(result);
      } catch (Exception e) {
         error = e;
         endTime = System.currentTimeMillis();
         state = TaskInfo.State.error;
         future.completeExceptionally(e);
      }
   }

   @Override
   public TaskInfo getInfo() {
      return new TaskInfo(state, progress, result, error);
   }

   @Override
   public void cancel() {
      // This only sets a flag that the running work polls, and it raises nothing on a finished
      // task, unlike CancelTask of the vSphere API, which faults when the task has already
      // completed or cannot be canceled.
      cancelRequested = true;
   }

   boolean isCancelRequested() {
      return cancelRequested;
   }

   void setProgress(final int percent) {
      progress = percent;
   }

   boolean hasEndedBefore(final long time) {
      return endTime != 0 && endTime < time;
   }
}

package com.vmware.transfer.impl.vc;

import com.vmware.transfer.util.TransferListener;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for interacting with VC tasks.
 */
public class VcTaskUtils {
   private static final Logger logger = LoggerFactory.getLogger(VcTaskUtils.class);

   /**
    * Wait for the task provided to complete.
    *
    * @param taskMoRef
    *           moref of a task
    * @param vcHandle
    *           VC connection handle (needed to check task progress)
    * @param maxWaitSec
    *           maximum total delay to wait, before timing out
    * @param transferListener
    *           a transfer listener to notify of progress and check if transfer was cancelled
    * @return a result of a successful task
    */
   public static <T> T waitForTaskComplete(
         ManagedObjectReference taskMoRef, VcVimHandle vcHandle, int maxWaitSec, TransferListener transferListener)
         throws Exception {
      // One calculator per wait, so the delay schedule and the running total start from zero on
      // each call.
      DelayCalculator delayCalc = new DelayCalculator();
      while (true) {
         Task task = vcHandle.getInventory().getTask(taskMoRef);

         if (transferListener != null) {
            if (transferListener.hasTransferFailed()) {
               logger.debug("Requesting cancel of task moref : {} because of transferError {}.", taskMoRef,
                     transferListener.getTransferError());
               // On a failed transfer the VC task is asked to cancel and null is returned instead
               // of the task result.
               task.cancel();
               return null;
            }
            // Progress is reported only when a listener is given and VC has set a progress value.
            Integer taskProgress = task.getInfo().getProgress();
            if (taskProgress != null) {
               transferListener.onProgress(taskProgress);
            }
         }

         TaskInfo.State state = task.getInfo().getState();
         if (TaskInfo.State.error.equals(state)) {
            logger.debug("task moref : {} finished with error, status: {}.", taskMoRef, task.getInfo().getState());
            // A task in error state is rethrown with its own error, or with a generic exception
            // when VC left the error empty.
            Exception error = task.getInfo().getError();
            if (error != null) {
               throw error;
            } else {
               throw new Exception("task moref : " + taskMoRef + " finished with empty error");
            }
         }

         if (TaskInfo.State.success.equals(state)) {
            logger.debug("task moref : {} finished successfully, status: {}.", taskMoRef, task.getInfo().getState());
            @SuppressWarnings("unchecked")
            T result = (T) task.getInfo().getResult();
            return result;
         }

         try {
            // The timeout is checked against time already slept, so the last sleep can exceed the
            // limit by up to one delay, for example 15 seconds.
            if (delayCalc.totalDelay() > maxWaitSec){
               throw newTimeoutException(delayCalc.totalDelay());
            }
            int delay = delayCalc.nextDelay();
            Thread.sleep(delay * 1000);
         } catch (InterruptedException e) {
            // The interrupt flag is restored before the wait is reported as a timeout.
            Thread.currentThread().interrupt();
            throw newTimeoutException(delayCalc.totalDelay());
         }
      }
   }

   /**
    * Wait for the task provided to complete, without a time limit.
    *
    * @param taskMoRef
    *           moref of a task
    * @param vcHandle
    *           VC connection handle (needed to check task progress)
    * @return a result of a successful task
    */
   public static <T> T waitForTaskComplete(ManagedObjectReference taskMoRef, VcVimHandle vcHandle,
         TransferListener transferListener)
         throws Exception {
      // Integer.MAX_VALUE is never exceeded by the running total, so this waits until the task
      // ends or the transfer fails.
      return waitForTaskComplete(taskMoRef, vcHandle, Integer.MAX_VALUE, transferListener);
   }

   /**
    * Wait for the task provided to complete.
    *
    * @param taskMoRef
    *           moref of a task
    * @param vcHandle
    *           VC connection handle (needed to check task progress)
    * @param maxOneSecWaitIterations
    *           maximum total delay to wait, before timing out
    * @return a result of a successful task, if the task is not completed throws a {@link TimeoutException}
    */
   public static <T> T waitForTaskComplete(ManagedObjectReference taskMoRef, VcVimHandle vcHandle,
         int maxOneSecWaitIterations) throws Exception {
      // The limit is compared with total seconds slept, not with a count of polls, once delays
      // grow past 1 second.
      return waitForTaskComplete(taskMoRef, vcHandle, maxOneSecWaitIterations, null);
   }

   private static TimeoutException newTimeoutException(int waited) {
      // The count is seconds slept, which matches iterations only while the delay is still 1
      // second.
      return new TimeoutException("Task is still not complete after waiting " + waited + " iterations (approx. 1 sec each)");
   }

   /**
    * Computes increasing delays between task polls (1, then 5, then 15) and keeps their total.
    * Use it like this:
    * <pre>
    * DelayCalculator dc = new DelayCalculator();
    * while (true) {
    *   if (dc.totalDelay() > maxWait) {
    *      // ...
    *   }
    *   // ...
    *   Thread.sleep(dc.nextDelay() * 1000);
    * }
    * </pre>
    */
   static class DelayCalculator {
      private int waited = 0;

      /**
       * {@link DelayCalculator} will keep track of the total of the returned delays.
       */
      int nextDelay(){
         int delay = calcDelay();
         waited += delay;
         return delay;
      }

      int totalDelay(){
         return waited;
      }

      private int calcDelay() {
         // Thirty 1-second polls, then six 5-second polls, then 15 seconds each: totals of 30 and
         // 60 mark the switches.
         if (waited < 30) {
            return 1;
         }

         if (waited < 60) {
            return 5;
         }
         return 15;
      }
   }

}

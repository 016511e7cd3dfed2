// Stand-in for the management API's task state: progress in percent, the result of a task that
// succeeded or the error of one that failed.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Data;

@Data
public class TaskInfo {

   public enum State { queued, running, success, error }

   private final ManagedObjectReference task;
   private final State state;
   private final Integer progress;
   private final Object result;
   private final Exception error;
}

// Stand-in for the management API's task state: progress in percent, the result of a task that
// succeeded or the error of one that failed.
package com.vmware.vim.binding.vim;

import lombok.Data;

@Data
public class TaskInfo {

   public enum State { queued, running, success, error }

   private final State state;
   private final Integer progress;
   private final Object result;
   private final Exception error;
}

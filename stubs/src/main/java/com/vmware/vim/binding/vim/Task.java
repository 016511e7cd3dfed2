// Stand-in for the management API's task: a long-running operation whose state is polled.
package com.vmware.vim.binding.vim;

public interface Task {

   /** @return a snapshot of the task's state */
   TaskInfo getInfo();

   /** Asks the task to stop; a task that has already ended is left as it is. */
   void cancel();
}

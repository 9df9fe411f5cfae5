/*
 * Action that does nothing but mark itself successful and notify its task. The static helpers
 * check the parent task, then wrap a new instance in an ActionLink whose three other arguments are
 * null, for use as an empty step in that task.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;

public class NoOpAction extends Action {

   public static ActionLink constructSimpleNoOpAction(Task parentTask) {
      // Uses a share count of 1.
      return constructOptionalNoOpAction(parentTask, 1);
   }

   public static ActionLink constructOptionalNoOpAction(Task parentTask, int shares) {
      // A null parent task fails here, before any action is built.
      Assert.notNull(parentTask, "ParentTask cannot be null");

      NoOpAction newNoOp = new NoOpAction(parentTask, shares);
      ActionLink noOpLink = new ActionLink(newNoOp, null, null, null);
      return noOpLink;
   }

   public NoOpAction(Task parentTask, int shares) {
      super(parentTask, ServiceEndPoint.OTHER);
      mSharesNum = shares;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // No action done on execute
      setSuccessResult();
      // The success result is set just before this call, so the task sees a completed action when
      // notified.
      notifyTaskReady();
   }
}

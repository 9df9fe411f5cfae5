/*
 * Watches the property changes of a vCenter task tied to one host. When the task's info.state
 * reaches SUCCESS or ERROR, it reports the host's maintenance status to the subsystem. It returns
 * true only when that update has been made.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.TaskInfoState;

/**
 * Task which updates host entering maintenance mode status in vc cache.
 *
 */
public class HostTrackingTask extends VcTask {

   private String hostMoid;
   protected HostTrackingTask(final VcSubsystem25 viClient,
      final ManagedObjectReference taskRef,
      final VcTaskCompletionCallback vcTaskCb,
      final String hostMoid) {

      super(viClient, taskRef, vcTaskCb);
      // Checked after super, so a null host still fails construction.
      Assert.notNull(hostMoid, "hostMoid can not be null");
      this.hostMoid = hostMoid;
   }

   @Override
   protected boolean handleTaskChanges(final PropertyChange[] changes)
      throws CPVcSubsystemException, CPVcException {

      TaskInfoState taskInfoState = null;
      boolean taskUpdated = false;
      boolean updateInMaintenance = false;
      // Only the first non-null ASSIGN change named info.state is acted on; the break below ends
      // the loop even for non-final states.
      for (PropertyChange change : changes) {
         if ((change != null) && (change.getOp() == PropertyChangeOp.ASSIGN)
             &&  change.getName().equals("info.state")) {
            // Assumes the change value is a TaskInfoState; any other type throws
            // ClassCastException.
            taskInfoState = (TaskInfoState) change.getVal();
            if (taskInfoState.equals(TaskInfoState.SUCCESS) ||
                taskInfoState.equals(TaskInfoState.ERROR)) {

               // Example: [info.state=ERROR] passes (hostMoid, false, false) and returns true;
               // [info.progress, info.state=RUNNING] returns false with no update.
               if (taskInfoState.equals(TaskInfoState.SUCCESS)) {
                  updateInMaintenance = true;
               }

               (super.vcSubsystem).updateEnteringMaintenaceModeStatus(this.hostMoid,
                  false, updateInMaintenance);
               taskUpdated = true;
            }

            break;
         }
      }

      return taskUpdated;
   }
}

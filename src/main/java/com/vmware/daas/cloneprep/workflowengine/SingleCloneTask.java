package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProgress;
import com.vmware.daas.cloneprep.service.DiskInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;

/**
 * Base class for "single clone" based CloneTask
 */
public abstract class SingleCloneTask extends Task implements
      CloneProgressUpdateable {

   protected final String cloneUuid;

   /**
    * Constructor
    *
    * @param pRequest
    *           , service request for which this task is created
    * @param cloneUUID
    *           , can't be null
    */
   protected SingleCloneTask(Request pRequest, String cloneUUID) {
      super(pRequest);

      // The UUID is checked before it is stored, so neither the field nor the profile detail below
      // ever holds null.
      Assert.notNull(cloneUUID, "CloneUUID cannot be null");
      cloneUuid = cloneUUID;

      getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.CLONE_UUID, cloneUuid);
   }

   @Override
   public String getCloneUUID() {
      return cloneUuid;
   }

   @Override
   public int getCloneTotalShares() {
      return taskState.getTotalShares();
   }

   @Override
   public ProgressReportHandler.CloneStatus getProgressState() {
      // This base class always reports RUNNING, whatever state the task's actions are in.
      return ProgressReportHandler.CloneStatus.RUNNING;
   }

   @Override
   public CloneProgress.CloneContext getCloneContext() {
      // This base class has no clone context and always returns null.
      return null;
   }

   /**
    * Return the ProfileId of the Desktop disk specified by the provisioning disk Spec
    * for this virtual machine.
    * @return ProfileId of Desktop disk
    * @throws CPException
    */
   public String getDesktopDiskProfileId(ProvisioningDiskSpec[] cloneDiskSpecs) throws CPException {
       Assert.notNull(cloneDiskSpecs, "Provisioning Disk Spec is null");
       // Returns the profile of the first OS_PERSISTENT spec; later matches are ignored. An empty
       // array, or one with no OS disk, throws CPException.
       for (ProvisioningDiskSpec s : cloneDiskSpecs) {
           if (s.diskType == DiskInfo.DiskType.OS_PERSISTENT) {
               return s.diskProfileId;
           }
       }

       throw new CPException("Failed to find delta disk format info for OS disk");
   }
}

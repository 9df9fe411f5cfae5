/*
 * Progress source for one clone, giving the clone's identity, share total, status and context to
 * progress reporting.
 */
package com.vmware.daas.cloneprep.common.progress;

import com.vmware.daas.cloneprep.service.CloneProgress;

public interface CloneProgressUpdateable extends ProgressUpdateable {
   String getCloneUUID();
   int getCloneTotalShares();
   ProgressReportHandler.CloneStatus getProgressState();
   CloneProgress.CloneContext getCloneContext();
}

/*
 * Progress source for priming one resource, giving its context, state and share total to progress
 * reporting.
 */
package com.vmware.daas.cloneprep.common.progress;

import com.vmware.daas.cloneprep.service.PrimeResourcesProgress;

public interface PrimeResourceProgressUpdateable extends ProgressUpdateable {
   PrimeResourcesProgress.ResourceContext getResourceContext();
   PrimeResourcesProgress.ResourceProgressState getProgressState();
   int getTotalShares();
}

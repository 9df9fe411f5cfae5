package com.solbevo.daas.cloneprep.common.progress;

import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;

/**
 * Progress source for a primed resource, exposing its context, state and total shares.
 */
public interface PrimeResourceProgressUpdateable extends ProgressUpdateable {
   PrimeResourcesProgress.ResourceContext getResourceContext();
   PrimeResourcesProgress.ResourceProgressState getProgressState();
   int getTotalShares();
}

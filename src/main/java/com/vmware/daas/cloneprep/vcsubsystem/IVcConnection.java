package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.IVcCache;

/**
 * A connection to VC, combining the VC subsystem and cache interfaces.
 */

public interface IVcConnection
                extends IVcSubsystem, IVcCache {

   /**
    * Get the subsystem for this connection
    *
    * @return IVcSubsystem
    */
   IVcSubsystem getVcSubsystem();

   /**
    * Whether this connection is simulated
    */
   boolean isSimulated();

}

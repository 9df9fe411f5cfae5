package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.cache.IVcCache;

/**
 * Wrapper interface around IVcSubsystem and IVcCache providing a
 * connection to Vcenter
 */
public interface IVcConnection extends IVcSubsystem, IVcCache {

   /**
    * Returns the underlying subsystem, even though this connection itself also implements
    * IVcSubsystem.
    */
   IVcSubsystem getVcSubsystem();

   /**
    * Checks if the connection is a simulated connection
    * @return true if the connection is simulated
    */
   boolean isSimulated();
}

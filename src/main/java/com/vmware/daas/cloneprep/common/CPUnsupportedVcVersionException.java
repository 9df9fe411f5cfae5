/*
 * Unsupported-version failure built from two Version objects, with the message that
 * CPUnsupportedVersionException builds.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.vimclient.Version;

public class CPUnsupportedVcVersionException extends CPUnsupportedVersionException {
   private static final long serialVersionUID = 1L;

   public CPUnsupportedVcVersionException(final Version minSupportedVersion, final Version currentVersion) {
      super(minSupportedVersion, currentVersion);
   }
}

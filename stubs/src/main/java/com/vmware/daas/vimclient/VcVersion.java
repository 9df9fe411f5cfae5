// Stand-in for the VC client library's server version (no registry serves it): written from its callers.
package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;

/**
 * Version of a VC server, taken from its about info.
 */
public class VcVersion extends Version {

   public VcVersion(int major, int minor, int update) {
      super(major, minor, update);
   }

   public VcVersion(String inputVersion, String inputApiVersion) {
      super(inputVersion, inputApiVersion);
   }

   @Override
   public String toString() {
      return "VC Version: " + version + ", VC API Version: " + apiVersion;
   }

   @Override
   public void validateVersionSupport() throws CPUnsupportedVersionException {
      try {
         super.validateVersionSupport();
      } catch (CPUnsupportedVersionException ex) {
         throw new CPUnsupportedVcVersionException(Version.MIN_VERSION, this);
      }
   }
}

/*
 * ESX host version built on the shared Version class. toString labels both values as host values,
 * and validateVersionSupport rethrows the base class's unsupported-version failure as a
 * host-specific exception carrying Version.MIN_VERSION and this version.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPUnsupportedHostVersionException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;
import com.vmware.daas.vimclient.Version;

/**
 * This class encapsulates ESX Host version information and helper utilities
 */
public class HostVersion extends Version {

   public HostVersion(int major, int minor, int update) {
      super(major, minor, update);
   }

   public HostVersion(String hostVersion) {
      // With a single string, the same value serves as both version and API version.
      this(hostVersion, hostVersion);
   }

   public HostVersion(String inputVersion, String inputApiVersion) {
      super(inputVersion, inputApiVersion);
   }

   @Override
   public String toString() {
      return "Host Version: "
            + version
            + ", Host API Version: "
            + apiVersion;
   }

   @Override
   public void validateVersionSupport() throws CPUnsupportedVersionException {
      try {
         super.validateVersionSupport();
      } catch (CPUnsupportedVersionException ex) {
         throw new CPUnsupportedHostVersionException(
               Version.MIN_VERSION, this);
      }
   }
}

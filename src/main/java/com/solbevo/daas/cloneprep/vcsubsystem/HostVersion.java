package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.common.CPUnsupportedHostVersionException;
import com.solbevo.daas.cloneprep.common.CPUnsupportedVersionException;
import com.solbevo.daas.vimclient.Version;

/**
 * Class that manages the host version.
 *
 */
public class HostVersion extends Version {

   /**
    * Constructor.
    *
    * @param majorVersionNumber major version number.
    * @param minorVersionNumber minor version number.
    * @param updateVersionNumber update version number.
    */
   public HostVersion( final int majorVersionNumber,
      final int minorVersionNumber, final int updateVersionNumber) {

      super(majorVersionNumber, minorVersionNumber, updateVersionNumber);
   }

   /**
    * Constructor.
    * @param version Host version, also used as the API version
    */
   public HostVersion(final String version) {
      // The same string is used as both the host version and the API version.
      this(version, version);
   }

   /**
    * Constructor.
    * @param version Host version
    * @param apiVersion Host API version
    */
   public HostVersion(final String version, final String apiVersion) {
      super(version, apiVersion);
   }

   /** {@inheritDoc} */
   @Override public String toString() {

      // Reports both strings, since they can differ when the two-argument constructor is used.
      return "Host Version: " + version
         + ", Host API Version: " + apiVersion;
   }

   /** {@inheritDoc} */
   @Override
   public void validateVersionSupport() throws CPUnsupportedVersionException  {

      try {

         // Any failure from the base check is replaced by the host-specific exception, which
         // carries MIN_VERSION and this host. The original exception is not chained.
         super.validateVersionSupport();

      } catch (CPUnsupportedVersionException ex) {

         throw new CPUnsupportedHostVersionException(MIN_VERSION,
            this);
      }
   }
}

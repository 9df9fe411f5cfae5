/*
 * Checked exception whose message names the current version and the minimum supported one.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.vimclient.Version;

/**
 * The peer runs a version older than the oldest one supported.
 */
public class CPUnsupportedVersionException extends CPException {
   private static final long serialVersionUID = 1L;

   public CPUnsupportedVersionException(final String minSupportedVersion, final String currentVersion) {
      super("Version " + currentVersion + " is not supported. The minimum supported version is "
            + minSupportedVersion);
   }

   public CPUnsupportedVersionException(final Version minSupportedVersion, final Version currentVersion) {
      // String.valueOf turns a null Version into the text "null" instead of failing.
      this(String.valueOf(minSupportedVersion), String.valueOf(currentVersion));
   }
}

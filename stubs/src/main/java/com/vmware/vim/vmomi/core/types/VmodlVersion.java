// Stand-in for the managed-object server framework (no registry serves it): written from its callers.
package com.vmware.vim.vmomi.core.types;

/**
 * API version a call was made in, named by its version class.
 */
public class VmodlVersion {
   private final Class<?> versionClass;

   public VmodlVersion(Class<?> versionClass) {
      this.versionClass = versionClass;
   }

   public Class<?> getVersionClass() {
      return versionClass;
   }
}

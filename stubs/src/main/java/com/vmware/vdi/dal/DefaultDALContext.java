// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal;

/**
 * A context of its own, opened and closed by the caller.
 */
public class DefaultDALContext extends DALContext implements AutoCloseable {
   private DefaultDALContext() {
      super(null);
   }

   public static DefaultDALContext get() {
      return new DefaultDALContext();
   }

   public static DefaultDALContext getUnpooled() {
      return new DefaultDALContext();
   }

   @Override
   public void close() {
   }
}

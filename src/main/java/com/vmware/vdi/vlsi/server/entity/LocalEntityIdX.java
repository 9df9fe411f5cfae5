/*
 * Base id for objects local to the broker. hasClusterId is fixed to true, and the cluster id is
 * the broker GUID. That GUID is read once from the CN=Common configuration object under the global
 * configuration base DN. It is then cached in a static field shared by every instance and
 * subclass. The constructors only pass their arguments on to EntityIdX.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.CommonConfiguration;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;

import java.util.List;

/**
 * Common base class for IdX class for objects that are local to the broker.
 */
public abstract class LocalEntityIdX extends EntityIdX {
   private static final Logger log = Logger.getLogger(LocalEntityIdX.class);

   private static final long serialVersionUID = 1L;

   protected LocalEntityIdX() {
      super();
   }
   
   protected LocalEntityIdX(List<String> typeHierarchy) {
      super(typeHierarchy);
   }
   
   protected LocalEntityIdX(List<String> typeHierarchy, String internalId) {
      super(typeHierarchy, internalId);
   }
   
   protected LocalEntityIdX(String internalId) {
      super(internalId);
   }

   protected LocalEntityIdX(EntityId id) {
      super(id);
   }

   /** Really, const true as all objects directly known to the broker are local to the broker. */
   @Override
   protected final boolean hasClusterId() {
      return true;
   }
   /**
    * This is final, so every local id reports the same cached GUID obtained through
    * getClusterGuid.
    */
   @Override
   protected final String getClusterId() {
      return getClusterGuid();
   }
   
   /** Returns the broker guid for the cluster to which the local broker belongs */
   private static volatile String clusterGuid = null;
   /**
    * Double-checked locking: the unsynchronized read of the volatile field serves the cached
    * value. The second null check inside the lock keeps two threads from both querying the
    * directory.
    */
   public static String getClusterGuid() {
      if (clusterGuid != null) {
         return clusterGuid;
      }
      synchronized (LocalEntityIdX.class) {
         if (clusterGuid == null) {
            VDIContext ctx = null;
            try {
               ctx = VDIContext.getDefaultContext();
                     CommonConfiguration cfg = 
                        (CommonConfiguration)ADAMCommonConfigManager.Factory.getInstance().
                           getByDN(ctx, "CN=Common," + ctx.getGlobalConfigurationBaseDN()
                                 );
                     clusterGuid = cfg.getBrokerGUID();
            } catch (LinkageError e) {
               clusterGuid = "null";
            } catch (ADAMServerException ase) {
               throw new RuntimeException("Failed to determine local cluster GUID", ase);
            } finally {
               // Runs on every path; ctx is still null here if getDefaultContext itself threw.
               VDIContext.release(ctx);
            }
            if (log.isDebugEnabled()) {
               log.debug("Determined local cluster GUID to be " + clusterGuid);
            }
         }
      }
      
      return clusterGuid;
   }
}

/*
 * Binds ServerUtil to the info and spec types of InstantCloneEngineDomainAdministrator, one nested
 * subclass each. Both constructors take no arguments and pass the matching class literal to the
 * superclass, which gives it at run time the type that its erased generic parameter stands for.
 * Neither subclass adds fields or methods.
 */
package com.vmware.vdi.vlsi.server.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.InstantCloneEngineDomainAdministrator;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the InstantCloneEngineDomainAdministrator data objects onto the directory through their entity definitions.
 */
public class InstantCloneEngineDomainAdministratorUtil {
   public static class InstantCloneEngineDomainAdministratorInfoUtil extends ServerUtil<InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorInfo> {
      public InstantCloneEngineDomainAdministratorInfoUtil() {
         super(InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorInfo.class);
      }
   }

   public static class InstantCloneEngineDomainAdministratorSpecUtil extends ServerUtil<InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorSpec> {
      public InstantCloneEngineDomainAdministratorSpecUtil() {
         super(InstantCloneEngineDomainAdministrator.InstantCloneEngineDomainAdministratorSpec.class);
      }
   }
}

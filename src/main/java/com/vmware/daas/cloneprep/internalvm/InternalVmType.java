/*
 * Kinds of internal VM, each with its name prefix. Three prefixes are read from Util when the enum
 * loads, and RESYNC_SURROGATE uses a fixed prefix.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.common.util.Util;

/**
 * The kinds of internal VMs the service keeps, each named with its own prefix.
 */
public enum InternalVmType {
   INTERNAL_TEMPLATE(Util.getInternalTemplatePrefix()),
   PARENT(Util.getParentVmPrefix()),
   REPLICA(Util.getReplicaVmPrefix()),
   RESYNC_SURROGATE("cp-resync-");

   private final String prefix;

   InternalVmType(final String prefix) {
      this.prefix = prefix;
   }

   public String getPrefix() {
      return prefix;
   }
}

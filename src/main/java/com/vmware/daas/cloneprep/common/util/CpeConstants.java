/*
 * Fixed names for provisioned VMs: the base snapshot, the internal, pool and resync VM containers,
 * and the internal template computer-name prefix.
 */
package com.vmware.daas.cloneprep.common.util;

public class CpeConstants {
   public static final String CPE_VM_SNAPSHOT_NAME = "Horizon-base-snapshot";
   public static final String CPE_CONTAINER_NAME_FOR_INTERNAL_VM = "InternalVMs";
   public static final String CPE_CONTAINER_NAME_FOR_POOL_VM = "PoolVMs";
   public static final String CPE_CONTAINER_NAME_FOR_RESYNC_VM = "ResyncVMs";
   /**
    * Its three characters count toward the 15-character computer name limit in
    * generateComputerAccountName.
    */
   public static final String INTERNAL_TEMPLATE_COMPUTER_NAME_PREFIX = "it-";
   /**
    * Number of pool name characters kept in generated computer names.
    */
   public static final int POOL_NAME_PREFIX_LEN = 4;
}

/*
 * Selects datastores by moid on one VC connection.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class InventoryDatastoreSpec {
   public VcConfig.VcConnectionSpec vcConnSpec;
   public List<String> vcDatastoreMoids;
}

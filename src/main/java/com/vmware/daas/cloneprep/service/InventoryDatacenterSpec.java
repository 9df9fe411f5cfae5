/*
 * Selects datacenters by moid on one VC connection.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class InventoryDatacenterSpec {
   public VcConfig.VcConnectionSpec vcConnSpec;
   public List<String> vcDatacenterMoids;
}

/*
 * Selects virtual machines by moid on one VC connection.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class InventoryVmSpec {
   public VcConfig.VcConnectionSpec vcConnSpec;
   public List<String> vcVmMoids;
}

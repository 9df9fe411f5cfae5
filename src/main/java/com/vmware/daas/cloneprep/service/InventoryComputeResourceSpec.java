/*
 * Selects compute resources by moid on one VC connection.
 */
package com.vmware.daas.cloneprep.service;

import java.util.List;

public class InventoryComputeResourceSpec {
   public List<String> vcComputeResourceMoids;
   public VcConfig.VcConnectionSpec vcConnSpec;
}

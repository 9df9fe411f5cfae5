/*
 * Names only the VC connection; every VcInventory query takes it as its first argument.
 */
package com.vmware.daas.cloneprep.service;

public class InventoryRootSpec {
   public VcConfig.VcConnectionSpec vcConnSpec;
}

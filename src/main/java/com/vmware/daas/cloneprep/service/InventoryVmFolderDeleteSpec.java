/*
 * Identifies the VM folder to delete by moid on one VC connection.
 */
package com.vmware.daas.cloneprep.service;

public class InventoryVmFolderDeleteSpec {
   public String folderMoid;
   public VcConfig.VcConnectionSpec vcConnSpec;
}

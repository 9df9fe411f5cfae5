/*
 * Names a new VM folder and the parent folder moid to create it under.
 */
package com.vmware.daas.cloneprep.service;

public class InventoryVmFolderCreateSpec {
   public String folderName;
   public String parentFolderMoid;
   public VcConfig.VcConnectionSpec vcConnSpec;
}

/*
 * Placement and connection fields shared by the provisioning and resync specs: compute, folder,
 * storage, smart settings and VC connection.
 */
package com.vmware.daas.cloneprep.service;

public class CloneSpec {
   public ResourceInfo.ComputeSpec computeSpec;
   public String folderMoid;
   public String folderName;
   public SmartSpec smartSpec;
   public ResourceInfo.StorageSpec storageSpec;
   public VcConfig.VcConnectionSpec vcConnSpec;
}

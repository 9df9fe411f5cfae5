/*
 * Identity shared by the per-clone entries: name, UUID, guest computer name and advanced config.
 */
package com.vmware.daas.cloneprep.service;

public class SingleCloneSpec {
   public AdvancedConfigurationSpec advConfig;
   public String cloneName;
   public String cloneUUID;
   public String guestComputerName;
}

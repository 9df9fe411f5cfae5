/*
 * One clone's identifiers with its customization and power state as strings.
 */
package com.vmware.daas.cloneprep.service;

public class CloneInfo {
   public String cloneUUID;
   public String customizationState;
   public String instanceUUID;
   public String moid;
   public String name;
   public String powerState;
}

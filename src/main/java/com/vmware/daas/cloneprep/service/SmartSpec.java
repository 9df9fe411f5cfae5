/*
 * Pool size and provisioning scheme, stored in CloneSpec.smartSpec.
 */
package com.vmware.daas.cloneprep.service;

public class SmartSpec {
   public int poolSize;
   public ProvisioningScheme provisioningScheme;
}

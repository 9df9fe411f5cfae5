/*
 * Reports fixed capabilities for one provider. There is no prime-to-template step, snapshot names
 * must be unique, VMs are held as key-value items, and templates have no container type.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.vmware.daas.cloneprep.service.TemplateSpec;

public class NutanixProviderCapabilities implements IProviderCapabilities {

   @Override
   public boolean isPrimeToTemplate() {
      return false;
   }
   
   @Override
   public boolean isUniqueSnapshotNameRequired() {
      return true;
   }
   
   @Override
   public TemplateSpec.VmContainerType getSupportedVmContainerType() {
      return TemplateSpec.VmContainerType.KEY_VALUE_ITEM;
   }
   
   @Override
   public TemplateSpec.VmContainerType getSupportedTemplateContainerType() {
      return TemplateSpec.VmContainerType.NONE;
   }
}

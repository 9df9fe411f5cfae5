/*
 * Request to delete clones. It carries both provider and vCenter connection specs, AD and guest
 * customization settings, and a persistent-disk action.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

public class CloneDeleteSpec {
   public AdConfig.AdConnectionSpec adConnSpec;
   public String[] cloneNames;
   public String[] cloneUUIDs;
   public PersistentDiskActionSpec diskActionSpec;
   public String[] guestComputerNames;
   public GuestCustomizationSpec guestCustSpec;
   /**
    * A primitive boolean, so it is false unless a caller sets it.
    */
   public boolean preserveAdAccount;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public SingleCloneSpec[] singleCloneSpecs;
   public TemplateSpec templateSpec;
   public VcConfig.VcConnectionSpec vcConnSpec;
}

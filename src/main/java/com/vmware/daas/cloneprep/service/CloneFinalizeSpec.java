/*
 * Request to finalize clones, with per-clone specs, the master VM and resource pool, AD, guest
 * customization, and both connection kinds.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

public class CloneFinalizeSpec {
   /**
    * A primitive boolean, so it is false unless a caller sets it.
    */
   public boolean activate;
   public AdConfig.AdConnectionSpec adConnSpec;
   public GuestCustomizationSpec guestCustSpec;
   public SourceTemplateSpec masterVmSpec;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public String rpMoid;
   public SingleCloneFinalizeSpec[] singleCloneSpecs;
   public TemplateSpec templateSpec;
   public VcConfig.VcConnectionSpec vcConnSpec;
}

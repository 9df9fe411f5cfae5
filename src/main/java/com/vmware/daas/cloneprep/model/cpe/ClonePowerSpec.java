/*
 * Public-field request for a power action: the target clones by name, UUID or per-clone spec, plus
 * the provider connection and template.
 */
package com.vmware.daas.cloneprep.model.cpe;

import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;

public class ClonePowerSpec {
   public String[] cloneNames;
   public String[] cloneUUIDs;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public SingleCloneSpec[] singleCloneSpecs;
   public TemplateSpec templateSpec;
}

/*
 * Public-field request to refresh clones, named by name or UUID, with a snapshot id, the template,
 * and both the AD and provider connections.
 */
package com.vmware.daas.cloneprep.model.cpe;

import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.TemplateSpec;

public class CloneRefreshSpec {
   public AdConfig.AdConnectionSpec adSpec;
   public String[] cloneNames;
   public String[] cloneUUIDs;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public String snapshotId;
   public TemplateSpec templateSpec;
}

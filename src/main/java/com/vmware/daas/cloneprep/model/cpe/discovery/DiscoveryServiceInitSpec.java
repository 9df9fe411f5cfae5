/*
 * Input to ProviderDiscovery.initialize: a client UUID and the provider connection.
 */
package com.vmware.daas.cloneprep.model.cpe.discovery;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

public class DiscoveryServiceInitSpec {
   public String clientUUID;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
}

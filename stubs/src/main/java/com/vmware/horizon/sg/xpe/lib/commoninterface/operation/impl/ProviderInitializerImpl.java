// Stand-in for the cloud-driver library type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.lib.commoninterface.operation.impl;

import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderAccessNutanix;
import com.vmware.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.vmware.horizon.sg.xpe.lib.commoninterface.ProviderInitializer;
import com.vmware.horizon.sg.xpe.lib.model.NutanixApiVersion;

import javax.net.ssl.X509TrustManager;

/** Registers the interface factory of the provider at the access URL. */
public class ProviderInitializerImpl implements ProviderInitializer<ProviderAccessNutanix> {
   @Override
   public void init(ProviderAccessNutanix providerAccess, X509TrustManager trustManager) {
      init(providerAccess, trustManager, NutanixApiVersion.V3);
   }

   @Override
   public void init(ProviderAccessNutanix providerAccess, X509TrustManager trustManager, NutanixApiVersion apiVersion) {
      if (providerAccess.getUrl() == null || providerAccess.getUrl().isEmpty()) {
         throw new IllegalArgumentException("Provider URL is required");
      }
      if (providerAccess.getUsername() == null || providerAccess.getUsername().isEmpty()) {
         throw new IllegalArgumentException("Provider user name is required");
      }
      NutanixInterfaceFactory.register(providerAccess.getUrl(), apiVersion);
   }
}

// Stand-in for the cloud-driver library type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.lib.commoninterface;

import com.vmware.horizon.sg.xpe.lib.model.NutanixApiVersion;

import javax.net.ssl.X509TrustManager;

/** Connects the library to a provider, before its interface factory is looked up. */
public interface ProviderInitializer<T> {
   void init(T providerAccess, X509TrustManager trustManager);

   void init(T providerAccess, X509TrustManager trustManager, NutanixApiVersion apiVersion);
}

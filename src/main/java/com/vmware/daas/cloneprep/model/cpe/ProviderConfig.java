/*
 * Groups the provider connection types. ProviderConnectionId names the endpoint, the user and a
 * uuid. ProviderConnectionSpec adds the password, provider type, feature settings and TLS
 * certificate checks.
 */
package com.vmware.daas.cloneprep.model.cpe;

import com.vmware.daas.cloneprep.service.ComputePolicy;
import java.math.BigInteger;
import java.util.Set;
import javax.net.ssl.X509TrustManager;

public class ProviderConfig {
   public static class ProviderConnectionId {
      public String urlEndPoint;
      public String userName;
      public String uuid;
   }
   public static class ProviderConnectionSpec {
      public Set<ComputePolicy> computePolicies;
      public BigInteger featureSet;
      /**
       * Boxed Boolean fields can be null, which is distinct from false, and unboxing a null throws
       * NullPointerException.
       */
      public Boolean instantCloneDebugEnabled;
      public Boolean parentsDisabled;
      public String password;
      public String providerApiVersion;
      public String providerClientName;
      public ProviderConfig.ProviderConnectionId providerConnId;
      public ProviderType providerType;
      public String sslCertThumbprint;
      /**
       * Names the algorithm that goes with sslCertThumbprint, so the two are read together.
       */
      public String sslCertThumbprintAlgo;
      public X509TrustManager x509TrustManager;
   }
}

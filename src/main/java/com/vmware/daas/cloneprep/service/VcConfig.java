/*
 * Connection settings for one VC: endpoint, user, password and expected certificate thumbprint. It
 * also holds the feature mask and compute policies that Feature.isSupported and
 * ComputePolicy.isEnabled read.
 */
package com.vmware.daas.cloneprep.service;

import java.math.BigInteger;
import java.util.Set;

public class VcConfig {
   public static class VcConnectionId {
      public String urlEndPoint;
      public String userName;
   }
   public static class VcConnectionSpec {
      /**
       * A Boolean wrapper, so this flag and parentsDisabled may be null, unlike the primitive
       * flags in the specs.
       */
      public Boolean instantCloneDebugEnabled;
      public Set<ComputePolicy> computePolicies;
      public BigInteger featureSet;
      public Boolean parentsDisabled;
      public String password;
      public String sslCertThumbprint;
      public String sslCertThumbprintAlgo;
      public VcConnectionId vcConnId;
   }
}

/*
 * isEnabled reports true only for a non-null, non-empty policy set; null and empty sets both read
 * as disabled.
 */
package com.vmware.daas.cloneprep.service;

import java.util.Set;

/**
 * Compute policies a VC connection may have turned on.
 */
public enum ComputePolicy {
   ;

   public static boolean isEnabled(final Set<ComputePolicy> computePolicies) {
      return computePolicies != null && !computePolicies.isEmpty();
   }
}

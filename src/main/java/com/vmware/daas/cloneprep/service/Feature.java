/*
 * isSupported tests the bit at ordinal(), so CBRC is bit 0 and SPBM_RW is bit 8; reordering or
 * inserting constants changes which bit each feature reads.
 */
package com.vmware.daas.cloneprep.service;

import java.math.BigInteger;

/**
 * Features a VC deployment may offer. A deployment's feature set is a bit mask in which bit n
 * stands for the feature of ordinal n.
 */
public enum Feature {
   CBRC,
   COMPUTE_POLICY,
   CREATE_IN_DC_ROOT_FOLDER,
   DISABLE_METHODS,
   EDRS,
   MODE_A,
   SKIP_KMSERVER_VERIFICATION,
   SPACE_RECLAMATION,
   SPBM_RW;

   public boolean isSupported(final BigInteger featureSet) {
      // A null mask makes every feature unsupported. For example, mask 5 (binary 101) supports
      // CBRC and CREATE_IN_DC_ROOT_FOLDER.
      return featureSet != null && featureSet.testBit(ordinal());
   }
}

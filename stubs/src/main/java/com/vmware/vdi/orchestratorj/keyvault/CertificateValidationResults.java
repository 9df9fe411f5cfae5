// Stand-in for the product's key vault (no registry serves it): certificate checks with the JDK PKIX validator, written from its callers.
package com.vmware.vdi.orchestratorj.keyvault;

import java.util.List;

public class CertificateValidationResults {
   private final boolean valid;
   private final boolean selfSigned;
   private final boolean expired;
   private final String validationResult;
   private final List<String> endEntityInvalidReasons;
   private final List<String> chainInvalidReasons;
   private final String strongCryptoValidationError;

   public CertificateValidationResults(boolean valid, boolean selfSigned, boolean expired, String validationResult,
         List<String> endEntityInvalidReasons, List<String> chainInvalidReasons, String strongCryptoValidationError) {
      this.valid = valid;
      this.selfSigned = selfSigned;
      this.expired = expired;
      this.validationResult = validationResult;
      this.endEntityInvalidReasons = endEntityInvalidReasons;
      this.chainInvalidReasons = chainInvalidReasons;
      this.strongCryptoValidationError = strongCryptoValidationError;
   }

   public boolean isValid() {
      return valid;
   }

   public boolean isSelfSigned() {
      return selfSigned;
   }

   public boolean isExpired() {
      return expired;
   }

   public String getValidationResult() {
      return validationResult;
   }

   public List<String> getEndEntityInvalidReasons() {
      return endEntityInvalidReasons;
   }

   public List<String> getChainInvalidReasons() {
      return chainInvalidReasons;
   }

   public String getStrongCryptoValidationError() {
      return strongCryptoValidationError;
   }
}

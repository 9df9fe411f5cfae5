// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

/** A certificate thumbprint and the digest it was made with. */
public class Thumbprint {

   public enum Algorithm {
      SHA_1("SHA-1"), SHA_256("SHA-256"), SHA_384("SHA-384"), SHA_512("SHA-512");

      public final String digest;

      Algorithm(String digest) {
         this.digest = digest;
      }
   }

   private final Algorithm algorithm;
   private final String thumbprint;

   public Thumbprint(Algorithm algorithm, String thumbprint) {
      this.algorithm = algorithm;
      this.thumbprint = thumbprint;
   }

   public Algorithm getAlgorithm() {
      return algorithm;
   }

   public String getThumbprint() {
      return thumbprint;
   }
}

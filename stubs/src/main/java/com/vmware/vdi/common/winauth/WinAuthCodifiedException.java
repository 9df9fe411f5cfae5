// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

/**
 * A sign-in failure with the code and domain the domain controller reported.
 */
public class WinAuthCodifiedException extends WinAuthException {
   private final int code;
   private final String domainSid;
   private final String netbiosDomainName;
   private final String dnsDomainName;

   public WinAuthCodifiedException(String message, int code, String domainSid, String netbiosDomainName,
         String dnsDomainName) {
      super(message);
      this.code = code;
      this.domainSid = domainSid;
      this.netbiosDomainName = netbiosDomainName;
      this.dnsDomainName = dnsDomainName;
   }

   public int getCode() {
      return code;
   }

   public String getDomainSid() {
      return domainSid;
   }

   public String getNetbiosDomainName() {
      return netbiosDomainName;
   }

   public String getDnsDomainName() {
      return dnsDomainName;
   }

   public boolean isDomainException() {
      return netbiosDomainName != null || dnsDomainName != null;
   }
}

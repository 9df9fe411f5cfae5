// Stand-in for the product's admin single sign-on library (no registry serves it): real RS256 tokens with the JDK, written from its callers.
package com.vmware.vdi.sso.service.adminSSOImpl;

/** Settings of the tokens the pod issues. */
public class JwtConfig {
   private static final int ACCESS_TOKEN_VALIDITY_MINUTES = 30;

   public static int getAccessTokenValidityTime() {
      return ACCESS_TOKEN_VALIDITY_MINUTES;
   }

   public static String getJwtClaimSid() {
      return "sid";
   }

   public static String getJwtClaimUser() {
      return "sub";
   }
}

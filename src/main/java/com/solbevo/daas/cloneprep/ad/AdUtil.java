/*
 * Static helpers that turn a full LDAP DN into its part below a base DN and build a user@REALM
 * principal from connection settings, alongside shared description and connection-spec constants.
 */
package com.solbevo.daas.cloneprep.ad;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;

public class AdUtil {
   
   private static final CPLogger logger = new CPLogger(AdUtil.class);
   public static final String CREATE_AD_DESCRIPTION_IC = "Account created for Horizon Instant Clone.";
   public static final String CREATE_AD_DESCRIPTION_FC = "Account created for Full Clone virtual machine by Horizon Server.";
   public static final AdConfig.AdConnectionSpec UNKNOWN_AD_ACCT_SPEC = new AdConfig.AdConnectionSpec();
   public static final AdConfig.AdConnectionSpec UNMANAGED_AD_ACCT_SPEC = new AdConfig.AdConnectionSpec();
   
   /**
    * Returns dn relative to baseDn, or an empty string when dn is not strictly below it or cannot
    * be parsed; e.g. dn "CN=pc1,OU=vms,DC=corp,DC=local" with base "DC=corp,DC=local" gives 4-2=2
    * and returns "CN=pc1,OU=vms".
    */
   public static String dnToRdn(String dn, String baseDn) {
      String result = "";
         try {
            DN parsedDn = new DN(dn);
            DN parsedBaseDn = new DN(baseDn);
            // The true flag counts an equal DN as a descendant; that case is caught by the count
            // check below.
            if (parsedDn.isDescendantOf(parsedBaseDn, true)) {
               int count = parsedDn.getRDNs().length - parsedBaseDn.getRDNs().length;
               if (count > 0) {
                  RDN[] rdns = new RDN[count];
                  // RDNs are ordered most specific first, so the leading count entries are exactly
                  // those below the base.
                  System.arraycopy(parsedDn.getRDNs(), 0, rdns, 0, count);
                  result = new DN(rdns).toString();
               } else {
                  logger.warn("dnToRdn, {} and {} are equal", dn, baseDn);
               }
            } else {
               logger.warn("dnToRdn, {} is not a descendant of {}", dn, baseDn);
            }
         } catch (Exception e) {
            // Parse failures are only logged; the caller receives the empty string.
            logger.error("dnToRdn, caught exception processing dn: {}, baseDn: {}, message: {}", dn, baseDn, e.getMessage());
         }
      return result;
   }
   
   public static String getQualifiedDomainUserName(AdConfig.AdConnectionId adConnId) {
      String primary = adConnId.userName;
      String realm = adConnId.fqdn;
      if (primary.contains("@")) {
         String[] toks = primary.split("@");
         primary = toks[0];
         realm = toks[1]; 
      }
       return String.format("%s@%s" , primary , realm.toUpperCase());
   }

}

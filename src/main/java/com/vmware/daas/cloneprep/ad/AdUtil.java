package com.vmware.daas.cloneprep.ad;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionId;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;

public class AdUtil {

   private static final CPLogger logger = new CPLogger(AdUtil.class);

   public static final String CREATE_AD_DESCRIPTION_IC = "Account created for VMware Instant Clone.";
   public static final String CREATE_AD_DESCRIPTION_FC = "Account created for Full Clone virtual machine by VMware Horizon Server.";

   /**
    * Two separate instances with default fields, so they can be told apart by reference.
    */
   public final static AdConnectionSpec UNKNOWN_AD_ACCT_SPEC;
   public final static AdConnectionSpec UNMANAGED_AD_ACCT_SPEC;
   
   static {
      UNKNOWN_AD_ACCT_SPEC = new AdConnectionSpec();
      UNMANAGED_AD_ACCT_SPEC = new AdConnectionSpec();
   }

   /**
    * Returns the part of dn below baseDn, or an empty string when dn is not a
    * strict descendant of baseDn or cannot be parsed.
    */
   public static String dnToRdn(String dn, String baseDn) {
      String result = "";
      try {
         DN parsedDn = new DN(dn);
         DN parsedBaseDn = new DN(baseDn);
         // Passing true also accepts equal DNs, which the count check below rejects. Example: dn
         // CN=PC1,OU=Desktops,DC=ex,DC=com with base DC=ex,DC=com gives count 4 - 2 = 2 and the
         // result CN=PC1,OU=Desktops.
         if (parsedDn.isDescendantOf(parsedBaseDn, true)) {
            int count = parsedDn.getRDNs().length - parsedBaseDn.getRDNs().length;
            if (count > 0) {
               RDN[] rdns = new RDN[count];
               // RDNs are ordered leaf first, so the leading count entries are the part below the
               // base.
               System.arraycopy(parsedDn.getRDNs(), 0, rdns, 0, count);
               result = new DN(rdns).toString();
            } else {
               logger.warn("dnToRdn, {} and {} are equal", dn, baseDn);
            }
         } else {
            logger.warn("dnToRdn, {} is not a descendant of {}", dn, baseDn);
         }
      } catch (Exception e) {
         logger.error("dnToRdn, caught exception processing dn: {}, baseDn: {}, message: {}",
               dn, baseDn, e.getMessage());
      }
      return result;
   }
   /**
     * Returns the user name in the form user@REALM. When the user name already
     * contains an @ sign, the realm is taken from it; otherwise the fqdn is used.
     * @param adConnId
     * @return
     */
    public static String getQualifiedDomainUserName(AdConnectionId adConnId) {
        String primary = adConnId.userName;
        String realm = adConnId.fqdn;
        if(primary.contains("@")) {
            String[] toks = primary.split("@");
            primary = toks[0];
            realm = toks[1];
        }
        return String.format("%s@%s", primary, realm.toUpperCase());
    }
}

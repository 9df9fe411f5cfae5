// Stand-in for the domain directory service (sign-in and user lookup host, not rebuilt): written from its callers.
package com.vmware.vdi.adamwrapper.ad;

import com.desktone.directory.model.AdDomainAccount;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The domains configured without a trust, with their service accounts. Temporary domains are
 * added while one is being checked and removed after.
 */
public class LdapAdDomainConfig {
   private static final LdapAdDomainConfig INSTANCE = new LdapAdDomainConfig();

   public static LdapAdDomainConfig getInstance() {
      return INSTANCE;
   }

   public static class NoTrustDomainData {
      private final String netBiosName;
      private final String dnsName;
      private final String context;
      private final Object port;
      private final Object autoDiscovery;
      private final String preferredSite;
      private final List<String> domainControllers;

      public NoTrustDomainData(String netBiosName, String dnsName, String context, Object port, Object autoDiscovery,
                               String preferredSite, List<String> domainControllers) {
         this.netBiosName = netBiosName;
         this.dnsName = dnsName;
         this.context = context;
         this.port = port;
         this.autoDiscovery = autoDiscovery;
         this.preferredSite = preferredSite;
         this.domainControllers = domainControllers;
      }

      public String getNetBiosName() {
         return netBiosName;
      }

      public String getDnsName() {
         return dnsName;
      }
   }

   public static class NoTrustDomainAccountData {
      private final String userName;
      private final Object encryptedPassword;
      private final boolean primary;
      private final int order;

      public NoTrustDomainAccountData(String userName, Object encryptedPassword, boolean primary, int order) {
         this.userName = userName;
         this.encryptedPassword = encryptedPassword;
         this.primary = primary;
         this.order = order;
      }

      public String getUserName() {
         return userName;
      }
   }

   /** A service account that holds another user's credentials. */
   public static class SecondaryCredentialsAdDomainAccount extends AdDomainAccount {
      private final String ownerSid;

      public SecondaryCredentialsAdDomainAccount(String loginName, String status, String ownerSid) {
         super(loginName, status);
         this.ownerSid = ownerSid;
      }

      public String getOwnerSid() {
         return ownerSid;
      }
   }

   private final Map<String, NoTrustDomainData> temporary = new LinkedHashMap<String, NoTrustDomainData>();
   private final Map<String, List<NoTrustDomainAccountData>> accounts =
      new LinkedHashMap<String, List<NoTrustDomainAccountData>>();

   /** The configured domain models by DNS name (none are configured here). */
   public synchronized Map<String, Object> getDomainsByDnsName() {
      return new LinkedHashMap<String, Object>();
   }

   public synchronized boolean addTemporaryDomain(NoTrustDomainData data, List<NoTrustDomainAccountData> accountList) {
      String key = data.getNetBiosName().toUpperCase();
      if (temporary.containsKey(key)) {
         return false;
      }
      temporary.put(key, data);
      accounts.put(key, new ArrayList<NoTrustDomainAccountData>(accountList));
      return true;
   }

   public synchronized void removeTemporaryDomain(String netBiosName) {
      temporary.remove(netBiosName.toUpperCase());
      accounts.remove(netBiosName.toUpperCase());
   }

   synchronized List<NoTrustDomainData> getTemporaryDomains() {
      return new ArrayList<NoTrustDomainData>(temporary.values());
   }
}

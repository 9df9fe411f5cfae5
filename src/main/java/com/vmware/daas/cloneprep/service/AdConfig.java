/*
 * AD connection types. The id holds the domain FQDN, site, user, and arrays of DNS provider URLs
 * and domain controllers. The spec adds the password, container path and encryption method.
 */
package com.vmware.daas.cloneprep.service;

public class AdConfig {
   public static class AdConnectionId {
      public String[] dnsProviderUrl;
      public String[] domainControllers;
      public String fqdn;
      public String site;
      public String userName;
   }
   public static class AdConnectionSpec {
      public AdConfig.AdConnectionId adConnId;
      public String containerPath;
      public String encryptionMethod;
      public String password;
   }
}

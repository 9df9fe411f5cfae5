/*
 * Builds LDAP distinguished names for entries in one AD domain. The domain's DC components are
 * derived once from its FQDN, and container and entry RDNs are prefixed onto them.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig;

/**
 * AdDomain captures attributes about a domain whose AD this instance is
 * managing.
 * 
 */
public class AdDomain {

   public final static String COMPUTER_BASE_CONTAINER_RDN = "CN=Computers";

   private final String domainFqdn;
   private final String domainContainerDn;

   AdDomain(AdConfig.AdConnectionSpec adConnSpec) {
      this(adConnSpec.adConnId.fqdn);
   }

   public AdDomain(String domainFqdn) {
      this.domainFqdn = domainFqdn;
      // Each dot starts a new DC component, so "corp.example.com" gives
      // "DC=corp,DC=example,DC=com".
      this.domainContainerDn = "DC=" + this.domainFqdn.replace(".", ",DC=");
   }

   String getDomainContainerDn() {
      return domainContainerDn;
   }

   public String getContainerDn(String containerRdn) {
      return containerRdn + "," + domainContainerDn;
   }

   public String getEntryDn(String containerRdn, String entryName) {
      // For example, ("CN=Computers", "PC01") yields
      // "CN=PC01,CN=Computers,DC=corp,DC=example,DC=com".
      return  getEntryRdn(entryName) + "," + getContainerDn(containerRdn);
   }

   public String getComputerBaseContainerDn() {
      return getContainerDn(COMPUTER_BASE_CONTAINER_RDN);
   }

   private String getEntryRdn(String entryName) {
      return "CN=" + entryName;
   }

}

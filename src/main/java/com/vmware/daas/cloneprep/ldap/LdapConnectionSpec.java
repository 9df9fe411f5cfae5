package com.vmware.daas.cloneprep.ldap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The setting to perform LDAP connection for a specific LDAP server
 */
public class LdapConnectionSpec {

  /**
   * Enum type to support two types of connection: SASL and SIMPLE
   */
  public enum ConnectionType {

    SIMPLE, SASL;
  }

  public static final String DNS_PROVIDER_URL = "dns://";
  private final String domainFqdn;

  private final String[] domainControllers;
  /**
   * The only mutable field; the manager sets it after site discovery.
   */
  private String site;
  private String dnsProviderUrl;
  private final String bindPrincipal;
  private final String password;
  private final ConnectionType connectionType;

  public LdapConnectionSpec(String domainFqdn, String site, String[] domainControllers, String[] dnsProviderUrl,
      String bindPrincipal, String password, ConnectionType connectionType) {
    this.domainFqdn = domainFqdn;
    this.site = site;
    // The caller's array is kept itself, not copied.
    this.domainControllers = domainControllers;
    this.dnsProviderUrl = ArrayUtils.isEmpty(dnsProviderUrl) ? DNS_PROVIDER_URL : StringUtils.join(dnsProviderUrl, " ");
    this.bindPrincipal = bindPrincipal;
    this.password = password;
    this.connectionType = connectionType;
  }

  /**
   * Get the fully qualified domain name of this connection spec.
   */
  public String getDomainFqdn() {
    return domainFqdn;
  }

  /**
   * Get the list of domain controllers provided in this connection spec.
   *
   * @return list of domain controllers provided in this connection spec or null if none.
   */
  public String[] getDomainControllers() {
    return domainControllers;
  }

  /**
   * Check whether this connection spec uses default domain controllers.
   *
   * @return true if it uses no/default domain controllers otherwise false.
   */
  public boolean useDefaultDomainControllers() {
    return LdapConnectionContextManager.useDefaultDomainControllers(this.domainControllers);
  }

  public String getKerberosRealmName() {
    return domainFqdnToRealmName(domainFqdn);
  }

  /**
   * The Kerberos realm name of a domain is its upper-cased fully qualified domain name.
   */
  public static String domainFqdnToRealmName(String domainFqdn) {
    // Example: "corp.example.com" gives "CORP.EXAMPLE.COM". A null FQDN throws
    // NullPointerException.
    return domainFqdn.toUpperCase();
  }

  public String getSite() {
    return site;
  }

  public String getDnsProviderUrl() {
    return dnsProviderUrl;
  }

  public String getBindPrincipal() {
    return bindPrincipal;
  }

  public String getPassword() {
    return password;
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public boolean isSasl() {
    return connectionType == ConnectionType.SASL;
  }

  public void setSite(String site) {
    this.site = site;
  }
}

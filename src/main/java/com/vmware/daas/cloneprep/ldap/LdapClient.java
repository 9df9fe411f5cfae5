package com.vmware.daas.cloneprep.ldap;

/**
 * Entry point for LDAP contexts, connections and entry request objects.
 */
public interface LdapClient {
    LdapConnectionContext getLdapContext(String contextId, String bindPrincipal, String password, LdapConnectionSpec.ConnectionType connectionType)
            throws LdapException;

    /**
     * Overload that names the servers instead of bind credentials: explicit domainControllers, or
     * domain, site and DNS provider for lookup.
     */
    LdapConnectionContext getLdapContext(String contextId, String[] domainControllers, String domainFqdn,
            String[] searchBases, String site, String dnsProviderUrl, LdapConnectionSpec.ConnectionType connectionType)
            throws LdapException;

    /**
     * Get an LDAP connection for the given context
     * @return LDAP connection
     * @throws LdapException LdapException
     */
    LdapConnection getConnection(LdapConnectionContext ldapContext) throws LdapException;

    /**
     * Create a new LDAP connection for the given context
     * @return LDAP connection
     * @throws LdapException if problem creating connection
     */
    LdapConnection createConnection(LdapConnectionContext ldapContext) throws LdapException;

    LdapCreateEntryRequest getCreateEntryRequest(String dn);

    LdapModifyEntryRequest getModifyEntryRequest(String dn);

    /**
     * Shut down the LDAP client and release any resources it holds.
     */
    void shutdown();
}

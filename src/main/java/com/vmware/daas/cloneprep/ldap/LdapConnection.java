package com.vmware.daas.cloneprep.ldap;

/**
 * Base for one open directory connection. Subclasses supply the operations, and close releases the
 * connection. This class only ever sets markForDiscard; it never reads or clears it.
 */
public abstract class LdapConnection implements AutoCloseable {
    public static final String SEARCH_BASE_ROOT = "";

    /**
     * Name of the rootDSE attribute that holds the configuration partition DN. SUBNETS_RDN and
     * SITES_RDN sit beneath that partition.
     */
    public static final String CONFIGURATION_NAMING_CONTEXT = "configurationNamingContext";
    /**
     * These are partial DNs with no naming context part. Append a base before using them as a
     * search base.
     */
    public static final String SUBNETS_RDN = "CN=Subnets,CN=Sites";
    public static final String SITES_RDN = "CN=Sites";

    // to indicate "return all attributes"
    public static final String[] RETURN_ALL_ATTRS = null;

    // to indicate "return just the minimum"
    public static final String[] RETURN_MINIMUM_ATTRS = new String[] { AttributeDef.objectClass.name() };

    /**
     * Set when the connection should be discarded
     */
    protected boolean markForDiscard = false;

    /**
     * Search for all entries with attributes below the specified base Distinguished Name.
     * @param base Distinguished Name of the base entry at which to begin the search
     * @param filter filter to apply to search
     * @param filterArgs arguments to pass to filter
     * @return result of search
     * @throws com.vmware.daas.cloneprep.ldap.LdapException
     */
    public final LdapSearchResult search(String base, LdapSearchFilter filter, Object... filterArgs)
            throws LdapException {
        // Delegates with RETURN_ALL_ATTRS (null), so every attribute of each matching entry is
        // returned. filterArgs pass through unchanged as the varargs array.
        return search(base, RETURN_ALL_ATTRS, filter, filterArgs);
    }

    /**
     * Search for specified attributes of all entries below the specified base Distinguished Name.
     * @param base Distinguished Name of the base entry at which to begin the search
     * @param returnAttrs array of attributes names to return, or null to return all attributes
     * @param filter filter to apply to search
     * @param filterArgs arguments to pass to filter
     * @return result of search
     * @throws com.vmware.daas.cloneprep.ldap.LdapException
     */
    public abstract LdapSearchResult search(String base, String[] returnAttrs, LdapSearchFilter filter,
            Object... filterArgs) throws LdapException;

    /**
     * A "base" scope query returning all attributes.
     */
    public final LdapSearchResult searchBase(String base, LdapSearchFilter filter, Object... filterArgs)
            throws LdapException {
        // Base scope reads only the entry named by base itself, never its children. Passing null
        // attributes returns all of that entry's attributes.
        return searchBase(base, RETURN_ALL_ATTRS, filter, filterArgs);
    }

    /**
     * A search that uses a paged results control with the given page size.
     */
    public abstract LdapSearchResult searchByPagedControl(String base, String[] returnAttrs, LdapSearchFilter filter,
            int pageSize, Object... filterArgs) throws LdapException;

    /**
     * A "base" scope query returning the specified attributes.
     */
    public abstract LdapSearchResult searchBase(String base, String[] returnAttrs, LdapSearchFilter filter,
            Object... filterArgs) throws LdapException;

    /**
     * Search entries below the specified base Distinguished Name, with
     * specified attributes and paged search results callback.
     * @param visitor SearchResultEntryVisitor to receive search results
     * @param base Distinguished Name of the base entry at which to begin the search
     * @param returnAttrs array of attributes names to return, or null to return all attributes
     * @param filter Filter to apply to search
     * @param filterArgs arguments to pass to filter
     * @throws com.vmware.daas.cloneprep.ldap.LdapException
     */
    public abstract void searchPaged(LdapSearchResultEntryVisitor visitor, String base, String[] returnAttrs,
            LdapSearchFilter filter, Object... filterArgs) throws LdapException;

    /**
     * Retrieve the entry specified by the Distinguished Name.
     * @param dn Distinguished Name of entry
     * @return LDAP search result entry
     * @throws com.vmware.daas.cloneprep.ldap.LdapException
     */
    public abstract LdapSearchResultEntry getEntry(String dn) throws LdapException;

    /**
     * Return true if an LDAP entry with the specified Distinguished Name already exists
     *
     * @param dn
     *            Distinguished name of entry
     * @return true if the entry exists
     * @throws com.vmware.daas.cloneprep.ldap.LdapException
     */
    public abstract boolean entryExists(String dn) throws LdapException;

    /**
     * Return nothing if the entry exists. Throw LDAPException if the entry does not exist. Note the
     * LDAPException type.
     *
     * @param dn
     *            Distinguished name of entry
     * @throws com.vmware.daas.cloneprep.ldap.LdapException
     */
    public abstract void ensureEntryExists(String dn) throws LdapException;

    /**
     * Create an entry as described by the request
     *
     * @param request
     *            entry to create
     * @throws LdapException
     */
    public abstract void createEntry(LdapCreateEntryRequest request) throws LdapException;

    /**
     * Delete the entry corresponding to the Distinguished Name
     *
     * @param dn
     *            Distinguished name of entry
     * @throws LdapException
     */
    public abstract void deleteEntry(String dn) throws LdapException;

    /**
     * Modify an entry as described by the request
     *
     * @param request
     *            modification request
     * @throws LdapException
     */
    public abstract void modifyEntry(LdapModifyEntryRequest request) throws LdapException;

    /**
     * Move entry to a different Distinguished Name
     *
     * @param dn
     *            Distinguished name of entry
     * @param newDn
     *            Distinguished name to move to
     * @throws LdapException
     */
    public abstract void moveEntry(String dn, String newDn) throws LdapException;

    /**
     * Get the hostname/ipaddress of the Active Directory server that this connection
     * is connected to
     * @return hostname/ipaddress of connected AD server
     */
    public abstract String getConnectedAdController();

    /**
     * Get the configuration naming context for this connection
     * @return configuration naming context
     * @throws LdapException
     */
    public abstract String getConfigurationNameContext() throws LdapException;

    /**
     * Close the connection
     */
    @Override
    public abstract void close();

    /**
     * Marks the connection to be discarded.
     */
    public void discard() {
        // Only sets the flag and does not close anything. The connection stays open until close is
        // called, and calling discard more than once has no further effect.
        this.markForDiscard = true;
    }
}

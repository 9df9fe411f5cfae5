package com.vmware.daas.cloneprep.ldap;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.ldap.dns.DnsLookup;
import com.vmware.daas.cloneprep.ldap.dns.DnsSrvRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the spec and a server list built once at construction. The list is never rebuilt here, so
 * later DNS changes need a new context. markDefunct is one-way, since nothing here clears defunct.
 */
public abstract class LdapConnectionContext {
    private static final CPLogger logger = new CPLogger(LdapConnectionContext.class);

    private static final int DEFAULT_LDAP_PORT = 389;

    /** Unique identifier for this context */
    protected final String contextId;

    /** LDAP connection spec */
    protected final LdapConnectionSpec connSpec;

    /** Set when this context should be retired and never used again */
    protected boolean defunct;

    /** List of AD server instances, from DNS lookup or the provided domain controllers */
    protected final List<LdapServer> ldapServers;

    /** Release the resources. */
    protected abstract void destroy();

    /**
     * Server discovery runs in the constructor. A DnsException from lookup, or a
     * NumberFormatException from a bad port, aborts construction.
     */
    protected LdapConnectionContext(String contextId, LdapConnectionSpec connSpec) throws LdapException {
        this.contextId = contextId;
        this.connSpec = connSpec;

        // Explicit controllers are used only when the spec declines defaults. They are never
        // merged with DNS results.
        if (connSpec.useDefaultDomainControllers()) {
            logger.debug("Looking up domain controllers by DNS");
            this.ldapServers = this.getLdapServersByDnsLookup();
        } else {
            logger.debug("Using provided domain controllers");
            this.ldapServers = this.getLdapServersByAddreses(connSpec.getDomainControllers());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Output lists the id, defunct flag and servers only; no spec credentials are included.
        sb.append("contextId=" + contextId);
        sb.append(", defunct=" + defunct);
        sb.append(", ldapServers=");

        for (LdapServer server : ldapServers) {
            sb.append("(");
            sb.append(server.toString() + " ");
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Provides an identifier for the connection context.
     */
    public String getContextId() {
        return contextId;
    }

    /**
     * Get the connection spec
     * @return connection spec
     */
    public LdapConnectionSpec getConnectionSpec() {
        return connSpec;
    }

    /** Mark this context as defunct */
    void markDefunct() {
        defunct = true;
    }

    /** Test if defunct */
    boolean isDefunct() {
        return defunct;
    }

    /**
     * Is connection using SASL auth
     * @return SASL
     */
    public boolean isSasl() {
        return connSpec.isSasl();
    }

    /**
     * Get the connection type
     * @return connection type
     */
    public LdapConnectionSpec.ConnectionType getConnectionType() {
        return connSpec.getConnectionType();
    }

    /**
     * Get the bind principal
     * @return bind principal
     */
    public String getBindPrincipal() {
        return connSpec.getBindPrincipal();
    }

    /**
     * Get the password
     * @return password
     */
    public String getPassword() {
        return connSpec.getPassword();
    }

    /**
     * Get the list of LdapServers for this context
     * @return list of ldapServers
     */
    public List<LdapServer> getLdapServers() {
        // Returns the live list, not a copy, so changes by callers alter what this context uses.
        return ldapServers;
    }

    /**
     * Lookup the domain controllers by DNS
     */
    private List<LdapServer> getLdapServersByDnsLookup() throws LdapException.DnsException {
        List<LdapServer> ldapServers = new ArrayList<LdapServer>();

        List<DnsSrvRecord> records = DnsLookup.getInstance().lookupDomainControllers(connSpec.getDomainFqdn(),
                connSpec.getSite(), connSpec.getDnsProviderUrl());

        // convert the returned records into LdapServers
        for (DnsSrvRecord record : records) {
            // Servers keep the order DnsLookup returned; no priority or weight sorting happens
            // here.
            LdapServer server = new LdapServer(record.getAddress(), record.getPort());
            ldapServers.add(server);
        }

        return ldapServers;
    }

    /**
     * Convert the provided addresses, optionally with ":port", to a list of LdapServer objects
     */
    private List<LdapServer> getLdapServersByAddreses(String[] addresses) throws LdapException.DnsException {
        List<LdapServer> ldapServers = new ArrayList<LdapServer>();

        // convert the provided addresses into LdapServers
        for (String address : addresses) {
            String host;
            int port;
            // The last colon splits host from port: "dc1:636" gives dc1 and 636, while a bare
            // "dc1" gets port 389. An empty or non-numeric port throws NumberFormatException.
            int lastColonAt = address.lastIndexOf(':');
            if (lastColonAt == -1) {
                host = address;
                port = DEFAULT_LDAP_PORT;
            } else {
                host = address.substring(0, lastColonAt);
                port = Integer.valueOf(address.substring(lastColonAt + 1));
            }
            LdapServer server = new LdapServer(host, port);
            ldapServers.add(server);
        }

        return ldapServers;

    }

    /** Factory that produces Ldap context */
    public interface LdapConnectionContextFactory {
        /**
         * Create the ldap context.
         * @param contextId identifier for the connection context
         * @param connSpec spec for the connection
         * @return ldap context
         * @throws LdapException on error
         */
        LdapConnectionContext createLdapContext(String contextId, LdapConnectionSpec connSpec)
                throws LdapException;

        /** Name of the factory. */
        String getName();
    }
}

/*
 * Owns the single process-wide LdapClient, created lazily after the Kerberos config location is
 * read from configuration. The client resolves domains to connection contexts through a
 * ContextManager, whose DirectoryContext holds the candidate servers, optionally cut down to one.
 * Each createConnection opens a fresh UnboundID connection to the first server that accepts a bind
 * and wraps it in a DirectoryConnection. That wrapper maps search, read, add, modify, move and
 * delete calls onto the SDK and turns SDK failures into LdapException subtypes by result code.
 * Each connection belongs to its caller, who ends it with close.
 */
package com.vmware.daas.cloneprep.ldap;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.GSSAPIBindRequestProperties;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.PLAINBindRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.krb5.KerberosConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The directory access of the service: one client, speaking LDAP to the domain's controllers.
 * A SASL connection binds with Kerberos (GSSAPI) through the krb5.conf the context manager
 * writes or the one provided, and with a PLAIN stand-in where there is none; a SIMPLE one binds
 * with the principal and password.
 */
public final class LdapSubsystem {
   private static final CPLogger logger = new CPLogger(LdapSubsystem.class);

   /**
    * Page size used by searchPaged; searchByPagedControl takes its page size from the caller.
    */
   private static final int PAGE_SIZE = 500;

   /**
    * Shared by all callers; set once under the class lock and never replaced afterwards.
    */
   private static LdapClient ldapClient;

   private LdapSubsystem() {
   }

   /**
    * Calling it again does nothing. The Kerberos config location is set before the client exists,
    * so the first bind already sees it.
    */
   public static synchronized void initialize() {
      if (ldapClient == null) {
         KerberosConfig.setKerberosConfigFileLocation(
               (String) ConfigManager.getProperty(NamedConfigKey.AD_LDAP_KERBEROS_CONFIG_FILE_PATH));
         ldapClient = new DirectoryClient();
         logger.info("LDAP subsystem initialized.");
      }
   }

   /**
    * The class lock is reentrant, so calling the synchronized initialize from here does not
    * deadlock.
    */
   public static synchronized LdapClient getLdapClient() {
      if (ldapClient == null) {
         initialize();
      }
      return ldapClient;
   }

   private static final class DirectoryClient implements LdapClient {
      /**
       * One context manager per client, so shutdown destroys every context the client has handed
       * out in one step.
       */
      private final ContextManager contextManager = new ContextManager();

      @Override
      public LdapConnectionContext getLdapContext(final String domainFqdn, final String bindPrincipal,
                                                  final String password,
                                                  final LdapConnectionSpec.ConnectionType connectionType)
            throws LdapException {
         return contextManager.getLdapContext(domainFqdn, bindPrincipal, password, connectionType);
      }

      @Override
      public LdapConnectionContext getLdapContext(final String domainFqdn, final String[] domainControllers,
                                                  final String site, final String[] dnsProviderUrl,
                                                  final String bindPrincipal, final String password,
                                                  final LdapConnectionSpec.ConnectionType connectionType)
            throws LdapException {
         return contextManager.getLdapContext(domainFqdn, domainControllers, site, dnsProviderUrl, bindPrincipal,
                                              password, connectionType);
      }

      @Override
      public LdapConnection getConnection(final LdapConnectionContext ldapContext) throws LdapException {
         // Each call opens a new connection rather than reusing one.
         return createConnection(ldapContext);
      }

      /**
       * Connects to the context's servers in turn and binds on the first that answers.
       */
      @Override
      public LdapConnection createConnection(final LdapConnectionContext ldapContext) throws LdapException {
         // Null timeouts leave the SDK defaults in place, and a missing referral setting counts as
         // false.
         LDAPConnectionOptions options = new LDAPConnectionOptions();
         TimeSpan connectTimeout = (TimeSpan) ConfigManager.getProperty(PublicConfigKey.AD_LDAP_CONNECT_TIMEOUT);
         TimeSpan responseTimeout = (TimeSpan) ConfigManager.getProperty(PublicConfigKey.AD_LDAP_RESPONSE_TIMEOUT);
         Boolean followReferrals = (Boolean) ConfigManager.getProperty(NamedConfigKey.AD_LDAP_FOLLOW_REFERRALS);
         if (connectTimeout != null) {
            options.setConnectTimeoutMillis(connectTimeout.getMilliSeconds());
         }
         if (responseTimeout != null) {
            options.setResponseTimeoutMillis(responseTimeout.getMilliSeconds());
         }
         options.setFollowReferrals(Boolean.TRUE.equals(followReferrals));

         LDAPException last = null;
         // Servers are tried in context order. Any failure other than bad credentials is logged
         // and the next server is tried. If every server fails, the LdapConnectionException
         // carries the last SDK error; an empty server list gives the same exception with no
         // cause.
         for (LdapServer server : ldapContext.getLdapServers()) {
            LDAPConnection conn = null;
            try {
               conn = new LDAPConnection(options, server.getHost(), server.getPort());
               conn.bind(bindRequest(ldapContext));
               return new DirectoryConnection(conn);
            } catch (LDAPException e) {
               // A connection that opened but failed to bind is closed before the loop moves on,
               // so no socket is left open.
               if (conn != null) {
                  conn.close();
               }
               // Bad credentials end the loop at once as LdapAuthException, without trying the
               // remaining servers.
               if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
                  throw new LdapException.LdapAuthException("Bind to " + server + " failed: " + e.getMessage(), e);
               }
               logger.warn("Cannot connect to {}: {}", server, e.getMessage());
               last = e;
            }
         }
         throw new LdapException.LdapConnectionException("No directory server of " + ldapContext.getContextId()
               + " could be reached", last);
      }

      private static BindRequest bindRequest(final LdapConnectionContext ctx) throws LDAPException {
         String krb5Conf = KerberosConfig.getKerberosConfigFileLocation();
         if (ctx.isSasl() && (krb5Conf == null || !new File(krb5Conf).isFile())) {
            // Stand-in for the KDC-backed sign-in: with no krb5.conf there is no KDC to hand on to,
            // so the SASL bind sends the principal and password with PLAIN.
            return new PLAINBindRequest("u:" + ctx.getBindPrincipal(), ctx.getPassword());
         }
         // Kerberos bind: the realm comes from the connection spec, and the service principal
         // protocol is ldap.
         if (ctx.isSasl()) {
            GSSAPIBindRequestProperties props = new GSSAPIBindRequestProperties(ctx.getBindPrincipal(),
                                                                              ctx.getPassword());
            props.setRealm(ctx.getConnectionSpec().getKerberosRealmName());
            props.setServicePrincipalProtocol("ldap");
            // With the ticket cache off, each bind authenticates with the given principal and
            // password rather than any ticket already cached for the process user.
            props.setUseTicketCache(false);
            return new GSSAPIBindRequest(props);
         }
         // Non-SASL contexts send the principal and password in a simple bind.
         return new SimpleBindRequest(ctx.getBindPrincipal(), ctx.getPassword());
      }

      @Override
      public LdapCreateEntryRequest getCreateEntryRequest(final String dn) {
         return new LdapCreateEntryRequest(dn);
      }

      @Override
      public LdapModifyEntryRequest getModifyEntryRequest(final String dn) {
         return new LdapModifyEntryRequest(dn);
      }

      @Override
      public void shutdown() {
         // Only contexts are released here; connections already handed out stay open until their
         // owners close them.
         contextManager.destroyAllContext();
      }
   }

   /**
    * Lets the base manager build contexts of this implementation; the single-connection variant
    * keeps just one server.
    */
   private static final class ContextManager extends LdapConnectionContextManager {
      @Override
      protected LdapConnectionContext createLdapContext(final String contextId, final LdapConnectionSpec spec)
            throws LdapException {
         return new DirectoryContext(contextId, spec, false);
      }

      @Override
      protected LdapConnectionContext createSingleLdapConnectionContext(final String contextId,
                                                                        final LdapConnectionSpec spec)
            throws LdapException {
         return new DirectoryContext(contextId, spec, true);
      }
   }

   /**
    * A context holds the servers found for a domain; connections are opened per use, so there is
    * nothing to release.
    */
   private static final class DirectoryContext extends LdapConnectionContext {
      DirectoryContext(final String contextId, final LdapConnectionSpec spec, final boolean single)
            throws LdapException {
         super(contextId, spec);
         // Removes servers from the end, so the first server found is the one kept; for example
         // [dc1, dc2, dc3] becomes [dc1].
         if (single) {
            while (ldapServers.size() > 1) {
               ldapServers.remove(ldapServers.size() - 1);
            }
         }
      }

      @Override
      protected void destroy() {
      }
   }

   /**
    * Wraps one bound SDK connection; every operation runs synchronously on it, and close ends it.
    */
   private static final class DirectoryConnection extends LdapConnection {
      private final LDAPConnection conn;

      DirectoryConnection(final LDAPConnection conn) {
         this.conn = conn;
      }

      @Override
      public LdapSearchResult search(final String base, final String[] returnAttrs, final LdapSearchFilter filter,
                                     final Object... filterArgs) throws LdapException {
         // Subtree scope searches the base and every entry below it; searchBase reads the base
         // entry alone.
         return doSearch(base, SearchScope.SUB, returnAttrs, filter, filterArgs);
      }

      @Override
      public LdapSearchResult searchBase(final String base, final String[] returnAttrs, final LdapSearchFilter filter,
                                         final Object... filterArgs) throws LdapException {
         return doSearch(base, SearchScope.BASE, returnAttrs, filter, filterArgs);
      }

      @Override
      public LdapSearchResult searchByPagedControl(final String base, final String[] returnAttrs,
                                                   final LdapSearchFilter filter, final int pageSize,
                                                   final Object... filterArgs) throws LdapException {
         // Gathers every page into one list, so memory grows with the number of matches.
         List<LdapSearchResultEntry> entries = new ArrayList<>();
         paged(entries::add, base, returnAttrs, filter, pageSize, filterArgs);
         return new LdapSearchResult(entries);
      }

      @Override
      public void searchPaged(final LdapSearchResultEntryVisitor visitor, final String base, final String[] returnAttrs,
                              final LdapSearchFilter filter, final Object... filterArgs) throws LdapException {
         paged(visitor, base, returnAttrs, filter, PAGE_SIZE, filterArgs);
      }

      /**
       * Sends the same request repeatedly with a paged-results control, passing back the server's
       * cookie each time. It stops when the server reports no more results or returns no control.
       * With page size 500 and 1,200 matches, the loop issues three requests returning 500, 500
       * and 200 entries. Exceptions from the visitor are LdapException and pass through
       * untranslated.
       */
      private void paged(final LdapSearchResultEntryVisitor visitor, final String base, final String[] returnAttrs,
                         final LdapSearchFilter filter, final int pageSize, final Object... filterArgs)
            throws LdapException {
         ASN1OctetString cookie = null;
         try {
            do {
               SearchRequest req = request(base, SearchScope.SUB, returnAttrs, filter, filterArgs);
               // A null cookie on the first pass starts a new paged search.
               req.setControls(new SimplePagedResultsControl(pageSize, cookie));
               SearchResult result = conn.search(req);
               for (SearchResultEntry e : result.getSearchEntries()) {
                  visitor.visit(toEntry(e));
               }
               SimplePagedResultsControl resp = SimplePagedResultsControl.get(result);
               // A missing response control ends the loop after this page, since there is no
               // cookie to continue with.
               cookie = resp == null || !resp.moreResultsToReturn() ? null : resp.getCookie();
            } while (cookie != null);
         } catch (LDAPException e) {
            throw translate("Search of " + base + " failed", e);
         }
      }

      private LdapSearchResult doSearch(final String base, final SearchScope scope, final String[] returnAttrs,
                                        final LdapSearchFilter filter, final Object... filterArgs)
            throws LdapException {
         try {
            SearchResult result = conn.search(request(base, scope, returnAttrs, filter, filterArgs));
            List<LdapSearchResultEntry> entries = new ArrayList<>();
            for (SearchResultEntry e : result.getSearchEntries()) {
               entries.add(toEntry(e));
            }
            return new LdapSearchResult(entries);
         } catch (LDAPException e) {
            // A missing search base yields an empty result here, unlike getEntry, which raises
            // not-found.
            if (e.getResultCode() == ResultCode.NO_SUCH_OBJECT) {
               return new LdapSearchResult(new ArrayList<>());
            }
            throw translate("Search of " + base + " failed", e);
         }
      }

      private static SearchRequest request(final String base, final SearchScope scope, final String[] returnAttrs,
                                           final LdapSearchFilter filter, final Object... filterArgs)
            throws LDAPException {
         String filterText = filter.format(filterArgs);
         // A null attribute list asks the server for its default set of attributes. The filter
         // text is formatted first, and text the SDK cannot parse fails as an LDAPException that
         // the callers translate.
         return returnAttrs == null ? new SearchRequest(base, scope, filterText)
               : new SearchRequest(base, scope, filterText, returnAttrs);
      }

      private static LdapSearchResultEntry toEntry(final SearchResultEntry e) {
         // Keyed by base name without options and ignoring case, so getAttribute finds
         // sAMAccountName whatever case the server used. Two attributes that share a base name but
         // differ in options overwrite each other, and the later one wins.
         Map<String, LdapAttributeValue> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
         for (Attribute a : e.getAttributes()) {
            attrs.put(a.getBaseName(), new LdapAttributeValue(a.getValues()));
         }
         return new LdapSearchResultEntry(e.getDN(), attrs);
      }

      @Override
      public LdapSearchResultEntry getEntry(final String dn) throws LdapException {
         try {
            SearchResultEntry e = conn.getEntry(dn);
            // The SDK returns null for an absent entry; it becomes the same not-found exception
            // that a missing-object result produces through translate.
            if (e == null) {
               throw new LdapException.LdapEntryNotFoundException(dn, dn);
            }
            return toEntry(e);
         } catch (LDAPException e) {
            throw translate("Reading " + dn + " failed", e);
         }
      }

      @Override
      public boolean entryExists(final String dn) throws LdapException {
         try {
            // Requesting the attribute list 1.1 asks the server for no attributes, so only
            // existence is checked.
            return conn.getEntry(dn, "1.1") != null;
         } catch (LDAPException e) {
            throw translate("Reading " + dn + " failed", e);
         }
      }

      @Override
      public void ensureEntryExists(final String dn) throws LdapException {
         // Turns a false answer into not-found for callers that need the entry to be present.
         if (!entryExists(dn)) {
            throw new LdapException.LdapEntryNotFoundException(dn, dn);
         }
      }

      @Override
      public void createEntry(final LdapCreateEntryRequest request) throws LdapException {
         List<Attribute> attrs = new ArrayList<>();
         for (Map.Entry<String, Object> a : request.getAttributes().entrySet()) {
            // byte[][] values become binary attributes; anything else is cast to String, so any
            // other type fails with ClassCastException before a request is sent.
            attrs.add(a.getValue() instanceof byte[][] ? new Attribute(a.getKey(), (byte[][]) a.getValue())
                  : new Attribute(a.getKey(), (String) a.getValue()));
         }
         try {
            conn.add(new AddRequest(request.getDn(), attrs));
         } catch (LDAPException e) {
            throw translate("Creating " + request.getDn() + " failed", e);
         }
      }

      @Override
      public void deleteEntry(final String dn) throws LdapException {
         try {
            conn.delete(dn);
         } catch (LDAPException e) {
            throw translate("Deleting " + dn + " failed", e);
         }
      }

      @Override
      public void modifyEntry(final LdapModifyEntryRequest request) throws LdapException {
         List<Modification> mods = new ArrayList<>();
         for (Map.Entry<String, Object> a : request.getReplacements().entrySet()) {
            // Replacement sets the full value list of the attribute, dropping any values not
            // given.
            mods.add(a.getValue() instanceof byte[][]
                  ? new Modification(ModificationType.REPLACE, a.getKey(), (byte[][]) a.getValue())
                  : new Modification(ModificationType.REPLACE, a.getKey(), (String) a.getValue()));
         }
         try {
            conn.modify(new ModifyRequest(request.getDn(), mods));
         } catch (LDAPException e) {
            throw translate("Modifying " + request.getDn() + " failed", e);
         }
      }

      @Override
      public void moveEntry(final String dn, final String newDn) throws LdapException {
         try {
            // The RDN is reused and newDn is passed as the new superior, so only the parent
            // changes; for example, moving CN=vm1,OU=A,DC=x with newDn OU=B,DC=x gives
            // CN=vm1,OU=B,DC=x.
            conn.modifyDN(new ModifyDNRequest(dn, new DN(dn).getRDNString(), true, newDn));
         } catch (LDAPException e) {
            // An unwilling-to-perform result gets its own type so callers can tell a refused move
            // from other failures; all other codes go through translate.
            if (e.getResultCode() == ResultCode.UNWILLING_TO_PERFORM) {
               throw new LdapException.LdapCannotMoveMachineAccountException("Moving " + dn + " failed: "
                     + e.getMessage(), e);
            }
            throw translate("Moving " + dn + " failed", e);
         }
      }

      @Override
      public String getConnectedAdController() {
         // Address of the server this connection reached, as the SDK reports it.
         return conn.getConnectedAddress();
      }

      @Override
      public String getConfigurationNameContext() throws LdapException {
         try {
            // The root DSE is read through the empty DN, asking only for the configuration naming
            // context attribute; an absent entry or attribute becomes not-found.
            SearchResultEntry rootDse = conn.getEntry("", CONFIGURATION_NAMING_CONTEXT);
            String value = rootDse == null ? null : rootDse.getAttributeValue(CONFIGURATION_NAMING_CONTEXT);
            if (value == null) {
               throw new LdapException.LdapEntryNotFoundException("", CONFIGURATION_NAMING_CONTEXT);
            }
            return value;
         } catch (LDAPException e) {
            throw translate("Reading the root DSE failed", e);
         }
      }

      @Override
      public void close() {
         conn.close();
      }

      /**
       * Checks specific result codes first, then falls back on whether the SDK deems the
       * connection still usable. For example, a server-down result leaves the connection unusable
       * and becomes LdapConnectionException, while an unlisted code on a live connection becomes a
       * plain LdapException. The message always begins with the operation named in what.
       */
      private static LdapException translate(final String what, final LDAPException e) {
         String message = what + ": " + e.getMessage();
         ResultCode rc = e.getResultCode();
         if (rc == ResultCode.NO_SUCH_OBJECT) {
            return new LdapException.LdapEntryNotFoundException(message, e);
         } else if (rc == ResultCode.ENTRY_ALREADY_EXISTS) {
            return new LdapException.LdapEntryAlreadyExistsException(message, e);
         } else if (rc == ResultCode.INVALID_CREDENTIALS) {
            return new LdapException.LdapAuthException(message, e);
         } else if (rc == ResultCode.INSUFFICIENT_ACCESS_RIGHTS) {
            return new LdapException.LdapInsufficientAccessRightsException(message, e);
         } else if (rc == ResultCode.CONSTRAINT_VIOLATION) {
            return new LdapException.LdapConstraintViolationException(message, e);
         } else if (!rc.isConnectionUsable()) {
            return new LdapException.LdapConnectionException(message, e);
         }
         return new LdapException(message, e);
      }
   }
}

package com.vmware.daas.cloneprep.ldap;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.krb5.KerberosConfig;
import com.vmware.daas.cloneprep.ldap.krb5.KerberosRealmManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * Manages LDAP Connection Context. The context manager is used by the queries to get the LDAP Connection Context. LDAP
 * Connection Manager maintains a cache of LDAP Connection Contexts
 */
public abstract class LdapConnectionContextManager {

  private static final CPLogger logger = new CPLogger(LdapConnectionContextManager.class);

  // by default look for DCs in DNS
  public static final String[] DEFAULT_DCS = null;
  public static final String NO_SITE = "";
  public static final String[] DEFAULT_DNS_PROVIDER_URL = {"dns://"};
  /**
   * 1000 * 60 * 30 = 1,800,000 ms.
   */
  private static final long SITE_DISCOVERY_INTERVAL_MS = 1000 * 60 * 30; // 30 minutes
  private static final int MAX_CACHE_ENTRY_PER_DOMAIN_USER = 4;

  // Flag to auto generate krb5.conf, otherwise use the one provided externally.
  private static Boolean autoGenerateKrb5Conf =
      (Boolean) ConfigManager.getProperty(PublicConfigKey.AD_AUTO_GENERATE_KRB5_CONF);

  /**
   * Static, so the manual krb5.conf is loaded once for all managers, on the first SASL context.
   */
  private static boolean isManualKrb5Loaded = false;

  // This is the cache of LDAP contexts.
  // It is a map of the LDAP context ID to a map, keyed by domain credential, of LDAP context.
  // There may be multiple entries for each domain; each associated with a different credential.
  //
  private static final class ContextCache {

    // this map holds connectionContextId -> LDAP connection context
    private final Map<String, ContextByPassword> contextMap = new ConcurrentHashMap<String, ContextByPassword>();

    // this map holds connectionContextId -> Site
    private final Map<String, Site> siteMap = new ConcurrentHashMap<String, Site>();

    private LdapConnectionContext getContext(String ldapContextId, String password) {
      ContextByPassword contexts = contextMap.get(ldapContextId);
      return (contexts != null) ? contexts.getByPassword(password) : null;
    }

    /**
     * Synchronized so that two threads adding to a new id cannot each put their own
     * ContextByPassword and lose one context.
     */
    private synchronized void addContext(String ldapContextId, LdapConnectionContext context) {
      ContextByPassword contexts = contextMap.get(ldapContextId);
      if (contexts == null) {
        contexts = new ContextByPassword();
        contextMap.put(ldapContextId, contexts);
      }
      contexts.addContext(context);
    }

    /**
     * Only contexts held under the same password count. Domain and principal match ignoring case,
     * so ids differing only in site, DCs, DNS URL or connection type are counted together.
     */
    private synchronized List<String> getContextsMatchingDomain(LdapConnectionSpec spec) {
      List<String> ret = new ArrayList<>();
      for (final Map.Entry<String, ContextByPassword> contextEntry : contextMap.entrySet()) {
        LdapConnectionContext context = contextEntry.getValue().getByPassword(spec.getPassword());
        if (context != null
            && context.getConnectionSpec().getDomainFqdn().equalsIgnoreCase(spec.getDomainFqdn())
            && context.getConnectionSpec().getBindPrincipal().equalsIgnoreCase(spec.getBindPrincipal())) {
          ret.add(contextEntry.getKey());
        }
      }
      return ret;
    }

    private synchronized void removeContext(String ldapContextId, LdapConnectionContext context) {
      ContextByPassword contexts = contextMap.get(ldapContextId);
      Assert.notNull(contexts, "contexts should not be null");

      // Remove the context
      contexts.removeContext(context);

      // The entry for the id goes once no context under any password remains; its cached site
      // goes in any case.
      if (contexts.getContexts().isEmpty()) {
        contextMap.remove(ldapContextId);
      }

      siteMap.remove(ldapContextId);
    }

    private Collection<LdapConnectionContext> getContextsByContextId(String ldapContextId) {
      ContextByPassword contexts = contextMap.get(ldapContextId);
      return (contexts != null) ? contexts.getContexts() : null;
    }

    private String getSite(String contextId) {
      Site site = siteMap.get(contextId);
      return (site != null) ? site.siteName : null;
    }

    // Re-discovery SITE if
    // 1) There is no cache OR
    // 2) No site is discovered AND
    // 3) It's a specific interval (30 mins) after site discovery
    private boolean isSiteRediscoveryRequired(final String contextId) {
      final Site site = siteMap.get(contextId);
      // Only a cached NO_SITE is ever retried; a named site stays until the id is removed.
      // Example: NO_SITE found at t=0 is retried on the first call after t=1,800,000 ms.
      return site == null || (site.siteName.equals(NO_SITE)
          && System.currentTimeMillis() - site.siteDiscoveryTime > SITE_DISCOVERY_INTERVAL_MS);
    }

    public void addSite(final String contextId, final String site) {
      Assert.notNull(site, String.format("Null site cannot be added to cache: %s", contextId));
      siteMap.put(contextId, new Site(site, System.currentTimeMillis()));
    }

    /**
     * Returns the contextIds in ascending order of site discovery time
     */
    public List<String> sortContextBySiteDiscoveryTime(final List<String> contextIds) {
      // Zero or one id is returned unchanged. Ids with no cached site are dropped, and ids
      // discovered in the same millisecond collapse to the last one put.
      if (contextIds != null && contextIds.size() > 1) {
        final TreeMap<Long, String> sortedCxtMap = new TreeMap<>();
        for (final String contextId : contextIds) {
          final Site site = siteMap.get(contextId);
          if (site != null) {
            sortedCxtMap.put(site.siteDiscoveryTime, contextId);
          }
        }
        return new ArrayList<>(sortedCxtMap.values());
      }
      return contextIds;
    }
  }

  // Site name and the time it was discovered
  public static class Site {

    String siteName;
    long siteDiscoveryTime;

    public Site(String siteName, long siteDiscoveryTime) {
      this.siteName = siteName;
      this.siteDiscoveryTime = siteDiscoveryTime;
    }
  }

  // This is the set of LDAP contexts for a given context id
  // It is a map of the supplied password to a LDAP context.
  //
  // Entries in the context map have the format:
  //
  // <password> -> <LDAP context>
  //
  // There may be multiple entries, for as many different credentials are used to access an LDAP server.
  //
  private static final class ContextByPassword {

    // this map holds the LDAP context for each credential
    private final Map<String, LdapConnectionContext> contexts = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys, so a null password throws NullPointerException here and
     * in addContext.
     */
    private LdapConnectionContext getByPassword(String password) {
      return contexts.get(password);
    }

    private void addContext(LdapConnectionContext context) {
      contexts.put(context.getPassword(), context);
    }

    private void removeContext(LdapConnectionContext context) {
      contexts.remove(context.getPassword());
    }

    private Collection<LdapConnectionContext> getContexts() {
      // Live view of the map, reflecting later adds and removals.
      return contexts.values();
    }
  }

  private final ContextCache cache = new ContextCache();
  private final ScheduledExecutorService defunctContextSweeper = Executors.newSingleThreadScheduledExecutor();
  private final KerberosRealmManager kerberosRealmManager =
      KerberosRealmManager.KerberosRealmManagerFactory.create();

  /**
   * Calls {@link LdapConnectionContextManager#getLdapContext(String, String[], String, String[], String, String,
   * LdapConnectionSpec.ConnectionType)} with default domain controllers, no site and the default DNS provider URL.
   */
  public LdapConnectionContext getLdapContext(String domainFqdn, String bindPrincipal, String password,
      LdapConnectionSpec.ConnectionType connType) throws LdapException {

    // NO_SITE is "" rather than null, so this overload never runs site discovery. DEFAULT_DCS
    // leaves the DCs to DNS.
    return getLdapContext(domainFqdn, DEFAULT_DCS, LdapConnectionContextManager.NO_SITE, DEFAULT_DNS_PROVIDER_URL,
        bindPrincipal, password, connType);
  }

  /**
   * Creates {@link LdapConnectionSpec} from provided parameters.
   */
  public LdapConnectionContext getLdapContext(String domainFqdn, String[] domainControllers, String site,
      String[] dnsProviderUrl, String bindPrincipal, String password, LdapConnectionSpec.ConnectionType connType)
      throws LdapException {

    // The id uses the caller's site, not the discovered one. So null and "" give the same id, and
    // a discovered site never changes it.
    String contextId = getLdapContextId(domainFqdn, site, domainControllers, dnsProviderUrl, bindPrincipal, connType);
    LdapConnectionSpec ldapConnSpec =
        new LdapConnectionSpec(domainFqdn, site, domainControllers, dnsProviderUrl, bindPrincipal, password, connType);

    // if no site is provided, take it from the cache or do site discovery if none is cached or it is overdue
    if (site == null) {
      site = cache.getSite(contextId);
      logger.trace("Got site {} from cache for context {}", site, contextId);
      // discoverSite also returns the cached site when no rediscovery is due.
      if (site == null || cache.isSiteRediscoveryRequired(contextId)) {
        site = discoverSite(contextId, ldapConnSpec);
      }
      ldapConnSpec.setSite(site);
    }

    // check for a cached context
    var context = cache.getContext(contextId, password);
    // Trimming to one below the limit before creating keeps at most
    // MAX_CACHE_ENTRY_PER_DOMAIN_USER (4) contexts per domain, principal and password once the new
    // one is added.
    if (context == null) {
      // no context found, make a new context and add it to cache if its successful
      trimCachedContext(ldapConnSpec, MAX_CACHE_ENTRY_PER_DOMAIN_USER - 1);

      // cache the site for this context
      cache.addSite(contextId, site);

      // createLdapConnectionContext looks up the cache again under the lock, since another thread
      // may have created this context after the check above.
      context = createLdapConnectionContext(contextId, ldapConnSpec);
    }

    return context;
  }

  private String getLdapContextId(String domainFqdn, String site, String[] domainControllers, String[] dnsProviderUrl,
      String credential, LdapConnectionSpec.ConnectionType connType) {

    // Domain controllers are optional. We should not blow up if no domain controllers are provided.
    // Add them to the context id only if they are not empty, ignoring the case.
    // Site is optional. We should not blow up if no site is provided.
    // Add it to context id only if not empty string and ignore the case.
    // credential is case-sensitive and cannot be removed.
    StringBuilder contextId = new StringBuilder(128);
    contextId.append(domainFqdn.toLowerCase());

    String siteHolder = NO_SITE;
    if (!StringUtils.isEmpty(site)) {
      siteHolder = site.toLowerCase();
    }
    contextId.append('-').append(siteHolder);

    String dcs = "";
    if (!useDefaultDomainControllers(domainControllers)) {
      if (domainControllers.length > 1) {
        String[] normalizedDCs = new String[domainControllers.length];
        for (int i = 0; i < normalizedDCs.length; i++) {
          normalizedDCs[i] = domainControllers[i].toLowerCase();
        }
        Arrays.sort(normalizedDCs, String.CASE_INSENSITIVE_ORDER);
        dcs = Arrays.deepToString(normalizedDCs);
      } else {
        dcs = domainControllers[0].toLowerCase();
      }
    }
    contextId.append('-').append(dcs);

    String dnsUrl = Arrays.deepToString(DEFAULT_DNS_PROVIDER_URL);
    if (!useDefaultDnsProviderUrl(dnsProviderUrl)) {
      if (dnsProviderUrl.length > 1) {
        //Making sure, we tolerate missed trim ops in the dns urls
        for (int i = 0; i < dnsProviderUrl.length; i++) {
          // This trims the caller's array in place. Because the id is built before the
          // LdapConnectionSpec, the spec joins the trimmed URLs too. A single URL is trimmed only
          // in the id.
          dnsProviderUrl[i] = dnsProviderUrl[i].trim();
        }
        dnsUrl = Arrays.deepToString(dnsProviderUrl);
      } else {
        dnsUrl = dnsProviderUrl[0].trim();
      }
    }
    contextId.append('-').append(dnsUrl);
    contextId.append('-').append(credential);
    contextId.append('-').append(connType.name());
    return contextId.toString();
  }

  static boolean useDefaultDnsProviderUrl(String[] dnsProviderUrl) {
    return (dnsProviderUrl == null || dnsProviderUrl.length == 0);
  }

  static boolean useDefaultDomainControllers(String[] domainControllers) {
    return (domainControllers == null || domainControllers.length == 0);
  }

  // create the LdapConnectionContext for the given ldapContextId.
  // create the krb5.conf if necessary, if errors are found, throw an exception to stop this creation attempt.
  // if successful, destroy any existing LdapConnectionContext for the same context id
  private synchronized LdapConnectionContext createLdapConnectionContext(String contextId,
      LdapConnectionSpec ldapConnSpec) throws LdapException {

    // Checked again under the lock; a context created by another thread in the meantime is
    // returned as is.
    LdapConnectionContext context = cache.getContext(contextId, ldapConnSpec.getPassword());
    if (context != null) {
      return context;
    }

    logger.debug("Creating LdapConnectionContext {}", contextId);

    // The realm is added before the context is created, and removed again in the finally block
    // below if creation fails.
    handleKerberosRealms(contextId, ldapConnSpec);

    boolean success = false;
    try {
      context = createLdapContext(contextId, ldapConnSpec);
      logger.info("Created LDAP connection context {}", context.toString());

      success = true;
    } finally {
      // This runs only when creation threw. The exception still propagates, so nothing is cached,
      // and the realm added above is removed if no other context uses it.
      if (!success) {
        // if no connection to this krb5 realm, delete it from krb5.conf.
        if (ldapConnSpec.isSasl() && autoGenerateKrb5Conf) {
          kerberosRealmManager.deleteKerberosRealmIfNoLongerUsed(ldapConnSpec.getKerberosRealmName(),
              contextId + ldapConnSpec.getPassword().hashCode());
        }
      }
    }
    // Adding the context
    cache.addContext(contextId, context);

    // now that it has succeeded, schedule the old (defunct) contexts to be deleted
    for (var ldapContext : cache.getContextsByContextId(contextId)) {
      // every other context that is still live is marked defunct and scheduled for deletion
      if (ldapContext != context && !ldapContext.isDefunct()) {
        // Contexts held under other passwords for the same id are marked defunct and closed by the
        // sweeper after the configured TTL, not at once.
        ldapContext.markDefunct();
        DefunctContextDeleter deleter = new DefunctContextDeleter(this, ldapContext);
        TimeSpan ttl = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.AD_LDAP_DEFUNCT_CONTEXT_TTL);
        // The TTL is read on every scheduling and applied in whole seconds.
        defunctContextSweeper.schedule(deleter, ttl.getSeconds(), TimeUnit.SECONDS);
      }
    }
    logger.info("Added LdapConnectionContext {}", contextId);

    return context;
  }

  private void handleKerberosRealms(String contextId, LdapConnectionSpec ldapConnSpec) throws LdapException {
    // handle if this is a SASL connection
    if (ldapConnSpec.isSasl()) {
      if (autoGenerateKrb5Conf) {
        kerberosRealmManager.addKerberosRealmIfNecessary(ldapConnSpec, contextId);
      } else {
        if (!isManualKrb5Loaded) {
          // load the manually provided krb5.conf once
          KerberosConfig.reloadKrb5Config();
          isManualKrb5Loaded = true;
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Manually provided krb5.conf. Skipped reloading krb5.conf for " + contextId);
          }
        }
      }
    }
  }

  private void trimCachedContext(LdapConnectionSpec spec, int maxEntryPerDomain) {
    // A negative limit acts as 0, so every matching context is destroyed.
    if (maxEntryPerDomain < 0) {
      maxEntryPerDomain = 0;
    }

    try {
      List<String> repeatingContexts = cache.getContextsMatchingDomain(spec);
      // Sort this list by site discovery, so that the older entries are deleted first.
      repeatingContexts = cache.sortContextBySiteDiscoveryTime(repeatingContexts);
      // Destroy the oldest entries, so that at most maxEntryPerDomain entries remain in cache
      for (int iCxt = 0; iCxt < repeatingContexts.size() - maxEntryPerDomain; ++iCxt) {
        logger.trace("Destroying repeated context {} ", repeatingContexts.get(iCxt));
        destroyContext(repeatingContexts.get(iCxt), spec.getPassword());
      }
    } catch (Exception e) {
      // Failures are only logged, so a failed trim never stops the new context from being created.
      logger.warn("Failed to destroy repeated context for domain user {}", spec.getBindPrincipal(), e);
    }
  }

  /**
   * Destroys the specified context
   */
  private synchronized void destroyContext(final String contextId, final String password) {
    // Only the context for this password is looked up. It is closed immediately instead of through
    // the sweeper.
    LdapConnectionContext context = cache.getContext(contextId, password);
    if (context != null) {
      // delete the context right away
      context.markDefunct();
      DefunctContextDeleter deleter = new DefunctContextDeleter(this, context);
      try {
        deleter.deleteDefunctContext();
      } catch (LdapException ex) {
        if (logger.isDebugEnabled()) {
          logger.debug("Exception while trying to destroy the connection context for " + context.getContextId(), ex);
        }
        logger.warn("Ignoring exception while trying to destroy the connection context for " + context.getContextId());
      }
    }
  }

  /**
   * Shutdown LdapConnectionContexts
   */
  public synchronized void destroyAllContext() {
    // destroyContext removes entries during this loop. ConcurrentHashMap iterators tolerate that
    // without ConcurrentModificationException.
    Collection<ContextByPassword> contextsByPass = cache.contextMap.values();

    for (ContextByPassword contextByPass : contextsByPass) {
      for (LdapConnectionContext ldapConn : contextByPass.getContexts()) {
        destroyContext(ldapConn.getContextId(), ldapConn.getPassword());
      }
    }
  }

  // Discover the site that the this client is in.
  // This will typically create a "discovery" context first.
  // On a re-discovery the site is cached even if it's an empty string
  private synchronized String discoverSite(String contextId, LdapConnectionSpec ldapConnSpec) {

    String site = cache.getSite(contextId);

    // true if a site is cached but has to be discovered again
    boolean rediscovery = false;

    // set to true to delete the temporary context we created when site has changed.
    boolean siteChanged = false;
    boolean singleConnContextCreated = false;

    // get the cached LDAP connection context for this ID, if any, to leverage it, as it saves the creation of a new
    // one, and therefore a new round to the Domain Controller to fetch the Kerberos ticket.
    LdapConnectionContext connContext = null;

    // A null cached site means first discovery, which always builds a temporary context.
    if (site != null) {
      if (cache.isSiteRediscoveryRequired(contextId)) {
        rediscovery = true;
        connContext = cache.getContext(contextId, ldapConnSpec.getPassword());
      } else {
        // re-discovered too recently, just use the cached one
        return site;
      }
    }

    // The re-discovered site.
    // NOTE: the site name could be NO_SITE to distinguish a successful discovery of NO SITE from a failed discovery
    String newsiteName = site;

    // with a manual krb5.conf and explicit domain controllers no site is discovered
    if (!autoGenerateKrb5Conf && !useDefaultDomainControllers(ldapConnSpec.getDomainControllers())) {
      // This return is outside the try, so a due rediscovery does not refresh the cached discovery
      // time.
      return NO_SITE;
    }

    logger.info((rediscovery ? "Re-" : "") + "Discovering site for " + contextId);

    try {
      if (connContext == null) {
        handleKerberosRealms(contextId, ldapConnSpec);

        boolean success = false;
        try {
          // create holding(temporary) LDAP connection context
          connContext = createSingleLdapConnectionContext(contextId, ldapConnSpec);
          singleConnContextCreated = true;
          logger.info("Created Single LDAP connection context " + connContext.toString());
          success = true;
        } finally {
          if (!success) {
            // if no connection to this krb5 realm, delete it from krb5.conf.
            if (ldapConnSpec.isSasl() && autoGenerateKrb5Conf) {
              kerberosRealmManager.deleteKerberosRealmIfNoLongerUsed(ldapConnSpec.getKerberosRealmName(),
                  contextId + ldapConnSpec.getPassword().hashCode());
            }
          }
        }

        // The temporary context is cached under the real id and password so the finally block can
        // find and destroy it through destroyContext.
        cache.addContext(contextId, connContext);
      }

      // get the ldap client to connect through new DC and return a new connection
      LdapClient ldapClient = LdapSubsystem.getLdapClient();
      LdapConnection connection = ldapClient.getConnection(connContext);

      // get the site.
      newsiteName = getSiteName(contextId, connection);
      logger.info((rediscovery ? "Re-" : "") + "Dicovered site: " + newsiteName + " for " + contextId);

      // if the site name is different, we need to create a new context for it
      siteChanged = !StringUtils.equalsIgnoreCase(site, newsiteName);
      return newsiteName;
    } catch (SocketException e) {
      logger.warn("Unable to query the network interfaces." + contextId);
      return NO_SITE;
    } catch (LdapException ex) {
      // Since most networks don't have sites, exception will be common for most networks. But logging exceptions
      // without site details will be hard to debug. So, the details are logged in debug mode only.
      if (logger.isDebugEnabled()) {
        logger.debug("Exception while discovering site for " + contextId, ex);
      }
      logger.warn("Exception while discovering site for  " + contextId);
      return NO_SITE;
    } finally {
      // cache the site in any case
      if (rediscovery) {
        // we use add here as the site could have changed
        cache.addSite(contextId, newsiteName);
      }

      // Destroy the cached context if the site has changed, and the context created for discovery;
      // the next context used will be created with the new site
      if (connContext != null && (siteChanged || singleConnContextCreated)) {
        // Besides the context, destroyContext drops the site cached for this id. getLdapContext
        // caches the returned site again when it then creates the real context.
        destroyContext(contextId, ldapConnSpec.getPassword());
      }
    }
  }

  private String getSiteName(String contextId, LdapConnection connection) throws LdapException, SocketException {

    String configurationNamingContext = connection.getConfigurationNameContext();

    // Example: the naming context "CN=Configuration,DC=corp,DC=example,DC=com" gives
    // "CN=Subnets,CN=Sites,CN=Configuration,DC=corp,DC=example,DC=com".
    String subnetsBaseDN = String.join(",", "CN=Subnets,CN=Sites", configurationNamingContext);
    LdapSearchResult results = connection.search(subnetsBaseDN, LdapSearchFilter.SUBNET);

    // A SocketException here reaches discoverSite, which falls back to NO_SITE.
    List<NetworkInterface> netInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

    LdapSearchResultEntry entry = findOptimalLdapSearchResultEntry(results, netInterfaces);

    if (entry == null) {
      logger.warn("Host not in any specified subnets.");
    } else {
      String subnetAddress = entry.getAttribute(AttributeDef.cn).getValue();
      logger.info("Fetching site using best matched subnet {}.", subnetAddress);
      LdapAttributeValue siteAttrVal = entry.getAttribute(AttributeDef.siteObject);
      if (siteAttrVal == null) {
        logger.warn("Unspecified site object for matching subnet (" + entry.getAttribute(AttributeDef.cn).getValue()
            + "). Ignoring invalid configuration for " + contextId);
      } else {
        String siteDN = siteAttrVal.getValue();

        LdapSearchResult siteResults = connection.searchBase(siteDN, LdapSearchFilter.ALL);
        // Exactly one entry is required; none or several fall through to NO_SITE.
        if (siteResults.getSize() == 1) {
          return siteResults.getEntries().get(0).getAttribute(AttributeDef.cn).getValue();
        } else {
          logger.warn("Unexpected number of site(" + siteResults.getSize()
              + ") found. Ignoring invalid configuration for " + contextId);
        }
      }
    }
    return NO_SITE;
  }

  private LdapSearchResultEntry findOptimalLdapSearchResultEntry(LdapSearchResult results,
      List<NetworkInterface> netInterfaces) {
    LdapSearchResultEntry ldapSearchResultEntry = null;
    long minAddressCount = Integer.MAX_VALUE;
    for (final var entry : results.getEntries()) {
      String subnetAddress = entry.getAttribute(AttributeDef.cn).getValue();
      if (isHostInSubnet(subnetAddress, netInterfaces)) {

        // This cannot throw, since isHostInSubnet already parsed the same string.
        SubnetUtils subnetUtils = new SubnetUtils(subnetAddress);
        SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo(); //apache.commons.net
        logger.trace("Host is in subnet {}", subnetAddress);

        if (minAddressCount > subnetInfo.getAddressCountLong()) {
          ldapSearchResultEntry = entry;
          minAddressCount = subnetInfo.getAddressCountLong();
        }
      }
    }
    return ldapSearchResultEntry;
  }

  private boolean isHostInSubnet(String subnetAddress, List<NetworkInterface> interfaces) {

    try {
      SubnetUtils subnetUtils = new SubnetUtils(subnetAddress);
      SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo(); //apache.commons.net
      for (NetworkInterface netInterface : interfaces) {
        Enumeration<InetAddress> ipAddr = netInterface.getInetAddresses();
        while (ipAddr.hasMoreElements()) {
          InetAddress inetAddress = ipAddr.nextElement();
          String address = inetAddress.getHostAddress();
          // Only non-loopback IPv4 addresses are matched against the subnet.
          if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address)) {

            if (subnetInfo.isInRange(address)) {
              return true;
            }
          }
        }
      }
    } catch (IllegalArgumentException ex) {
      // SubnetUtils rejects subnets it cannot parse, such as IPv6 ones
      logger.warn("Ignoring IPV6 subnets while matching host IP. SubnetAddress=" + subnetAddress);
    }
    return false;
  }

  // creates LdapConnectionContext's context with the provided site.
  protected abstract LdapConnectionContext createLdapContext(String contextId, LdapConnectionSpec ldapConnSpec)
      throws LdapException;

  // creates a temporary LdapConnectionContext used for site discovery.
  protected abstract LdapConnectionContext createSingleLdapConnectionContext(String contextId,
      LdapConnectionSpec ldapConnSpec) throws LdapException;

  /**
   * Safely closes an LDAP connection context that is marked as defunct and deletes it from the
   * LdapConnectionContextManager cache. Run by the scheduled sweeper or called directly.
   */
  private static final class DefunctContextDeleter implements Runnable {

    private final LdapConnectionContextManager contextManager;
    private final LdapConnectionContext context;

    // only handles the cache update and the context destruction
    private DefunctContextDeleter(LdapConnectionContextManager contextManager, LdapConnectionContext context) {
      this.contextManager = contextManager;
      this.context = context;
    }

    @Override
    public void run() {
      // Every exception is caught and logged. An exception thrown from a scheduled task would
      // otherwise only be stored in its unused future.
      try {
        deleteDefunctContext();
      } catch (Exception e) {
        logger.error("Unable to delete defunct conext ", e);
      }
    }

    private void deleteDefunctContext() throws LdapException {
      String contextId = context.getContextId();
      // The context leaves the cache before it is destroyed, so later lookups no longer return it.
      contextManager.cache.removeContext(contextId, context);
      if (autoGenerateKrb5Conf) {
        contextManager.kerberosRealmManager.deleteKerberosRealmIfNoLongerUsed(
            context.getConnectionSpec().getKerberosRealmName(),
            contextId + context.getPassword().hashCode());
      }
      context.destroy();
      logger.info("Deleted LdapConnectionContext " + contextId);
    }
  }

}

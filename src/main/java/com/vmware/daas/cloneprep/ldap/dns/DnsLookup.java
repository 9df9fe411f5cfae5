/*
 * Resolves a domain's controllers or KDCs by querying DNS SRV records through the JNDI DNS
 * provider. Each public method builds a site-scoped name and a domain-wide name and hands both to
 * lookup. lookup tries the site name first and falls back to the domain-wide name when the site
 * query fails or finds nothing. query wraps querySrv in a retry loop whose attempt count and
 * starting wait come from ConfigManager, doubling the wait after each failure. querySrv parses
 * every SRV value into a DnsSrvRecord and returns them sorted, so callers get the preferred
 * servers first.
 */
package com.vmware.daas.cloneprep.ldap.dns;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapException.DnsException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds a domain's controllers and KDCs through the DNS SRV records the directory publishes,
 * preferring those of the given site.
 */
public class DnsLookup {
   private static final CPLogger logger = new CPLogger(DnsLookup.class);

   /**
    * The shared instance has no fields besides the logger, so each call works only from its
    * arguments and the configuration read at call time.
    */
   private static final DnsLookup instance = new DnsLookup();

   public static DnsLookup getInstance() {
      return instance;
   }

   public List<DnsSrvRecord> lookupDomainControllers(final String domainFqdn, final String site,
                                                     final String dnsProviderUrl) throws DnsException {
      // A null or empty site skips the site query. For domain D and site S the names are
      // "_ldap._tcp.S._sites.dc._msdcs.D" first, then "_ldap._tcp.dc._msdcs.D".
      return lookup(site == null || site.isEmpty() ? null : "_ldap._tcp." + site + "._sites.dc._msdcs." + domainFqdn,
                    "_ldap._tcp.dc._msdcs." + domainFqdn, dnsProviderUrl);
   }

   public List<DnsSrvRecord> lookupKDCs(final String domainFqdn, final String site,
                                        final String dnsProviderUrl) throws DnsException {
      // Same scheme for Kerberos: "_kerberos._tcp.S._sites.D" first, then "_kerberos._tcp.D".
      return lookup(site == null || site.isEmpty() ? null : "_kerberos._tcp." + site + "._sites." + domainFqdn,
                    "_kerberos._tcp." + domainFqdn, dnsProviderUrl);
   }

   /**
    * Never returns an empty list. Either it returns records, or it throws DnsException, which can
    * come from an empty domain-wide answer or from the domain-wide query's own failure.
    */
   private List<DnsSrvRecord> lookup(final String siteName, final String name, final String dnsProviderUrl)
         throws DnsException {
      if (siteName != null) {
         try {
            List<DnsSrvRecord> records = query(siteName, dnsProviderUrl);
            if (!records.isEmpty()) {
               return records;
            }
         } catch (DnsException e) {
            // A site-query failure is only logged and swallowed, so the domain-wide name is still
            // tried.
            logger.debug("No site records for {}, trying the domain's", siteName);
         }
      }
      List<DnsSrvRecord> records = query(name, dnsProviderUrl);
      if (records.isEmpty()) {
         throw new DnsException("No SRV records found for " + name);
      }
      return records;
   }

   /**
    * A missing name returns an empty list at once, with no retry. Any other NamingException is
    * retried with a growing wait until the attempts run out.
    */
   private List<DnsSrvRecord> query(final String name, final String dnsProviderUrl) throws DnsException {
      Integer retries = (Integer) ConfigManager.getProperty(NamedConfigKey.AD_DNS_LOOKUP_RETRY_COUNT);
      TimeSpan interval = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.AD_DNS_LOOKUP_RETRY_INITIAL_INTERVAL);
      // A null or non-positive count still gives one attempt. A count of 3 means three attempts in
      // total, not one plus three retries.
      int attempts = Math.max(1, retries == null ? 1 : retries);
      // A null interval means the attempts run back to back with no wait.
      long waitMillis = interval == null ? 0 : interval.getMilliSeconds();
      NamingException last = null;
      for (int i = 0; i < attempts; i++) {
         try {
            return querySrv(name, dnsProviderUrl);
         } catch (javax.naming.NameNotFoundException e) {
            // The name does not exist, which retrying will not change, so this reports "no
            // records" and lets lookup fall back or fail with its own message.
            return Collections.emptyList();
         } catch (NamingException e) {
            last = e;
            logger.debug("DNS lookup of {} failed: {}", name, e.getMessage());
            try {
               // The wait doubles on each attempt: with a 500 ms interval the waits are 500, 1000,
               // 2000 ms and so on.
               Thread.sleep(waitMillis << i);
            } catch (InterruptedException ie) {
               // Restores the interrupt flag and stops retrying. Control falls through to the
               // DnsException, which carries the last failure.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
      // last holds the most recent NamingException, kept as the cause.
      throw new DnsException("DNS lookup of " + name + " failed", last);
   }

   /**
    * Opens a fresh DNS context for every call and closes it before returning. A null or empty
    * provider URL becomes the bare "dns:" URL, which leaves the choice of server to the JNDI DNS
    * provider.
    */
   private List<DnsSrvRecord> querySrv(final String name, final String dnsProviderUrl) throws NamingException {
      Hashtable<String, String> env = new Hashtable<>();
      env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
      env.put(javax.naming.Context.PROVIDER_URL, dnsProviderUrl == null || dnsProviderUrl.isEmpty() ? "dns:" : dnsProviderUrl);
      DirContext ctx = new InitialDirContext(env);
      List<DnsSrvRecord> records = new ArrayList<>();
      try {
         // Only the SRV attribute is requested, so the answer holds no other record types.
         Attributes attrs = ctx.getAttributes(name, new String[] { "SRV" });
         Attribute srv = attrs.get("SRV");
         if (srv != null) {
            NamingEnumeration<?> values = srv.getAll();
            while (values.hasMore()) {
               // priority weight port target
               String[] parts = values.next().toString().trim().split("\\s+");
               // Values that do not split into exactly four fields are skipped. A non-numeric
               // field makes Integer.parseInt throw NumberFormatException, which query does not
               // catch because it handles only NamingException.
               if (parts.length == 4) {
                  // Drops the trailing root dot from the target: "dc1.D." becomes "dc1.D".
                  String target = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                  records.add(new DnsSrvRecord(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                                               Integer.parseInt(parts[2]), target));
               }
            }
         }
      } finally {
         // Closing in finally releases the context even when getAttributes or parsing throws.
         ctx.close();
      }
      // Uses DnsSrvRecord's ordering, which is lowest priority first, then highest weight.
      Collections.sort(records);
      return records;
   }
}

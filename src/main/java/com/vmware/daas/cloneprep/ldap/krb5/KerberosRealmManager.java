package com.vmware.daas.cloneprep.ldap.krb5;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.dns.DnsLookup;
import com.vmware.daas.cloneprep.ldap.dns.DnsSrvRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * See {@link KerberosConfig} to understand more about what this manager class is for.
 * <p/>
 * Different LDAP connections on this node might exist. These connections could be using different Kerberos realms.
 * This class ensures that any realm that needs to be communicated with by an LDAP connection is
 * added to Java's Kerberos realm file configuration so that a kerberos handshake is initiated at LDAP login time.
 * <p/>
 * This class also tracks which LDAP connection contexts use each realm so that a realm is removed
 * once no connection uses it anymore.
 */
public class KerberosRealmManager {

	private static final CPLogger logger = new CPLogger(KerberosRealmManager.class);

	public static class KerberosRealmManagerFactory {
		public static KerberosRealmManager create() {
			return (KerberosRealmManager) ClassLoadingUtil.createInstance(KerberosRealmManager.class);
		}
	}

	static class Realm {

		private final String realmName;
		private final String domainFqdn;
		private final List<DnsSrvRecord> kdcs;
		/**
		 * A concurrent set of usage keys. The realm stays in the file as long as at least one key
		 * remains.
		 */
		private final Set<String> usedInLdapConnectionContext = Collections.newSetFromMap(new ConcurrentHashMap<>());

		/**
		 * @param realmName       The name of the kerberos realm
		 * @param domainFqdn      the domain name of the realm
		 * @param kdcs            the KDCs that host this kerberos realm
		 */
		private Realm(String realmName, String domainFqdn, List<DnsSrvRecord> kdcs) {
			this.realmName = realmName;
			this.domainFqdn = domainFqdn;
			this.kdcs = kdcs;
		}

		String getRealmName() {
			return realmName;
		}

		String getDomainFqdn() {
			return domainFqdn;
		}

		List<DnsSrvRecord> getKdcs() {
			return kdcs;
		}

		private void addLdapConnectionContext(String ldapConnectionContextId) {
			usedInLdapConnectionContext.add(ldapConnectionContextId);
		}

		private void removeLdapConnectionContext(String ldapConnectionContextId) {
			// Removing a key that was never added fails the assertion instead of passing silently.
			Assert.that(usedInLdapConnectionContext.contains(ldapConnectionContextId),
					"relam " + realmName + " is not used in LdapConnectionContext " + ldapConnectionContextId);
			usedInLdapConnectionContext.remove(ldapConnectionContextId);
		}

		private boolean isNoLongerUsed() {
			return usedInLdapConnectionContext.isEmpty();
		}

	}

	private final Map<String, Realm> knownRealms = new ConcurrentHashMap<>();

	/**
	 * Add a realm to the configuration if not already part of the configuration.
	 */
	public synchronized void addKerberosRealmIfNecessary(LdapConnectionSpec connSpec, String ldapContextId) throws LdapException {
		// Adds and deletes are synchronized on this manager, so each call's file rewrite and
		// knownRealms update cannot interleave with another call's.
		var realmName = connSpec.getKerberosRealmName();
		var realm = knownRealms.get(realmName);
		if (realm != null) {
			// The key is the context id followed by the password hash, for example "ctx1" and
			// 12345 give "ctx112345". The same id with another password counts as a separate user,
			// and deletes must pass this combined key.
			realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
			return;
		}
		addKerberosRealm(connSpec, ldapContextId);
	}

	/**
	 * Remove realm from configuration if no connection is using it anymore.
	 */
	public synchronized void deleteKerberosRealmIfNoLongerUsed(String realmName, String id) throws LdapException {
		var realm = knownRealms.get(realmName);
		if (realm == null) {
			// An unknown realm is reported as an error rather than ignored.
			throw new LdapException("No such realm " + realmName);
		}
		realm.removeLdapConnectionContext(id);
		// The file is rewritten only when the last user is gone. Otherwise the realm and the file
		// stay as they are.
		if (realm.isNoLongerUsed()) {
			knownRealms.remove(realmName);
			// tricky discipline - you can only use the known realms list to rebuild the configuration file
			// because the knownRealms list must be consistent with the rest of the world.
			KerberosConfig.refreshKrb5ConfigFile(knownRealms.values());
		}
	}

	/**
	 * Reached only from the synchronized add, so knownRealms cannot change between the lookup and
	 * the put below.
	 */
	private void addKerberosRealm(LdapConnectionSpec connSpec, String ldapContextId) throws LdapException {

		var realmName = connSpec.getKerberosRealmName();
		List<Realm> allRealms = new ArrayList<>();

		Realm realm = null;
		var newRealm = false;
		// an already known realm only records the new connection context; otherwise its KDCs are looked up
		if (knownRealms.containsKey(realmName)) {
			realm = knownRealms.get(realmName);
			realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
		} else {
			// The DNS lookup happens only for a new realm. If it throws, nothing has been recorded
			// yet.
			List<DnsSrvRecord> kdcSrvRecords = DnsLookup.getInstance()
					.lookupKDCs(connSpec.getDomainFqdn(), connSpec.getSite(), connSpec.getDnsProviderUrl());
			realm = new Realm(realmName, connSpec.getDomainFqdn(), kdcSrvRecords);
			realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
			newRealm = true;
		}

		// tricky discipline - it is only safe to use the knownRealms list as the base list to generate the default configuration,
		// without other work going on. Otherwise, the re-generation of the config will be inconsistent with the world.
		allRealms.addAll(knownRealms.values());
		if (newRealm) {
			allRealms.add(realm);
		}
		// If regeneration throws, the new realm is never put into knownRealms, so the map keeps
		// matching the last file written.
		KerberosConfig.refreshKrb5ConfigFile(allRealms);
		if (newRealm) {
			knownRealms.put(realmName, realm);
		}
	}

}

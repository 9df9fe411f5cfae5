/*
 * Builds a Kerberos configuration file from a set of realms, places it at the path held in the
 * java.security.krb5.conf system property, and makes the JDK Kerberos code read it again.
 * refreshKrb5ConfigFile writes the file and then triggers the reload. The file is first written to
 * a temp file, which is then copied over the target and deleted. Class loading also sets the
 * msinterop kstring property when it is blank. The location property must be set, here or outside,
 * before any refresh, because the copy target is read from it.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.dns.DnsSrvRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;

/**
 * This class manages the config file generated for use with Kerberos
 * <p>
 * The file is written to the location given by the java.security.krb5.conf system property.
 */
public class KerberosConfig {

	private static final CPLogger logger = new CPLogger(KerberosConfig.class);
	/**
	 * Property names the JDK Kerberos code reads; setting them through System properties affects
	 * the whole JVM.
	 */
	private static String JAVA_SYSTEM_PROPERTY_KERBEROS_CONFIG_FILE_LOCATION = "java.security.krb5.conf";
	private static String JAVA_SYSTEM_PROPERTY_KERBEROS_MSINTEROP_KSTRING = "sun.security.krb5.msinterop.kstring";
	public static final String DEFAULT_KERBEROS_MSINTEROP_KSTRING = "true";
	private static String JAVA_SYSTEM_PROPERTY_KRB5_DISABLE_REFERRALS = "sun.security.krb5.disableReferrals";
	/**
	 * The name DynamicConfiguration answers to; LoginContext looks its entries up by this same
	 * name, so both uses must match or no entry is found.
	 */
	private static final String CONFIG_NAME = "triggerKrb5ConfReload";

	static {
		// Runs once at class load: a missing or blank value becomes "true", while any non-blank
		// value already given is kept.
		var kstring = System.getProperty(JAVA_SYSTEM_PROPERTY_KERBEROS_MSINTEROP_KSTRING);
		if (StringUtils.isBlank(kstring)) {
			System.setProperty(JAVA_SYSTEM_PROPERTY_KERBEROS_MSINTEROP_KSTRING, DEFAULT_KERBEROS_MSINTEROP_KSTRING);
			if (logger.isDebugEnabled()) {
				logger.debug("Initialized " + JAVA_SYSTEM_PROPERTY_KERBEROS_MSINTEROP_KSTRING + " = " + DEFAULT_KERBEROS_MSINTEROP_KSTRING);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Found " + JAVA_SYSTEM_PROPERTY_KERBEROS_MSINTEROP_KSTRING + " = " + kstring);
			}
		}
	}

	public static String getKerberosConfigFileLocation() {
		return System.getProperty(JAVA_SYSTEM_PROPERTY_KERBEROS_CONFIG_FILE_LOCATION);
	}

	/**
	 * Only sets the location when none is set yet, so the first value wins and later calls are
	 * ignored.
	 */
	public static void setKerberosConfigFileLocation(String location) {
		if (getKerberosConfigFileLocation() == null) {
			System.setProperty(JAVA_SYSTEM_PROPERTY_KERBEROS_CONFIG_FILE_LOCATION, location);
		}
	}

	/**
	 * Order matters: the file must be on disk before the reload, because the reload reads it from
	 * disk.
	 */
	static void refreshKrb5ConfigFile(Collection<KerberosRealmManager.Realm> realms) throws LdapException {
		regenerateKrb5ConfFile(realms);
		reloadKrb5Config();
	}

	/**
	 * Disables Kerberos referrals so that only the KDCs from the generated configuration are contacted.
	 */
	public static void disableReferrals() {
		System.setProperty(JAVA_SYSTEM_PROPERTY_KRB5_DISABLE_REFERRALS, "true");
	}

	private static void regenerateKrb5ConfFile(Collection<KerberosRealmManager.Realm> realms) throws LdapException {

		File file = null;
		try {
			// Created in the default temp directory; deleteOnExit is a fallback in case the
			// explicit delete below fails.
			file = File.createTempFile("NGVC-KRB5-Config-", ".conf");
		} catch (IOException e) {
			throw new LdapException("Unable to crete temp file", e);
		}
		logger.debug("Created temp file " + file.getAbsolutePath());
		file.deleteOnExit();
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new FileWriter(file));
		} catch (IOException e) {
			throw new LdapException("Unable to crete PrintWriter on file " + file.getAbsolutePath());
		}
		// The finally block closes the writer even when writing throws, so the content is flushed
		// before the copy.
		try {
			writeKrb5Config(writer, realms);
		} finally {
			writer.close();
		}

		// Precondition: the location property must be set, since new File(null) throws
		// NullPointerException.
		var krb5ConfFileLocation = KerberosConfig.getKerberosConfigFileLocation();

		File source = new File(file.getAbsolutePath());
		File dest = new File(krb5ConfFileLocation);
		dest.mkdirs();
		try {
			// REPLACE_EXISTING overwrites the file from an earlier refresh; the target only
			// changes after the temp file is fully written.
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new LdapException("unable to copy kerberos configuration file", e);
		}
		Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
		try {
			// A failed delete is only logged, since deleteOnExit still removes the file at JVM
			// exit.
			Files.delete(path);
		} catch (IOException e) {
			logger.debug("Unable to delete temp file " + file.getAbsolutePath(), e);
		}
	}

	/**
	 * Example: realm EXAMPLE.COM with domain Example.com and one KDC dc1.example.com on port 88
	 * gives "kdc = dc1.example.com:88" under [realms], and "example.com = EXAMPLE.COM" and
	 * "dc1.example.com = EXAMPLE.COM" under [domain_realm]. An empty collection writes the section
	 * headers with no entries.
	 */
	private static void writeKrb5Config(PrintWriter writer, Collection<KerberosRealmManager.Realm> realms) throws LdapException {

		writer.println("#");
		writer.println("# Generated by NGVC, do not modify");
		writer.println("#");
		writer.println();

		writer.println("[libdefaults]");
		writer.println("    default_realm = NO_DEFAULT_REALM");
		// A limit of 1 byte makes Kerberos send every request over TCP instead of UDP.
		writer.println("    udp_preference_limit = 1");
		writer.println();

		writer.println("[realms]");
		for (var realm : realms) {
			writer.println("    " + realm.getRealmName() + " = {");
			for (var kdc : realm.getKdcs()) {
				writer.println("        kdc = " + kdc.getAddress() + ":" + kdc.getPort());
			}
			writer.println("    }");
			writer.println();
		}
		writer.println();

		writer.println("[domain_realm]");
		for (var realm : realms) {
			// Only the domain is lowercased; the realm name is written as given.
			writer.println("    " + realm.getDomainFqdn().toLowerCase() + " = " + realm.getRealmName());
			for (var kdc : realm.getKdcs()) {
				writer.println("    " + kdc.getAddress() + " = " + realm.getRealmName());
			}
		}
	}

	/**
	 * Runs a dummy Kerberos login with refreshKrb5Config set, so that the Kerberos configuration file is reloaded.
	 */
	public static void reloadKrb5Config() throws LdapException {

		// With refreshKrb5Config set, Krb5LoginModule rereads the configuration before it tries to
		// log in; the principal and password only have to let the login start.
		Krb5LoginModuleConfigEntry krb5ConfigEntry = Krb5LoginModuleConfigEntry.create();
		krb5ConfigEntry.setRefreshkrb5Config(true);
		krb5ConfigEntry.setPrincipal("dummy@DUMMY");
		try {
			Configuration config = new DynamicConfiguration(CONFIG_NAME, new AppConfigurationEntry[]{krb5ConfigEntry});
			CallbackHandler callbackHandler = new PasswordCallbackHandler("dummypassword");
			// A null Subject makes LoginContext create a new one.
			LoginContext loginContext = new LoginContext(CONFIG_NAME, null, callbackHandler, config);
			loginContext.login();
		} catch (LoginException e) {
			// the dummy login is expected to fail; it is only used to trigger the reload
		}

	}

}

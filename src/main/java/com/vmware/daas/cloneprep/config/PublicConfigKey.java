package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;

/**
 * These are publicly exposed config items that end customer may be interested in controlling.
 *
 */
public enum PublicConfigKey implements ConfigKey {
	
	// If we notice a network change when comparing the cached configuration to the
	// newly fetched configuration, we check "activeDirectory.auto.generate.krb5.conf" to determine
	// if we should write out the new configuration.
	AD_AUTO_GENERATE_KRB5_CONF ("activeDirectory.auto.generate.krb5.conf"),
	
	AD_REORDER_ON_FAILOVER ("activeDirectory.reorder.on.failure"),

	TEARDOWN_ON_LAST_VC ("teardown.on.last.vc"),
	
	// If set to true, the "+kdc_canonicalize" is explicitly set to false in libdefaults of krb5.conf
	KRB5_DISABLE_REFERRALS ("krb5.disable.referrals"),

	// LDAP connect and response timeouts
	AD_LDAP_CONNECT_TIMEOUT ("activeDirectory.ldap.connect.timeout"),
	AD_LDAP_RESPONSE_TIMEOUT ("activeDirectory.ldap.response.timeout");
	
	private final String keyName;
	
	private PublicConfigKey(String name) {
		this.keyName = name;
	}
	
	@Override public String getKeyName() {
		return this.keyName;
	}

	@Override public String toString() {
		return getKeyName();
	}
	
	/**
	 * valueOf matches the constant name (for example "AD_LDAP_CONNECT_TIMEOUT"), not the dotted
	 * name from getKeyName. An unknown name becomes CPInvalidConfigPropertyException. A null
	 * keyString makes valueOf throw NullPointerException, which is not caught here.
	 */
	static public PublicConfigKey fromString(String keyString) throws CPInvalidConfigPropertyException {
		try {
			return valueOf(keyString);
		} catch(IllegalArgumentException e) {
			throw new CPInvalidConfigPropertyException(keyString, null, "Invalid public config key " + keyString, e);
		}
	}
}

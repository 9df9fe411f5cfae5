/*
 * Declares the directory-backed global settings entity for network proxy configuration and maps
 * each field to its LDAP attribute and value transform. The managing code reads and writes proxy
 * settings through NETWORK_PROXY_CONFIGURATION_ENTITY. The password is held twice: a raw string
 * attribute, and a SecureString attribute built from it through PasswordTransform. Only the
 * SecureString form is listed in the entity. Static fields initialise in textual order, so each
 * attribute must be declared after anything it refers to.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.NetworkProxyConfigurationCName;
import com.solbevo.vdi.vlsi.server.util.transform.PasswordTransform;

public class NetworkProxyConfigurationEntityDefinition {

    /**
     * Private so that the class is used only through its static definitions.
     */
    private NetworkProxyConfigurationEntityDefinition() {
    }

    // CNames
    private static final NetworkProxyConfigurationCName.NetworkProxyConfigurationDetailCName CONFIGURATION_DETAIL_NAME = new NetworkProxyConfigurationCName.NetworkProxyConfigurationDetailCName();

    // Attributes
    public static final AttrDefn<Boolean> NETWORK_AUTO_PROXY = new AttrDefn<>(CONFIGURATION_DETAIL_NAME.networkAutoProxy.cname(),
            "pae-networkAutoProxy",
            LDAPAttrTransform.BOOLEAN,
            true);

    /**
     * The hostname, port and username attributes pass null as the final argument, while the
     * auto-proxy attribute above passes true.
     */
    public static final AttrDefn<String> NETWORK_PROXY_HOSTNAME = new AttrDefn<>(CONFIGURATION_DETAIL_NAME.networkProxyHostname.cname(),
            "pae-networkProxyHostname",
            LDAPAttrTransform.STRING,
            null);

    public static final AttrDefn<Integer> NETWORK_PROXY_PORT = new AttrDefn<>(CONFIGURATION_DETAIL_NAME.networkProxyPort.cname(),
            "pae-networkProxyPort",
            LDAPAttrTransform.INT,
            null);

    public static final AttrDefn<String> NETWORK_PROXY_USERNAME = new AttrDefn<>(CONFIGURATION_DETAIL_NAME.networkProxyUsername.cname(),
            "pae-networkProxyUsername",
            LDAPAttrTransform.STRING,
            null);

    /**
     * Uses a literal name instead of a CName field, and is left out of the entity list. It is
     * reached only through the PasswordTransform below.
     */
    public static final AttrDefn<String> NETWORK_PROXY_PASSWORD = new AttrDefn<>("$networkProxyPassword",
            "pae-networkProxyPassword",
            LDAPAttrTransform.STRING,
            null);

    /**
     * Must stay below NETWORK_PROXY_PASSWORD, because a static field read before its initializer
     * runs is still null when passed to the transform.
     */
    public static final AttrDefn<SecureString> REDACTED_NETWORK_PROXY_PASSWORD = new AttrDefn<>(CONFIGURATION_DETAIL_NAME.networkProxyPassword.cname(), new PasswordTransform(NETWORK_PROXY_PASSWORD));

    /**
     * Holds five attributes on the common configuration store. The SecureString password stands in
     * for the raw one.
     */
    public static final DALEntityDefinition NETWORK_PROXY_CONFIGURATION_ENTITY = new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.COMMON_CONFIG,
            NETWORK_AUTO_PROXY,
            NETWORK_PROXY_HOSTNAME,
            NETWORK_PROXY_PORT,
            NETWORK_PROXY_USERNAME,
            REDACTED_NETWORK_PROXY_PASSWORD
    );
}

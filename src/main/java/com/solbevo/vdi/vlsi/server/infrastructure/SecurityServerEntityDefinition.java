/*
 * Maps the LDAP attributes of security server records in the SERVER_PROPERTIES store to the fields
 * of SecurityServerInfo and collects them into one entity definition. Most fields read a single
 * attribute. The message security mode goes through a name map, and the enhanced-mode flag is
 * computed from the stored thumbprint set. Class initialization runs top to bottom, so each
 * transform's source definition and its static block must precede the definition that wraps it.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.SecurityServerCName;

import java.util.Set;

/**
 * Contains the various attributes definitions that imports and creates SecurityServerInfo
 * attributes. Entity definition to handle security server info
 */
public class SecurityServerEntityDefinition {

    private static final SecurityServerCName.SecurityServerInfoCName INFO_NAME = new SecurityServerCName.SecurityServerInfoCName();

    public static final AttrDefn<Integer> CS_TYPE = new AttrDefn<Integer>("$type", "pae-VDMSecurityServer",
                    LDAPAttrTransform.INT, 0);
    /**
     * Reuses the shared common-name definition rather than naming an LDAP attribute here.
     */
    public static final AttrDefn<String> NAME = new AttrDefn<String>("$generalData.name", LDAPAttrDefn.CN_ATTR_DEFN);
    public static final AttrDefn<String> SERVER_ADDRESS = new AttrDefn<String>("$generalData.serverAddress",
                    "pae-BaseURL", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<Integer> PAIRING_MECHANISM = new AttrDefn<Integer>("$generalData.pcoipSecureGatewayInstalled",
                    "pae-SecurityServerPairingMechanism", LDAPAttrTransform.INT, null);
    public static final AttrDefn<String> CONNECTION_SERVER_DN = new AttrDefn<String>("$generalData.csId", "pae-ConnectionServerDN",
                    LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> VERSION_NUMBER = new AttrDefn<String>(INFO_NAME.general.version.cname(),
                    "pae-ViewVersionNumberString", LDAPAttrTransform.STRING, null);

    private static final AttrDefn<String> STORED_MS_MODE = new AttrDefn<String>("$securityData.messageSecurityMode",
                    "pae-MsgSecMode", LDAPAttrTransform.STRING, null);
    /**
     * Unlike the map transforms for SAML certificate modes, this one takes no second constructor
     * argument.
     */
    private static final MapTransform<String, String> MS_MODE_TRANSFORM =
                    new MapTransform<String, String>(STORED_MS_MODE);
    static {
        // Stored values are the enum constant names returned by name(), so ENABLED pairs with the
        // text ON. Renaming an MSSecMode constant would stop existing LDAP values from matching.
        MS_MODE_TRANSFORM.add("ENABLED", MessageSecurityHandler.MSSecMode.ON.name());
        MS_MODE_TRANSFORM.add("DISABLED", MessageSecurityHandler.MSSecMode.OFF.name());
        MS_MODE_TRANSFORM.add("MIXED", MessageSecurityHandler.MSSecMode.MIXED.name());
        MS_MODE_TRANSFORM.add("ENHANCED", MessageSecurityHandler.MSSecMode.ENHANCED.name());
    }
    
    public static final AttrDefn<String> MS_MODE = new AttrDefn<String>(INFO_NAME.messageSecurity.messageSecurityMode.cname(), MS_MODE_TRANSFORM);
    /**
     * Read-only and not listed in the entity itself; only MS_HAS_SSL_CERTIFICATES below reads it.
     */
    private static final AttrDefn<Set<String>> MS_THUMBPRINTS = new AttrDefn<Set<String>>("$msThumbprints",
                    "pae-SwiftmqTunnelSSLThumbprints", LDAPAttrTransform.SET, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);
    /**
     * The raw AttrTransform cast bypasses the generic check between the transform's parameter
     * types and AttrDefn<Boolean>.
     */
    public static final AttrDefn<Boolean> MS_HAS_SSL_CERTIFICATES = new AttrDefn<Boolean>(INFO_NAME.messageSecurity.messageSecurityEnhancedModeSupported.cname(),
                    (AttrTransform) new CollectionIsNotEmptyTransform<String>(MS_THUMBPRINTS));
    public static final AttrDefn<Integer> JMS_PORT = new AttrDefn<Integer>("$jmsPort",
                    "pae-GatewayJmsPort", LDAPAttrTransform.INT, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);

    /**
     * NAME_VALUE_PAIR is borrowed from ConnectionServerEntityDefinition, so that class is
     * initialized first and any change to that definition also affects this entity.
     */
    public static final DALEntityDefinition SECURITY_SERVER_INFO_ENTITY =
        new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
                                CS_TYPE,
                                NAME,
                                SERVER_ADDRESS,
                                CONNECTION_SERVER_DN,
                                PAIRING_MECHANISM,
                                ConnectionServerEntityDefinition.NAME_VALUE_PAIR,
                                VERSION_NUMBER,
                                MS_MODE,
                                MS_HAS_SSL_CERTIFICATES,
                                JMS_PORT);

    /**
     * Private so the class is used only through its static definitions.
     */
    private SecurityServerEntityDefinition() {}
}

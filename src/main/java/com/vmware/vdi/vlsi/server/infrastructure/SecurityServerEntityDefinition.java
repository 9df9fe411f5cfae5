/*
 * Declares how security server records map onto the local LDAP server-properties store and gathers
 * the mapping into one DALEntityDefinition. Each AttrDefn either pairs an API-side name with a
 * stored attribute, a transform and a default, or derives its value from another definition
 * through a transform. Static initialization runs in textual order: the field initializers above
 * the static block run first, then the block fills the mode table and builds the derived
 * definitions. SECURITY_SERVER_INFO_ENTITY comes last because it lists them.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SecurityServerCName;

import java.util.Set;

/**
 * Entity definition for the security server info.
 */
public class SecurityServerEntityDefinition {
   /**
    * Supplies the generated API names used by VERSION_NUMBER, MS_MODE and MS_HAS_SSL_CERTIFICATES;
    * the other definitions spell their names as literals.
    */
   private static final SecurityServerCName.SecurityServerInfoCName INFO_NAME =
      new SecurityServerCName.SecurityServerInfoCName();

   /**
    * Unlike the other stored attributes here, this one defaults to 0 rather than null.
    */
   public static final AttrDefn<Integer> CS_TYPE = new AttrDefn<>("$type",
                                                                    "pae-VDMSecurityServer",
                                                                    LDAPAttrTransform.INT, 0);

   public static final AttrDefn<String> NAME = new AttrDefn<>("$generalData.name", LDAPAttrDefn.CN_ATTR_DEFN);
   public static final AttrDefn<String> SERVER_ADDRESS = new AttrDefn<>("$generalData.serverAddress",
                                                                        "pae-BaseURL",
                                                                        LDAPAttrTransform.STRING, null);

   public static final AttrDefn<Integer> PAIRING_MECHANISM = new AttrDefn<>("$generalData.pcoipSecureGatewayInstalled",
                                                                            "pae-SecurityServerPairingMechanism",
                                                                            LDAPAttrTransform.INT, null);

   public static final AttrDefn<String> CONNECTION_SERVER_DN = new AttrDefn<>("$generalData.csId",
                                                                               "pae-ConnectionServerDN",
                                                                               LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> VERSION_NUMBER = new AttrDefn<>(INFO_NAME.general.version.cname(),
                                                                        "pae-ViewVersionNumberString",
                                                                        LDAPAttrTransform.STRING, null);

   /*
      Message security.
    */
   private static final AttrDefn<String> STORED_MS_MODE = new AttrDefn<>("$securityData.messageSecurityMode",
                                                                         "pae-MsgSecMode",
                                                                         LDAPAttrTransform.STRING, null);
   /**
    * This must stay below STORED_MS_MODE, because Java rejects reading a static field by simple
    * name in an initializer that comes before its declaration.
    */
   private static final MapTransform<String, String> MS_MODE_TRANSFORM = new MapTransform<>(STORED_MS_MODE);

   public static final AttrDefn<String> MS_MODE;

   /**
    * It is read-only and left out of the entity list, so its data is reached only through
    * MS_HAS_SSL_CERTIFICATES.
    */
   private static final AttrDefn<Set<String>> MS_THUMBPRINTS;

   // True if enhanced message security mode is supported, false if only basic message security is supported.
   public static final AttrDefn<Boolean> MS_HAS_SSL_CERTIFICATES;

   /**
    * Port ESB (Enterprise Service Bus)
    */
   public static final AttrDefn<Integer> JMS_PORT;

   public static final DALEntityDefinition SECURITY_SERVER_INFO_ENTITY;

   private SecurityServerEntityDefinition() {
   }

   static {
      // The pairs have to be added before MS_MODE is built from this transform. ENABLED and
      // DISABLED pair with ON and OFF, while MIXED and ENHANCED pair with constants of the same
      // name.
      MS_MODE_TRANSFORM.add("ENABLED", MessageSecurityHandler.MSSecMode.ON.name());
      MS_MODE_TRANSFORM.add("DISABLED", MessageSecurityHandler.MSSecMode.OFF.name());
      MS_MODE_TRANSFORM.add("MIXED", MessageSecurityHandler.MSSecMode.MIXED.name());
      MS_MODE_TRANSFORM.add("ENHANCED",
                            MessageSecurityHandler.MSSecMode.ENHANCED.name());
      MS_MODE = new AttrDefn<>(INFO_NAME.messageSecurity.messageSecurityMode.cname(),
                               MS_MODE_TRANSFORM);

      MS_THUMBPRINTS = new AttrDefn<>("$msThumbprints",
                                      "pae-SwiftmqTunnelSSLThumbprints", LDAPAttrTransform.SET, null,
                                      LDAPAttrDefn.LDAPAttrProperty.READONLY);
      // This is built after MS_THUMBPRINTS because the non-empty-collection transform wraps it.
      // The raw AttrTransform cast drops the transform's type arguments so the definition can be
      // typed Boolean.
      MS_HAS_SSL_CERTIFICATES = new AttrDefn<>(INFO_NAME.messageSecurity.messageSecurityEnhancedModeSupported.cname(),
                                               (AttrTransform) new CollectionIsNotEmptyTransform(MS_THUMBPRINTS));
      JMS_PORT = new AttrDefn<>("$jmsPort",
                                "pae-GatewayJmsPort",
                                LDAPAttrTransform.INT, null,
                                LDAPAttrDefn.LDAPAttrProperty.READONLY);

      // STORED_MS_MODE and MS_THUMBPRINTS are not listed; their data enters only through MS_MODE
      // and MS_HAS_SSL_CERTIFICATES. NAME_VALUE_PAIR is the same definition the connection server
      // entity uses.
      SECURITY_SERVER_INFO_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
                                                            new AttrDefn<?>[] { CS_TYPE, NAME, SERVER_ADDRESS,
                                                                                CONNECTION_SERVER_DN, PAIRING_MECHANISM,
                                                                                ConnectionServerEntityDefinition.NAME_VALUE_PAIR, VERSION_NUMBER,
                                                                                MS_MODE, MS_HAS_SSL_CERTIFICATES,
                                                                                JMS_PORT });

   }
}

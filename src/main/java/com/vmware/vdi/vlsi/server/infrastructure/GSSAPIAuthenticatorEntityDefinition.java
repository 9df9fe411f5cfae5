/*
 * Defines how the GSSAPI authenticator entity maps onto LDAP attributes, as AttrDefn constants
 * gathered into two DALEntityDefinition lists over the same GSSAPI_AUTHENTICATOR store factory.
 * Four boolean flags are read straight from LDAP. The TrueSSO trigger mode and the
 * connection-server set are derived through transforms that wrap other stored attributes. Static
 * fields initialise in textual order, so every wrapped attribute and the map entries exist before
 * the definitions that use them.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.GSSAPIAuthenticatorCName.GSSAPIAuthenticatorInfoCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX.ConnectionServerIdSetTransform;

import java.util.Set;

public class GSSAPIAuthenticatorEntityDefinition {
   /**
    * Supplies the cname keys that tie each attribute to the general and connectionServers info
    * fields.
    */
   private static final GSSAPIAuthenticatorInfoCName INFO_NAME = new GSSAPIAuthenticatorInfoCName();

   /**
    * Each boolean pairs a cname with an LDAP attribute through the BOOLEAN transform. The last
    * argument is false here and true only for ALLOW_LEGACY_CLIENTS.
    */
   public static final AttrDefn<Boolean> LACU_ENABLED =
      new AttrDefn<Boolean>(INFO_NAME.general.enableLoginAsCurrentUser.cname(),
                            "pae-SendBrokerServicePrincipal",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   public static final AttrDefn<Boolean> ALLOW_LEGACY_CLIENTS =
      new AttrDefn<Boolean>(INFO_NAME.general.allowLegacyClients.cname(),
                            "pae-AllowLegacyClients",
                            LDAPAttrTransform.BOOLEAN,
                            true);
   public static final AttrDefn<Boolean> ALLOW_NTLM =
      new AttrDefn<Boolean>(INFO_NAME.general.allowNTLMFallback.cname(),
                            "pae-AllowNTLMFallback",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   public static final AttrDefn<Boolean> ENFORCE_CHANNEL_BINDINGS =
      new AttrDefn<Boolean>(INFO_NAME.general.enforceChannelBindings.cname(),
                            "pae-EnforceChannelBindings",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   /**
    * Holds the raw integer trigger mode and stays private. Callers reach it only through
    * TRUE_SSO_DATA_TRIGGER_MODE, which shares its cname.
    */
   private static final AttrDefn<Integer> TRUE_SSO_DATA_TRIGGER_MODE_STORED =
           new AttrDefn<Integer>(INFO_NAME.general.triggerMode.cname(),
                                 "pae-CertSsoTriggerMode",
                                 LDAPAttrTransform.INT,
                                 null);
   /**
    * These integer codes are the stored values that the map transform below translates to and from
    * the names DISABLED, OPTIONAL and ENABLED.
    */
   private static final int TRUESSO_TRIGGER_MODE_DISABLED = 0;
   private static final int TRUESSO_TRIGGER_MODE_OPTIONAL = 1;
   private static final int TRUESSO_TRIGGER_MODE_ENABLED = 2;
   /**
    * Raw set of DNs read from pae-GSSAPIConfigDNOf. It is the first link in the chain that ends at
    * CONNECTION_SERVER_IDS.
    */
   public static final AttrDefn<Set<String>> CONNECTION_SERVER_DNS =
      new AttrDefn<Set<String>>("$connectionServerDns",
                                "pae-GSSAPIConfigDNOf",
                                LDAPAttrTransform.DN_SET,
                                null);
   /**
    * Resolves each DN in CONNECTION_SERVER_DNS to an object id against the SERVER_PROPERTIES
    * store.
    */
   private static final AttrDefn<Set<String>> CONNECTION_SERVER_OBJECT_IDS =
      new AttrDefn<Set<String>>("$connectionServerObjIds",
                                new ObjectIdSetTransform(CONNECTION_SERVER_DNS,
                                                         LocalLDAPObjectStoreFactories.SERVER_PROPERTIES));
   /**
    * Turns the object-id set into ConnectionServerId values, so this attribute depends on both
    * attributes above it.
    */
   public static final AttrDefn<Set<ConnectionServerId>> CONNECTION_SERVER_IDS =
      new AttrDefn<Set<ConnectionServerId>>(INFO_NAME.connectionServers.cname(),
                                            new ConnectionServerIdSetTransform(CONNECTION_SERVER_OBJECT_IDS));
   /**
    * Built with "DISABLED" as its second argument, the same name that the stored code 0 maps to.
    */
   private static final MapTransform<String, Integer> TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM =
           new MapTransform<String, Integer>(TRUE_SSO_DATA_TRIGGER_MODE_STORED, "DISABLED");
   static {
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("DISABLED", TRUESSO_TRIGGER_MODE_DISABLED);
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("OPTIONAL", TRUESSO_TRIGGER_MODE_OPTIONAL);
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("ENABLED", TRUESSO_TRIGGER_MODE_ENABLED);
   }
   public static final AttrDefn<String> TRUE_SSO_DATA_TRIGGER_MODE =
           new AttrDefn<String>(INFO_NAME.general.triggerMode.cname(), TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM);

   /**
    * Derived from AbstractEntityDefinition.STORED_OBJECT_GUID through ObjectGuidTransform rather
    * than read directly.
    */
   public static final AttrDefn<String> OBJECT_GUID =
      new AttrDefn<String>("$objectguid",
                           new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

   /**
    * Lists six attributes. It omits the raw DN set and the object GUID that the read definition
    * adds.
    */
   public static final DALEntityDefinition GSSAPI_AUTHENTICATOR_DEFN =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR,
                              new AttrDefn[] {
                                 LACU_ENABLED,
                                 ALLOW_LEGACY_CLIENTS,
                                 ALLOW_NTLM,
                                 ENFORCE_CHANNEL_BINDINGS,
                                 TRUE_SSO_DATA_TRIGGER_MODE,
                                 CONNECTION_SERVER_IDS,
                              });
   /**
    * Same six attributes as GSSAPI_AUTHENTICATOR_DEFN, plus CONNECTION_SERVER_DNS and OBJECT_GUID.
    */
   public static final DALEntityDefinition GSSAPI_AUTHENTICATOR_READ_DEFN =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR,
                              new AttrDefn[] {
                                 LACU_ENABLED,
                                 ALLOW_LEGACY_CLIENTS,
                                 ALLOW_NTLM,
                                 ENFORCE_CHANNEL_BINDINGS,
                                 // DISABLED by default
                                 TRUE_SSO_DATA_TRIGGER_MODE,
                                 CONNECTION_SERVER_IDS,
                                 CONNECTION_SERVER_DNS,
                                 OBJECT_GUID,
                              });
}

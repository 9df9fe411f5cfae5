/*
 * Declares the attribute definitions that map GSSAPI authenticator fields between their API names
 * and LDAP attributes, and the two entity definitions built from them. The static initializer
 * builds derived attributes in dependency order. Stored connection-server DNs become object ids
 * and then ConnectionServerId values, and the stored integer trigger mode is mapped to a mode
 * name. The first entity definition holds the editable fields, and the read definition adds the
 * raw DNs and the object GUID.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.dal.transform.ObjectIdSetTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.GSSAPIAuthenticatorCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.ConnectionServerIdX;

import java.util.Set;

public class GSSAPIAuthenticatorEntityDefinition {
   private static final GSSAPIAuthenticatorCName.GSSAPIAuthenticatorInfoCName INFO_NAME = new GSSAPIAuthenticatorCName.GSSAPIAuthenticatorInfoCName();
   public static final AttrDefn<Boolean> LACU_ENABLED;
   public static final AttrDefn<Boolean> ALLOW_LEGACY_CLIENTS;
   public static final AttrDefn<Boolean> ALLOW_NTLM;
   public static final AttrDefn<Boolean> ENFORCE_CHANNEL_BINDINGS;
   private static final AttrDefn<Integer> TRUE_SSO_DATA_TRIGGER_MODE_STORED;
   /**
    * Integer codes stored in pae-CertSsoTriggerMode; the map transform below pairs the same
    * literals 0, 1 and 2 with the mode names.
    */
   private static final int TRUESSO_TRIGGER_MODE_DISABLED = 0;
   private static final int TRUESSO_TRIGGER_MODE_OPTIONAL = 1;
   private static final int TRUESSO_TRIGGER_MODE_ENABLED = 2;
   public static final AttrDefn<Set<String>> CONNECTION_SERVER_DNS;
   private static final AttrDefn<Set<String>> CONNECTION_SERVER_OBJECT_IDS;
   public static final AttrDefn<Set<ConnectionServerId>> CONNECTION_SERVER_IDS;
   private static final MapTransform<String, Integer> TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM;
   public static final AttrDefn<String> TRUE_SSO_DATA_TRIGGER_MODE;
   public static final AttrDefn<String> OBJECT_GUID;
   public static final DALEntityDefinition GSSAPI_AUTHENTICATOR_DEFN;
   public static final DALEntityDefinition GSSAPI_AUTHENTICATOR_READ_DEFN;

   public GSSAPIAuthenticatorEntityDefinition() {
   }

   static {
      // Each boolean flag takes an API name, an LDAP attribute, a boolean transform and a default;
      // of the four, only allowLegacyClients defaults to true.
      LACU_ENABLED = new AttrDefn<>(INFO_NAME.general.enableLoginAsCurrentUser.cname(), "pae-SendBrokerServicePrincipal", LDAPAttrTransform.BOOLEAN, false, new LDAPAttrDefn.LDAPAttrProperty[0]);
      ALLOW_LEGACY_CLIENTS = new AttrDefn<>(INFO_NAME.general.allowLegacyClients.cname(), "pae-AllowLegacyClients", LDAPAttrTransform.BOOLEAN, true, new LDAPAttrDefn.LDAPAttrProperty[0]);
      ALLOW_NTLM = new AttrDefn<>(INFO_NAME.general.allowNTLMFallback.cname(), "pae-AllowNTLMFallback", LDAPAttrTransform.BOOLEAN, false, new LDAPAttrDefn.LDAPAttrProperty[0]);
      ENFORCE_CHANNEL_BINDINGS = new AttrDefn<>(INFO_NAME.general.enforceChannelBindings.cname(), "pae-EnforceChannelBindings", LDAPAttrTransform.BOOLEAN, false, new LDAPAttrDefn.LDAPAttrProperty[0]);
      // The raw integer mode has no default and sits in neither entity definition; it is reached
      // only through the name-mapped attribute built on it.
      TRUE_SSO_DATA_TRIGGER_MODE_STORED = new AttrDefn<>(INFO_NAME.general.triggerMode.cname(), "pae-CertSsoTriggerMode", LDAPAttrTransform.INT, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
      // A read-only DN set; like the other $-prefixed names here, its name is not taken from
      // INFO_NAME.
      CONNECTION_SERVER_DNS = new AttrDefn<>("$connectionServerDns", "pae-GSSAPIConfigV2DNOf", LDAPAttrTransform.DN_SET, null, new LDAPAttrDefn.LDAPAttrProperty[]{LDAPAttrDefn.LDAPAttrProperty.READONLY});
      // Each step wraps the previous one: DNs resolve to object ids in the server-properties
      // store, and those ids become ConnectionServerId values under the connectionServers name, so
      // the DN attribute must exist first.
      CONNECTION_SERVER_OBJECT_IDS = new AttrDefn<>("$connectionServerObjIds", new ObjectIdSetTransform(CONNECTION_SERVER_DNS, LocalLDAPObjectStoreFactories.SERVER_PROPERTIES));
      CONNECTION_SERVER_IDS = new AttrDefn<>(INFO_NAME.connectionServers.cname(), new ConnectionServerIdX.ConnectionServerIdSetTransform(CONNECTION_SERVER_OBJECT_IDS));
      // Maps stored integers to mode names, with DISABLED passed as the default. Example: a stored
      // 1 reads as OPTIONAL, and writing ENABLED stores 2.
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM = new MapTransform<>(TRUE_SSO_DATA_TRIGGER_MODE_STORED, "DISABLED");
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("DISABLED", 0);
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("OPTIONAL", 1);
      TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("ENABLED", 2);
      // Shares its API name with the stored integer attribute but reads and writes mode names
      // through the transform.
      TRUE_SSO_DATA_TRIGGER_MODE = new AttrDefn<>(INFO_NAME.general.triggerMode.cname(), TRUE_SSO_DATA_TRIGGER_MODE_TRANSFORM);
      OBJECT_GUID = new AttrDefn<>("$objectguid", new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
      // Objects fetched with this definition carry neither the connection-server DNs nor the GUID.
      GSSAPI_AUTHENTICATOR_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR, new AttrDefn[]{LACU_ENABLED, ALLOW_LEGACY_CLIENTS, ALLOW_NTLM, ENFORCE_CHANNEL_BINDINGS, TRUE_SSO_DATA_TRIGGER_MODE, CONNECTION_SERVER_IDS});
      // Adds the raw DNs and the GUID, which the manager needs to report refId and to read
      // connection servers.
      GSSAPI_AUTHENTICATOR_READ_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR, new AttrDefn[]{LACU_ENABLED, ALLOW_LEGACY_CLIENTS, ALLOW_NTLM, ENFORCE_CHANNEL_BINDINGS, TRUE_SSO_DATA_TRIGGER_MODE, CONNECTION_SERVER_IDS, CONNECTION_SERVER_DNS, OBJECT_GUID});
   }
}

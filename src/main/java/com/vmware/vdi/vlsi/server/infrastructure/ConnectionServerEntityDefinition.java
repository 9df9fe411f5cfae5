/*
 * Maps the connection server record in the LDAP-backed store to the attribute names that
 * ConnectionServerInfoCName generates, with one static AttrDefn per attribute. Stored definitions
 * pair a name with an LDAP attribute, a value transform and a default. Derived definitions wrap an
 * earlier definition in a transform such as a lookup table, a negation, a map-entry reader or an
 * id converter, so a value often passes through a chain of two or three definitions before it is
 * exposed. Java runs the field initializers and static blocks top to bottom, so each wrapped
 * definition and each lookup table is filled before anything that uses it. The exposed definitions
 * are grouped into two DALEntityDefinition lists over SERVER_PROPERTIES and one over
 * COMMON_CONFIG.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.dal.ldap.LDAPAttrDefn.CN_ATTR_DEFN;
import static com.vmware.vdi.dal.ldap.LDAPAttrDefn.LDAPAttrProperty.READONLY;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.BOOLEAN;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.BYTE_ARRAY;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.CHANGE_TRACKING_MAP;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.DN;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.DN_SET;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.INT;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.MAP;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.SET;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.STRING;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.COMMON_CONFIG;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.GSSAPI_AUTHENTICATOR;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.RADIUS_AUTHENTICATOR;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.SERVER_PROPERTIES;
import static com.vmware.vdi.vlsi.server.AbstractEntityDefinition.STORED_OBJECT_GUID;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.vmware.vdi.dal.transform.HostTransform;
import com.vmware.vdi.dal.transform.IntegerToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.ConnectionServerCName.ConnectionServerInfoCName;
import com.vmware.vdi.vlsi.server.entity.GSSAPIAuthenticatorIdX.GSSAPIAuthenticatorIdTransform;
import com.vmware.vdi.vlsi.server.entity.RADIUSAuthenticatorIdX.RADIUSAuthenticatorIdTransform;
import com.vmware.vdi.vlsi.server.entity.SAMLAuthenticatorIdX.SAMLAuthenticatorIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.SAMLAuthenticatorIdX.SAMLAuthenticatorIdTransform;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX.UserOrGroupIdTransform;
import com.vmware.vdi.vlsi.server.util.transform.BinaryTransform;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;
import com.vmware.vim.binding.vmodl.Binary;

import java.util.Map;
import java.util.Set;

/**
 * Holds only static constants with no per-instance state; callers reference the attribute
 * definitions and the three entity definitions directly.
 */
public class ConnectionServerEntityDefinition {
   /**
    * Private so the holder is never instantiated; every member is static.
    */
   private ConnectionServerEntityDefinition() {
   }

   // Use this object to generate canonical names for computed attributes (e.g. INFO_NAME.general.name.cname())
   private static final ConnectionServerInfoCName INFO_NAME = new ConnectionServerInfoCName();

   // Internal attribute definition for type value
   public static final AttrDefn<Integer> CS_TYPE =
         new AttrDefn<Integer>("$type", "pae-VDMSecurityServer", INT, 0);

   // Internal attribute definition for objectguid
   public static final AttrDefn<String> OBJECT_GUID =
         new AttrDefn<String>("$objectguid", new ObjectGuidTransform(STORED_OBJECT_GUID));

   // Service Principal Name (SPN) knowledge
   public static final AttrDefn<Boolean> SEND_BROKER_SERVICE_PRINCIPAL_NAME =
         new AttrDefn<Boolean>(INFO_NAME.general.discloseServicePrincipalName.cname(),
               "pae-SendBrokerServicePrincipal", BOOLEAN, Boolean.FALSE);

   // RSA SecurID configuration
   public static final AttrDefn<Boolean> SECUR_ID_ENABLED =
         new AttrDefn<Boolean>(INFO_NAME.authentication.rsaSecureIdConfig.secureIdEnabled.cname(),
               "pae-SecurIDEnabled", BOOLEAN, Boolean.FALSE);

   /**
    * Stored as the boolean LDAP attribute pae-SecurIDNameMapping, with Boolean.FALSE passed as the
    * default like the other stored flags in this group.
    */
   public static final AttrDefn<Boolean> SECUR_ID_NAME_MAPPING =
         new AttrDefn<Boolean>(INFO_NAME.authentication.rsaSecureIdConfig.nameMapping.cname(),
               "pae-SecurIDNameMapping", BOOLEAN, Boolean.FALSE);

   public static final AttrDefn<Boolean> SECURE_ID_CLEAR_NODE_SECRET =
         new AttrDefn<Boolean>(INFO_NAME.authentication.rsaSecureIdConfig.clearNodeSecret.cname(),
               "pae-SecurIDClearNodeSecret", BOOLEAN, Boolean.FALSE);

   /**
    * Raw byte-array form of pae-SecurIDConf with a null default; it is private because callers
    * only see it through SECURE_ID_CONF.
    */
   private static final AttrDefn<byte[]> STORED_SECURE_ID_CONF =
         new AttrDefn<byte[]>("$authentication.rsaSecureIdConfig.securityFileData", "pae-SecurIDConf",
               BYTE_ARRAY, null);

   /**
    * Derived rather than stored: BinaryTransform wraps STORED_SECURE_ID_CONF, so the
    * pae-SecurIDConf bytes come out as the vmodl Binary type under the securityFileData name, and
    * the stored definition must stay declared above this one.
    */
   public static final AttrDefn<Binary> SECURE_ID_CONF = new AttrDefn<Binary>(
         INFO_NAME.authentication.rsaSecureIdConfig.securityFileData.cname(),
         new BinaryTransform(STORED_SECURE_ID_CONF));

   // Radius authenticator configuration
   public static final AttrDefn<Boolean> RADIUS_NAME_MAPPING =
         new AttrDefn<Boolean>(INFO_NAME.authentication.radiusConfig.radiusNameMapping.cname(),
               "pae-RADIUSNameMapping", BOOLEAN, Boolean.FALSE);

   public static final AttrDefn<Boolean> RADIUS_WINDOWS_SSO =
         new AttrDefn<Boolean>(INFO_NAME.authentication.radiusConfig.radiusSSO.cname(),
               "pae-RADIUSWindowsSSO", BOOLEAN, Boolean.FALSE);

   /**
    * The attribute name is given as a literal string here rather than being built from INFO_NAME
    * like its neighbours.
    */
   public static final AttrDefn<Boolean> RADIUS_ENABLED =
         new AttrDefn<Boolean>("authentication.radiusConfig.radiusEnabled", "pae-RADIUSEnabled", BOOLEAN, Boolean.FALSE);

   /**
    * First link of the RADIUS chain: the DN held in pae-RADIUSConfigDN, with null as the default.
    */
   public static final AttrDefn<String> RADIUS_CONFIG_DN =
         new AttrDefn<String>("$radiusConfigDN", "pae-RADIUSConfigDN", DN, null);

   /**
    * Second link: ObjectIdTransform turns the DN from RADIUS_CONFIG_DN into an object id string,
    * using the RADIUS_AUTHENTICATOR store factory.
    */
   public static final AttrDefn<String> RADIUS_AUTHENTICATOR_OBJ_ID =
         new AttrDefn<String>("$radiusObjId", new ObjectIdTransform(RADIUS_CONFIG_DN, RADIUS_AUTHENTICATOR));

   /**
    * Last link, and the only one listed in the entities: RADIUSAuthenticatorIdTransform builds a
    * typed RADIUSAuthenticatorId from the object id, so the exposed value goes DN, then object id,
    * then typed id, and both lower links must stay declared above it.
    */
   public static final AttrDefn<RADIUSAuthenticatorId> RADIUS_AUTHENTICATOR_ID =
         new AttrDefn<RADIUSAuthenticatorId>(INFO_NAME.authentication.radiusConfig.radiusAuthenticator.cname(),
               new RADIUSAuthenticatorIdTransform(RADIUS_AUTHENTICATOR_OBJ_ID));

   // Smart Card configuration
   private static final AttrDefn<Integer> SMART_CARD_STORED_SUPPORT =
         new AttrDefn<Integer>("$authentication.smartCardSupport", "pae-CertAuth", INT, 0);

   /**
    * Integer stored in pae-CertAuthAdmin with a default of 0, which the admin table below pairs
    * with "OFF"; it is private because only the string form is exposed.
    */
   private static final AttrDefn<Integer> SMART_CARD_STORED_SUPPORT_ADMIN =
         new AttrDefn<Integer>("$authentication.smartCardSupportForAdmin",
               "pae-CertAuthAdmin", INT, 0);

   /**
    * Lookup table between the exposed string and the stored pae-CertAuth integer; it stays empty
    * until the static block below adds its three pairs.
    */
   private static final MapTransform<String, Integer> SMART_CARD_SUPPORT_TRANSFORM =
         new MapTransform<String, Integer>(SMART_CARD_STORED_SUPPORT);

   /**
    * A separate table holding the same pairs for the admin setting, because each MapTransform is
    * constructed over exactly one stored definition.
    */
   private static final MapTransform<String, Integer> SMART_CARD_SUPPORT_TRANSFORM_ADMIN =
         new MapTransform<String, Integer>(SMART_CARD_STORED_SUPPORT_ADMIN);

   /**
    * Declared without an initializer so that the static block can build it only after its lookup
    * table has been filled.
    */
   public static final AttrDefn<String> SMART_CARD_SUPPORT;
   public static final AttrDefn<String> SMART_CARD_SUPPORT_ADMIN;

   static {
      // The stored values paired here are 0, 1 and 2; for example, a stored pae-CertAuth of 1
      // pairs with "OPTIONAL".
      SMART_CARD_SUPPORT_TRANSFORM.add("OFF",      0);
      SMART_CARD_SUPPORT_TRANSFORM.add("OPTIONAL", 1);
      SMART_CARD_SUPPORT_TRANSFORM.add("REQUIRED", 2);

      SMART_CARD_SUPPORT_TRANSFORM_ADMIN.add("OFF",      0);
      SMART_CARD_SUPPORT_TRANSFORM_ADMIN.add("OPTIONAL", 1);
      SMART_CARD_SUPPORT_TRANSFORM_ADMIN.add("REQUIRED", 2);

      // Built only after the add calls above, so the definition wraps a table that already holds
      // all three pairs.
      SMART_CARD_SUPPORT = new AttrDefn<String>(INFO_NAME.authentication.smartCardSupport.cname(), SMART_CARD_SUPPORT_TRANSFORM);
      SMART_CARD_SUPPORT_ADMIN =
      new AttrDefn<String>(INFO_NAME.authentication.smartCardSupportForAdmin.cname(),
            SMART_CARD_SUPPORT_TRANSFORM_ADMIN);
   }

   /**
    * Boolean read from pae-SmartCardRemovePolicy, with false as the default.
    */
   public static final AttrDefn<Boolean> SMART_CARD_LOGOFF =
         new AttrDefn<Boolean>(INFO_NAME.authentication.logoffWhenRemoveSmartCard.cname(),
               "pae-SmartCardRemovePolicy", BOOLEAN, Boolean.FALSE);

   // SAML configuration
   private static final AttrDefn<Integer> SAML_STORED_STATE =
         new AttrDefn<Integer>("$authentication.samlConfig.samlSupport", "pae-SAMLEnabled", INT,
               0);

   /**
    * Table between the SAML state strings and the integer in pae-SAMLEnabled; the default of 0 on
    * SAML_STORED_STATE pairs with "DISABLED".
    */
   private static final MapTransform<String, Integer> SAML_STATE_TRANSFORM =
         new MapTransform<String, Integer>(SAML_STORED_STATE);

   public static final AttrDefn<String> SAML_STATE;

   static {
      // For example, a stored 2 corresponds to "MULTI_REQUIRED"; a stored value outside 0 to 2 has
      // no entry in this table.
      SAML_STATE_TRANSFORM.add("DISABLED", 0);
      SAML_STATE_TRANSFORM.add("MULTI_ENABLED", 1);
      SAML_STATE_TRANSFORM.add("MULTI_REQUIRED", 2);

      // Assigned inside the same static block after the add calls, for the same ordering reason as
      // SMART_CARD_SUPPORT.
      SAML_STATE =
      new AttrDefn<String>(INFO_NAME.authentication.samlConfig.samlSupport.cname(),
            SAML_STATE_TRANSFORM);
   }

   /**
    * Single-DN view of pae-SAMLConfigDN, marked READONLY; it shares its internal name and its LDAP
    * attribute with SAML_CONFIG_DNS, which reads the same attribute as a DN set.
    */
   public static final AttrDefn<String> SAML_CONFIG_DN = new AttrDefn<String>("$samlConfigDN",
         "pae-SAMLConfigDN", DN, null, READONLY);

   /**
    * Turns the single DN into an object id through the SAML_AUTHENTICATOR factory;
    * SAML_AUTHENTICATOR_OBJ_IDS reuses the internal name "$samlObjId" for the set form.
    */
   public static final AttrDefn<String> SAML_AUTHENTICATOR_OBJ_ID =
         new AttrDefn<String>("$samlObjId", new ObjectIdTransform(SAML_CONFIG_DN, SAML_AUTHENTICATOR));

   /**
    * Typed single SAML authenticator id, listed in both connection-server entities alongside the
    * set form SAML_AUTHENTICATOR_IDS.
    */
   public static final AttrDefn<SAMLAuthenticatorId> SAML_AUTHENTICATOR_ID =
         new AttrDefn<SAMLAuthenticatorId>(INFO_NAME.authentication.samlConfig.samlAuthenticator.cname(),
               new SAMLAuthenticatorIdTransform(SAML_AUTHENTICATOR_OBJ_ID));

   /**
    * Set form of pae-SAMLConfigDN read with DN_SET and a null default; unlike SAML_CONFIG_DN it
    * carries no READONLY flag.
    */
   public static final AttrDefn<Set<String>> SAML_CONFIG_DNS =
         new AttrDefn<Set<String>>("$samlConfigDN", "pae-SAMLConfigDN", DN_SET, null);

   /**
    * Set counterpart of SAML_AUTHENTICATOR_OBJ_ID, built over SAML_CONFIG_DNS with the same
    * SAML_AUTHENTICATOR factory.
    */
   public static final AttrDefn<Set<String>> SAML_AUTHENTICATOR_OBJ_IDS =
         new AttrDefn<Set<String>>("$samlObjId", new ObjectIdSetTransform(SAML_CONFIG_DNS, SAML_AUTHENTICATOR));

   /**
    * Top of the set chain: a DN set, then an object id set, then a set of typed
    * SAMLAuthenticatorId values under the samlAuthenticators name.
    */
   public static final AttrDefn<Set<SAMLAuthenticatorId>> SAML_AUTHENTICATOR_IDS =
         new AttrDefn<Set<SAMLAuthenticatorId>>(INFO_NAME.authentication.samlConfig.samlAuthenticators.cname(),
               new SAMLAuthenticatorIdSetTransform(SAML_AUTHENTICATOR_OBJ_IDS));


   /**
    * Stored flag in the samlConfig.workspaceOneData group, together with the host name and the
    * block flag below; all three are plain LDAP attributes with no transform chain.
    */
   public static final AttrDefn<Boolean> WORKSPACE_ONE_MODE_ENABLED =
         new AttrDefn<Boolean>(INFO_NAME.authentication.samlConfig.workspaceOneData.workspaceOneModeEnabled.cname(),
               "pae-WorkspaceOneModeEnabled", BOOLEAN, Boolean.FALSE);

   public static final AttrDefn<String> WORKSPACE_ONE_HOSTNAME =
         new AttrDefn<String>(INFO_NAME.authentication.samlConfig.workspaceOneData.workspaceOneHostName.cname(),
               "pae-WorkspaceOneHostName", STRING, null);

   public static final AttrDefn<Boolean> WORKSPACE_ONE_BLOCK_CLIENTS =
         new AttrDefn<Boolean>(INFO_NAME.authentication.samlConfig.workspaceOneData.workspaceOneBlockOldClients.cname(),
               "pae-WorkspaceOneBlockOldClients", BOOLEAN, Boolean.FALSE);

   // Unauthenticated access configuration
   public static final AttrDefn<Boolean> UA_ENABLED =
         new AttrDefn<Boolean>(INFO_NAME.authentication.unauthenticatedAccessConfig.enabled.cname(),
               "pae-AnonymousLogonEnabled", BOOLEAN, Boolean.FALSE);

   /**
    * Stored SID string of the default user for unauthenticated access, read from
    * pae-AnonymousLogonDefaultUserSID; it is null when unset.
    */
   public static final AttrDefn<String> UA_DEFAULT_USER_SID =
         new AttrDefn<String>("$sid", "pae-AnonymousLogonDefaultUserSID", STRING, null);

   /**
    * Wraps the SID in UserOrGroupIdTransform, so callers get a UserOrGroupId under defaultUser
    * rather than the raw SID string.
    */
   public static final AttrDefn<UserOrGroupId> UA_DEFAULT_USER_ID =
         new AttrDefn<UserOrGroupId>(INFO_NAME.authentication.unauthenticatedAccessConfig.defaultUser.cname(),
               new UserOrGroupIdTransform(UA_DEFAULT_USER_SID));

   /**
    * First link of the GSSAPI chain, which has the same shape as the RADIUS one: the DN from
    * pae-GSSAPIConfigDN, with a null default.
    */
   public static final AttrDefn<String> GSSAPI_CONFIG_DN =
         new AttrDefn<String>("$gssAPIConfigDN", "pae-GSSAPIConfigDN", DN, null);

   /**
    * Object id of the GSSAPI authenticator, resolved from the DN through the GSSAPI_AUTHENTICATOR
    * factory.
    */
   public static final AttrDefn<String> GSSAPI_AUTHENTICATOR_OBJ_ID=
         new AttrDefn<String>("$gssAPIObjId", new ObjectIdTransform(GSSAPI_CONFIG_DN, GSSAPI_AUTHENTICATOR));

   /**
    * Typed id listed in both connection-server entities; the chain runs DN, then object id, then
    * GSSAPIAuthenticatorId.
    */
   public static final AttrDefn<GSSAPIAuthenticatorId> GSSAPI_AUTHENTICATOR_ID =
         new AttrDefn<GSSAPIAuthenticatorId>(INFO_NAME.authentication.gssAPIConfig.gssAPIAuthenticator.cname(),
               new GSSAPIAuthenticatorIdTransform(GSSAPI_AUTHENTICATOR_OBJ_ID));


   /**
    * Integer read from pae-UserIdleTimeout; 10 is the default passed when nothing is stored.
    */
   public static final AttrDefn<Integer> UA_USER_TIMEOUT =
         new AttrDefn<Integer>(INFO_NAME.authentication.unauthenticatedAccessConfig.userIdleTimeout.cname(),
               "pae-UserIdleTimeout", INT, 10);

   /**
    * Whole string-to-string map read from pae-clientPuzzleParams; only its difficultyMin entry is
    * exposed, through the definitions below.
    */
   public static final AttrDefn<Map<String, String>> UA_CLIENT_PUZZLE_PARAMS =
         new AttrDefn<Map<String, String>>("$clientPuzzleParams", "pae-clientPuzzleParams", MAP, null);

   /**
    * Reads the "difficultyMin" key of that map as a string; unlike the entries of NAME_VALUE_PAIR,
    * it also passes MapEntryTransform.getMapFactory().
    */
   public static final AttrDefn<String> UA_DIFFICULTY_MIN_STORED = new AttrDefn<String>("$$difficultyMin", new MapEntryTransform(
         UA_CLIENT_PUZZLE_PARAMS, "difficultyMin", MapEntryTransform.getMapFactory()));

   /**
    * Fallback value handed to UA_DIFFICULTY_MIN_TRANSFORM for the integer form of difficultyMin.
    */
   public static final int DEFAULT_CHALLENGES_DIFFICULTY_MIN = 21;

   /**
    * Converts between the string map entry and an Integer, with 21 supplied as the default.
    */
   public static final IntegerToStringTransform UA_DIFFICULTY_MIN_TRANSFORM =
         new IntegerToStringTransform(UA_DIFFICULTY_MIN_STORED, DEFAULT_CHALLENGES_DIFFICULTY_MIN);

   /**
    * Exposed chain: the pae-clientPuzzleParams map, then its difficultyMin string, then an
    * Integer; for example, an entry of "24" is the string form of difficulty 24.
    */
   public static final AttrDefn<Integer> UA_CLIENT_PUZZLE_DIFFICULTY =
         new AttrDefn<Integer>(INFO_NAME.authentication.unauthenticatedAccessConfig.clientPuzzleDifficulty.cname(),
               UA_DIFFICULTY_MIN_TRANSFORM);

   /**
    * Boolean read from pae-ClientPuzzleFeatureRequired, with false as the default.
    */
   public static final AttrDefn<Boolean> UA_CLIENTPUZZLE_BLOCK_CLIENTS =
         new AttrDefn<Boolean>(INFO_NAME.authentication.unauthenticatedAccessConfig.blockUnsupportedClients.cname(),
               "pae-ClientPuzzleFeatureRequired", BOOLEAN, Boolean.FALSE);


   // General
   public static final AttrDefn<String> NAME =
         new AttrDefn<String>(INFO_NAME.general.name.cname(), CN_ATTR_DEFN);

   /**
    * Server address read as a plain string from pae-BaseURL; it is null when unset.
    */
   public static final AttrDefn<String> SERVER_ADDRESS =
         new AttrDefn<String>(INFO_NAME.general.serverAddress.cname(), "pae-BaseURL", STRING, null);

   /**
    * Stored flag that callers see inverted through ENABLED, so its default of false surfaces as
    * enabled.
    */
   public static final AttrDefn<Boolean> DISABLED = new AttrDefn<Boolean>("$disabled",
         "pae-Disabled", BOOLEAN, Boolean.FALSE);

   /**
    * NegateBooleanTransform over DISABLED: a stored true yields enabled false, and the reverse.
    */
   public static final AttrDefn<Boolean> ENABLED =
         new AttrDefn<Boolean>(INFO_NAME.general.enabled.cname(), new NegateBooleanTransform(
               DISABLED));

   /**
    * Multi-valued pae-EntitlementsTagString read with SET into a set of strings, with a null
    * default.
    */
   public static final AttrDefn<Set<String>> TAGS =
         new AttrDefn<Set<String>>(INFO_NAME.general.tags.cname(), "pae-EntitlementsTagString",
               SET, null);

   public static final AttrDefn<Boolean> BYPASS_TUNNEL =
         new AttrDefn<Boolean>(INFO_NAME.general.bypassTunnel.cname(), "pae-BypassTunnel",
               BOOLEAN, Boolean.FALSE);

   /**
    * Plain boolean from pae-ABSGDirectHTMLAccessOnly, default false, like the neighbouring bypass
    * and redirect flags.
    */
   public static final AttrDefn<Boolean> DIRECT_HTML_ABSG =
         new AttrDefn<Boolean>(INFO_NAME.general.directHTMLABSG.cname(),
               "pae-ABSGDirectHTMLAccessOnly",
               BOOLEAN, Boolean.FALSE);

   public static final AttrDefn<Boolean> HOST_REDIRECT =
         new AttrDefn<Boolean>(INFO_NAME.general.hostRedirection.cname(),
               "pae-HostRedirect", BOOLEAN,
               Boolean.FALSE);

   /**
    * Fully qualified host name as stored in pae-FQHN, a plain string with a null default.
    */
   public static final AttrDefn<String> FQHN =
         new AttrDefn<String>(INFO_NAME.general.fqhn.cname(),
               "pae-FQHN", STRING, null);

   public static final AttrDefn<Boolean> BYPASS_PCOIP_GATEWAY =
         new AttrDefn<Boolean>(INFO_NAME.general.bypassPCoIPGateway.cname(),
               "pae-BypassPCoIPSecureGateway", BOOLEAN, Boolean.FALSE);

   public static final AttrDefn<Boolean> BYPASS_APPBLAST_GATEWAY =
      new AttrDefn<Boolean>(INFO_NAME.general.bypassAppBlastGateway.cname(),
            "pae-BypassAppBlastSecureGateway", BOOLEAN, Boolean.FALSE);

   /**
    * Integer form of the version read from pae-ViewVersionNumber; the entities list the string
    * form VIEW_VERSION_NUMBER instead.
    */
   public static final AttrDefn<Integer> VIEW_VERSION_NUMBER_INT = new AttrDefn<Integer>(
         "$versionNum", "pae-ViewVersionNumber", INT, 0); // this one is Read/Write

   public static final AttrDefn<String> VIEW_VERSION_NUMBER = new AttrDefn<String>(
         INFO_NAME.general.version.cname(), "pae-ViewVersionNumberString", STRING, null); // readable
   // version
   // of
   // "viewVersionNum"

   public static final AttrDefn<ChangeTrackingMap<String, String>> NAME_VALUE_PAIR = new AttrDefn<ChangeTrackingMap<String, String>>(
         "$nameValuePair", "pae-NameValuePair", CHANGE_TRACKING_MAP, null);

   /**
    * Raw "gw-clientHost" entry of the NAME_VALUE_PAIR map; it is private because callers read it
    * through CLIENT_HOST.
    */
   private static final AttrDefn<String> CLIENT_HOST_STORED = new AttrDefn<String>("$clientHostStored", new MapEntryTransform(
         NAME_VALUE_PAIR, "gw-clientHost"));

   /**
    * HostTransform over the stored entry, so the host value passes through that transform before
    * it is exposed under "$clientHost".
    */
   public static final AttrDefn<String> CLIENT_HOST = new AttrDefn<String>("$clientHost", new HostTransform(CLIENT_HOST_STORED));

   /**
    * The port stays a string entry "gw-clientPort" of the same map, with no host or integer
    * conversion.
    */
   public static final AttrDefn<String> CLIENT_PORT = new AttrDefn<String>("$clientPort", new MapEntryTransform(NAME_VALUE_PAIR, "gw-clientPort"));

   public static final AttrDefn<String> CLIENT_PROTOCOL = new AttrDefn<String>("$clientProtocol", new MapEntryTransform(
         NAME_VALUE_PAIR, "gw-clientProtocol"));

   /**
    * Raw gw-pcoipClientIPAddress entry, wrapped by HostTransform in PCOIP_CLIENT_ADDRESS in the
    * same way as the client host.
    */
   private static final AttrDefn<String> PCOIP_CLIENT_ADDRESS_STORED = new AttrDefn<String>("$pcoipClientIPAddressStored", new MapEntryTransform(
         NAME_VALUE_PAIR, "gw-pcoipClientIPAddress"));

   public static final AttrDefn<String> PCOIP_CLIENT_ADDRESS = new AttrDefn<String>("$pcoipClientIPAddress", new HostTransform(
         PCOIP_CLIENT_ADDRESS_STORED));

   /**
    * TCP and UDP ports are separate keys of the map, and both are left as strings.
    */
   public static final AttrDefn<String> PCOIP_CLIENT_TCP_PORT = new AttrDefn<String>("$pcoipClientTCPPort", new MapEntryTransform(
         NAME_VALUE_PAIR, "gw-pcoipClientTCPPort"));

   public static final AttrDefn<String> PCOIP_CLIENT_UDP_PORT = new AttrDefn<String>("$pcoipClientUDPPort", new MapEntryTransform(
         NAME_VALUE_PAIR, "gw-pcoipClientUDPPort"));

   private static final AttrDefn<String> PCOIP_CLIENT_AUX_IPV4_ADDRESS_STORED = new AttrDefn<String>("$pcoipClientAuxIPv4AddressStored", new MapEntryTransform(
         NAME_VALUE_PAIR, "gw-pcoipClientAuxIPv4Address"));

   /**
    * The only gateway map entry exposed under a cname instead of a "$" name; it goes through
    * HostTransform like the other addresses.
    */
   public static final AttrDefn<String> PCOIP_CLIENT_AUX_IPV4_ADDRESS = new AttrDefn<String>(INFO_NAME.general.auxillaryExternalPCoIPIPv4Address.cname(), new HostTransform(
         PCOIP_CLIENT_AUX_IPV4_ADDRESS_STORED));

   public static final AttrDefn<String> APPBLAST_CLIENT_PROTOCOL = new AttrDefn<String>(
         "$appblastClientProtocol", new MapEntryTransform(NAME_VALUE_PAIR, "gw-appblastClientProtocol"));

   /**
    * The appblast host follows the same raw-entry-plus-HostTransform pair as the client host,
    * while its protocol and port stay plain map entries.
    */
   private static final AttrDefn<String> APPBLAST_CLIENT_HOST_STORED = new AttrDefn<String>(
         "$appblastClientHostStored", new MapEntryTransform(NAME_VALUE_PAIR, "gw-appblastClientHost"));

   public static final AttrDefn<String> APPBLAST_CLIENT_HOST = new AttrDefn<String>(
         "$appblastClientHost", new HostTransform(APPBLAST_CLIENT_HOST_STORED));

   public static final AttrDefn<String> APPBLAST_CLIENT_PORT = new AttrDefn<String>(
         "$appblastClientPort", new MapEntryTransform(NAME_VALUE_PAIR, "gw-appblastClientPort"));

   /**
    * Raw string entry gw-balancedHosts, read without a host transform.
    */
   public static final AttrDefn<String> BALANCED_HOSTS = new AttrDefn<String>("$balancedHosts", new MapEntryTransform(NAME_VALUE_PAIR,
      "gw-balancedHosts"));

   public static final AttrDefn<String> LDAPBACKUP_FOLDER = new AttrDefn<String>(INFO_NAME.backup.ldapBackupFolder.cname(),
         "pae-LDAPBUFolder", STRING, null);

   /**
    * Maximum backup count read from pae-LDAPBUMaxNumber; its default is null, unlike
    * LDAPBACKUP_TIME_OFFSET, which defaults to 0.
    */
   public static final AttrDefn<Integer> LDAPBACKUP_MAXNUMBER = new AttrDefn<Integer>(INFO_NAME.backup.ldapBackupMaxNumber.cname(),
         "pae-LDAPBUMaxNumber", INT, null);

   public static final AttrDefn<Integer> LDAPBACKUP_TIME_OFFSET = new AttrDefn<Integer>(INFO_NAME.backup.ldapBackupTimeOffset.cname(),
         "pae-LDAPBUTime", INT, 0);

   /**
    * Stored integer code for the backup interval unit, with a null default; the entities list the
    * string form LDAPBACKUP_UNITS.
    */
   public static final AttrDefn<Integer> LDAPBACKUP_STORED_UNITS = new AttrDefn<Integer>("$ldapBackupUnits",
         "pae-LDAPBUUnits", INT, null);

   /**
    * Filled by the static block directly below, which runs before LDAPBACKUP_UNITS is initialized
    * because static initializers run in textual order.
    */
   private static final MapTransform<String, Integer> LDAPBACKUP_UNITS_TRANSFORM = new MapTransform<String, Integer>(LDAPBACKUP_STORED_UNITS);

   static {
      // For example, a stored pae-LDAPBUUnits of 3 pairs with "WEEK"; the codes start at 1, so a
      // stored 0 has no entry here.
      LDAPBACKUP_UNITS_TRANSFORM.add("HOUR", 1);
      LDAPBACKUP_UNITS_TRANSFORM.add("DAY", 2);
      LDAPBACKUP_UNITS_TRANSFORM.add("WEEK", 3);
   }

   /**
    * Uses the same internal name "$ldapBackupUnits" as LDAPBACKUP_STORED_UNITS; the table is
    * already filled when this initializer runs.
    */
   public static final AttrDefn<String> LDAPBACKUP_UNITS = new AttrDefn<String>("$ldapBackupUnits",
         LDAPBACKUP_UNITS_TRANSFORM);

   /**
    * Backup frequency read from pae-LDAPBUFrequency with a null default, stored separately from
    * the unit above.
    */
   public static final AttrDefn<Integer> LDAPBACKUP_FREQUENCY = new AttrDefn<Integer>("$ldapBackupFreq",
         "pae-LDAPBUFrequency", INT, null);

   /**
    * READONLY set of thumbprints read from its LDAP attribute; it is private, and only the derived
    * boolean below is exposed.
    */
   private static final AttrDefn<Set<String>> MS_THUMBPRINTS =
         new AttrDefn<Set<String>>("$msThumbprints", "pae-SwiftmqSSLThumbprints", SET, null,
               READONLY);

   /**
    * CollectionIsNotEmptyTransform turns the thumbprint set into a boolean: one or more
    * thumbprints gives true, and an empty set gives false.
    */
   public static final AttrDefn<Boolean> MS_ENHANCED_SUPPORTED = new AttrDefn<Boolean>(
         INFO_NAME.messageSecurity.messageSecurityEnhancedModeSupported.cname(),
         new CollectionIsNotEmptyTransform(MS_THUMBPRINTS));

   /**
    * READONLY set of router thumbprints, exposed directly as a set rather than reduced to a
    * boolean.
    */
   public static final AttrDefn<Set<String>> ROUTER_SSL_THUMBPRINTS =
         new AttrDefn<Set<String>>(INFO_NAME.messageSecurity.routerSslThumbprints.cname(), "pae-SwiftmqRouterSslThumbprints", SET, null, READONLY);

   /**
    * READONLY string read from pae-MsgSecLevel with a null default; it is listed in both
    * connection-server entities under its internal name.
    */
   public static final AttrDefn<String> SERVER_MESSAGE_SECURITY_LEVEL = new AttrDefn<String>(
         "$serverMessageSecurityLevel", "pae-MsgSecLevel", STRING,
         null, READONLY);

   /**
    * String map read from pae-ClientConfig; the smart card hint below is one of its entries.
    */
   public static final AttrDefn<Map<String, String>> CLIENT_CONFIG = new AttrDefn<Map<String, String>>(
         "$clientConfig", "pae-ClientConfig", MAP, null);

   // Smart Card
   public static final AttrDefn<String> ENABLE_SMART_CARD_HINT_PROMPT_STORED = new AttrDefn<String>("$$enableSmartCardHint", new MapEntryTransform(
         CLIENT_CONFIG, "smartCardHintPrompt", MapEntryTransform.getMapFactory()));

   /**
    * Boolean view of the "smartCardHintPrompt" string entry, with false as the default handed to
    * the transform.
    */
   public static final BooleanToStringTransform ENABLE_SMART_CARD_HINT_PROMPT_TRANSFORM = new BooleanToStringTransform(
         ENABLE_SMART_CARD_HINT_PROMPT_STORED, false);

   /**
    * Exposed chain: the pae-ClientConfig map, then the smartCardHintPrompt entry, then a Boolean
    * under enableSmartCardUserNameHint.
    */
   public static final AttrDefn<Boolean> ENABLE_SMART_CARD_HINT_PROMPT = new AttrDefn<Boolean>(
         INFO_NAME.authentication.enableSmartCardUserNameHint.cname(),
         ENABLE_SMART_CARD_HINT_PROMPT_TRANSFORM);

   /**
    * Entity over the SERVER_PROPERTIES store. Wrapped stored links such as the config DNs,
    * DISABLED, the raw byte array and the raw map entries are not listed; they are reached through
    * the definitions that wrap them. A new attribute must also be added to
    * CONNECTION_SERVER_READ_ENTITY, which repeats this list.
    */
   public static final DALEntityDefinition CONNECTION_SERVER_INFO_ENTITY = new DALEntityDefinition(
         SERVER_PROPERTIES, CS_TYPE, SECUR_ID_ENABLED, SECUR_ID_NAME_MAPPING,
         SEND_BROKER_SERVICE_PRINCIPAL_NAME, SECURE_ID_CLEAR_NODE_SECRET, SECURE_ID_CONF,
         RADIUS_NAME_MAPPING, RADIUS_WINDOWS_SSO, RADIUS_ENABLED, RADIUS_AUTHENTICATOR_ID,
         SMART_CARD_SUPPORT, SMART_CARD_LOGOFF, SAML_STATE, SAML_AUTHENTICATOR_ID, NAME,
         SERVER_ADDRESS, ENABLED, TAGS, BYPASS_TUNNEL, BYPASS_PCOIP_GATEWAY, BYPASS_APPBLAST_GATEWAY,
         VIEW_VERSION_NUMBER, NAME_VALUE_PAIR, CLIENT_HOST, CLIENT_PORT, CLIENT_PROTOCOL,
         PCOIP_CLIENT_ADDRESS, PCOIP_CLIENT_TCP_PORT, PCOIP_CLIENT_UDP_PORT, PCOIP_CLIENT_AUX_IPV4_ADDRESS,
         APPBLAST_CLIENT_HOST, APPBLAST_CLIENT_PORT, APPBLAST_CLIENT_PROTOCOL,
         LDAPBACKUP_FOLDER, LDAPBACKUP_MAXNUMBER, LDAPBACKUP_UNITS, LDAPBACKUP_FREQUENCY, MS_ENHANCED_SUPPORTED,
         SAML_AUTHENTICATOR_IDS, UA_ENABLED, UA_DEFAULT_USER_ID, UA_USER_TIMEOUT, UA_CLIENT_PUZZLE_DIFFICULTY, UA_CLIENTPUZZLE_BLOCK_CLIENTS,
         WORKSPACE_ONE_MODE_ENABLED, WORKSPACE_ONE_HOSTNAME, WORKSPACE_ONE_BLOCK_CLIENTS, FQHN, DIRECT_HTML_ABSG, HOST_REDIRECT,
         ROUTER_SSL_THUMBPRINTS, SMART_CARD_SUPPORT_ADMIN, LDAPBACKUP_TIME_OFFSET, ENABLE_SMART_CARD_HINT_PROMPT,
         GSSAPI_AUTHENTICATOR_ID, SERVER_MESSAGE_SECURITY_LEVEL);

   /**
    * The same list as CONNECTION_SERVER_INFO_ENTITY, in the same order, with OBJECT_GUID appended
    * at the end; it is the only entity here that includes the object GUID.
    */
   public static final DALEntityDefinition CONNECTION_SERVER_READ_ENTITY = new DALEntityDefinition(
         SERVER_PROPERTIES, CS_TYPE, SECUR_ID_ENABLED, SECUR_ID_NAME_MAPPING,
         SEND_BROKER_SERVICE_PRINCIPAL_NAME, SECURE_ID_CLEAR_NODE_SECRET, SECURE_ID_CONF,
         RADIUS_NAME_MAPPING, RADIUS_WINDOWS_SSO, RADIUS_ENABLED, RADIUS_AUTHENTICATOR_ID,
         SMART_CARD_SUPPORT, SMART_CARD_LOGOFF, SAML_STATE, SAML_AUTHENTICATOR_ID, NAME,
         SERVER_ADDRESS, ENABLED, TAGS, BYPASS_TUNNEL, BYPASS_PCOIP_GATEWAY, BYPASS_APPBLAST_GATEWAY, VIEW_VERSION_NUMBER,
         NAME_VALUE_PAIR, CLIENT_HOST, CLIENT_PORT, CLIENT_PROTOCOL, PCOIP_CLIENT_ADDRESS,
         PCOIP_CLIENT_TCP_PORT, PCOIP_CLIENT_UDP_PORT, PCOIP_CLIENT_AUX_IPV4_ADDRESS, APPBLAST_CLIENT_HOST,
         APPBLAST_CLIENT_PORT, APPBLAST_CLIENT_PROTOCOL,
         LDAPBACKUP_FOLDER, LDAPBACKUP_MAXNUMBER, LDAPBACKUP_UNITS, LDAPBACKUP_FREQUENCY, MS_ENHANCED_SUPPORTED,
         SAML_AUTHENTICATOR_IDS, UA_ENABLED, UA_DEFAULT_USER_ID, UA_USER_TIMEOUT, UA_CLIENT_PUZZLE_DIFFICULTY, UA_CLIENTPUZZLE_BLOCK_CLIENTS,
         WORKSPACE_ONE_MODE_ENABLED, WORKSPACE_ONE_HOSTNAME, WORKSPACE_ONE_BLOCK_CLIENTS, FQHN, DIRECT_HTML_ABSG, HOST_REDIRECT,
         ROUTER_SSL_THUMBPRINTS, SMART_CARD_SUPPORT_ADMIN, LDAPBACKUP_TIME_OFFSET, ENABLE_SMART_CARD_HINT_PROMPT,
         GSSAPI_AUTHENTICATOR_ID, SERVER_MESSAGE_SECURITY_LEVEL, OBJECT_GUID);

   /**
    * The cluster name lives in the COMMON_CONFIG store rather than SERVER_PROPERTIES, so it is
    * left out of the two connection-server entities.
    */
   public static final AttrDefn<String> CLUSTER_NAME =
         new AttrDefn<String>(INFO_NAME.general.clusterName.cname(), "pae-ClusterName", STRING,
               null);

   /**
    * Entity over COMMON_CONFIG containing only CLUSTER_NAME.
    */
   public static final DALEntityDefinition COMMON_CONFIG_ENTITY = new DALEntityDefinition(
         COMMON_CONFIG, CLUSTER_NAME);
}

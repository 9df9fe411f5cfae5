/*
 * Maps the API fields of a SAML authenticator to stored LDAP attributes and groups them into a
 * write definition and a read definition. Most fields map one attribute with a value transform.
 * The two certificate SSO modes turn names into integer codes through lookup tables, the
 * certificate override joins two stored attributes, and the authenticator type is computed from
 * the static metadata. Static fields start in source order, so each stored attribute and table is
 * set up before the field that wraps it.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.SAMLAuthenticatorCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.util.transform.CertificateThumbprintTransform;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the SAML Authenticator object on disk
 * and in memory.  As well as the mapping between the two.
 */
public class SAMLAuthenticatorEntityDefinition {
   /**
    * Supplies the API names, through cname() paths, for the public definitions below. Names
    * starting with $ are literals instead.
    */
   private static final SAMLAuthenticatorCName.SAMLAuthenticatorInfoCName INFO_NAME = new SAMLAuthenticatorCName.SAMLAuthenticatorInfoCName();

   // Generic
   public static final AttrDefn<String> LABEL = new AttrDefn<>(INFO_NAME.general.label.cname(),
         "pae-SAMLLabel", LDAPAttrTransform.STRING, null);
   /**
    * Its stored name has no pae- prefix, unlike the other attributes here.
    */
   public static final AttrDefn<String> DESCRIPTION = new AttrDefn<>(INFO_NAME.general.description.cname(),
         "Description", LDAPAttrTransform.STRING, null);
   /**
    * Stored attribute holding the integer code behind the trigger mode name.
    */
   private static final AttrDefn<Integer> CERTIFICATE_SSO_DATA_TRIGGER_MODE_STORED = new AttrDefn<>("$triggerModeStored",
         "pae-CertSsoTriggerMode", LDAPAttrTransform.INT, null);
   /**
    * "DISABLED" goes to the constructor and is also mapped to code 0 in the static block below.
    */
   public static final MapTransform<String, Integer> CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM = new MapTransform<>(CERTIFICATE_SSO_DATA_TRIGGER_MODE_STORED,
      "DISABLED");
   static {
      // The codes do not follow the order of the names. For example, ENABLE_ALWAYS is 2, so a
      // stored 3 reads back as REQUIRE_IF_NO_PASSWORD, not ENABLE_ALWAYS.
      CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("ENABLE_IF_NO_PASSWORD", 1);
      CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("REQUIRE_IF_NO_PASSWORD", 3);
      CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("ENABLE_ALWAYS", 2);
      CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("REQUIRE_ALWAYS", 4);
      CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("DISABLED", 0);
   }
   /**
    * Has no LDAP name of its own and reads and writes only through the table. The static block
    * above comes earlier in the source, so it fills the table before this field is built.
    */
   public static final AttrDefn<String> CERTIFICATE_SSO_DATA_TRIGGER_MODE =
         new AttrDefn<>(INFO_NAME.general.certificateSSOData.triggerMode.cname(),
                        CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM);
   private static final AttrDefn<Integer> CERTIFICATE_SSO_DATA_PASSWORD_MODE_STORED = new AttrDefn<>("$passwordModeStored",
         "pae-CertSsoPasswordMode", LDAPAttrTransform.INT, null);
   /**
    * Mirrors the trigger-mode table with its own stored attribute. "PASSTHRU" goes to the
    * constructor and is also mapped to code 0 below.
    */
   private static final MapTransform<String, Integer> CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM = new MapTransform<>(CERTIFICATE_SSO_DATA_PASSWORD_MODE_STORED,
      "PASSTHRU");
   static {
      // Persisted codes: PASSTHRU 0, REMOVE 1, ERROR 2. They must stay stable for existing data.
      CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM.add("REMOVE", 1);
      CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM.add("PASSTHRU", 0);
      CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM.add("ERROR", 2);
   }
   /**
    * API-facing name for the password mode, stored as its integer code through the table above.
    */
   public static final AttrDefn<String> CERTIFICATE_SSO_DATA_PASSWORD_MODE =
         new AttrDefn<>(INFO_NAME.general.certificateSSOData.passwordMode.cname(),
                        CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM);

   // Server Info
   public static final AttrDefn<String> METADATA_URL = new AttrDefn<>(INFO_NAME.server.metadataURL.cname(),
         "pae-SAMLMetadataUrl", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> ADMIN_URL = new AttrDefn<>(INFO_NAME.server.administratorURL.cname(),
         "pae-SAMLAdminUrl", LDAPAttrTransform.STRING, null);
   /**
    * SAML_AUTHENTICATOR_TYPE is derived from this value, so storing null or an empty string here
    * makes the type read as DYNAMIC.
    */
   public static final AttrDefn<String> STATIC_METADATA = new AttrDefn<>(INFO_NAME.server.staticMetadata.cname(),
         "pae-SAMLMetadataXml", LDAPAttrTransform.STRING, null);

   // Certificate Override
   public static final AttrDefn<String> CERT_THUMBPRINT = new AttrDefn<>("$thumbprint",
         "pae-SAMLSslCertThumbprint", LDAPAttrTransform.STRING, null);
   /**
    * Holds the second stored half of CERT_OVERRIDE, next to CERT_THUMBPRINT.
    */
   public static final AttrDefn<String> CERT_THUMBPRINT_ALGORITHM = new AttrDefn<>("$thumbprintAlgorithm",
         "pae-SAMLSslCertThumbprintAlgorithm", LDAPAttrTransform.STRING, null);
   /**
    * One API value backed by the two stored attributes above. It is declared after them so they
    * are initialised first.
    */
   public static final AttrDefn<Certificate.CertificateThumbprint> CERT_OVERRIDE =
         new AttrDefn<>(INFO_NAME.certificateOverride.cname(),
               new CertificateThumbprintTransform(CERT_THUMBPRINT, CERT_THUMBPRINT_ALGORITHM));

   // Advanced
   public static final AttrDefn<Integer> TIMEOUT_MS = new AttrDefn<>("$timeout",
         "pae-SAMLTimeout", LDAPAttrTransform.INT, 30000);
   /**
    * Passes true as the fourth argument, where most attributes here pass null.
    */
   public static final AttrDefn<Boolean> REQUIRE_ARTIFACT_RESOLUTION = new AttrDefn<>("$requireArtifactResolution",
         "pae-SAMLRequireArtifactResolution", LDAPAttrTransform.BOOLEAN, true);

   /**
    * Read-only, so writes through this definition do not change it.
    */
   public static final AttrDefn<Set<String>> CONNECTION_SERVER_DNS = new AttrDefn<>("$connectionServerDns",
         "pae-SAMLConfigDNOf", LDAPAttrTransform.DN_SET, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);



   /**
    * Derived from STATIC_METADATA and never stored itself.
    */
   public static final AttrDefn<String> SAML_AUTHENTICATOR_TYPE =
         new AttrDefn<>(INFO_NAME.server.authenticatorType.cname(),
               new AuthenticatorTypeTransform(STATIC_METADATA));

   /**
    * The cast picks the constructor that takes a transform, so the GUID comes from the shared
    * stored GUID attribute. It is listed only in SAML_AUTHENTICATOR_READ_DEFN.
    */
   public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<>("$objectguid",
         (AttrTransform<String>) new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

   /** Attributes of a SAML Authenticator. */
   public static final DALEntityDefinition SAML_AUTHENTICATOR_DEFN = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR,
         LABEL, DESCRIPTION, CERTIFICATE_SSO_DATA_TRIGGER_MODE, CERTIFICATE_SSO_DATA_PASSWORD_MODE,
         METADATA_URL, ADMIN_URL, CERT_OVERRIDE,
         TIMEOUT_MS, REQUIRE_ARTIFACT_RESOLUTION,
         STATIC_METADATA, SAML_AUTHENTICATOR_TYPE, CONNECTION_SERVER_DNS
   );

   /** Attributes of a SAML Authenticator for reading, including the object GUID. */
   public static final DALEntityDefinition SAML_AUTHENTICATOR_READ_DEFN = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR,
         LABEL, DESCRIPTION, CERTIFICATE_SSO_DATA_TRIGGER_MODE, CERTIFICATE_SSO_DATA_PASSWORD_MODE,
         METADATA_URL, ADMIN_URL, CERT_OVERRIDE,
         TIMEOUT_MS, REQUIRE_ARTIFACT_RESOLUTION,
         STATIC_METADATA, SAML_AUTHENTICATOR_TYPE, CONNECTION_SERVER_DNS, OBJECT_GUID
   );

   /**
    * Derives one string from a single source attribute, and its base class makes it read-only.
    */
   private static class AuthenticatorTypeTransform extends AbstractReadOnlySingleAttrTransform<String, String> {
      public AuthenticatorTypeTransform(final AttrDefn<String> staticMetadata) {
         // The base class is given the static metadata attribute, so get receives that attribute's
         // stored value.
         super(staticMetadata);
      }

      @Override
      public String get(final String staticMetadata) {
         // Null or "" gives DYNAMIC, and any other value gives STATIC. For example, a single space
         // is not empty, so it yields STATIC.
         return StringUtils.isEmpty(staticMetadata) ? "DYNAMIC" : "STATIC";
      }
   }
}

/*
 * Declares how a SAML authenticator's API fields map onto attributes of LDAP entries in the
 * SAML_AUTHENTICATOR store, and bundles them into two entity definitions for the data access
 * layer. Most fields read one LDAP attribute through a plain LDAPAttrTransform. Trigger mode,
 * password mode, certificate override and authenticator type are computed instead from other
 * definitions: integer codes, the thumbprint and algorithm pair, and the static metadata text. All
 * state is static and is built once during class initialization in textual order, so every
 * definition that a transform or entity refers to must be declared above it.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.SAMLAuthenticatorCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.transform.CertificateThumbprintTransform;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines the AttrDefns and EntityDefns for fetching SAMLAuthenticator data from the LDAP server
 */
public class SAMLAuthenticatorEntityDefinition {
    /**
     * Must stay first. Static fields initialize top to bottom and every cname() call below
     * dereferences INFO_NAME, so moving it lower would leave it null during those calls and class
     * initialization would fail.
     */
    private static final SAMLAuthenticatorCName.SAMLAuthenticatorInfoCName INFO_NAME = new SAMLAuthenticatorCName.SAMLAuthenticatorInfoCName();

    public static final AttrDefn<String> LABEL = new AttrDefn<String>(INFO_NAME.general.label.cname(), "pae-SAMLLabel", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> DESCRIPTION = new AttrDefn<String>(INFO_NAME.general.description.cname(), "Description", LDAPAttrTransform.STRING, null);
    /**
     * Private like the two flags after it, but each is still listed in both entity definitions
     * below.
     */
    private static final AttrDefn<Boolean> ENFORCE_ENCRYPTED_ASSERTION = new AttrDefn<Boolean>(INFO_NAME.general.enforceEncryptedAssertion.cname(), "pae-EnforceE2EEncryption", LDAPAttrTransform.BOOLEAN, false);
    private static final AttrDefn<Boolean> WORKSPACE_ONE_MODE_ENABLED = new AttrDefn<Boolean>(INFO_NAME.general.workspaceOneEnabled.cname(), "pae-WorkspaceOneModeEnabled", LDAPAttrTransform.BOOLEAN, false);
    private static final AttrDefn<Boolean> FORCE_SAML_AUTH = new AttrDefn<Boolean>(INFO_NAME.general.forceSamlAuth.cname(), "pae-IdpAlwaysAuth", LDAPAttrTransform.BOOLEAN, false);

    //certificate SSO data
    private static final AttrDefn<Integer> CERTIFICATE_SSO_DATA_TRIGGER_MODE_STORED = new AttrDefn<Integer>("$triggerModeStored", "pae-CertSsoTriggerMode", LDAPAttrTransform.INT, null);
    /**
     * Translates between API names and the integer codes read from pae-CertSsoTriggerMode through
     * the stored definition above. For example, code 3 pairs with REQUIRE_IF_NO_PASSWORD and code
     * 2 with ENABLE_ALWAYS, so the codes do not follow the order in which names are added.
     * DISABLED is handed to the constructor and is also registered for 0.
     */
    public static final MapTransform<String, Integer> CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM = new MapTransform<String, Integer>(
            CERTIFICATE_SSO_DATA_TRIGGER_MODE_STORED, "DISABLED");
    static {
        // Static blocks run in textual order, so these pairs are registered after the transform
        // exists and before CERTIFICATE_SSO_DATA_TRIGGER_MODE wraps it. Changing a code changes
        // how existing LDAP values are read.
        CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("ENABLE_IF_NO_PASSWORD", 1);
        CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("REQUIRE_IF_NO_PASSWORD", 3);
        CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("ENABLE_ALWAYS", 2);
        CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("REQUIRE_ALWAYS", 4);
        CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM.add("DISABLED", 0);
    }
    /**
     * Has no LDAP attribute of its own; its value comes only through the map transform, and the
     * stored integer definition is not listed in either entity.
     */
    public static final AttrDefn<String> CERTIFICATE_SSO_DATA_TRIGGER_MODE = new AttrDefn<String>(INFO_NAME.general.certificateSSOData.triggerMode.cname(), CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM);

    private static final AttrDefn<Integer> CERTIFICATE_SSO_DATA_PASSWORD_MODE_STORED = new AttrDefn<Integer>("$passwordModeStored", "pae-CertSsoPasswordMode", LDAPAttrTransform.INT, null);
    /**
     * Follows the same pattern for pae-CertSsoPasswordMode: 0 is PASSTHRU, 1 is REMOVE and 2 is
     * ERROR, with PASSTHRU also handed to the constructor. It is private, unlike the trigger mode
     * transform, so only CERTIFICATE_SSO_DATA_PASSWORD_MODE reaches it.
     */
    private static final MapTransform<String, Integer> CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM = new MapTransform<String, Integer>(
            CERTIFICATE_SSO_DATA_PASSWORD_MODE_STORED, "PASSTHRU");
    static {
        CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM.add("REMOVE", 1);
        CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM.add("PASSTHRU", 0);
        CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM.add("ERROR", 2);
    }
    public static final AttrDefn<String> CERTIFICATE_SSO_DATA_PASSWORD_MODE = new AttrDefn<String>(INFO_NAME.general.certificateSSOData.passwordMode.cname(), CERTIFICATE_SSO_DATA_PASSWORD_MODE_TRANSFORM);

    //server
    public static final AttrDefn<String> METADATA_URL = new AttrDefn<String>(INFO_NAME.server.metadataURL.cname(), "pae-SAMLMetadataUrl", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> ADMIN_URL = new AttrDefn<String>(INFO_NAME.server.administratorURL.cname(), "pae-SAMLAdminUrl", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> STATIC_METADATA = new AttrDefn<String>(INFO_NAME.server.staticMetadata.cname(), "pae-SAMLMetadataXml", LDAPAttrTransform.STRING, null);
    /**
     * The thumbprint and its algorithm are kept in two LDAP attributes and are not listed in the
     * entities directly. CERT_OVERRIDE combines them into one Certificate.CertificateThumbprint
     * value, so both must be initialized before it.
     */
    public static final AttrDefn<String> CERT_THUMBPRINT = new AttrDefn<String>("$thumbprint",
            "pae-SAMLSslCertThumbprint", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<String> CERT_THUMBPRINT_ALGORITHM = new AttrDefn<String>("$thumbprintAlgorithm",
            "pae-SAMLSslCertThumbprintAlgorithm", LDAPAttrTransform.STRING, null);
    public static final AttrDefn<Certificate.CertificateThumbprint> CERT_OVERRIDE = new AttrDefn<Certificate.CertificateThumbprint>(INFO_NAME.certificateOverride.cname(),
            new CertificateThumbprintTransform(CERT_THUMBPRINT, CERT_THUMBPRINT_ALGORITHM));
    /**
     * 30000 is passed in the position where the flags above pass false and most strings pass null.
     */
    public static final AttrDefn<Integer> TIMEOUT_MS = new AttrDefn<Integer>("$timeout", "pae-SAMLTimeout", LDAPAttrTransform.INT, 30000);
    public static final AttrDefn<Boolean> REQUIRE_ARTIFACT_RESOLUTION = new AttrDefn<Boolean>("$requireArtifactResolution", "pae-SAMLRequireArtifactResolution", LDAPAttrTransform.BOOLEAN, true);
    /**
     * Read as a set of distinguished names and marked READONLY, unlike every other attribute in
     * this class.
     */
    public static final AttrDefn<Set<String>> CONNECTION_SERVER_DNS = new AttrDefn<Set<String>>("$connectionServerDns", "pae-SAMLConfigDNOf", LDAPAttrTransform.DN_SET, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);

    //type
    public static final AttrDefn<String> SAML_AUTHENTICATOR_TYPE =
        new AttrDefn<String>(INFO_NAME.server.authenticatorType.cname(), new AuthenticatorTypeTransform(STATIC_METADATA));

    //util
    public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>("$objectguid", (AttrTransform) new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

    //entity
    public static final DALEntityDefinition SAML_AUTHENTICATOR_DEFN =
        new DALEntityDefinition(LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR,
                LABEL,
                DESCRIPTION,
                ENFORCE_ENCRYPTED_ASSERTION,
                CERTIFICATE_SSO_DATA_TRIGGER_MODE,
                CERTIFICATE_SSO_DATA_PASSWORD_MODE,
                METADATA_URL,
                ADMIN_URL,
                CERT_OVERRIDE,
                TIMEOUT_MS,
                REQUIRE_ARTIFACT_RESOLUTION,
                STATIC_METADATA,
                SAML_AUTHENTICATOR_TYPE,
                CONNECTION_SERVER_DNS,
                WORKSPACE_ONE_MODE_ENABLED,
                FORCE_SAML_AUTH);

    /**
     * Lists the same attributes as SAML_AUTHENTICATOR_DEFN above plus OBJECT_GUID, which
     * ObjectGuidTransform derives from AbstractEntityDefinition.STORED_OBJECT_GUID. The raw
     * AttrTransform cast on that definition lets the transform be handed to an AttrDefn<String>.
     * When adding an attribute, keep the two lists in step, or the two definitions will expose
     * different fields.
     */
    public static final DALEntityDefinition SAML_AUTHENTICATOR_READ_DEFN =
        new DALEntityDefinition(LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR,
                LABEL,
                DESCRIPTION,
                ENFORCE_ENCRYPTED_ASSERTION,
                CERTIFICATE_SSO_DATA_TRIGGER_MODE,
                CERTIFICATE_SSO_DATA_PASSWORD_MODE,
                METADATA_URL,
                ADMIN_URL,
                CERT_OVERRIDE,
                TIMEOUT_MS,
                REQUIRE_ARTIFACT_RESOLUTION,
                STATIC_METADATA,
                SAML_AUTHENTICATOR_TYPE,
                CONNECTION_SERVER_DNS,
                OBJECT_GUID,
                WORKSPACE_ONE_MODE_ENABLED,
                FORCE_SAML_AUTH);


    /**
     * Derives the authenticator type from the static metadata attribute that
     * SAML_AUTHENTICATOR_TYPE passes in; the type has no LDAP attribute of its own.
     */
    private static class AuthenticatorTypeTransform extends AbstractReadOnlySingleAttrTransform<String, String> {
        public AuthenticatorTypeTransform(final AttrDefn<String> staticMetadata) {
            super(staticMetadata);
        }

        @Override
        public String get(final String staticMetadata) {
            // StringUtils.isEmpty is true only for null or a zero-length string. Missing metadata
            // therefore gives DYNAMIC, while any text, even a single space, gives STATIC.
            return StringUtils.isEmpty(staticMetadata) ? "DYNAMIC" : "STATIC";
        }
    }


}

/*
 * Declares how SAML authenticator health is read from two stores. The authenticator's own settings
 * come from the local LDAP store through SAML_INFO_ENTITY_DEFINITION. Health data for each
 * connection server comes from a tracker store named "SamlAuthHealth". Tracker values are stored
 * as strings, and chained transforms turn them into state strings, Booleans and Calendars. The
 * connection-server attributes are split into a common definition and a certificate definition, so
 * a reader can fetch the certificate fields only when it needs them. Fields initialise in textual
 * order, so each definition must appear below everything it references.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.tracker.TrackerAttrTransform;
import com.solbevo.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.solbevo.vdi.dal.transform.BooleanToStringTransform;
import com.solbevo.vdi.dal.transform.LongToStringTransform;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.vlsi.cname.vdi.health.SAMLAuthenticatorHealthCName.ConnectionServerConnectionDataCName;
import com.solbevo.vdi.vlsi.cname.vdi.health.SAMLAuthenticatorHealthCName.SAMLAuthenticatorHealthInfoCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.transform.CalendarTransform;

import java.util.Calendar;

/**
 * Holds only static definitions; SAMLAuthenticatorHealthManager reads them to build health
 * records.
 */
public class SAMLAuthenticatorHealthEntityDefinition extends AbstractEntityDefinition {

  /**
   * Set in the static block before any AttrDefn below runs, because every field initialiser calls
   * INFO to get its cname.
   */
  private static final SAMLAuthenticatorHealthInfoCName INFO;
  static {
    INFO = new SAMLAuthenticatorHealthInfoCName();
  }

  /**
   * Each LDAP-backed attribute takes its cname, the LDAP attribute name, an LDAPAttrTransform, and
   * a last argument that is null for strings and false for booleans.
   */
  public static final AttrDefn<String>
          LABEL = new AttrDefn<String>(
              INFO.data.label.cname(),
              "pae-SAMLLabel",
              LDAPAttrTransform.STRING, null);
  public static final AttrDefn<String>
          METADATA_URL = new AttrDefn<String>(
              INFO.data.metadataURL.cname(),
              "pae-SAMLMetadataUrl",
              LDAPAttrTransform.STRING, null);
  public static final AttrDefn<String>
          ADMIN_URL = new AttrDefn<String>(
              INFO.data.administratorURL.cname(),
              "pae-SAMLAdminUrl",
              LDAPAttrTransform.STRING, null);
  public static final AttrDefn<Boolean>
          ENFORCE_ENCRYPTED_ASSERTION = new AttrDefn<Boolean>(
              INFO.data.enforceEncryptedAssertion.cname(),
              "pae-EnforceE2EEncryption",
              LDAPAttrTransform.BOOLEAN, false);


  public static final AttrDefn<Boolean>
          WORKSPACE_ONE_MODE_ENABLED = new AttrDefn<Boolean>(
              INFO.data.workspaceOneEnabled.cname(),
              "pae-WorkspaceOneModeEnabled",
              LDAPAttrTransform.BOOLEAN, false);

  public static final AttrDefn<Boolean>
          FORCE_SAML_AUTH =
              new AttrDefn<Boolean>(
                      INFO.data.forceSamlAuth.cname(),
                      "pae-IdpAlwaysAuth",
                      LDAPAttrTransform.BOOLEAN, false);

  public static final AttrDefn<String>
          DESCRIPTION =
              new AttrDefn<String>(
                      INFO.data.description.cname(),
                      "description",
                      LDAPAttrTransform.STRING, null);

  /**
   * The refId has no LDAP attribute of its own; ObjectGuidTransform derives it from
   * STORED_OBJECT_GUID.
   */
  public static final AttrDefn<String>
          OBJECT_GUID =
              new AttrDefn<String>(
                      INFO.refId.cname(),
                      new ObjectGuidTransform(STORED_OBJECT_GUID));

  /**
   * Reuses the transform defined in SAMLAuthenticatorEntityDefinition, so health and
   * infrastructure reads decode the trigger mode the same way.
   */
  public static final AttrDefn<String>
          CERTIFICATE_SSO_DATA_TRIGGER_MODE =
              new AttrDefn<String>(INFO.data.certificateSsoTriggerMode.cname(),
                      SAMLAuthenticatorEntityDefinition.CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM);

  /**
   * Lists the nine attributes read together from the SAML_AUTHENTICATOR LDAP store; the manager
   * reads one of these per authenticator.
   */
  public static final DALEntityDefinition SAML_INFO_ENTITY_DEFINITION =
      new DALEntityDefinition(
          LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR,
          LABEL,
          METADATA_URL,
          ADMIN_URL,
          DESCRIPTION,
          OBJECT_GUID,
          CERTIFICATE_SSO_DATA_TRIGGER_MODE,
          ENFORCE_ENCRYPTED_ASSERTION,
          WORKSPACE_ONE_MODE_ENABLED,
          FORCE_SAML_AUTH);

  /**
   * Supplies the cname paths for every connection-server attribute below.
   */
  private static final ConnectionServerConnectionDataCName CS_DATA =
      new ConnectionServerConnectionDataCName();

  /**
   * Raw tracker STATE string; it is private and only feeds the map transform below.
   */
  private static final AttrDefn<String>
          SAML_CS_STATUS_STORED =
              HealthUtil.createHealthAttrDefn(
                      SAMLAuthenticatorMonitor.TrackerAttribute.STATE,
                      TrackerAttrTransform.STRING);


  /**
   * Wraps the raw state string; the static block that follows fills its entries after the field
   * exists.
   */
  private static MapTransform<String, String>
          SAML_CS_CONNECTION_STATE_TRANSFORM =
              new MapTransform<String, String>(
                  SAML_CS_STATUS_STORED);

  static {
    // Pairs each of the four tracker strings with the toString of the like-named
    // SAMLAuthenticatorState constant, so a stored "WARN" is paired with
    // SAMLAuthenticatorState.WARN.toString().
    SAML_CS_CONNECTION_STATE_TRANSFORM.add("ERROR",
        com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState.ERROR.toString());
    SAML_CS_CONNECTION_STATE_TRANSFORM.add("OK",
        com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState.OK.toString());
    SAML_CS_CONNECTION_STATE_TRANSFORM.add("WARN",
        com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState.WARN.toString());
    SAML_CS_CONNECTION_STATE_TRANSFORM.add("UNKNOWN",
        com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState.UNKNOWN.toString());
  }

  /**
   * The status exposed to callers passes through the map transform, not the raw tracker string.
   */
  public static final AttrDefn<String>
          SAML_CS_STATUS =
              HealthUtil.createHealthAttrDefn(
                      CS_DATA.status,
                      SAML_CS_CONNECTION_STATE_TRANSFORM);

  /**
   * This three-argument form names the cname, the tracker attribute and the transform in one call,
   * so no private stored definition is needed.
   */
  public static final AttrDefn<String>
          SAML_CS_ERRORMESSAGE = HealthUtil.createHealthAttrDefn(
              CS_DATA.errorMessage,
              SAMLAuthenticatorMonitor.TrackerAttribute.STATEDESCRIPTION,
              TrackerAttrTransform.STRING);

  /**
   * The thumbprint flag is stored as a string; this private definition is the inner layer of
   * SAML_CS_THUMBPRINTACCEPTED.
   */
  private static final AttrDefn<String>
          THUMBPRINTACCEPTED_STORED =
              HealthUtil.createHealthAttrDefn(
                      SAMLAuthenticatorMonitor.TrackerAttribute.CERTTHUMBPRINTMATCHED,
                      TrackerAttrTransform.STRING);

  /**
   * Converts the stored string to a Boolean; the manager reads the certificate definition only
   * when this value is false.
   */
  public static final AttrDefn<Boolean>
          SAML_CS_THUMBPRINTACCEPTED =
              HealthUtil.createHealthAttrDefn(
                      CS_DATA.thumbprintAccepted,
                      new BooleanToStringTransform(THUMBPRINTACCEPTED_STORED));
  /**
   * Gives each connection-server row its refId from the tracker's CS_OBJECT_GUID string.
   */
  public static final AttrDefn<String>
          SAML_CS_OBJECT_GUID =
              HealthUtil.createHealthAttrDefn(
                      CS_DATA.refId,
                      SAMLAuthenticatorMonitor.TrackerAttribute.CS_OBJECT_GUID,
                      TrackerAttrTransform.STRING);

  /**
   * Stored string layer for certificate validity, converted to a Boolean in SAML_CS_CERT_VALID.
   */
  private static final AttrDefn<String> CERT_VALID_STORED =
          HealthUtil.createHealthAttrDefn(
              SAMLAuthenticatorMonitor.TrackerAttribute.CERTVALID,
                  TrackerAttrTransform.STRING);

  public static final AttrDefn<Boolean>
          SAML_CS_CERT_VALID =
              HealthUtil.createHealthAttrDefn(
                      CS_DATA.certificateHealth.valid,
                      new BooleanToStringTransform(CERT_VALID_STORED));

  /**
   * The start time passes through three layers: the tracker CERTSTARTS string, then a Long in
   * CERT_STARTS_STORED_LONG, then a Calendar in SAML_CS_CERT_STARTS.
   */
  private static final AttrDefn<String> CERT_STARTS_STORED =
          HealthUtil.createHealthAttrDefn(
              SAMLAuthenticatorMonitor.TrackerAttribute.CERTSTARTS,
                  TrackerAttrTransform.STRING);
  /**
   * "$certStarts" names only this intermediate Long layer between the string and the Calendar.
   */
  private static final AttrDefn<Long> CERT_STARTS_STORED_LONG =
          new AttrDefn<Long>("$certStarts",
                  new LongToStringTransform(CERT_STARTS_STORED));
  public static final AttrDefn<Calendar>
          SAML_CS_CERT_STARTS =
              HealthUtil.createHealthAttrDefn(
                      CS_DATA.certificateHealth.startTime,
                      new CalendarTransform(CERT_STARTS_STORED_LONG));

  /**
   * The expiry time uses the same string, Long and Calendar chain as the start time, read from
   * CERTEXPIRES.
   */
  private static final AttrDefn<String> CERT_EXPIRES_STORED =
          HealthUtil.createHealthAttrDefn(
              SAMLAuthenticatorMonitor.TrackerAttribute.CERTEXPIRES,
                  TrackerAttrTransform.STRING);
  private static final AttrDefn<Long> CERT_EXPIRES_STORED_LONG =
          new AttrDefn<Long>("$certExpires",
                  new LongToStringTransform(CERT_EXPIRES_STORED));
  public static final AttrDefn<Calendar>
          SAML_CS_CERT_EXPIRES =
              HealthUtil.createHealthAttrDefn(
                      CS_DATA.certificateHealth.expirationTime,
                      new CalendarTransform(CERT_EXPIRES_STORED_LONG));
  /**
   * Invalid reasons are passed through as a single string from CERTINVALIDREASONS.
   */
  public static final AttrDefn<String>
          SAML_CS_CERT_INVALIDREASON = HealthUtil.createHealthAttrDefn(
              CS_DATA.certificateHealth.invalidReason,
              SAMLAuthenticatorMonitor.TrackerAttribute.CERTINVALIDREASONS,
              TrackerAttrTransform.STRING);

  /**
   * Read as a long from the literal tracker attribute "HEALTH_LAST_UPDATE_TIME"; although private,
   * it is part of the common definition.
   */
  private static final AttrDefn<Long>
          SAML_CS_HEALTH_LAST_UPDATE_TIME_STORED = HealthUtil.createHealthAttrDefn(
              CS_DATA.lastUpdatedTimestamp,
                  "HEALTH_LAST_UPDATE_TIME",
                  TrackerAttrTransform.LONG);

  /**
   * One factory instance is shared by both connection-server definitions, so the common and
   * certificate reads address the same tracker store.
   */
  private static final DALObjectStoreFactory CSDATA_FACTORY =
      new TrackerObjectStoreFactory("SamlAuthHealth");

  //only common part
  public static final DALEntityDefinition SAML_CS_COMMON_ENTITY_DEFINITION =
      new DALEntityDefinition(
          CSDATA_FACTORY,
          SAML_CS_STATUS,
          SAML_CS_ERRORMESSAGE,
          SAML_CS_THUMBPRINTACCEPTED,
          SAML_CS_OBJECT_GUID,
          SAML_CS_HEALTH_LAST_UPDATE_TIME_STORED);

  //only cert part
  public static final DALEntityDefinition SAML_CS_CERT_ENTITY_DEFINTION =
      new DALEntityDefinition(
          CSDATA_FACTORY,
          SAML_CS_CERT_VALID,
          SAML_CS_CERT_STARTS,
          SAML_CS_CERT_EXPIRES,
          SAML_CS_CERT_INVALIDREASON);

  /**
   * Copies the common definition; the static block below adds the certificate part. The manager
   * lists tracker objects through this combined definition's store.
   */
  public static final DALEntityDefinition SAML_CS_ENTITY_DEFINITION =
      new DALEntityDefinition(SAML_CS_COMMON_ENTITY_DEFINITION);

  static {
    // Attaches the certificate definition to SAML_CS_ENTITY_DEFINITION, not to the common one it
    // was built from. This block runs after both definitions exist because it comes after them in
    // the file.
    SAML_CS_ENTITY_DEFINITION.addEntityDefinition(
        SAML_CS_CERT_ENTITY_DEFINTION);
  }
}

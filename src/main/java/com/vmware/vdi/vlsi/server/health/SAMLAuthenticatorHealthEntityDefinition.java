/*
 * Maps the fields of the SAML authenticator health API to stored attributes and groups them into
 * entity definitions that readers use to fetch and convert those fields. The authenticator info
 * fields come from the local LDAP SAML authenticator store. The per connection server fields come
 * from a tracker object store named "SamlAuthHealth". Stored tracker strings pass through chained
 * transforms: a lookup map for state, strings to Boolean for flags, and strings to Long to
 * Calendar for certificate times. The common and certificate groups are kept as separate
 * definitions and also merged into one, so a reader can list objects once and read each group on
 * its own.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.LongToStringTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.cname.vdi.health.SAMLAuthenticatorHealthCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.SAMLAuthenticatorEntityDefinition;
import com.vmware.vdi.vlsi.server.util.transform.CalendarTransform;

import java.util.Calendar;

/**
 * SamlAuthenticatorHealthInfo entity definition.
 * Connection server health status is queried from the tracker
 * and merged into authenticator health info.
 */

public class SAMLAuthenticatorHealthEntityDefinition extends AbstractEntityDefinition {

   /**
    * INFO supplies the API-side name for each authenticator info field; each AttrDefn below pairs
    * one of those names with a stored LDAP attribute name and the transform used to convert its
    * value.
    */
   private static final SAMLAuthenticatorHealthCName.SAMLAuthenticatorHealthInfoCName INFO =
            new SAMLAuthenticatorHealthCName.SAMLAuthenticatorHealthInfoCName();

   // SamlAuthenticatorHealthInfo data members
   public static final AttrDefn<String> LABEL =
         new AttrDefn<String>(
               INFO.data.label.cname(),
               "pae-SAMLLabel",
               LDAPAttrTransform.STRING,
               null);
   public static final AttrDefn<String> METADATA_URL =
         new AttrDefn<String>(
               INFO.data.metadataURL.cname(),
               "pae-SAMLMetadataUrl",
               LDAPAttrTransform.STRING,
               null);
   public static final AttrDefn<String> ADMIN_URL =
         new AttrDefn<String>(
               INFO.data.administratorURL.cname(),
               "pae-SAMLAdminUrl",
               LDAPAttrTransform.STRING,
               null);
   public static final AttrDefn<String> DESCRIPTION =
           new AttrDefn<String>(
                 INFO.data.description.cname(),
                 "description",
                 LDAPAttrTransform.STRING,
                 null);

   /**
    * The refId is not read from a named LDAP attribute; ObjectGuidTransform derives it from the
    * stored object GUID attribute.
    */
   public static final AttrDefn<String> OBJECT_GUID =
         new AttrDefn<String>(
               INFO.refId.cname(),
               new ObjectGuidTransform(STORED_OBJECT_GUID));

   //Certificate SSO data trigger mode
   public static final AttrDefn<String> CERTIFICATE_SSO_DATA_TRIGGER_MODE =
      new AttrDefn<String>(
         INFO.data.certificateSsoTriggerMode.cname(),
         SAMLAuthenticatorEntityDefinition.CERTIFICATE_SSO_DATA_TRIGGER_MODE_TRANSFORM);

   /**
    * Binds the six info attributes to the local LDAP SAML authenticator store. The manager reads
    * each authenticator through this definition, and that object's id is also the key used to find
    * its connection server data.
    */
   public static final DALEntityDefinition SAML_INFO_ENTITY_DEFINITION = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.SAML_AUTHENTICATOR,
         new AttrDefn<?>[] {
            LABEL,
            METADATA_URL,
            ADMIN_URL,
            DESCRIPTION,
            OBJECT_GUID,
            CERTIFICATE_SSO_DATA_TRIGGER_MODE
   });

   // connection server connection data
   private static final SAMLAuthenticatorHealthCName.ConnectionServerConnectionDataCName CS_DATA =
      new SAMLAuthenticatorHealthCName.ConnectionServerConnectionDataCName();

   /**
    * Raw state string as it is kept under the tracker STATE attribute; it is private because only
    * the map transform below reads it.
    */
   private static final AttrDefn<String> SAML_CS_STATUS_STORED = HealthUtil.createHealthAttrDefn(SAMLAuthenticatorMonitor.TrackerAttribute.STATE, TrackerAttrTransform.STRING);

   /**
    * Converts the stored state string for SAML_CS_STATUS by pairing each of the four state names
    * with the string form of the matching monitor state.
    */
   private static MapTransform<String, String> SAML_CS_CONNECTION_STATE_TRANSFORM = new MapTransform<String, String>(SAML_CS_STATUS_STORED);
   static {
      // Static initializers run in textual order, so all four pairs are in the map before
      // SAML_CS_STATUS below is built with it.
      SAML_CS_CONNECTION_STATE_TRANSFORM.add("ERROR", SAMLAuthenticatorMonitor.SAMLAuthenticatorState.ERROR.toString());
      SAML_CS_CONNECTION_STATE_TRANSFORM.add("OK", SAMLAuthenticatorMonitor.SAMLAuthenticatorState.OK.toString());
      SAML_CS_CONNECTION_STATE_TRANSFORM.add("WARN", SAMLAuthenticatorMonitor.SAMLAuthenticatorState.WARN.toString());
      SAML_CS_CONNECTION_STATE_TRANSFORM.add("UNKNOWN", SAMLAuthenticatorMonitor.SAMLAuthenticatorState.UNKNOWN.toString());
   }

   public static final AttrDefn<String> SAML_CS_STATUS = HealthUtil.createHealthAttrDefn(CS_DATA.status, SAML_CS_CONNECTION_STATE_TRANSFORM);
   /**
    * The error message needs no conversion; it is the tracker STATEDESCRIPTION string as stored.
    */
   public static final AttrDefn<String> SAML_CS_ERRORMESSAGE = HealthUtil.createHealthAttrDefn(CS_DATA.errorMessage, SAMLAuthenticatorMonitor.TrackerAttribute.STATEDESCRIPTION, TrackerAttrTransform.STRING);

   // Thumbprint accepted flag as stored in the tracker.
   private static final AttrDefn<String> THUMBPRINTACCEPTED_STORED = HealthUtil.createHealthAttrDefn(SAMLAuthenticatorMonitor.TrackerAttribute.CERTTHUMBPRINTMATCHED, TrackerAttrTransform.STRING);
   /**
    * The stored flag string is turned into a Boolean. The manager tests this value after reading
    * the common group to decide whether to read the certificate group at all.
    */
   public static final AttrDefn<Boolean> SAML_CS_THUMBPRINTACCEPTED = HealthUtil.createHealthAttrDefn(CS_DATA.thumbprintAccepted, new BooleanToStringTransform(THUMBPRINTACCEPTED_STORED));

   /**
    * The connection server refId comes from the tracker CS_OBJECT_GUID attribute, not from the
    * tracker object's own id.
    */
   public static final AttrDefn<String> SAML_CS_OBJECT_GUID = HealthUtil.createHealthAttrDefn(CS_DATA.refId, SAMLAuthenticatorMonitor.TrackerAttribute.CS_OBJECT_GUID, TrackerAttrTransform.STRING);

   private static final AttrDefn<String> CERT_VALID_STORED = HealthUtil.createHealthAttrDefn(SAMLAuthenticatorMonitor.TrackerAttribute.CERTVALID, TrackerAttrTransform.STRING);
   public static final AttrDefn<Boolean> SAML_CS_CERT_VALID = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.valid, new BooleanToStringTransform(CERT_VALID_STORED));

   private static final AttrDefn<String> CERT_STARTS_STORED = HealthUtil.createHealthAttrDefn(SAMLAuthenticatorMonitor.TrackerAttribute.CERTSTARTS, TrackerAttrTransform.STRING);
   /**
    * Intermediate attribute that parses the stored CERTSTARTS string into a Long.
    * CalendarTransform on the next definition then turns that Long into the API Calendar, giving
    * the chain string to Long to Calendar.
    */
   private static final AttrDefn<Long> CERT_STARTS_STORED_LONG = new AttrDefn<Long>("$certStarts", new LongToStringTransform(CERT_STARTS_STORED));

   public static final AttrDefn<Calendar> SAML_CS_CERT_STARTS = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.startTime, new CalendarTransform(CERT_STARTS_STORED_LONG));

   private static final AttrDefn<String> CERT_EXPIRES_STORED = HealthUtil.createHealthAttrDefn(SAMLAuthenticatorMonitor.TrackerAttribute.CERTEXPIRES, TrackerAttrTransform.STRING);
   /**
    * Same string to Long step as for the start time, feeding the expiration Calendar below.
    */
   private static final AttrDefn<Long> CERT_EXPIRES_STORED_LONG = new AttrDefn<Long>("$certExpires", new LongToStringTransform(CERT_EXPIRES_STORED));

   public static final AttrDefn<Calendar> SAML_CS_CERT_EXPIRES = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.expirationTime, new CalendarTransform(CERT_EXPIRES_STORED_LONG));

   /**
    * Invalid reasons are passed through as the single stored CERTINVALIDREASONS string.
    */
   public static final AttrDefn<String> SAML_CS_CERT_INVALIDREASON = HealthUtil.createHealthAttrDefn(CS_DATA.certificateHealth.invalidReason, SAMLAuthenticatorMonitor.TrackerAttribute.CERTINVALIDREASONS, TrackerAttrTransform.STRING);
   /**
    * Uses the literal tracker attribute name "HEALTH_LAST_UPDATE_TIME" with a LONG transform. It
    * is private, but it is listed in the common definition, so it is still read with the other
    * common fields.
    */
   private static final AttrDefn<Long> SAML_CS_HEALTH_LAST_UPDATE_TIME_STORED = HealthUtil.createHealthAttrDefn(CS_DATA.lastUpdatedTimestamp, "HEALTH_LAST_UPDATE_TIME", TrackerAttrTransform.LONG);


   /**
    * Both connection server definitions share this one tracker factory, so they describe different
    * attribute groups of the same stored objects.
    */
   private static final DALObjectStoreFactory CSDATA_FACTORY = new TrackerObjectStoreFactory(
         "SamlAuthHealth");

   // Common connection server properties.
   public static final DALEntityDefinition SAML_CS_COMMON_ENTITY_DEFINITION = new DALEntityDefinition(CSDATA_FACTORY, new AttrDefn<?>[] {
         SAML_CS_STATUS,
         SAML_CS_ERRORMESSAGE,
         SAML_CS_THUMBPRINTACCEPTED,
         SAML_CS_OBJECT_GUID,
         SAML_CS_HEALTH_LAST_UPDATE_TIME_STORED
   });

   // Certificate properties.
   public static final DALEntityDefinition SAML_CS_CERT_ENTITY_DEFINTION = new DALEntityDefinition(CSDATA_FACTORY, new AttrDefn<?>[] {
         SAML_CS_CERT_VALID,
         SAML_CS_CERT_STARTS,
         SAML_CS_CERT_EXPIRES,
         SAML_CS_CERT_INVALIDREASON
   });

   /*
    * Entity definition of all connection server attributes.
    */
   public static final DALEntityDefinition SAML_CS_ENTITY_DEFINITION;
   static {
      // The combined definition starts from the common attributes and then gains the certificate
      // attributes. The manager opens its tracker store from this definition, then reads the two
      // groups separately from each listed object.
      SAML_CS_ENTITY_DEFINITION = new DALEntityDefinition(SAML_CS_COMMON_ENTITY_DEFINITION);
      SAML_CS_ENTITY_DEFINITION.addEntityDefinition(SAML_CS_CERT_ENTITY_DEFINTION);
   }
}

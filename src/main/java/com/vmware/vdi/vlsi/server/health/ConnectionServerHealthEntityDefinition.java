/*
 * Maps each field of a connection server's health info to the place its value is stored, and
 * groups those mappings into entity definitions for the data access layer. Configuration fields
 * come from the LDAP server-properties entry, and load and certificate figures come from two
 * tracker stores named BrokerHealth and SGHealth. One switch comes from the LDAP common-config
 * entry. Several attributes chain transforms, turning a stored tracker string into a Long,
 * Calendar or Boolean, and the nested transform computes the status at read time from the stored
 * last-update time. Static fields initialize in textual order, so each attribute must be declared
 * above any definition or transform that uses it.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.coreadmin.monitor.CBMonitor;
import com.vmware.vdi.coreadmin.monitor.SGMonitor;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.tracker.TrackerAttrTransform;
import com.vmware.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.LongToStringTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.cname.vdi.health.ConnectionServerHealthCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.vmware.vdi.vlsi.server.util.transform.CalendarTransform;

import java.util.Calendar;

/**
 * Holds only static state, so every definition is built once when the class is first initialized,
 * and no instance carries any data.
 */
public class ConnectionServerHealthEntityDefinition extends AbstractEntityDefinition {
   /**
    * Supplies the health info field names. It must stay first because most attributes below call
    * cname() on it or pass one of its fields, and a forward reference in a static initializer does
    * not compile.
    */
   private final static ConnectionServerHealthCName.ConnectionServerHealthInfoCName INFO =
                                             new ConnectionServerHealthCName.ConnectionServerHealthInfoCName();
   
   /**
    * Exposes the entry's object GUID as the info's refId. It reads the GUID through
    * ObjectGuidTransform from the STORED_OBJECT_GUID attribute inherited from
    * AbstractEntityDefinition.
    */
   private final static AttrDefn<String> OBJECT_GUID =
      new AttrDefn<String>(INFO.refId.cname(), new ObjectGuidTransform(STORED_OBJECT_GUID));
   /**
    * Reads the server-properties LDAP entry with the same attribute mappings that
    * ConnectionServerEntityDefinition uses, plus OBJECT_GUID. Fields such as CS_TYPE and the
    * BYPASS_* flags therefore map the same way in both definitions.
    */
   private final static DALEntityDefinition LDAP_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
            new AttrDefn[] { 
          ConnectionServerEntityDefinition.CS_TYPE,
          ConnectionServerEntityDefinition.UA_ENABLED,
          ConnectionServerEntityDefinition.UA_DEFAULT_USER_SID,
          ConnectionServerEntityDefinition.BYPASS_PCOIP_GATEWAY,
          ConnectionServerEntityDefinition.BYPASS_APPBLAST_GATEWAY,
          ConnectionServerEntityDefinition.BYPASS_TUNNEL,
          ConnectionServerEntityDefinition.FQHN,
          ConnectionServerEntityDefinition.SERVER_ADDRESS,
          OBJECT_GUID,
          ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER,
          ConnectionServerEntityDefinition.SERVER_MESSAGE_SECURITY_LEVEL
      });

   
   /**
    * These broker session counters are read as integers from CBMonitor tracker attributes, and
    * each is listed in CB_HEALTH_DEFN against the BrokerHealth store.
    */
   public final static AttrDefn<Integer> CSH_CONN_NUMCONN = HealthUtil.createHealthAttrDefn(INFO.connectionData.numConnections,
                                                                  CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SESSIONS,
                                                                  TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_PSG_NUM_SESSIONS = HealthUtil.createHealthAttrDefn(INFO.connectionData.numPSGSessions,
                                                                  CBMonitor.TrackerAttributes.ATTR_PSG_NUM_SESSIONS,
                                                                  TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_BSG_NUM_SESSIONS = HealthUtil.createHealthAttrDefn(INFO.connectionData.numBSGSessions,
                                                                  CBMonitor.TrackerAttributes.ATTR_BSG_NUM_SESSIONS,
                                                                  TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_GATEWAYED_RDP_NUM_SESSIONS =
                                 HealthUtil.createHealthAttrDefn(
                                       INFO.connectionData.numRDPGatewayedSessions,
                                       CBMonitor.TrackerAttributes.ATTR_RDP_NUM_SESSIONS,
                                       TrackerAttrTransform.INT);
   /**
    * Unlike the counters above, this one and the two agent session counts after it are created
    * without an info field name. They pass only the tracker attribute and the transform.
    */
   public final static AttrDefn<Integer> CSH_NUM_PCOIP_AGENT_SESSIONS = 
                                 HealthUtil.createHealthAttrDefn(
                                       CBMonitor.TrackerAttributes.ATTR_AGENT_PCOIP_NUM_SESSIONS,
                                       TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_NUM_BLAST_AGENT_SESSIONS =
                                 HealthUtil.createHealthAttrDefn(
                                       CBMonitor.TrackerAttributes.ATTR_AGENT_BLAST_NUM_SESSIONS,
                                       TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_NUM_RDP_AGENT_SESSIONS =
                                 HealthUtil.createHealthAttrDefn(
                                       CBMonitor.TrackerAttributes.ATTR_AGENT_RDP_NUM_SESSIONS,
                                       TrackerAttrTransform.INT);
   /**
    * CPU and memory usage are passed through as the integer the monitor stored, with no conversion
    * here.
    */
   public final static AttrDefn<Integer> CSH_CPU_USAGE_PERCENTAGE =
                                 HealthUtil.createHealthAttrDefn(
                                       INFO.resourcesData.cpuUsagePercentage,
                                       CBMonitor.TrackerAttributes.ATTR_BROKER_CPU_USAGE_PERCENTAGE,
                                       TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_MEMORY_USAGE_PERCENTAGE =
                                 HealthUtil.createHealthAttrDefn(
                                       INFO.resourcesData.memoryUsagePercentage,
                                       CBMonitor.TrackerAttributes.ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE,
                                       TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_CONN_NUMCONNHIGH = HealthUtil.createHealthAttrDefn(INFO.connectionData.numConnectionsHigh,
                                                                  CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SESSION_HIGH,
                                                                  TrackerAttrTransform.INT);
   /**
    * Declared among the broker counters but read from an SGMonitor tracker attribute, and listed
    * in SG_HEALTH_DEFN rather than CB_HEALTH_DEFN.
    */
   public final static AttrDefn<Integer> CSH_SG_SESSION_THRESHOLD = HealthUtil.createHealthAttrDefn(INFO.connectionData.sessionThreshold,
                                                                  SGMonitor.TrackerAttributes.ATTR_SG_SESSION_THRESHOLD,
                                                                  TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_CONN_NUMSVICONN =  HealthUtil.createHealthAttrDefn(INFO.connectionData.numViewComposerConnections,
                                                                  CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS,
                                                                  TrackerAttrTransform.INT);
   public final static AttrDefn<Integer> CSH_CONN_NUMSVICONNHIGH = HealthUtil.createHealthAttrDefn(INFO.connectionData.numViewComposerConnectionsHigh,
                                                                  CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS_HIGH,
                                                                  TrackerAttrTransform.INT);

   /**
    * Tracker store named BrokerHealth; CB_HEALTH_DEFN reads all of its attributes from here.
    */
   private final static DALObjectStoreFactory CB_HEALTH_FACTORY =
         new TrackerObjectStoreFactory("BrokerHealth");

   /**
    * The stored update time as a Long. Besides being listed in CB_HEALTH_DEFN, it is the input of
    * CSH_STATUS, so it must be declared above that field.
    */
   public final static AttrDefn<Long> HEALTH_LAST_UPDATE_TIME_STORED =
      HealthUtil.createHealthAttrDefn(INFO.lastUpdatedTimestamp,
            "HEALTH_LAST_UPDATE_TIME", TrackerAttrTransform.LONG);
   /**
    * Count of unrecognized XML API requests; the tunnel and PCoIP counterparts are declared
    * further down and listed in SG_HEALTH_DEFN.
    */
   public final static AttrDefn<Integer> UNRECOGNISED_XMLAPI_REQUEST_STORED =
         HealthUtil.createHealthAttrDefn(INFO.connectionData.unrecognizedXMLApiRequestsCount,
               CBMonitor.TrackerAttributes.ATTR_UNRECOGNIZED_XML_API_REQUEST,
               TrackerAttrTransform.INT);

   /**
    * The CRL service status is kept as the raw tracker string. Like the signing and encryption
    * certificate fields below, it has no info field name.
    */
   public final static AttrDefn<String> CRL_SERVICE_STATUS = HealthUtil.createHealthAttrDefn(
         CBMonitor.TrackerAttributes.ATTR_CRL_SERVICE_STATUS, TrackerAttrTransform.STRING);

   // Signing Cert related stats
   public final static AttrDefn<Integer> CSH_SIGNING_CERT_VALID = HealthUtil.createHealthAttrDefn(
         CBMonitor.TrackerAttributes.ATTR_SIGNING_CERT_VALID, TrackerAttrTransform.INT);
   /**
    * The start and end values are kept as raw strings, not turned into Calendar the way the
    * gateway certificate dates further down are.
    */
   public final static AttrDefn<String> CSH_SIGNING_CERT_START = HealthUtil.createHealthAttrDefn(
         CBMonitor.TrackerAttributes.ATTR_SIGNING_CERT_START, TrackerAttrTransform.STRING);
   public final static AttrDefn<String> CSH_SIGNING_CERT_END = HealthUtil.createHealthAttrDefn(
         CBMonitor.TrackerAttributes.ATTR_SIGNING_CERT_END, TrackerAttrTransform.STRING);
   public final static AttrDefn<String> CSH_SIGNING_CERT_INVALID_REASON =
                                        HealthUtil.createHealthAttrDefn(
                                              CBMonitor.TrackerAttributes.ATTR_SIGNING_CERT_INVALID_REASON,
                                              TrackerAttrTransform.STRING);
   public final static AttrDefn<String> CSH_SIGNING_CERT_PEM = HealthUtil.createHealthAttrDefn(
         CBMonitor.TrackerAttributes.ATTR_SIGNING_CERT_PEM, TrackerAttrTransform.STRING);

   // Encryption Cert related stats
   public final static AttrDefn<Integer> CSH_ENCRYPTION_CERT_VALID =
                                       HealthUtil.createHealthAttrDefn(
                                             CBMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_VALID,
                                             TrackerAttrTransform.INT);
   public final static AttrDefn<String> CSH_ENCRYPTION_CERT_START =
                                        HealthUtil.createHealthAttrDefn(
                                              CBMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_START,
                                              TrackerAttrTransform.STRING);
   public final static AttrDefn<String> CSH_ENCRYPTION_CERT_END =
                                        HealthUtil.createHealthAttrDefn(
                                              CBMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_END,
                                              TrackerAttrTransform.STRING);
   public final static AttrDefn<String> CSH_ENCRYPTION_CERT_INVALID_REASON =
                                        HealthUtil.createHealthAttrDefn(
                                              CBMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_INVALID_REASON,
                                              TrackerAttrTransform.STRING);
   public final static AttrDefn<String> CSH_ENCRYPTION_CERT_PEM =
                                        HealthUtil.createHealthAttrDefn(
                                              CBMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_PEM,
                                              TrackerAttrTransform.STRING);

   /**
    * Every broker attribute declared above appears here except CSH_SG_SESSION_THRESHOLD, which
    * belongs to SG_HEALTH_DEFN.
    */
   public final static DALEntityDefinition CB_HEALTH_DEFN = new DALEntityDefinition(
         CB_HEALTH_FACTORY,
         new AttrDefn[] {
               CSH_CONN_NUMCONN,
               CSH_CONN_NUMCONNHIGH,
               CSH_PSG_NUM_SESSIONS,
               CSH_BSG_NUM_SESSIONS,
               CSH_GATEWAYED_RDP_NUM_SESSIONS,
               CSH_CONN_NUMSVICONN,
               CSH_CPU_USAGE_PERCENTAGE,
               CSH_NUM_PCOIP_AGENT_SESSIONS,
               CSH_NUM_BLAST_AGENT_SESSIONS,
               CSH_NUM_RDP_AGENT_SESSIONS,
               CSH_MEMORY_USAGE_PERCENTAGE,
               CSH_CONN_NUMSVICONNHIGH,
               HEALTH_LAST_UPDATE_TIME_STORED,
               UNRECOGNISED_XMLAPI_REQUEST_STORED,
               CRL_SERVICE_STATUS,
               CSH_SIGNING_CERT_VALID,
               CSH_SIGNING_CERT_START,
               CSH_SIGNING_CERT_END,
               CSH_SIGNING_CERT_INVALID_REASON,
               CSH_SIGNING_CERT_PEM,
               CSH_ENCRYPTION_CERT_VALID,
               CSH_ENCRYPTION_CERT_START,
               CSH_ENCRYPTION_CERT_END,
               CSH_ENCRYPTION_CERT_INVALID_REASON,
               CSH_ENCRYPTION_CERT_PEM });

   // Status derived from the last health update time; updates older than 120s
   // are reported as 'NOT_RESPONDING'
   private final static AttrDefn<String> CSH_STATUS = HealthUtil.createHealthAttrDefn(
         INFO.status,
         new ConnectionServerStatusUpdateTimeTransform(HEALTH_LAST_UPDATE_TIME_STORED));


   /**
    * Tunneled session count, read as an integer from the SG tracker.
    */
   public final static AttrDefn<Integer> CSH_CONN_NUMTUNNEL = HealthUtil.createHealthAttrDefn(
         INFO.connectionData.numTunneledSessions,
         SGMonitor.TrackerAttributes.ATTR_SG_NUM_SESSIONS, TrackerAttrTransform.INT);
   /**
    * Unrecognized tunnel and PCoIP request counts, read as integers from SGMonitor tracker
    * attributes and listed in SG_HEALTH_DEFN.
    */
   public final static AttrDefn<Integer> UNRECOGNISED_TUNNEL_REQUEST_STORED =
         HealthUtil.createHealthAttrDefn(
               INFO.connectionData.unrecognizedTunnelRequestsCount,
               SGMonitor.TrackerAttributes.ATTR_UNRECOGNIZED_TUNNEL_REQUEST,
               TrackerAttrTransform.INT);

   public final static AttrDefn<Integer> UNRECOGNISED_PCOIP_REQUEST_STORED =
         HealthUtil.createHealthAttrDefn(
               INFO.connectionData.unrecognizedPcoipRequestsCount,
               SGMonitor.TrackerAttributes.ATTR_UNRECOGNIZED_PCOIP_REQUEST,
               TrackerAttrTransform.INT);

   // Certificate-related attributes stored as strings in the SG tracker

   private final static AttrDefn<String> CERT_VALID_STORED =
         HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTVALID,
               TrackerAttrTransform.STRING);
   /**
    * Exposes the stored certificate-valid string as a Boolean through BooleanToStringTransform, so
    * the tracker holds only the string form.
    */
   public static final AttrDefn<Boolean> CSH_CERT_VALID = HealthUtil.createHealthAttrDefn(
         INFO.certificateHealth.valid, new BooleanToStringTransform(CERT_VALID_STORED));

   private final static AttrDefn<String> CERT_DEFAULT_STORED =
         HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTDEFAULT,
               TrackerAttrTransform.STRING);
   /**
    * Same string-to-Boolean wrapping as CSH_CERT_VALID, applied to the default-certificate flag.
    */
   public static final AttrDefn<Boolean> CSH_CERT_DEFAULT = HealthUtil.createHealthAttrDefn(
         INFO.defaultCertificate,
         new BooleanToStringTransform(
               CERT_DEFAULT_STORED));

   /**
    * First link of a three-step chain: the tracker string here, a Long view of it in
    * CERT_STARTS_STORED_LONG, and a Calendar in CSH_CERT_STARTS.
    */
   private final static AttrDefn<String> CERT_STARTS_STORED =
         HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTSTARTS,
               TrackerAttrTransform.STRING);
   /**
    * Intermediate attribute with a local $-prefixed name instead of an info field. It only feeds
    * CalendarTransform and is not listed in any definition.
    */
   private final static AttrDefn<Long> CERT_STARTS_STORED_LONG = new AttrDefn<Long>(
         "$certStarts", new LongToStringTransform(CERT_STARTS_STORED));
   /**
    * Only this Calendar attribute is listed in SG_HEALTH_DEFN; the string and Long steps are
    * reached through it.
    */
   public static final AttrDefn<Calendar> CSH_CERT_STARTS = HealthUtil.createHealthAttrDefn(
         INFO.certificateHealth.startTime,
         new CalendarTransform(CERT_STARTS_STORED_LONG));

   /**
    * Same string-to-Long-to-Calendar chain as the start time, here for the expiration time.
    */
   private final static AttrDefn<String> CERT_EXPIRES_STORED =
         HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTEXPIRES,
               TrackerAttrTransform.STRING);
   private final static AttrDefn<Long> CERT_EXPIRES_STORED_LONG = new AttrDefn<Long>(
         "$certExpires", new LongToStringTransform(CERT_EXPIRES_STORED));
   public static final AttrDefn<Calendar> CSH_CERT_EXPIRES = HealthUtil.createHealthAttrDefn(
         INFO.certificateHealth.expirationTime,
         new CalendarTransform(CERT_EXPIRES_STORED_LONG));

   /**
    * The invalid reason and the PEM text are passed through as raw tracker strings.
    */
   public static final AttrDefn<String> CSH_CERT_INVALIDREASON =
                                        HealthUtil.createHealthAttrDefn(
                                              INFO.certificateHealth.invalidReason,
                                              SGMonitor.TrackerAttributes.ATTR_SG_CERTINVALID_REASON,
                                              TrackerAttrTransform.STRING);

   public static final AttrDefn<String> CSH_CERT_PEM = HealthUtil.createHealthAttrDefn(
         INFO.certificateHealth.connectionServerCertificate,
         SGMonitor.TrackerAttributes.ATTR_SG_ENDENTITYCERTPEM,
         TrackerAttrTransform.STRING);
   /**
    * The PSG, BSG and SG state values are kept as raw tracker strings, with no info field name and
    * no conversion.
    */
   public static final AttrDefn<String> CSH_PSG_STATUS = HealthUtil.createHealthAttrDefn(
         SGMonitor.TrackerAttributes.ATTR_PSG_STATE,
         TrackerAttrTransform.STRING);
   public static final AttrDefn<String> CSH_BSG_STATUS = HealthUtil.createHealthAttrDefn(
         SGMonitor.TrackerAttributes.ATTR_BSG_STATE,
         TrackerAttrTransform.STRING);
   public static final AttrDefn<String> CSH_SG_STATUS = HealthUtil.createHealthAttrDefn(
         SGMonitor.TrackerAttributes.ATTR_SG_ISDOWN,
         TrackerAttrTransform.STRING);

   /**
    * Tracker store named SGHealth, read by SG_HEALTH_DEFN.
    */
   private final static DALObjectStoreFactory SG_HEALTH_FACTORY = new TrackerObjectStoreFactory(
         "SGHealth");

   /**
    * Groups the gateway attributes plus CSH_STATUS and CSH_SG_SESSION_THRESHOLD. CSH_STATUS is
    * computed from HEALTH_LAST_UPDATE_TIME_STORED, which is itself listed in CB_HEALTH_DEFN.
    */
   public final static DALEntityDefinition SG_HEALTH_DEFN =
         new DALEntityDefinition(
               SG_HEALTH_FACTORY,
               new AttrDefn[] { CSH_STATUS,
                   CSH_CONN_NUMTUNNEL,
                   CSH_CONN_NUMTUNNEL,
                   CSH_CERT_VALID,
                   CSH_CERT_DEFAULT,
                   CSH_CERT_STARTS,
                   CSH_CERT_EXPIRES,
                   CSH_CERT_INVALIDREASON,
                   CSH_CERT_PEM,
                   CSH_PSG_STATUS,
                   CSH_BSG_STATUS,
                   CSH_SG_SESSION_THRESHOLD,
                   CSH_SG_STATUS,
                   UNRECOGNISED_TUNNEL_REQUEST_STORED,
                   UNRECOGNISED_PCOIP_REQUEST_STORED }
               );
   
   /**
    * Reads the pae-DisableSGCertDownStatus LDAP attribute as a Boolean, with false as the final
    * constructor argument. It is the only attribute of COMMON_CONFIG_DEFN.
    */
   public final static AttrDefn<Boolean> CSH_IGNORE_SG_CERT_STAUS = new AttrDefn<Boolean>(
         INFO.certificateHealth.ignoreSecureGatewayCertStatus.cname(),
         "pae-DisableSGCertDownStatus", LDAPAttrTransform.BOOLEAN, false);

   public final static DALEntityDefinition COMMON_CONFIG_DEFN;
   static {
       // The static block follows CSH_IGNORE_SG_CERT_STAUS in textual order, so that attribute is
       // already built when this runs.
       COMMON_CONFIG_DEFN = new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
               new AttrDefn[] {  CSH_IGNORE_SG_CERT_STAUS});
   }
   
   /**
    * Built from LDAP_DEFN alone; the tracker and common-config definitions are separate public
    * fields and are not part of it.
    */
   public final static DALEntityDefinition CSH_ENTITY_DEFINITION =
         new DALEntityDefinition(LDAP_DEFN);

   /**
    * Turns the stored last-update time into a status string on each read. The result depends on
    * the clock at read time, not only on stored data.
    */
   private static class ConnectionServerStatusUpdateTimeTransform extends
         AbstractReadOnlySingleAttrTransform<String, Long> {

      public ConnectionServerStatusUpdateTimeTransform(AttrDefn<Long> storedAttr) {
         super(storedAttr);
      }

      /**
       * The difference is taken against System.currentTimeMillis() and compared with 120000, so
       * the stored value is treated as epoch milliseconds.
       */
      @Override
      protected String get(Long lastUpdateTime) {
         // When no update time is stored at all, the result is UNKNOWN rather than NOT_RESPONDING.
         if (lastUpdateTime == null) {
            return "UNKNOWN";

         }

         // no update within the last two minutes
         if (System.currentTimeMillis() - lastUpdateTime > 120000) {
            // For a read at 1,000,000 ms, an update at 900,000 gives a gap of 100,000 and stays
            // OK, while an update at 870,000 gives 130,000 and lands here. A gap of exactly 120000
            // is still OK because the test is strict.
            return "NOT_RESPONDING";
         }

         // Also reached when the stored time is ahead of the clock, since the difference is then
         // negative.
         return "OK";
      }
   }
}

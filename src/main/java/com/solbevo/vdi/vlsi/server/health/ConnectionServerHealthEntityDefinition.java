/*
 * Declares, as static attribute definitions, how connection server health data is read from its
 * stores and mapped onto fields of a health info cname tree. Attributes come from the local LDAP
 * server properties and common config stores and from three tracker stores, and each group is
 * bundled with its store factory into a DALEntityDefinition. Most tracker attributes pair an INFO
 * field with a monitor's tracker attribute name and a transform. Others are derived by chaining
 * transforms over stored values: a status computed from the last update time, gateway certificate
 * flags turned into Booleans, and certificate times converted from string to Long to Calendar.
 * Static fields initialize in textual order, so each definition and chained transform appears
 * after the attributes it uses.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.coreadmin.monitor.SGMonitor;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStoreFactory;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.tracker.TrackerAttrTransform;
import com.solbevo.vdi.dal.tracker.TrackerObjectStoreFactory;
import com.solbevo.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.solbevo.vdi.dal.transform.BooleanToStringTransform;
import com.solbevo.vdi.dal.transform.LongToStringTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.vlsi.cname.vdi.health.ConnectionServerHealthCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.transform.CalendarTransform;

import java.util.Calendar;

/**
 * Holds only static definitions and one nested transform; nothing here creates instances, so all
 * behavior is fixed by the order in which the statics initialize when the class is first loaded.
 */
public class ConnectionServerHealthEntityDefinition extends AbstractEntityDefinition {

   /**
    * Shared cname tree whose nested fields (connectionData, resourcesData, certificateHealth,
    * status, lastUpdatedTimestamp, refId) name the exposed attributes; it must stay first because
    * the definitions below read it during static initialization, which runs in textual order.
    */
   private static final ConnectionServerHealthCName.ConnectionServerHealthInfoCName INFO = new ConnectionServerHealthCName.ConnectionServerHealthInfoCName();

   // LDAP Attributes
   private static final AttrDefn<String> OBJECT_GUID = new AttrDefn<>(INFO.refId.cname(), new ObjectGuidTransform(STORED_OBJECT_GUID));

   /**
    * Reads from the local LDAP server properties store; apart from OBJECT_GUID every attribute
    * listed is reused from ConnectionServerEntityDefinition, so changing one of those there
    * changes what this definition exposes too.
    */
   private static final DALEntityDefinition LDAP_DEFN = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.SERVER_PROPERTIES,
         ConnectionServerEntityDefinition.CS_TYPE,
         ConnectionServerEntityDefinition.UA_ENABLED,
         ConnectionServerEntityDefinition.UA_DEFAULT_USER_SID,
         ConnectionServerEntityDefinition.BYPASS_PCOIP_GATEWAY,
         ConnectionServerEntityDefinition.BYPASS_APPBLAST_GATEWAY,
         ConnectionServerEntityDefinition.BYPASS_TUNNEL,
         ConnectionServerEntityDefinition.FQHN, ConnectionServerEntityDefinition.SERVER_ADDRESS, OBJECT_GUID,
         ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER, ConnectionServerEntityDefinition.SERVER_MESSAGE_SECURITY_LEVEL
   );

   // /////////////
   // General Broker Health
   // /////////////
   public static final AttrDefn<Integer> CSH_CONN_NUMCONN = HealthUtil.createHealthAttrDefn(INFO.connectionData.numConnections, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   /**
    * Like the connection count above, this three-argument form ties an INFO connectionData field
    * to a CBMonitor tracker attribute and converts the stored value with the INT tracker
    * transform; the BSG and gatewayed RDP counts below follow the same pattern.
    */
   public static final AttrDefn<Integer> CSH_PSG_NUM_SESSIONS
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.numPSGSessions, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_PSG_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> CSH_BSG_NUM_SESSIONS
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.numBSGSessions, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_BSG_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> CSH_GATEWAYED_RDP_NUM_SESSIONS
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.numRDPGatewayedSessions, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_RDP_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   /**
    * The agent session counts use the two-argument form, passing only the tracker attribute name
    * and transform with no INFO field, unlike the gateway session counts above.
    */
   public static final AttrDefn<Integer> CSH_NUM_PCOIP_AGENT_SESSIONS 
                                               = HealthUtil.createHealthAttrDefn(CBMonitor.TrackerAttributes.ATTR_AGENT_PCOIP_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> CSH_NUM_BLAST_AGENT_SESSIONS 
                                               = HealthUtil.createHealthAttrDefn(CBMonitor.TrackerAttributes.ATTR_AGENT_BLAST_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> CSH_NUM_RDP_AGENT_SESSIONS   
                                               = HealthUtil.createHealthAttrDefn(CBMonitor.TrackerAttributes.ATTR_AGENT_RDP_NUM_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);
   /**
    * CPU and memory usage are the only attributes here mapped under INFO.resourcesData; both read
    * CBMonitor broker attributes as integers.
    */
   public static final AttrDefn<Integer> CSH_CPU_USAGE_PERCENTAGE     
                                               = HealthUtil.createHealthAttrDefn(INFO.resourcesData.cpuUsagePercentage, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_BROKER_CPU_USAGE_PERCENTAGE, 
                                                                                    TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> CSH_MEMORY_USAGE_PERCENTAGE  
                                               = HealthUtil.createHealthAttrDefn(INFO.resourcesData.memoryUsagePercentage, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE, 
                                                                                    TrackerAttrTransform.INT);

   /**
    * High-water connection count from CBMonitor's session-high attribute; it is listed in
    * CB_HEALTH_DEFN next to the current count.
    */
   public static final AttrDefn<Integer> CSH_CONN_NUMCONNHIGH = HealthUtil.createHealthAttrDefn(INFO.connectionData.numConnectionsHigh,
                                                                                                    CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SESSION_HIGH, 
                                                                                                    TrackerAttrTransform.INT);
   /**
    * The session threshold comes from SGMonitor, not CBMonitor, and is listed in SG_HEALTH_DEFN
    * rather than CB_HEALTH_DEFN, although it is declared among the broker figures.
    */
   public static final AttrDefn<Integer> CSH_SG_SESSION_THRESHOLD       
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.sessionThreshold, 
                                                                                    SGMonitor.TrackerAttributes.ATTR_SG_SESSION_THRESHOLD, 
                                                                                    TrackerAttrTransform.INT);

   /**
    * ViewComposer connection figures map the SVI tracker attributes to separate current and
    * high-water fields, mirroring the plain connection pair.
    */
   public static final AttrDefn<Integer> CSH_CONN_NUMSVICONN
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.numViewComposerConnections, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS, 
                                                                                    TrackerAttrTransform.INT);

   public static final AttrDefn<Integer> CSH_CONN_NUMSVICONNHIGH      
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.numViewComposerConnectionsHigh, 
                                                                                    CBMonitor.TrackerAttributes.ATTR_BROKER_NUM_SVI_SESSIONS_HIGH, 
                                                                                    TrackerAttrTransform.INT);

   // //////////////////////////
   // Broker Health
   // //////////////////////////
   private static final DALObjectStoreFactory CB_HEALTH_FACTORY = new TrackerObjectStoreFactory("BrokerHealth");

   /**
    * Unlike its neighbours, the tracker name here is the literal "HEALTH_LAST_UPDATE_TIME" rather
    * than a monitor constant. The status transform compares it with System.currentTimeMillis, so
    * it is treated as milliseconds since the epoch, and it must stay declared before CSH_STATUS,
    * which wraps it.
    */
   public static final AttrDefn<Long> HEALTH_LAST_UPDATE_TIME_STORED       
                                             = HealthUtil.createHealthAttrDefn(INFO.lastUpdatedTimestamp, 
                                                                                 "HEALTH_LAST_UPDATE_TIME", 
                                                                                 TrackerAttrTransform.LONG);
   /**
    * Count of unrecognized XML API requests from CBMonitor; the tunnel and PCoIP counterparts
    * further down come from SGMonitor and are listed in SG_HEALTH_DEFN instead.
    */
   public static final AttrDefn<Integer> UNRECOGNISED_XMLAPI_REQUEST_STORED 
                                             = HealthUtil.createHealthAttrDefn(INFO.connectionData.unrecognizedXMLApiRequestsCount, 
                                                                                 CBMonitor.TrackerAttributes.ATTR_UNRECOGNIZED_XML_API_REQUEST, 
                                                                                 TrackerAttrTransform.INT);

   /**
    * CRL service status is kept as the raw tracker string, with no INFO field and no conversion to
    * another type.
    */
   public static final AttrDefn<String> CRL_SERVICE_STATUS                  
                                             = HealthUtil.createHealthAttrDefn(CBMonitor.TrackerAttributes.ATTR_CRL_SERVICE_STATUS, 
                                                                                 TrackerAttrTransform.STRING);

   // ///////////////////////////
   // Cluster Certificate Health
   // ///////////////////////////
   public static final AttrDefn<String>        CSH_POD_ID              
                                                     = HealthUtil.createHealthAttrDefn(ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_POD_ID,
                                                                                          TrackerAttrTransform.STRING);

   /**
    * Cluster certificate exists and valid flags are read as integers, whereas the gateway
    * certificate's valid flag further down is a stored string wrapped into a Boolean.
    */
   public static final AttrDefn<Integer>       CSH_SIGNING_CERT_EXISTS 
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_EXISTS, 
                                                                                          TrackerAttrTransform.INT);

   public static final AttrDefn<Integer>       CSH_SIGNING_CERT_VALID   
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                           ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_VALID, 
                                                                                           TrackerAttrTransform.INT);

   /**
    * Start and end of the cluster signing certificate stay strings, unlike the gateway certificate
    * times, which are converted to Calendar.
    */
   public static final AttrDefn<String>        CSH_SIGNING_CERT_START  
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_START, 
                                                                                          TrackerAttrTransform.STRING);

   public static final AttrDefn<String>        CSH_SIGNING_CERT_END    
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_END, 
                                                                                          TrackerAttrTransform.STRING);

   public static final AttrDefn<String>        CSH_SIGNING_CERT_INVALID_REASON   
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_INVALID_REASON, 
                                                                                          TrackerAttrTransform.STRING);

   /**
    * The PEM text is passed through unchanged as a string.
    */
   public static final AttrDefn<String>        CSH_SIGNING_CERT_PEM              
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_SIGNING_CERT_PEM, 
                                                                                          TrackerAttrTransform.STRING);

   /**
    * The encryption certificate attributes mirror the signing ones field for field with the same
    * INT and STRING choices; CLUSTER_HEALTH_DEFN lists both sets, so a new attribute for one
    * should be matched for the other.
    */
   public static final AttrDefn<Integer>       CSH_ENCRYPTION_CERT_EXISTS          
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_EXISTS, 
                                                                                          TrackerAttrTransform.INT);

   public static final AttrDefn<Integer>       CSH_ENCRYPTION_CERT_VALID           
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_VALID, 
                                                                                          TrackerAttrTransform.INT);

   public static final AttrDefn<String>        CSH_ENCRYPTION_CERT_START               
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_START, 
                                                                                          TrackerAttrTransform.STRING);

   public static final AttrDefn<String>        CSH_ENCRYPTION_CERT_END             
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_END, 
                                                                                          TrackerAttrTransform.STRING);

   public static final AttrDefn<String>        CSH_ENCRYPTION_CERT_INVALID_REASON      
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_INVALID_REASON, 
                                                                                          TrackerAttrTransform.STRING);

   public static final AttrDefn<String>        CSH_ENCRYPTION_CERT_PEM          
                                                     = HealthUtil.createHealthAttrDefn(
                                                                                          ClusterCertificateHealthMonitor.TrackerAttributes.ATTR_ENCRYPTION_CERT_PEM, 
                                                                                          TrackerAttrTransform.STRING);



   

   /**
    * A helper attribute which gives status of the connection server report
    * based on last update time.
    */
   private static final AttrDefn<String> CSH_STATUS = HealthUtil.createHealthAttrDefn(INFO.status, new ConnectionServerStatusUpdateTimeTransform(HEALTH_LAST_UPDATE_TIME_STORED));
   
   /**
    * Derives a status string from the last update timestamp instead of reading a stored value; as
    * a read-only single-attribute transform it only computes values in the get direction from its
    * one source attribute.
    */
   private static class ConnectionServerStatusUpdateTimeTransform extends AbstractReadOnlySingleAttrTransform<String, Long> {

      /**
       * storedAttr is the Long attribute the status is computed from; the only use in this class
       * passes HEALTH_LAST_UPDATE_TIME_STORED.
       */
      public ConnectionServerStatusUpdateTimeTransform(AttrDefn<Long> storedAttr) {
         super(storedAttr);
      }

      /**
       * Returns one of three fixed strings. A timestamp 200,000 ms old exceeds the 180,000 ms
       * limit and gives NOT_RESPONDING; one exactly 180,000 ms old gives OK because the comparison
       * is strict. A timestamp ahead of the local clock gives a negative difference and also OK.
       */
      @Override
      protected String get(Long lastUpdateTime) {
         // With no update time recorded, staleness cannot be judged, so the result is neither OK
         // nor NOT_RESPONDING.
         if(lastUpdateTime == null) {
            return "UNKNOWN";
         }
         // 3 * 60 * 1000 is 180,000 ms, three minutes; the constant fits in int, and the
         // subtraction runs in long because lastUpdateTime unboxes to long.
         if(System.currentTimeMillis() - lastUpdateTime > 3 * 60 * 1000) {
            return "NOT_RESPONDING";
         } else {
            return "OK";
         }
      }
      
   }

   /**
    * Groups the broker figures stored under the "BrokerHealth" tracker factory, each attribute
    * once; the session threshold and the cluster certificate attributes are not here but in the SG
    * and cluster definitions.
    */
   public static final DALEntityDefinition CB_HEALTH_DEFN = new DALEntityDefinition(
         CB_HEALTH_FACTORY,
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
         CRL_SERVICE_STATUS
         );

   // //////////////////////////
   // Cluster Health
   // //////////////////////////
   private static final DALObjectStoreFactory CLUSTER_HEALTH_FACTORY = new TrackerObjectStoreFactory("ClusterCertificateHealth");

   /**
    * Uses its own "ClusterCertificateHealth" tracker store: the pod id plus six attributes each
    * for the signing and encryption certificates.
    */
   public static final DALEntityDefinition CLUSTER_HEALTH_DEFN = new DALEntityDefinition(
         CLUSTER_HEALTH_FACTORY,
         CSH_POD_ID, 
         CSH_SIGNING_CERT_EXISTS,
         CSH_SIGNING_CERT_VALID,
         CSH_SIGNING_CERT_START,
         CSH_SIGNING_CERT_END,
         CSH_SIGNING_CERT_INVALID_REASON,
         CSH_SIGNING_CERT_PEM,
         CSH_ENCRYPTION_CERT_EXISTS,
         CSH_ENCRYPTION_CERT_VALID,
         CSH_ENCRYPTION_CERT_START,
         CSH_ENCRYPTION_CERT_END,
         CSH_ENCRYPTION_CERT_INVALID_REASON,
         CSH_ENCRYPTION_CERT_PEM);

   /*
    * Tracker server data monitor interface attributes
    */
   public static final AttrDefn<Integer> CSH_CONN_NUMTUNNEL   
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.numTunneledSessions,
                                                                                    SGMonitor.TrackerAttributes.ATTR_SG_NUM_SESSIONS,
                                                                                    TrackerAttrTransform.INT);
   /**
    * Tunnel and PCoIP unrecognized request counts come from SGMonitor and are listed in
    * SG_HEALTH_DEFN, not with the XML API count in CB_HEALTH_DEFN.
    */
   public static final AttrDefn<Integer> UNRECOGNISED_TUNNEL_REQUEST_STORED 
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.unrecognizedTunnelRequestsCount,
                                                                                    SGMonitor.TrackerAttributes.ATTR_UNRECOGNIZED_TUNNEL_REQUEST,
                                                                                    TrackerAttrTransform.INT);
   public static final AttrDefn<Integer> UNRECOGNISED_PCOIP_REQUEST_STORED  
                                               = HealthUtil.createHealthAttrDefn(INFO.connectionData.unrecognizedPcoipRequestsCount,
                                                                                    SGMonitor.TrackerAttributes.ATTR_UNRECOGNIZED_PCOIP_REQUEST,
                                                                                    TrackerAttrTransform.INT);

   /**
    * Private raw string form of the gateway certificate valid flag; no definition lists it
    * directly, and it is read only through CSH_CERT_VALID.
    */
   private static final AttrDefn<String> CERT_VALID_STORED                       
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTVALID,
                                                                                    TrackerAttrTransform.STRING);
   /**
    * BooleanToStringTransform wraps the stored string so readers see a Boolean under
    * INFO.certificateHealth.valid.
    */
   public static final AttrDefn<Boolean> CSH_CERT_VALID                     
                                               = HealthUtil.createHealthAttrDefn(INFO.certificateHealth.valid, 
                                                                                    new BooleanToStringTransform(CERT_VALID_STORED));

   private static final AttrDefn<String> CERT_DEFAULT_STORED                   
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTDEFAULT, 
                                                                                    TrackerAttrTransform.STRING);

   /**
    * The default certificate flag is exposed as INFO.defaultCertificate, directly on INFO rather
    * than under certificateHealth, using the same string-to-Boolean wrapping.
    */
   public static final AttrDefn<Boolean> CSH_CERT_DEFAULT
                                               = HealthUtil.createHealthAttrDefn(INFO.defaultCertificate, 
                                                                                    new BooleanToStringTransform(CERT_DEFAULT_STORED));

   /**
    * First link of a three-step chain: stored string, then Long through CERT_STARTS_STORED_LONG,
    * then Calendar through CSH_CERT_STARTS; each later link must be declared after the one it
    * wraps because statics initialize in textual order.
    */
   private static final AttrDefn<String> CERT_STARTS_STORED                     
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTSTARTS, 
                                                                                    TrackerAttrTransform.STRING);
   /**
    * Intermediate attribute named "$certStarts" that only carries the Long between the string and
    * the Calendar; no entity definition lists it.
    */
   private static final AttrDefn<Long> CERT_STARTS_STORED_LONG
                                               = new AttrDefn<>("$certStarts", new LongToStringTransform(CERT_STARTS_STORED));
   /**
    * CalendarTransform turns the Long from the link above into the Calendar exposed as the
    * certificate start time.
    */
   public static final AttrDefn<Calendar> CSH_CERT_STARTS                    
                                               = HealthUtil.createHealthAttrDefn(INFO.certificateHealth.startTime, 
                                                                                    new CalendarTransform(CERT_STARTS_STORED_LONG));

   /**
    * Expiry follows the same string, Long and Calendar chain as the start time, with
    * "$certExpires" as the intermediate name.
    */
   private static final AttrDefn<String> CERT_EXPIRES_STORED                      
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_CERTEXPIRES, 
                                                                                    TrackerAttrTransform.STRING);
   private static final AttrDefn<Long> CERT_EXPIRES_STORED_LONG
                                               = new AttrDefn<>("$certExpires", new LongToStringTransform(CERT_EXPIRES_STORED));
   public static final AttrDefn<Calendar> CSH_CERT_EXPIRES                  
                                               = HealthUtil.createHealthAttrDefn(INFO.certificateHealth.expirationTime, 
                                                                                    new CalendarTransform(CERT_EXPIRES_STORED_LONG));

   /**
    * Invalid reason and PEM use the three-argument form with the STRING transform, exposing the
    * SGMonitor strings under certificateHealth without an intermediate attribute.
    */
   public static final AttrDefn<String> CSH_CERT_INVALIDREASON 
                                               = HealthUtil.createHealthAttrDefn(INFO.certificateHealth.invalidReason, 
                                                                                    SGMonitor.TrackerAttributes.ATTR_SG_CERTINVALID_REASON, 
                                                                                    TrackerAttrTransform.STRING);

   public static final AttrDefn<String> CSH_CERT_PEM                             
                                               = HealthUtil.createHealthAttrDefn(INFO.certificateHealth.connectionServerCertificate,
                                                                                    SGMonitor.TrackerAttributes.ATTR_SG_ENDENTITYCERTPEM,
                                                                                    TrackerAttrTransform.STRING);

   /**
    * PSG, BSG and overall gateway states are exposed as raw strings without INFO fields.
    */
   public static final AttrDefn<String> CSH_PSG_STATUS 
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_PSG_STATE,
                                                                                    TrackerAttrTransform.STRING);

   public static final AttrDefn<String> CSH_BSG_STATUS 
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_BSG_STATE,
                                                                                    TrackerAttrTransform.STRING);

   public static final AttrDefn<String> CSH_SG_STATUS  
                                               = HealthUtil.createHealthAttrDefn(SGMonitor.TrackerAttributes.ATTR_SG_ISDOWN,
                                                                                    TrackerAttrTransform.STRING);

   /**
    * Third tracker store, "SGHealth"; its definition also carries CSH_STATUS, even though the
    * timestamp that status is computed from is listed in CB_HEALTH_DEFN.
    */
   private static final DALObjectStoreFactory SG_HEALTH_FACTORY = new TrackerObjectStoreFactory("SGHealth");

   // Tracker server data monitor interface defn
   public static final DALEntityDefinition SG_HEALTH_DEFN = new DALEntityDefinition(
         SG_HEALTH_FACTORY, 
         CSH_STATUS,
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
         UNRECOGNISED_PCOIP_REQUEST_STORED
         );

   // ///////////////////////////////////
   // To get the flag whether SecureGatewayMonitor to be ignored or not
   // ///////////////////////////////////
   public static final AttrDefn<Boolean> CSH_IGNORE_SG_CERT_STAUS   
                                               = new AttrDefn<>(INFO.certificateHealth.ignoreSecureGatewayCertStatus.cname(),
                                                     "pae-DisableSGCertDownStatus", 
                                                     LDAPAttrTransform.BOOLEAN,
                                                     Boolean.FALSE);

   /**
    * Single-attribute definition over the local LDAP common config store, holding only the flag
    * for ignoring the gateway certificate status, read from "pae-DisableSGCertDownStatus" with
    * Boolean.FALSE passed as the last constructor argument.
    */
   public static final DALEntityDefinition COMMON_CONFIG_DEFN = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.COMMON_CONFIG,
         CSH_IGNORE_SG_CERT_STAUS);

   // Finally bring it all together
   public static final DALEntityDefinition CSH_ENTITY_DEFINITION = new DALEntityDefinition(
         LDAP_DEFN);
}

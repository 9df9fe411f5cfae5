/*
 * Builds connection server health records for an API caller by merging each server's directory
 * entry with its separately stored broker and secure gateway health objects, live session counts,
 * LDAP replication state and the global message security status. The constructor opens the object
 * stores and caches every server entry the filter keeps; list walks that cache, while get reloads
 * one entry by id. For each server the same sequence runs: directory properties first, then broker
 * and gateway health, service states, replication, overall status and finally certificate data.
 * Later steps read or override fields that earlier ones set, so the order matters. Sessions are
 * grouped once per call by lowercased gateway host and then shared out to each server.
 */
package com.vmware.vdi.vlsi.server.health;

import static com.vmware.vdi.dal.AttrDefn.asList;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CB_HEALTH_DEFN;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.COMMON_CONFIG_DEFN;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_BSG_STATUS;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_ENCRYPTION_CERT_END;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_ENCRYPTION_CERT_INVALID_REASON;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_ENCRYPTION_CERT_PEM;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_ENCRYPTION_CERT_START;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_ENCRYPTION_CERT_VALID;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_ENTITY_DEFINITION;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_PSG_STATUS;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_SG_STATUS;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_SIGNING_CERT_END;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_SIGNING_CERT_INVALID_REASON;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_SIGNING_CERT_PEM;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_SIGNING_CERT_START;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.CSH_SIGNING_CERT_VALID;
import static com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition.SG_HEALTH_DEFN;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.BYPASS_APPBLAST_GATEWAY;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.BYPASS_PCOIP_GATEWAY;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.BYPASS_TUNNEL;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.CS_TYPE;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.SERVER_ADDRESS;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.UA_DEFAULT_USER_SID;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.UA_ENABLED;
import static com.vmware.vdi.vlsi.server.infrastructure.ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER;
import static com.vmware.vdi.vlsi.server.infrastructure.GatewayEntityDefinition.GATEWAY_TYPE;
import static com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS;
import static com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserEntityDefinition.AD_AL_MEMBER;
import static com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserEntityDefinition.UNAUTH_USER_ENTITY;
import static com.vmware.vdi.vlsi.server.util.Util.stringToCalendar;

import com.vmware.vdi.adamwrapper.adam.AdamLMVCommonConfigManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;
import com.vmware.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo.ReplicationStatus;
import com.vmware.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo.ReplicationStatusFromSource;
import com.vmware.vdi.adamwrapper.utilities.ReplicationStatusCollector;
import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.coreadmin.monitor.SGMonitor.SGStatus;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.SessionEventData.SessionState;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth.ConnectionServerHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth.ConnectionServerServiceStatus;
import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth.ConnectionServerSessionProtocolData;
import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth.LdapReplicationStatusData;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.health.ConnectionServerHealthUtil.ConnectionServerHealthInfoUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Connection Server Health manager
 *
 */
public class ConnectionServerHealthManager {

   /**
    * Used through read(result, definition, object) to fill a health record from a stored object;
    * one instance serves all managers.
    */
   private static final ConnectionServerHealthInfoUtil UTIL = new ConnectionServerHealthInfoUtil();
   private static final Logger log = Logger.getLogger(ConnectionServerHealthManager.class);
   private final ViewAPIContext ctx;
   private final DALObjectStore ldapStore;
   private final DALObjectStore sgHealthStore;
   private final DALObjectStore cbHealthStore;
   /**
    * Common configuration store opened with only the message security status attribute, which is
    * all populateConnectionServerStatus reads from it.
    */
   private final DALObjectStore globalstore;
   /**
    * Keeps entries whose CS_TYPE and GATEWAY_TYPE both differ from 1; get applies the same
    * exclusion by hand, since it reads entries by id rather than through this filter.
    */
   private AttrFilter filter;
   /**
    * Server entries keyed by object id, filled once in the constructor; list reports only this
    * snapshot, so a server added later appears only in a new manager.
    */
   Map<String, DALPartialObject> ldapPOs;

   /**
    * Certificate type labels written into the records: MACHINE for the gateway certificate,
    * CLUSTER for signing and CLUSTER_ENCRYPTION for encryption.
    */
   private static String MACHINE_CERTIFICATE_TYPE = "MACHINE";
   private static String SIGNING_CERTIFICATE_TYPE = "CLUSTER";
   private static String ENCRYPTION_CERTIFICATE_TYPE = "CLUSTER_ENCRYPTION";

   /**
    * Creates the manager and loads the connection server objects.
    */
   public ConnectionServerHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.ldapStore =
         CSH_ENTITY_DEFINITION.getObjectStore(ctx.getDALContext());
      this.sgHealthStore =
         SG_HEALTH_DEFN.getObjectStore(ctx.getDALContext());
      this.cbHealthStore =
         CB_HEALTH_DEFN.getObjectStore(ctx.getDALContext());
      this.globalstore =
         LocalLDAPObjectStoreFactories.COMMON_CONFIG.createObjectStore(ctx.getDALContext(),
            asList(MESSAGE_SECURITY_STATUS));
      this.filter = AttrFilter.And(
         AttrFilter.NotEquals(CS_TYPE, 1),
         AttrFilter.NotEquals(GATEWAY_TYPE, 1));
      ldapPOs = new HashMap<String, DALPartialObject>();

      // The paged result is closed by try-with-resources once every entry is copied into the map;
      // an entry with a repeated id replaces the earlier one.
      try (DALPagedResult pr = ldapStore.filter(filter)) {
         for (DALObjectStore.DALPartialObject po : pr) {
            ldapPOs.put(po.getObjectId(), po);
         }
      }

   }

   /**
    * populates data for a connection server.
    */
   public ConnectionServerHealthInfo get(ConnectionServerId id) {
      // Built for this single lookup; it holds the sessions of every server, of which only this
      // server's and the gateway-less ones are used below.
      ConnectionServerIdX idX = new ConnectionServerIdX(id);
      Map<String, Collection<SessionInformation>> sessionsMap = populateSessionMap();
      DALPartialObject po;

      try {
         // Reads the entry fresh from the store instead of the cached map, so get can see a server
         // that this manager's list would not.
         po = ldapStore.get(idX.getInternalId());

         // Because && binds tighter than ||, this reads as CS_TYPE equal to 1, or GATEWAY_TYPE
         // present and equal to 1; such entries are hidden exactly like unknown ids and give the
         // same entity-not-found fault.
         if (ObjectUtils.equals(po.get(CS_TYPE), 1)
             || po.get(GATEWAY_TYPE) != null
             && ((Integer)po.get(GATEWAY_TYPE)) == 1) {
            throw new ObjectNotFound();
         }

         ConnectionServerHealthInfo result = new ConnectionServerHealthInfo();
         String objectId = po.getObjectId();
         // Lowercased so it matches the lowercased gateway keys of the session map; null when the
         // server address is missing or yields no host.
         String csHostName = org.apache.commons.lang3.StringUtils.lowerCase(getCsHostName(po));
         Collection<SessionInformation> sessions = new ArrayList<SessionInformation>();

         if (csHostName != null && sessionsMap.containsKey(csHostName)) {
            sessions.addAll(sessionsMap.get(csHostName));
         }
         // Sessions with no gateway id sit under the null key and are added to every server's
         // collection, not just this one.
         if (sessionsMap.containsKey(null)) {
            sessions.addAll(sessionsMap.get(null));
         }

         // Must run before populateSgHealth, which reads the bypass flags set here.
         populateLDAPProperties(po, result, sessions);
         DALPartialObject cbHealthPO = null;
         DALPartialObject sgHealthPO = null;

         // A missing health object is not an error; the record is still returned, with the fields
         // that object would fill left unset.
         try {
            cbHealthPO = cbHealthStore.get(objectId);
         } catch (ObjectNotFound nof) {
            // Do nothing. Proceed.
         }

         try {
            sgHealthPO =  sgHealthStore.get(objectId);
         } catch (ObjectNotFound nof) {
            //Do nothing. Proceed.
         }
         
         /*
          * If any one of CS_Health or SG_Health is missing, the CS status is
          * marked as UNKNOWN
          */
         if (cbHealthPO == null || sgHealthPO == null) {
            result.setStatus("UNKNOWN");
         }
         
         // populate CB health
         if (cbHealthPO != null) {
            populateCbHealth(cbHealthPO, result);
         }
         // populate Secure Gateway status
         if (sgHealthPO != null) {
            populateSgHealth(sgHealthPO, result);
         }

         //populate service status
         populateServiceStatus(cbHealthPO, sgHealthPO, result);

         //populate replication status.
         populateReplicationStatus(objectId, result);

         // populate overall CS Status
         populateConnectionServerStatus(result);

         // Certificate data comes only from the broker health object, so without it signing and
         // encryption certificate health stay unset.
         if (cbHealthPO != null) {
            // populate certificate data
            populateCertificateData(cbHealthPO, result);
         }
         return result;
      } catch (ObjectNotFound e) {
         // Both an unknown id and a filtered-out entry end here as an entity-not-found fault for
         // the caller's id.
         throw FaultUtil.createEntityNotFound(id,
            "Unable to find connection server.");
      }
   }

   /**
    * retrieves all connection server health info
    */
   public ConnectionServerHealthInfo[] list() {
      List<ConnectionServerHealthInfo> results = new ArrayList<ConnectionServerHealthInfo>();
      // Internal id of the server this code runs on, used below to move its record to the front of
      // the result.
      String computerName = ConnectionServerIdX.getLocalInternalId();
      // Built once and shared by every server in the loop, rather than once per server.
      Map<String, Collection<SessionInformation>> sessionsMap = populateSessionMap();

      for (DALObjectStore.DALPartialObject ldapPO : ldapPOs.values()) {
         String csIdentifier = ldapPO.getObjectId();

         try {
            DALObjectStore.DALPartialObject csHealthObj = null;

            try {
               // Health objects are looked up by the upper-cased entry id here, while get passes
               // the stored id unchanged.
               csHealthObj =  cbHealthStore.get(csIdentifier.toUpperCase());
            } catch (ObjectNotFound nof) {
               //Do nothing. Proceed.
            }
            ConnectionServerHealthInfo result = new ConnectionServerHealthInfo();
            
            String csHostName = org.apache.commons.lang3.StringUtils.lowerCase(getCsHostName(ldapPO));
            Collection<SessionInformation> sessions = new ArrayList<SessionInformation>();

            if (csHostName != null && sessionsMap.containsKey(csHostName)) {
               sessions.addAll(sessionsMap.get(csHostName));
            }
            if (sessionsMap.containsKey(null)) {
               sessions.addAll(sessionsMap.get(null));
            }

            // Must precede populateSgHealth, which reads the bypass flags set here.
            populateLDAPProperties(ldapPO, result, sessions);

            // populate CS Health
            if (csHealthObj != null) {
               populateCbHealth(csHealthObj, result);
            } else {
               log.debug("CS Health is missing, marking status as {}", "UNKNOWN");
               // Each missing health object sets UNKNOWN on its own, at the point it is found
               // missing.
               result.setStatus("UNKNOWN");
            }

            DALPartialObject sgHealthObj = null;
            try {
               sgHealthObj =  sgHealthStore.get(csIdentifier.toUpperCase());
            } catch (ObjectNotFound nof) {
                // Do nothing. Proceed.
            }

            // populate Secure Gateway status
            if (sgHealthObj != null) {
               populateSgHealth(sgHealthObj, result);
            } else {
               log.debug("SG Health is missing, marking status as {}", "UNKNOWN");
               result.setStatus("UNKNOWN");
            }
            
            //populate service status
            populateServiceStatus(csHealthObj, sgHealthObj, result);

            //populate replication status.
            populateReplicationStatus(csIdentifier, result);

            // populate overall CS Status
            populateConnectionServerStatus(result);

            if (csHealthObj != null) {
               // populate certificate data
               populateCertificateData(csHealthObj, result);
            }
            // Compares the entry id with the local id ignoring case, so the local server always
            // lands at index 0; the other records follow the HashMap's iteration order, which is
            // unspecified.
            if (result.name.equalsIgnoreCase(computerName)) {
               results.add(0,result);
            } else {
               results.add(result);
            }
         } catch (Exception ex) {
            // Any failure for one server is logged and that server is left out, so the array can
            // be shorter than the cache; the stack trace goes to debug only.
            log.error("Failed to populate CS health for {}", csIdentifier);
            log.debug("Failed to populate CS health", ex);

         }
      }
      return results.toArray(new ConnectionServerHealthInfo[results.size()]);

   }

   /**
    * Fills identity, bypass flags, version and build, common configuration, the default
    * unauthenticated user and session protocol counts from one directory entry.
    */
   private void populateLDAPProperties(DALPartialObject ldapPO, ConnectionServerHealthInfo result,
      Collection<SessionInformation> sessions) {

      result.id = new ConnectionServerIdX(ldapPO.getObjectId());
      result.name = ldapPO.getObjectId();
      UTIL.read(result, CSH_ENTITY_DEFINITION, ldapPO);
      result.unauthenticatedAccess = (Boolean) ldapPO.get(UA_ENABLED);

      result.bypassPCoIPGateway = (Boolean) ldapPO.get(BYPASS_PCOIP_GATEWAY);
      result.bypassAppBlastGateway = (Boolean) ldapPO.get(BYPASS_APPBLAST_GATEWAY);
      result.bypassTunnel = (Boolean) ldapPO.get(BYPASS_TUNNEL);

      String viewVersionNumber = (String) ldapPO.get(VIEW_VERSION_NUMBER);

      // Expects at least one hyphen: 1.2-33 gives version 1.2 and build 33, and 1-2-3 gives
      // version 1-2 and build 3; a value without a hyphen makes substring throw, which list
      // catches and get does not.
      result.version = viewVersionNumber.substring(0, viewVersionNumber.lastIndexOf("-"));
      String[] tokens = viewVersionNumber.split("-");

      result.build = tokens[tokens.length - 1];

      // The common configuration object, read with a null id, is fetched on every call, so list
      // reads it once per server.
      DALObjectStore store =
         COMMON_CONFIG_DEFN.getObjectStore(ctx.getDALContext());

      DALPartialObject commomConfigPO = store.get(null);
      UTIL.read(result, COMMON_CONFIG_DEFN, commomConfigPO);

      // The default user is looked up only when unauthenticated access is on, by matching the
      // entry's default user SID against AD_AL_MEMBER.
      if (result.unauthenticatedAccess) {
         DALObjectStore unauthStore =
            UNAUTH_USER_ENTITY.getObjectStore(ctx.getDALContext());
         String sid  = (String) ldapPO.get(UA_DEFAULT_USER_SID);
         try (DALPagedResult pr = unauthStore.filter(
            AttrFilter.Equals(AD_AL_MEMBER, sid))) {

            // Takes the first match only; with no match defaultUnauthenticatedAccessUser keeps
            // whatever value it had.
            if (pr != null && pr.hasMore()) {
               DALObjectStore.DALPartialObject unauthPO = pr.next(1).get(0);
               result.defaultUnauthenticatedAccessUser = (String)
                  unauthPO.get(UnauthenticatedAccessUserEntityDefinition.ATTR_LOGIN_NAME);

            }
         }
      }
      // Protocol counts are set only for servers with an address and at least one session;
      // getSessionProtocolCount may still return null when none of the sessions match a counted
      // protocol.
      if (ldapPO.get(SERVER_ADDRESS) != null && CollectionUtils.isNotEmpty(sessions)) {
         result.sessionProtocolData = getSessionProtocolCount(sessions);
      }
   }

   /**
    * Turns the collector's per-source replication state for this server into records: RED becomes
    * ERROR and every other state becomes OK, keeping source name and message. With no info or no
    * source list an empty array is set, never null.
    */
   private void populateReplicationStatus(String serverObjectId,
      ConnectionServerHealthInfo result) {
      LDAPInstanceReplicationInfo replicationInfo
         = ReplicationStatusCollector.getInstance().getReplicationStatusForInstance(serverObjectId);

      List<LdapReplicationStatusData> replicationStatusData = new ArrayList<LdapReplicationStatusData>();

      if (replicationInfo != null && replicationInfo.getReplicationStatusBySrcList() != null) {
         for (ReplicationStatusFromSource statusBySource : replicationInfo.getReplicationStatusBySrcList()) {
            String monitorStatus = "OK";

            if (statusBySource.getStatus() == ReplicationStatus.RED) {
               monitorStatus = "ERROR";
            }

            LdapReplicationStatusData ldapReplicationStatus = new LdapReplicationStatusData();
            ldapReplicationStatus.setServerName(statusBySource.getSrcInstanceName());
            ldapReplicationStatus.setStatus(monitorStatus);
            ldapReplicationStatus.setMessage(statusBySource.getMessage());
            replicationStatusData.add(ldapReplicationStatus);

         }
      }

      result.replicationStatus = replicationStatusData.toArray(
         new LdapReplicationStatusData[replicationStatusData.size()]);
   }

   /**
    * Reads the secure gateway health into the record, then adjusts the machine certificate text
    * and the session threshold.
    */
   private void populateSgHealth(DALPartialObject sgHealthPO, ConnectionServerHealthInfo result) {

      UTIL.read(result, SG_HEALTH_DEFN, sgHealthPO);

      String pemCert = result.certificateHealth.connectionServerCertificate;

      // Wraps the stored certificate body in PEM markers only when it is non-empty, so a null or
      // empty certificate is left as it is.
      if (StringUtils.isNotEmpty(pemCert)) {
         StringBuilder sb = new StringBuilder();
         sb.append("-----BEGIN CERTIFICATE-----\n")
            .append(pemCert)
            .append("\n-----END CERTIFICATE-----");
         result.certificateHealth.connectionServerCertificate = sb.toString();
      }
      result.certificateHealth.certificateType = MACHINE_CERTIFICATE_TYPE;
      result.certificateHealth.managed = false;
      // Relies on the bypass flags set by populateLDAPProperties; when any of the three is true
      // the session threshold is cleared.
      if (result.bypassAppBlastGateway || result.bypassPCoIPGateway || result.bypassTunnel) {
         result.connectionData.sessionThreshold = null;
      }
   }

   private void populateCbHealth(DALPartialObject cbHealthPO, ConnectionServerHealthInfo result) {

    UTIL.read(result, CB_HEALTH_DEFN, cbHealthPO);
   }


   /**
    * Populates the connection server status
    */
   private void populateConnectionServerStatus(ConnectionServerHealthInfo result) {
      // Runs after the other status steps, so RESTART_REQUIRED overrides UNKNOWN or any status
      // read from the health objects; any other message security value leaves the status
      // unchanged.
      DALObjectStore.DALPartialObject ldapPO = globalstore.get(null);

      String msgSecLevel =
         (String) ldapPO.get(GlobalSettingsEntityDefinition.MESSAGE_SECURITY_STATUS);
      if ("WAITING_FOR_BUS_RESTARTS".equals(msgSecLevel)) {
         result.status = "RESTART_REQUIRED";
      }
   }

   /**
    * Populates the status of all the services
    */
   private void populateServiceStatus(DALPartialObject cbHealthPO,
                                      DALPartialObject sgHealthPO, ConnectionServerHealthInfo result) {
      // Entries go in a fixed order: the three gateway services only when SG health exists, then
      // CRL_PREFETCH only when broker health exists; with neither, the array is empty.
      List<ConnectionServerServiceStatus> serviceStatus = new ArrayList<ConnectionServerServiceStatus>();
      if (sgHealthPO != null) {
         // Each service has its own up value: AVAILABLE for the two protocol gateways, the string
         // false for the gateway component, and UP for CRL prefetch.
         serviceStatus.add(getServiceStatus("PCOIP_SECURE_GATEWAY",
              (String) sgHealthPO.get(CSH_PSG_STATUS), "AVAILABLE"));
         serviceStatus.add(getServiceStatus("BLAST_SECURE_GATEWAY",
              (String) sgHealthPO.get(CSH_BSG_STATUS), "AVAILABLE"));
         serviceStatus.add(getServiceStatus("SECURITY_GATEWAY_COMPONENT",
              (String) sgHealthPO.get(CSH_SG_STATUS), "false"));
      }
      if (cbHealthPO != null) {
         serviceStatus.add(getServiceStatus("CRL_PREFETCH",
              (String) cbHealthPO.get(ConnectionServerHealthEntityDefinition.CRL_SERVICE_STATUS), "UP"));
      }
      result.servicesStatus = serviceStatus.toArray(new ConnectionServerServiceStatus[serviceStatus.size()]);
   }

   /**
    * Maps the service state to an UP, DOWN or unknown status
    */
   private ConnectionServerServiceStatus getServiceStatus(String serviceName, String serviceState, String upText) {
      ConnectionServerServiceStatus serviceStatus = new ConnectionServerServiceStatus();
      serviceStatus.serviceName = serviceName;
      // A state equal to upText gives UP; otherwise the gateway component is DOWN, and other
      // services are DOWN unless the state is the text of SGStatus.NOT_KNOWN, which is passed
      // through unchanged. A null state fails both equals checks and gives DOWN.
      if (upText.equals(serviceState)) {
         serviceStatus.status = "UP";
      } else if ("SECURITY_GATEWAY_COMPONENT".equals(serviceName)
         || !SGStatus.NOT_KNOWN.toString().equals(serviceState)) {
         serviceStatus.status = "DOWN";
      } else {
         serviceStatus.status = serviceState;
      }
      return serviceStatus;

   }

   /**
    * Returns the host part of SERVER_ADDRESS without scheme, port or path; a null address, a
    * syntax error (logged) or a value without an authority, such as a bare name with no scheme,
    * each give null.
    */
   private String getCsHostName(DALPartialObject po) {
      String baseUrl = (String) po.get(SERVER_ADDRESS);
      if (baseUrl != null) {
         try {
            return new URI(baseUrl).getHost();
         } catch (URISyntaxException usx) {
            log.error("Cannot parse CS hostname from baseUrl: {}", usx.getMessage());
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Groups the tracker's current sessions by lowercased gateway id, with gateway-less sessions
    * sharing the null key that HashMap allows; two sessions on gateway CS1 and one without a
    * gateway give keys cs1 with two sessions and null with one.
    */
   private Map<String, Collection<SessionInformation>> populateSessionMap() {
      Map<String, Collection<SessionInformation>> sessionsMap = new HashMap<String, Collection<SessionInformation>>();
      DesktopTracker desktopTracker = DesktopTracker.getInstance();
      List<SessionInformation> sessionsList = desktopTracker.getCurrentSessionsList();

      for (SessionInformation session : sessionsList) {
          String csHostName = org.apache.commons.lang3.StringUtils.lowerCase(session.getSecurityGatewayId());
          Collection<SessionInformation> sessions = sessionsMap.get(csHostName);
           if (sessions == null) {
              sessions = new ArrayList<SessionInformation>();
              sessionsMap.put(csHostName, sessions);
           }
           sessions.add(session);
      }
      return sessionsMap;
   }

   /**
    * Counts BLAST, PCOIP and RDP sessions ignoring case and skips any other protocol; the CPA flag
    * is read once per call, not per session.
    */
   private ConnectionServerSessionProtocolData[] getSessionProtocolCount(Collection<SessionInformation> sessions) {

      int numPCOIPSessions = 0;
      int numBLASTSessions = 0;
      int numRDPSessions = 0;

      boolean isCPAEnbaled = this.isCPAEnabled(this.ctx.getVDIContext());
      for (SessionInformation session : sessions) {
         String sessionGatewayDNS = session.getSecurityGatewayId();
         if (sessionGatewayDNS == null
            // Disconnected sessions without a gateway are counted only if CPA is enabled.
            && !isCPAEnbaled && session.isInState(SessionState.TYPE_DISCONNECT)) {
            continue;
         }

         String sessionProtocol = session.getProtocol();
         if ("BLAST".equalsIgnoreCase(sessionProtocol)) {
            numBLASTSessions++;
         } else if ("PCOIP".equalsIgnoreCase(sessionProtocol)) {
            numPCOIPSessions++;
         } else if ("RDP".equalsIgnoreCase(sessionProtocol)) {
            numRDPSessions++;
         }
      }

      // Returns null when nothing was counted; otherwise always three entries in PCOIP, BLAST, RDP
      // order with zeros kept, so 2 BLAST and 1 RDP give PCOIP 0, BLAST 2, RDP 1.
      if (numPCOIPSessions == 0 && numBLASTSessions == 0 && numRDPSessions == 0) {
         return null;
      }
      List<ConnectionServerSessionProtocolData> sessionsData =
         new ArrayList<ConnectionServerSessionProtocolData> ();
      sessionsData.add(getSessionProtocolData("PCOIP", numPCOIPSessions));
      sessionsData.add(getSessionProtocolData("BLAST", numBLASTSessions));
      sessionsData.add(getSessionProtocolData("RDP", numRDPSessions));
      return (sessionsData.toArray(
         new ConnectionServerSessionProtocolData[sessionsData.size()]));
   }

   /**
    * Falls back to false when the lookup throws ADAMServerException, which makes
    * getSessionProtocolCount skip gateway-less disconnected sessions.
    */
   private boolean isCPAEnabled(VDIContext ctx){
      boolean cpaEnabled = false;
      try {
         cpaEnabled = AdamLMVCommonConfigManager.Factory.getInstance().isCPAEnabled(ctx);
      } catch (ADAMServerException e) {
         log.error("Error while fetching the CPA status : ",e);
      }
      return cpaEnabled;
   }

   /**
    * Sets protocol and count only for a non-null count; a null count yields a record with neither
    * field set.
    */
   private ConnectionServerSessionProtocolData getSessionProtocolData(String protocol, Integer numSessions) {
      ConnectionServerSessionProtocolData protocolSessionData = new ConnectionServerSessionProtocolData();
      if (numSessions != null) {
         protocolSessionData.setSessionProtocol(protocol);
         protocolSessionData.setNumSessions(numSessions);
      }
      return protocolSessionData;
   }

   /**
    * Builds the signing and encryption certificate records independently, each only when its VALID
    * attribute is present; VALID of 1 means valid and any other integer invalid. Start and end
    * strings go through stringToCalendar, and managed is the inverse of
    * SslUtils.isNoManagedCertificate for both records.
    */
   private void populateCertificateData(DALPartialObject cbHealthPO, ConnectionServerHealthInfo result) {
      if (cbHealthPO.get(CSH_SIGNING_CERT_VALID) != null) {
         result.signingCertificateHealth = new CertificateHealthData();
         result.signingCertificateHealth.valid = ((Integer) cbHealthPO.get(CSH_SIGNING_CERT_VALID)) == 1;
         result.signingCertificateHealth.certificateType =  SIGNING_CERTIFICATE_TYPE;
         result.signingCertificateHealth.invalidReason = (String) cbHealthPO.get(CSH_SIGNING_CERT_INVALID_REASON);
         result.signingCertificateHealth.connectionServerCertificate = (String) cbHealthPO.get(CSH_SIGNING_CERT_PEM);
         result.signingCertificateHealth.startTime = stringToCalendar((String) cbHealthPO.get(CSH_SIGNING_CERT_START), null);
         result.signingCertificateHealth.expirationTime = stringToCalendar((String) cbHealthPO.get(CSH_SIGNING_CERT_END), null);
         result.signingCertificateHealth.managed = !SslUtils.isNoManagedCertificate();
      }
      if (cbHealthPO.get(CSH_ENCRYPTION_CERT_VALID) != null) {
         result.encryptionCertificateHealth = new CertificateHealthData();
         result.encryptionCertificateHealth.valid = ((Integer) cbHealthPO.get(CSH_ENCRYPTION_CERT_VALID)) == 1;
         result.encryptionCertificateHealth.certificateType = ENCRYPTION_CERTIFICATE_TYPE;
         result.encryptionCertificateHealth.invalidReason = (String) cbHealthPO.get(CSH_ENCRYPTION_CERT_INVALID_REASON);
         result.encryptionCertificateHealth.connectionServerCertificate = (String) cbHealthPO.get(CSH_ENCRYPTION_CERT_PEM);
         result.encryptionCertificateHealth.startTime = stringToCalendar((String) cbHealthPO.get(CSH_ENCRYPTION_CERT_START), null);
         result.encryptionCertificateHealth.expirationTime = stringToCalendar((String) cbHealthPO.get(CSH_ENCRYPTION_CERT_END), null);
         result.encryptionCertificateHealth.managed = !SslUtils.isNoManagedCertificate();
      }
   }
}

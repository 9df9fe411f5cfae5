/*
 * Builds health reports for certificate SSO connectors by combining each connector's stored
 * configuration with enrollment server status read from trackers. The constructor takes a one-time
 * snapshot of the local broker's enrollment server connection statuses, so each later report
 * reflects the tracker as it was when the manager was built. For each connector, populate fetches
 * primary and optional secondary enrollment server info once and derives reason sets for the
 * enrollment servers, the domain, the template and every certificate server. getHealthState
 * reduces each pair of reason sets to ERROR, WARN or OK, and getOverallState folds all parts into
 * one connector state.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.adamwrapper.ad.DomainInfo;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject;
import com.vmware.vdi.vlsi.binding.vdi.entity.ADDomainId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOEnrollmentServerId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth.CertificateServerHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth.ConnectorHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth.DomainHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth.EnrollmentServerHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth.TemplateHealthData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.CertificateSSOEnrollmentServerInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.CertificateServerData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.DomainData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CertificateSSOEnrollmentServer.TemplateData;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADDomainIdX;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOConnectorIdX;
import com.vmware.vdi.vlsi.server.entity.CertificateSSOEnrollmentServerIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.infrastructure.CertificateSSOConnectorEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.CertificateSSOEnrollmentServerManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class CertificateSSOConnectorHealthManager {
   private static final Logger logger = Logger.getLogger(CertificateSSOConnectorHealthManager.class);

   /**
    * Shared tracker registry; the constructor reads enrollment server connection health from it.
    */
   private static final TrackerManager trackerManager = TrackerManager.getInstance();

   /**
    * Reason codes that make an enrollment server ERROR; with no reason present it is OK, and there
    * is no WARN level for enrollment servers.
    */
   private static final Set<String> ENROLLMENT_SERVER_ERROR_STATES = Util.asSet(new String[] {
            "UNREACHABLE_ON_POD",
            "UNREACHABLE_ON_LOCAL_BROKER"});

   /**
    * Domain reasons are split into warn and error levels for getHealthState; a set holding neither
    * kind of reason yields OK.
    */
   private static final Set<String> DOMAIN_WARN_STATES = Util.asSet(new String[] {
            "REPLICATION_DEGRADED"});
   private static final Set<String> DOMAIN_ERROR_STATES = Util.asSet(new String[] {
            "CONNECTION_ESTABLISHING",
            "CONNECTION_FAILED",
            "REPLICATION_PENDING",
            "REPLICATION_FAILED",
            "CERTIFICATE_NOT_VALID",
            "NOT_FOUND"});

   /**
    * Certificate server reasons: a degraded connection only warns, while every other reason that
    * getCertificateServerHealthReasons can produce is an error.
    */
   private static final Set<String> CERTIFICATE_SERVER_WARN_STATES = Util.asSet(new String[] {
            "CONNECTED_DEGRADED"});
   private static final Set<String> CERTIFICATE_SERVER_ERROR_STATES = Util.asSet(new String[] {
            "DISCONNECTED",
            "SERVICE_UNAVAILABLE",
            "CERTIFICATE_NOT_YET_VALID",
            "CERTIFICATE_UNKNOWN",
            "CERTIFICATE_INVALID",
            "CERTIFICATE_EXPIRED",
            "CERTIFICATE_NOT_TRUSTED",
            "NOT_FOUND",
            "CERTIFICATE_TEMPLATE_NOT_PUBLISHED"});

   /**
    * Template reasons: a supported but non-optimal template warns; missing capability, unusable or
    * absent templates are errors.
    */
   private static final Set<String> TEMPLATE_WARN_STATES = Util.asSet(new String[] {
            "SUPPORTED_NOT_OPTIMAL"});
   private static final Set<String> TEMPLATE_ERROR_STATES = Util.asSet(new String[] {
            "NO_CAPABILITY",
            "ENABLED_BUT_UNUSABLE",
            "NOT_FOUND"});

   /**
    * Store of connector objects for the caller's DAL context, read by get and list.
    */
   private final DALObjectStore connectorStore;

   /**
    * Enrollment server DNS name to the status string the local broker's tracker reported.
    * CASE_INSENSITIVE_ORDER lets "ES1.corp" and "es1.CORP" resolve to the same entry. The map
    * stays empty if the constructor returns early, and then every enrollment server is reported
    * UNREACHABLE_ON_LOCAL_BROKER.
    */
   private final Map<String, String> esDnsName2LocalTrackerStatusMap
         = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

   /**
    * Resolves the connector store, then fills the local status snapshot. Both early returns only
    * log a warning, so the manager is still usable and simply treats every enrollment server as
    * unreachable from this broker.
    */
   public CertificateSSOConnectorHealthManager(final ViewAPIContext ctx) {
      connectorStore = CertificateSSOConnectorEntityDefinition
               .CERTIFICATE_SSO_CONNECTOR_DEFN.getObjectStore(ctx.getDALContext());

      // Getting enrollment server health from TrackerObject
      final TrackerInstance esHealthTracker
            = trackerManager.getTrackerInstance("certificatessohealth");
      // The tracker keys per-broker entries by the NetBIOS computer name of the broker.
      final String localBrokerName = WinAuthUtils.getNetBIOSComputerName();
      final TrackerObject localBrokerEsHealth
            = esHealthTracker.getTrackerObject(localBrokerName);
      if (localBrokerEsHealth == null) {
         logger.warn("Could not find local broker in enrollment server health tracker: " + localBrokerName);
         return;
      }

      // Each name/value pair is one enrollment server DNS name and that broker's connection status
      // for it.
      final List<TrackerObject.NVP> localBrokerEsHealthNvpList
            = localBrokerEsHealth.getNVPList("enrollserverconnection");
      if (localBrokerEsHealthNvpList == null) {
         logger.warn("Could not find broker enrollment server health list in tracker object.");
         return;
      }

      // A later pair with the same name, compared case-insensitively, overwrites an earlier one in
      // the map.
      for (TrackerObject.NVP localBrokerEsHealthNvp : localBrokerEsHealthNvpList) {
         // Entries without a name cannot be matched to any enrollment server, so they are skipped.
         if (localBrokerEsHealthNvp.name == null) {
            logger.warn("Found null enrollment server DNS name, ignoring.");
            continue;
         }
         // A missing value is stored as "Disconnected", which is not "Connected", so that server
         // later gets UNREACHABLE_ON_LOCAL_BROKER.
         if (localBrokerEsHealthNvp.value == null) {
            logger.warn("Found null enrollment server status value, assuming disconnected.");
            esDnsName2LocalTrackerStatusMap.put(localBrokerEsHealthNvp.name,
                                                "Disconnected");
         } else {
            esDnsName2LocalTrackerStatusMap.put(localBrokerEsHealthNvp.name,
                                                localBrokerEsHealthNvp.value);
         }
      }
   }

   /**
    * Reports one enrollment server from two views: the pod-wide tracker info passed as esInfo and
    * this broker's snapshot. For example, info with status ONLINE but a local status of
    * "Disconnected" yields reasons {UNREACHABLE_ON_LOCAL_BROKER} and state ERROR. The enrollment
    * server identifier's internal id doubles as the DNS name used for the local lookup.
    */
   private EnrollmentServerHealthData getEnrollmentServerHealth(
               final CertificateSSOEnrollmentServerIdX esIdX,
               final CertificateSSOEnrollmentServerInfo esInfo) {

      final CertificateSSOConnectorHealth.EnrollmentServerHealthData retVal
            = new CertificateSSOConnectorHealth.EnrollmentServerHealthData();

      retVal.enrollmentServer = esIdX;
      retVal.dnsName = esIdX.getInternalId();

      final Set<String> stateReasonSet = new HashSet<>();

      // State on POD
      if (esInfo == null) {
         // A null info means the lookup in getCertificateSSOEnrollmentServerInfo failed.
         stateReasonSet.add("UNREACHABLE_ON_POD");
      } else {
         // Only ONLINE counts as reachable; OFFLINE and any unrecognised status are treated the
         // same.
         switch (esInfo.data.status) {
            case "ONLINE":
               break;
            case "OFFLINE":
            default:
               stateReasonSet.add("UNREACHABLE_ON_POD");
               break;
         }
      }

      // State reported by the local broker's tracker
      final String status = esDnsName2LocalTrackerStatusMap.get(retVal.dnsName);
      // Only an exact "Connected" passes. A server absent from the snapshot returns null here and
      // is flagged too.
      if (!"Connected".equals(status)) {
         stateReasonSet.add("UNREACHABLE_ON_LOCAL_BROKER");
      }

      // Either reason is enough for ERROR, since both are in the error set.
      if (!Collections.disjoint(stateReasonSet, ENROLLMENT_SERVER_ERROR_STATES)) {
         retVal.state = "ERROR";
      } else {
         retVal.state = "OK";
      }
      retVal.stateReasons = stateReasonSet.toArray(new String[stateReasonSet.size()]);

      return retVal;
   }

   /**
    * Finds the domain entry in the enrollment server's data that matches the connector's AD domain
    * id. It returns null when the server lists no domains or none match. The caller must pass
    * non-null esInfo.
    */
   private DomainData getDomainData(final ADDomainIdX adDomainIdX,
         final CertificateSSOEnrollmentServerInfo esInfo) {
      DomainData connectorDomain = null;
      final DomainData[] esDomains = esInfo.data.domains;
      if (esDomains != null) {
         for (final DomainData esDomain : esDomains) {
            if (EntityIdX.equals(adDomainIdX, esDomain.getDomain())) {
               connectorDomain = esDomain;
               break;
            }
         }
      }
      return connectorDomain;
   }

   /**
    * Lists problems for the connector's domain as seen by one enrollment server. A missing server
    * or an unlisted domain gives only NOT_FOUND. Otherwise connection, replication and enrollment
    * certificate status each add at most one reason.
    */
   private Set<String> getDomainHealthReasons(
               final ADDomainIdX adDomainIdX, final CertificateSSOEnrollmentServerInfo esInfo) {
      final Set<String> retVal = new HashSet<>();
      if (esInfo == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      final DomainData connectorDomain = getDomainData(adDomainIdX, esInfo);
      if (connectorDomain == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      // READY passes. Setup states only add CONNECTION_ESTABLISHING and let the later checks run.
      // Every other value returns at once with CONNECTION_FAILED, so replication and certificate
      // are not inspected for a failed connection.
      switch (connectorDomain.domainStatus) {
         case "READY":
            break;
         case "CREATED":
         case "INITIALIZED":
         case "CONNECTING":
            retVal.add("CONNECTION_ESTABLISHING");
            break;
         case "ASSOCIATED":
         case "STOPPING":
         case "FAILED":
         case "UNKNOWN":
         default:
            retVal.add("CONNECTION_FAILED");
            return retVal;
      }
      // Any replication status other than OK, DEGRADED or PENDING is recorded as
      // REPLICATION_FAILED.
      switch (connectorDomain.replicationStatus) {
         case "OK":
            break;
         case "DEGRADED":
            retVal.add("REPLICATION_DEGRADED");
            break;
         case "PENDING":
            retVal.add("REPLICATION_PENDING");
            break;
         case "FAILED":
         default:
            retVal.add("REPLICATION_FAILED");
            break;
      }
      // Anything but VALID, including unknown values, counts as CERTIFICATE_NOT_VALID.
      switch (connectorDomain.enrollmentCertificateStatus) {
         case "VALID":
            break;
         case "NOT_VALID":
         default:
            retVal.add("CERTIFICATE_NOT_VALID");
            break;
      }

      return retVal;
   }

   /**
    * Reduces primary and secondary reason sets to ERROR, WARN or OK. With no secondary, the
    * primary alone decides and error outranks warn. With a secondary configured, the result is
    * ERROR only if both have an error and WARN only if both have some problem. For example,
    * primary {CONNECTION_FAILED} with secondary {} gives OK, and with secondary
    * {REPLICATION_DEGRADED} it gives WARN.
    */
   private String getHealthState(
            final Set<String> priStates, final boolean isSecondaryEsConfigured,
            final Set<String> secStates,
            final Set<String> errorStates, final Set<String> warnStates) {
      final boolean priError = !Collections.disjoint(priStates, errorStates);
      final boolean priWarn = !Collections.disjoint(priStates, warnStates);
      if (!isSecondaryEsConfigured) {
         if (priError) {
            return "ERROR";
         }
         if (priWarn) {
            return "WARN";
         }
      } else {
         // secStates is only consulted here, so callers may pass an empty set when no secondary
         // exists.
         final boolean secError = !Collections.disjoint(secStates, errorStates);
         final boolean secWarn = !Collections.disjoint(secStates, warnStates);
         if (priError && secError) {
            return "ERROR";
         } else if ((priError || priWarn) && (secError || secWarn)) {
            return "WARN";
         }
      }
      // Reached when no rule fired, including a configured secondary where only one side reports
      // problems.
      return "OK";
   }

   /**
    * Maps a health state to one of three caller-supplied strings; any value other than ERROR or
    * WARN, null included, maps to okStr.
    */
   private String getHealthStatusString(final String healthState,
            final String errStr, final String warnStr, final String okStr) {
      if (StringUtils.equals(healthState, "ERROR")) {
         return errStr;
      }
      if (StringUtils.equals(healthState, "WARN")) {
         return warnStr;
      }
      return okStr;
   }

   /**
    * Builds the domain entry of the report. It records raw reasons from each enrollment server and
    * then the combined state. Reasons go out as arrays in HashSet order, so their order is not
    * fixed.
    */
   private DomainHealthData getDomainHealth(
               final ADDomainIdX adDomainIdX, final String domainDnsName,
               final CertificateSSOEnrollmentServerInfo primaryEsInfo,
               final boolean isSecondaryEsConfigured,
               final CertificateSSOEnrollmentServerInfo secondaryEsInfo) {
      final DomainHealthData retVal = new DomainHealthData();
      retVal.domain = adDomainIdX;
      retVal.refId = DomainInfo.getUUIDFromSID(adDomainIdX.getId());
      retVal.dnsName = domainDnsName;
      final Set<String> primaryStateSet = getDomainHealthReasons(adDomainIdX, primaryEsInfo);
      // When no secondary is configured, an empty set is reported so the secondary reasons array
      // is empty rather than null.
      final Set<String> secondaryStateSet = isSecondaryEsConfigured
               ? getDomainHealthReasons(adDomainIdX, secondaryEsInfo)
               : Collections.<String>emptySet();
      retVal.primaryEnrollmentServerStateReasons
            = primaryStateSet.toArray(new String[primaryStateSet.size()]);
      retVal.secondaryEnrollmentServerStateReasons
            = secondaryStateSet.toArray(new String[secondaryStateSet.size()]);
      final String healthState = getHealthState(
               primaryStateSet, isSecondaryEsConfigured, secondaryStateSet,
               DOMAIN_ERROR_STATES, DOMAIN_WARN_STATES);
      retVal.state = getHealthStatusString(healthState,
               "ERROR",
               "WARN",
               "OK");
      return retVal;
   }

   /**
    * Checks the connector's template within the matched domain on one enrollment server. The
    * template name matches case-insensitively. A missing server, domain or template gives only
    * NOT_FOUND.
    */
   private Set<String> getTemplateHealthReasons(
               final ADDomainIdX adDomainIdX, final String templateName,
               final CertificateSSOEnrollmentServerInfo esInfo) {
      final Set<String> retVal = new HashSet<>();
      if (esInfo == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      final DomainData connectorDomain = getDomainData(adDomainIdX, esInfo);
      if (connectorDomain == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      TemplateData connectorTemplate = null;
      final TemplateData[] templateDatas = connectorDomain.templates;
      if (templateDatas != null) {
         for (final TemplateData templateData : templateDatas) {
            if (StringUtils.equalsIgnoreCase(templateName, templateData.name)) {
               connectorTemplate = templateData;
               break;
            }
         }
      }
      if (connectorTemplate == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      // UNKNOWN, INVALID, MANUAL, UNSUITABLE and unrecognised statuses all collapse into
      // ENABLED_BUT_UNUSABLE.
      switch (connectorTemplate.status) {
         case "SUPPORTED_OPTIMAL":
            break;
         case "SUPPORTED_NOT_OPTIMAL":
            retVal.add("SUPPORTED_NOT_OPTIMAL");
            break;
         case "NO_CAPABILITY":
            retVal.add("NO_CAPABILITY");
            break;
         case "UNKNOWN":
         case "INVALID":
         case "MANUAL":
         case "UNSUITABLE":
         default:
            retVal.add("ENABLED_BUT_UNUSABLE");
            break;
      }
      return retVal;
   }

   /**
    * Template counterpart of getDomainHealth, using the same primary/secondary combination with
    * the template warn and error sets.
    */
   private TemplateHealthData getTemplateHealth(
               final ADDomainIdX adDomainIdX, final String templateName,
               final CertificateSSOEnrollmentServerInfo primaryEsInfo,
               final boolean isSecondaryEsConfigured,
               final CertificateSSOEnrollmentServerInfo secondaryEsInfo) {
      final TemplateHealthData retVal = new TemplateHealthData();
      retVal.name = templateName;
      final Set<String> primaryStateSet = getTemplateHealthReasons(adDomainIdX, templateName, primaryEsInfo);
      final Set<String> secondaryStateSet = isSecondaryEsConfigured
               ? getTemplateHealthReasons(adDomainIdX, templateName, secondaryEsInfo)
               : Collections.<String>emptySet();
      retVal.primaryEnrollmentServerStateReasons
            = primaryStateSet.toArray(new String[primaryStateSet.size()]);
      retVal.secondaryEnrollmentServerStateReasons
            = secondaryStateSet.toArray(new String[secondaryStateSet.size()]);
      final String healthState = getHealthState(
               primaryStateSet, isSecondaryEsConfigured, secondaryStateSet,
               TEMPLATE_ERROR_STATES, TEMPLATE_WARN_STATES);
      retVal.state = getHealthStatusString(healthState,
               "ERROR",
               "WARN",
               "OK");
      return retVal;
   }

   /**
    * Checks one certificate server named on the connector, as seen by one enrollment server.
    * Lookups follow domain, then server by case-insensitive name, then whether the connector's
    * template is among the server's published templates. An unpublished template is recorded but
    * does not stop the connection and certificate checks.
    */
   private Set<String> getCertificateServerHealthReasons(
               final ADDomainIdX adDomainIdX,
               final String certificateServerName, final String templateName,
               final CertificateSSOEnrollmentServerInfo esInfo) {
      final Set<String> retVal = new HashSet<>();
      if (esInfo == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      final DomainData connectorDomain = getDomainData(adDomainIdX, esInfo);
      if (connectorDomain == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      CertificateServerData connectorCertificateServer = null;
      final CertificateServerData[] certificateServerDatas = connectorDomain.certificateServers;
      if (certificateServerDatas != null) {
         for (final CertificateServerData certificateServerData : certificateServerDatas) {
            if (StringUtils.equalsIgnoreCase(certificateServerName, certificateServerData.name)) {
               connectorCertificateServer = certificateServerData;
               break;
            }
         }
      }
      if (connectorCertificateServer == null) {
         retVal.add("NOT_FOUND");
         return retVal;
      }

      // Published template?
      boolean isTemplateFound = false;
      // Templates compare case-insensitively; a null list counts as not published.
      if (connectorCertificateServer.templateNames != null) {
         for (final String tmpTemplateName : connectorCertificateServer.templateNames) {
            if (StringUtils.equalsIgnoreCase(tmpTemplateName, templateName)) {
               isTemplateFound = true;
               break;
            }
         }
      }
      if (!isTemplateFound) {
         retVal.add("CERTIFICATE_TEMPLATE_NOT_PUBLISHED");
      }

      // CA connection status?
      switch (connectorCertificateServer.connectionStatus) {
         case "CONNECTED":
            break;
         case "CONNECTED_DEGRADED":
            retVal.add("CONNECTED_DEGRADED");
            break;
         // This case, DISCONNECTED and unrecognised values return early, so a server that cannot
         // be reached gets no certificate status reason. An unrecognised value is reported as
         // DISCONNECTED.
         case "SERVICE_UNAVAILABLE":
            retVal.add("SERVICE_UNAVAILABLE");
            return retVal;
         case "DISCONNECTED":
            retVal.add("DISCONNECTED");
            return retVal;
         default:
            retVal.add("DISCONNECTED");
            return retVal;
      }

      // CA Certificate status?
      switch (connectorCertificateServer.certificateStatus) {
         // CONNECTED and CONNECTED_DEGRADED fall through to here; a degraded connection can
         // therefore carry both a warn reason and a certificate error reason.
         case "VALID":
            break;
         case "NOT_YET_VALID":
            retVal.add("CERTIFICATE_NOT_YET_VALID");
            break;
         case "UNKNOWN":
            retVal.add("CERTIFICATE_UNKNOWN");
            break;
         case "INVALID":
            retVal.add("CERTIFICATE_INVALID");
            break;
         case "EXPIRED":
            retVal.add("CERTIFICATE_EXPIRED");
            break;
         case "NOT_TRUSTED":
            retVal.add("CERTIFICATE_NOT_TRUSTED");
            break;
         // Unrecognised certificate statuses are reported as CERTIFICATE_UNKNOWN, the same as an
         // explicit UNKNOWN.
         default:
            retVal.add("CERTIFICATE_UNKNOWN");
            break;
      }

      return retVal;
   }

   /**
    * Per-certificate-server entry of the report, combining primary and secondary reasons with the
    * certificate server warn and error sets.
    */
   private CertificateServerHealthData getCertificateServerHealth(
            final ADDomainIdX adDomainIdX,
            final String certificateServerName, final String templateName,
            final CertificateSSOEnrollmentServerInfo primaryEsInfo,
            final boolean isSecondaryEsConfigured,
            final CertificateSSOEnrollmentServerInfo secondaryEsInfo) {
      final CertificateServerHealthData retVal
            = new CertificateServerHealthData();
      retVal.name = certificateServerName;
      final Set<String> primaryStateSet = getCertificateServerHealthReasons(
            adDomainIdX, certificateServerName, templateName, primaryEsInfo);
      final Set<String> secondaryStateSet = isSecondaryEsConfigured
            ? getCertificateServerHealthReasons(
               adDomainIdX, certificateServerName, templateName, secondaryEsInfo)
            : Collections.<String>emptySet();
      retVal.primaryEnrollmentServerStateReasons
            = primaryStateSet.toArray(new String[primaryStateSet.size()]);
      retVal.secondaryEnrollmentServerStateReasons
            = secondaryStateSet.toArray(new String[secondaryStateSet.size()]);
      final String healthState = getHealthState(
               primaryStateSet, isSecondaryEsConfigured, secondaryStateSet,
               CERTIFICATE_SERVER_ERROR_STATES, CERTIFICATE_SERVER_WARN_STATES);
      retVal.state = getHealthStatusString(healthState,
               "ERROR",
               "WARN",
               "OK");
      return retVal;
   }

   /**
    * Produces one health entry per configured certificate server name. The array follows the set's
    * iteration order, and an empty set gives an empty array.
    */
   private CertificateServerHealthData[] getCertificateServerHealths(
               final ADDomainIdX adDomainIdX, final Set<String> certificateServerNames,
               final String templateName,
               final CertificateSSOEnrollmentServerInfo primaryEsInfo,
               final boolean isSecondaryEsConfigured,
               final CertificateSSOEnrollmentServerInfo secondaryEsInfo) {
      // Sized from the set, so each name fills exactly one slot.
      final CertificateServerHealthData[] retVal = new CertificateServerHealthData[certificateServerNames.size()];
      int i = 0;
      for (final String certificateServerName : certificateServerNames) {
         retVal[i++] = getCertificateServerHealth(
                  adDomainIdX, certificateServerName, templateName,
                  primaryEsInfo, isSecondaryEsConfigured, secondaryEsInfo);
      }
      return retVal;
   }

   /**
    * Fetches an enrollment server's info from the tracker. Any exception, including one from a
    * null id, becomes null, which callers report as UNREACHABLE_ON_POD and NOT_FOUND. The cause
    * appears only in debug logs.
    */
   private CertificateSSOEnrollmentServerInfo getCertificateSSOEnrollmentServerInfo(
            final CertificateSSOEnrollmentServerIdX idX) {
      try {
         return CertificateSSOEnrollmentServerManager.getFromTracker(idX);
      } catch (Exception e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Could not find the enrollment server " +
                  ((idX == null) ? "null" : idX.getInternalId()) + ": " + e.getMessage());
         }
         return null;
      }
   }

   /**
    * Folds every part of the report into one state; any ERROR part wins, then any WARN part. The
    * enrollment server part is ERROR only when every configured server is in error, and WARN when
    * exactly one of two is.
    */
   private String getOverallState(final ConnectorHealthData data) {
      final Set<String> states = new HashSet<>();

      // Process enrollment server health
      final boolean errorFromPri = (data.primaryEnrollmentServerHealth.state == "ERROR");
      // The secondary part counts only when a secondary was configured, since populate leaves it
      // null otherwise.
      if (data.secondaryEnrollmentServerHealth != null
            && data.secondaryEnrollmentServerHealth.state != null) {
         boolean errorFromSec = (data.secondaryEnrollmentServerHealth.state == "ERROR");
         if (errorFromPri && errorFromSec) {
            states.add("ERROR");
         } else if (!errorFromPri && !errorFromSec) {
            states.add("OK");
         } else {
            states.add("WARN");
         }
      } else {
         if (errorFromPri) {
            states.add("ERROR");
         } else {
            states.add("OK");
         }
      }

      // Process domain health
      states.add(data.domainHealth.state);

      // Process template health
      states.add(data.templateHealth.state);

      // Process CA server health
      final Set<String> certificateServerStates = new HashSet<>();
      // Certificate server states are pooled into a set. All OK gives OK; OK mixed with anything
      // gives WARN; no OK but some WARN gives WARN. All ERROR gives ERROR, and so does an empty
      // list, since the set then holds neither OK nor WARN.
      for (final CertificateServerHealthData certificateServerHealth
            : data.certificateServerHealths) {
         certificateServerStates.add(certificateServerHealth.state);
      }
      if (certificateServerStates.contains("OK")) {
         if (certificateServerStates.size() == 1) {
            states.add("OK");
         } else {
            states.add("WARN");
         }
      } else if (certificateServerStates.contains("WARN")) {
         states.add("WARN");
      } else {
         states.add("ERROR");
      }

      // Aggregate
      if (states.contains("ERROR")) {
         return "ERROR";
      } else if (states.contains("WARN")) {
         return "WARN";
      }
      return "OK";
   }

   /**
    * Builds the full report for one stored connector. Each enrollment server's info is fetched
    * once and reused for the domain, template and certificate server checks. overallState must be
    * computed last because it reads every other part of data.
    */
   private CertificateSSOConnectorHealthInfo populate(
            final CertificateSSOConnectorIdX connectorIdX,
            final DALPartialObject po) {
      final CertificateSSOConnectorHealthInfo retVal = new CertificateSSOConnectorHealthInfo();

      // ES ids
      CertificateSSOEnrollmentServerIdX primaryEsIdX = null;
      CertificateSSOEnrollmentServerIdX secondaryEsIdX = null;
      boolean isSecondaryEsConfigured = false;
      // A missing primary id leaves primaryEsIdX null, and the lookup below then fails into a null
      // info.
      final CertificateSSOEnrollmentServerId primaryEsId
            = (CertificateSSOEnrollmentServerId)
            po.get(CertificateSSOConnectorEntityDefinition.PRIMARY_ENROLLMENT_SERVER_ID);
      if (primaryEsId != null) {
         primaryEsIdX = new CertificateSSOEnrollmentServerIdX(primaryEsId);
      }

      final CertificateSSOEnrollmentServerId secondaryEsId
            = (CertificateSSOEnrollmentServerId)
            po.get(CertificateSSOConnectorEntityDefinition.SECONDARY_ENROLLMENT_SERVER_ID);
      // Whether a secondary id is stored is the only signal of a configured secondary; it decides
      // how every later part combines reasons.
      if (secondaryEsId != null) {
         secondaryEsIdX = new CertificateSSOEnrollmentServerIdX(secondaryEsId);
         isSecondaryEsConfigured = true;
      }

      retVal.id = connectorIdX;
      retVal.refId = (String) po.get(CertificateSSOConnectorEntityDefinition.CERT_SSO_CONNECTOR_OBJECT_GUID);
      retVal.displayName = (String) po.get(CertificateSSOConnectorEntityDefinition.DISPLAY_NAME);
      retVal.enabled = (Boolean) po.get(CertificateSSOConnectorEntityDefinition.ENABLED);

      retVal.data = new ConnectorHealthData();
      final CertificateSSOEnrollmentServerInfo primaryEsInfo
            = getCertificateSSOEnrollmentServerInfo(primaryEsIdX);
      retVal.data.primaryEnrollmentServerHealth
            = getEnrollmentServerHealth(primaryEsIdX, primaryEsInfo);
      // Left null when no secondary exists. The reason helpers only receive it when
      // isSecondaryEsConfigured is true.
      CertificateSSOEnrollmentServerInfo secondaryEsInfo;
      if (isSecondaryEsConfigured) {
         secondaryEsInfo = getCertificateSSOEnrollmentServerInfo(secondaryEsIdX);
         retVal.data.secondaryEnrollmentServerHealth
               = getEnrollmentServerHealth(secondaryEsIdX, secondaryEsInfo);
      } else {
         secondaryEsInfo = null;
         retVal.data.secondaryEnrollmentServerHealth = null;
      }

      // The domain id, template name and certificate server names drive all remaining checks.
      final ADDomainIdX adDomainIdX = new ADDomainIdX(
            (ADDomainId) po.get(CertificateSSOConnectorEntityDefinition.DOMAIN_ID));
      final String domainDnsName
            = (String) po.get(CertificateSSOConnectorEntityDefinition.DOMAIN_DNS_NAME);
      retVal.data.domainHealth = getDomainHealth(
            adDomainIdX, domainDnsName,
            primaryEsInfo, isSecondaryEsConfigured, secondaryEsInfo);

      final String templateName
            = (String) po.get(CertificateSSOConnectorEntityDefinition.TEMPLATE_NAME);
      retVal.data.templateHealth = getTemplateHealth(
            adDomainIdX, templateName,
            primaryEsInfo, isSecondaryEsConfigured, secondaryEsInfo);

      // The stored attribute is cast to a set of names; getCertificateServerHealths needs it to be
      // non-null to size its array.
      @SuppressWarnings("unchecked")
      final Set<String> certificateServerNames = (Set<String>) po.get(
            CertificateSSOConnectorEntityDefinition.CERTIFICATE_SERVER_NAMES);
      retVal.data.certificateServerHealths = getCertificateServerHealths(
            adDomainIdX, certificateServerNames, templateName,
            primaryEsInfo, isSecondaryEsConfigured, secondaryEsInfo);

      // Aggregated health
      retVal.data.overallState = getOverallState(retVal.data);

      return retVal;
   }

   /**
    * Returns the health of one connector by id.
    */
   public CertificateSSOConnectorHealthInfo get(final CertificateSSOConnectorId id) {
      final CertificateSSOConnectorIdX connectorIdX = new CertificateSSOConnectorIdX(id);
      DALPartialObject connectorPO = null;
      try {
         connectorPO = connectorStore.get(connectorIdX.getInternalId());
      } catch (final EntityNotFound enf) {
         // A store miss is rethrown as an entity-not-found fault that names the requested
         // connector.
         throw FaultUtil.createEntityNotFound(
               connectorIdX, "Failed to find specified CertSSO connector", new Object[0]);
      }

      return populate(connectorIdX, connectorPO);
   }

   /**
    * Builds a report for every connector in the store, one populate call per stored object.
    */
   public CertificateSSOConnectorHealthInfo[] list() {
      final Set<CertificateSSOConnectorHealthInfo> retVals = new HashSet<>();
      // Try-with-resources closes the paged result even if building a report throws partway
      // through.
      try (final DALPagedResult results = connectorStore.list()) {
         for (final DALPartialObject po : results) {
            final CertificateSSOConnectorIdX connectorIdX
                  = new CertificateSSOConnectorIdX(po.getObjectId());
            retVals.add(populate(connectorIdX, po));
         }
      }
      // Reports come from a HashSet, so the array is in no particular order.
      return retVals.toArray(new CertificateSSOConnectorHealthInfo[retVals.size()]);
   }
}

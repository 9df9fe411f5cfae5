/*
 * Computes the CONNECTION_SERVER health counter by walking every connection broker the view
 * monitor knows and putting each one in an unknown, warning, error or healthy bucket. Each broker
 * passes through ordered gates: its first monitor status, its directory entry, gateway (PSG/BSG)
 * availability, SG monitor liveness, certificate state, replication, unauthenticated-access
 * settings and finally the SAML signing and encryption certificates. At most gates a failure
 * records the outcome and ends that broker's checks. The unrecognized-request warning is the
 * exception and lets the checks continue. The status helper hands its verdict back through the
 * isCBStatusHealthy field, which the loop reads right after the call.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.vmware.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.CommonConfiguration;
import com.vmware.vdi.adamwrapper.objects.ConnectionBroker;
import com.vmware.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;
import com.vmware.vdi.adamwrapper.utilities.ReplicationStatusCollector;
import com.vmware.vdi.coreadmin.monitor.CBMonitor;
import com.vmware.vdi.coreadmin.monitor.CBMonitor.CBStatus;
import com.vmware.vdi.coreadmin.monitor.SGMonitor;
import com.vmware.vdi.coreadmin.monitor.ViewMonitor;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.vmware.vdi.vlsi.server.util.Util;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConnectionServerHandler implements HealthStatusComputationHandler {

   private static final Logger LOGGER = Logger.getLogger(ConnectionServerHandler.class);
   private final ViewAPIContext ctx;
   private final ViewMonitor viewMonitor;
   /**
    * Verdict of the latest extractConnectionServerHealthFromCbStatus call. It is reset on every
    * call and read immediately afterward, so it only has meaning inside one loop iteration.
    */
   protected boolean isCBStatusHealthy;

   public ConnectionServerHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.viewMonitor = ViewMonitor.getViewMonitor();
   }

   // represents possible Co-manager services status
   private static enum ComanagerHealth {

      /**
       * computeHealth turns the combined failure into an error and either single failure into a
       * warning; OK lets the later checks run.
       */
      PSG_AND_BSG_NOT_WORKING,
      PSG_NOT_WORKING,
      BSG_NOT_WORKING,
      OK
   };

   @Override
   public HealthCounter computeHealth() {
      HealthCounter csCounter = HealthCounterUtil.getHealthCounterInstance();
      csCounter.category = "CONNECTION_SERVER";
      List<String> cbs = viewMonitor.getCBMonitorIdentities();
      // The total starts as the number of broker identities. Brokers with no monitor stay in it
      // without entering any bucket, and unrecognized requests can add one more below.
      csCounter.totalCount = cbs.size();
      int xmlApiRequestCount = 0;
      int pcoipRequestCount = 0;
      int tunnelRequestCount = 0;
      for (String cb : cbs) {
         CBMonitor cbMonitor = viewMonitor.getCBMonitor(cb);
         if (cbMonitor == null) {
            continue;
         }
         List<CBStatus> cbstatus = cbMonitor.getStatusInfo();
         // Only the first status decides base health; the whole list is searched later for gateway
         // states. The helper already counts non-OK statuses, so skipping here loses nothing.
         extractConnectionServerHealthFromCbStatus(cbstatus.get(0), csCounter);
         if (!isCBStatusHealthy) {
            continue;
         }
         ConnectionBroker broker = null;
         // A lookup exception is swallowed, so it ends up in the null-broker error path below.
         try {
            broker = (ConnectionBroker) ADAMConnectionBrokerManager.Factory.getInstance()
                                                        .getById(this.ctx.getVDIContext(), cb);
         } catch (ADAMServerException e) {
         }
         if (broker == null) {
            ConnectionServerHandler.LOGGER.warn("Unable to find broker entry in ADAM.");
            ConnectionServerHandler.LOGGER.debug("Incrementing the error count : Reason : Unable to find broker entry in ADAM ");
            csCounter.errorCount++;
            continue;
         }
         //Determine Co-manager Health
         ComanagerHealth comanagerHealth = extractComanagerHealthFromSgStatus(cbstatus, broker.isAllowBypassAppBlastGateway(),
                                                                              broker.isAllowBypassPCoIPGateway());
         // The broker's bypass flags make the helper ignore that gateway's absence. Either outcome
         // ends this broker's checks.
         if (ComanagerHealth.OK != comanagerHealth) {
            if (ComanagerHealth.PSG_AND_BSG_NOT_WORKING == comanagerHealth) {
               ConnectionServerHandler.LOGGER.debug("Incrementing the error count : Reason : {}  ",
                                                    ComanagerHealth.PSG_AND_BSG_NOT_WORKING);
               csCounter.errorCount++;
               continue;
            } else if ((ComanagerHealth.BSG_NOT_WORKING == comanagerHealth) ||
                       (ComanagerHealth.PSG_NOT_WORKING == comanagerHealth)) {
               ConnectionServerHandler.LOGGER.debug("Incrementing the warning count : Reason : {} or {} ",
                                                    ComanagerHealth.BSG_NOT_WORKING, ComanagerHealth.PSG_NOT_WORKING);
               csCounter.warningCount++;
               continue;
            }
         }

         // CBStatus is OK, now check for sgMonitor..
         boolean disableSGCertDownStatus = false;

         // If this lookup throws, the flag stays false and certificate problems are still
         // reported.
         try {
            CommonConfiguration common = (CommonConfiguration) ADAMCommonConfigManager.Factory.getInstance()
                                                                        .getById(this.ctx.getVDIContext(), "COMMON");
            disableSGCertDownStatus = common.getDisableSGCertDownStatus();
         } catch (ADAMServerException e) {
         }

         SGMonitor sgMonitor = ViewMonitor.getViewMonitor().getSGMonitor(cb);
         // A missing or dead SG monitor is an error, and no certificate, replication or SAML check
         // runs for this broker.
         if ((sgMonitor == null) || !sgMonitor.isAlive()) {
            ConnectionServerHandler.LOGGER.debug("Incrementing the error count : Reason : Unable to access the sgMonitor ");
            csCounter.errorCount++;
         } else {
            xmlApiRequestCount = cbMonitor.getUnrecognizedXMLApiRequestsCount();
            pcoipRequestCount = sgMonitor.getUnrecognizedPcoipRequestsCount();
            tunnelRequestCount = sgMonitor.getUnrecognizedTunnelRequestsCount();
            // The warning also raises totalCount, so the broker can be counted again in whatever
            // bucket the later checks choose. Example: an XML API count of 3 with everything else
            // fine adds 1 to warningCount, 1 to healthyCount and 1 extra to totalCount.
            if (xmlApiRequestCount > 0 || pcoipRequestCount > 0 || tunnelRequestCount > 0) {
               ConnectionServerHandler.LOGGER.debug("Incrementing the warning count : Reason : unrecognized request detected. XML API count={}, Pcoip count={}, Tunnel count={}",
                                                    xmlApiRequestCount, pcoipRequestCount, tunnelRequestCount);
               csCounter.warningCount++;
               csCounter.totalCount++;
            }
            // This branch is taken unless the check is disabled, when the SG validity flag is
            // anything but the string "true" (blank included) or the about-to-expire flag is
            // "true". Either way the helper records exactly one error or warning, and no healthy
            // count.
            if (!disableSGCertDownStatus && sgMonitor != null && (((StringUtils.isBlank(sgMonitor.getCertValid())
                                                                    && VCUtils.compareVersions(cbMonitor.getSoftwareVersion(),
                                                                                               "5.1.0") < 0) || !StringUtils.equals("true",
                                                                                                                                    sgMonitor.getCertValid())) || StringUtils.equals("true",
                                                                                                                                                                                     sgMonitor.getCertAboutToExpire()))) {
               setSystemHealthCounterForCertificate(sgMonitor, cbMonitor, csCounter);
            } else {

               // At this point, we know that Gateway status and Cert
               // status are Okay.

               LDAPInstanceReplicationInfo replicationInfo = ReplicationStatusCollector.getInstance()
                                                                                       .getReplicationStatusForInstance(broker.getCN());
               // Replication is looked up by the broker's CN. A missing record passes; only RED is
               // an error.
               if ((replicationInfo != null) && (replicationInfo.getStatus() == LDAPInstanceReplicationInfo.ReplicationStatus.RED)) {
                  ConnectionServerHandler.LOGGER.debug("Incrementing the error count : Reason : Replica Sever Status is {}",
                                                       LDAPInstanceReplicationInfo.ReplicationStatus.RED);
                  csCounter.errorCount++;
               } else if (broker.isUnauthenticatedAccess() && broker.getDefaultUnauthenticatedUser() == null) {
                  ConnectionServerHandler.LOGGER.debug("Incrementing the error count : Reason : Unauthenticated Access feature is enabled and default user is not set");
                  csCounter.errorCount++;
               } else if (CommonConfigCache.getInstance().isSamlKeySharingEnabled() &&
                          (setSystemHealthCounterForSigningCertificate(cbMonitor, csCounter) || setSystemHealthCounterForEncryptionCertificate(cbMonitor,
                                                                                                                                               csCounter))) {
               } else {
                  // Reached when SAML key sharing is off or both SAML helpers returned false. The
                  // empty branch above exists because those helpers already counted. Because ||
                  // short-circuits, the encryption certificate is checked only if the signing one
                  // raised nothing.
                  csCounter.healthyCount++;
               }
            }
         }
      }
      return csCounter;
   }

   /**
    * OK only sets the flag and counts nothing. Any value not listed, including a
    * gateway-unavailable status that comes first, is an error.
    */
   private void extractConnectionServerHealthFromCbStatus(CBStatus status, HealthCounter csCounter) {
      // Reset first so a previous broker's OK cannot carry over.
      this.isCBStatusHealthy = false;
      switch (status) {
         case OK:
            this.isCBStatusHealthy = true;
            break;
         case NOT_FOUND:
         case NOT_KNOWN:
            ConnectionServerHandler.LOGGER.debug("Incrementing the unknown count : Reason : one of the CBStatus value is : {} ",
                                                 status);
            csCounter.unknownCount++;
            break;
         case RESTART_REQUIRED:
            ConnectionServerHandler.LOGGER.debug("Incrementing the warning count : Reason : one of the CBStatus value is : {}",
                                                 status);
            csCounter.warningCount++;
            break;
         default:
            ConnectionServerHandler.LOGGER.debug("Incrementing the error count : Reason : one of the CBStatus value is : {} ",
                                                 status);
            csCounter.errorCount++;
            break;
      }
   }

   /**
    * The combined failure is tested before the single ones, so two unavailable gateways give an
    * error rather than a warning. Example: with byPassBSG true and both PSG_NOT_AVAILABLE and
    * BSG_NOT_AVAILABLE listed, the first two branches are skipped and PSG_NOT_WORKING is returned.
    * A null list gives OK.
    */
   private ComanagerHealth extractComanagerHealthFromSgStatus(List<CBStatus> statusList, boolean byPassBSG, boolean byPassPSG) {
      ComanagerHealth gatewayHealth = ComanagerHealth.OK;
      if (null != statusList) {
         if (!byPassBSG && !byPassPSG && statusList.contains(CBStatus.PSG_NOT_AVAILABLE) &&
             statusList.contains(CBStatus.BSG_NOT_AVAILABLE)) {
            gatewayHealth = ComanagerHealth.PSG_AND_BSG_NOT_WORKING;
         } else if (!byPassBSG && statusList.contains(CBStatus.BSG_NOT_AVAILABLE)) {
            gatewayHealth = ComanagerHealth.BSG_NOT_WORKING;
         } else if (!byPassPSG && statusList.contains(CBStatus.PSG_NOT_AVAILABLE)) {
            gatewayHealth = ComanagerHealth.PSG_NOT_WORKING;
         }
      }
      return gatewayHealth;
   }

   /**
    * An error is recorded when the validity flag is not "true", the expiry time (parsed as epoch
    * milliseconds) has passed, or the reasons mention NOT_TRUSTED. Otherwise a "true"
    * about-to-expire flag is a warning. A certificate already past expiry counts as an error even
    * if flagged about to expire.
    */
   private void setSystemHealthCounterForCertificate(SGMonitor sgMonitor, CBMonitor cbMonitor,
                                                     HealthCounter counter) {
      if (sgMonitor != null) {
         if ((StringUtils.isBlank(sgMonitor.getCertValid())
                && VCUtils.compareVersions(cbMonitor.getSoftwareVersion(), "5.1.0") < 0)
             || !StringUtils.equals("true", sgMonitor.getCertValid())
             || (sgMonitor.getCertExpires() != null && System.currentTimeMillis() > Long.parseLong(sgMonitor.getCertExpires()))
             || (sgMonitor.getCertInvalidReasons() != null && sgMonitor.getCertInvalidReasons()
                                                                         .contains("NOT_TRUSTED"))) {
            LOGGER.debug("Incrementing the error count : Reason : Certificate is invalid");
            counter.errorCount++;
         } else if ("true".equals(sgMonitor.getCertAboutToExpire())) {
            LOGGER.debug("Incrementing the warning count : Reason : Certificate is about to expire");
            counter.warningCount++;
         }
      }
   }

   /**
    * Returns true when it recorded an error or warning, which keeps computeHealth from counting
    * the broker healthy. A null validity value returns false. A value of 0, an end date before now
    * or a NOT_TRUSTED reason is an error, and an about-to-expire value of 1 is a warning.
    */
   private boolean setSystemHealthCounterForSigningCertificate(CBMonitor cbMonitor, HealthCounter counter) {
      if (cbMonitor != null && cbMonitor.getSigningCertValid() != null) {
         Calendar signingCertEnd = Util.stringToCalendar(cbMonitor.getSigningCertEnd(), null);
         if (cbMonitor.getSigningCertValid() == 0
             || signingCertEnd.getTimeInMillis() < System.currentTimeMillis()
             || (cbMonitor.getSigningCertInvalidReason() != null && cbMonitor.getSigningCertInvalidReason()
                                                                               .contains("NOT_TRUSTED"))) {
            LOGGER.debug("Incrementing the error count : Reason : Signing Certificate is invalid");
            counter.errorCount++;
            return true;
         } else if (cbMonitor.getSigningCertAboutToExpire() == 1) {
            LOGGER.debug("Incrementing the warning count : Reason : Signing Certificate is about to expire");
            counter.warningCount++;
            return true;
         }
      }
      return false;
   }

   /**
    * Applies the signing-certificate rules to the encryption certificate's validity, end date,
    * reason and about-to-expire values.
    */
   private boolean setSystemHealthCounterForEncryptionCertificate(CBMonitor cbMonitor, HealthCounter counter) {
      if (cbMonitor != null && cbMonitor.getEncryptionCertValid() != null) {
         Calendar encryptionCertEnd = Util.stringToCalendar(cbMonitor.getEncryptionCertEnd(), null);
         if (cbMonitor.getEncryptionCertValid() == 0
             || encryptionCertEnd.getTimeInMillis() < System.currentTimeMillis()
             || (cbMonitor.getEncryptionCertInvalidReason() != null && cbMonitor.getEncryptionCertInvalidReason()
                                                                                 .contains("NOT_TRUSTED"))) {
            LOGGER.debug("Incrementing the error count : Reason : Encryption Certificate is invalid");
            counter.errorCount++;
            return true;
         } else if (cbMonitor.getEncryptionCertAboutToExpire() == 1) {
            LOGGER.debug("Incrementing the warning count : Reason : Encryption Certificate is about to expire");
            counter.warningCount++;
            return true;
         }
      }
      return false;
   }
}

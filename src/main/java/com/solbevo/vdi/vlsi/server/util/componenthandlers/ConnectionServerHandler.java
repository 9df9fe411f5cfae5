/*
 * Computes one health counter for the connection server category by walking every connection
 * broker the view monitor knows about and sorting each into the unknown, warning, error or healthy
 * bucket. For each broker, computeHealth runs a fixed chain of checks: the first monitor status,
 * the directory entry, the gateway statuses against the broker's bypass flags, and the secure
 * gateway monitor's liveness. It then checks unrecognized request counts, certificate state, and
 * finally replication and unauthenticated-access settings. Any failing check except the
 * unrecognized-request one decides the bucket and ends that broker's turn.
 * extractConnectionServerHealthFromCbStatus passes its verdict back through the isCBStatusHealthy
 * field, so it must run before that field is read. After the loop, the cluster signing and
 * encryption certificates may each add one more error or warning.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.adam.ADAMConnectionBrokerManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.ConnectionBroker;
import com.solbevo.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo;
import com.solbevo.vdi.adamwrapper.objects.LDAPInstanceReplicationInfo.ReplicationStatus;
import com.solbevo.vdi.adamwrapper.utilities.ReplicationStatusCollector;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor;
import com.solbevo.vdi.coreadmin.monitor.CBMonitor.CBStatus;
import com.solbevo.vdi.coreadmin.monitor.ClusterCertificateHealthMonitor;
import com.solbevo.vdi.coreadmin.monitor.SGMonitor;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The Class ConnectionServerHandler is used to compute health counter for connection server category
 */
public class ConnectionServerHandler implements HealthStatusComputationHandler {

    /** The logger object to log events. */
    private static final Logger LOGGER = Logger
            .getLogger(ConnectionServerHandler.class);

    /** To represent the connection server CB status health */
    protected boolean isCBStatusHealthy;

    /**
     * The ViewAPIContext.
     */
    private final ViewAPIContext ctx;

    /** The view monitor. */
    private final ViewMonitor viewMonitor;

    /**
     * Co Manager health status
     */
    private enum ComanagerHealth {
        /**
         * extractComanagerHealthFromSgStatus returns exactly one of these; computeHealth maps
         * PSG_AND_BSG_NOT_WORKING to an error and either single-gateway value to a warning.
         */
        PSG_AND_BSG_NOT_WORKING, PSG_NOT_WORKING, BSG_NOT_WORKING, OK
    }

    /**
     * Instantiates a new connection server handler.
     *
     * @param ctx
     *            the request ViewAPIContext.
     */
    public ConnectionServerHandler(final ViewAPIContext ctx) {
        this.ctx = ctx;
        this.viewMonitor = ViewMonitor.getViewMonitor();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler#computeHealth()
     */
    @Override
    public HealthCounter computeHealth() {
        final HealthCounter csCounter = HealthCounterUtil.getHealthCounterInstance();
        csCounter.category = "CONNECTION_SERVER";
        // totalCount starts as the number of broker identities, so a broker whose monitor is
        // missing still counts toward the total while adding to no bucket; the total can grow
        // further below when unrecognized requests are seen.
        final List<String> cbs = this.viewMonitor.getCBMonitorIdentities();
        csCounter.totalCount = cbs.size();
        int xmlApiRequestCount = 0;
        int pcoipRequestCount = 0;
        int tunnelRequestCount = 0;

        for (final String cb : cbs) {
            final CBMonitor cbMonitor = this.viewMonitor.getCBMonitor(cb);
            if (cbMonitor == null) {
                continue;
            }
            final List<CBStatus> cbstatus = cbMonitor.getStatusInfo();
            // Only the first status in the list decides the broker's own state, so the list must
            // hold at least one entry; the full list is read again below for gateway statuses.
            extractConnectionServerHealthFromCbStatus(cbstatus.get(0),
                    csCounter);
            // A non-OK status was already counted inside
            // extractConnectionServerHealthFromCbStatus, so the broker is only skipped here.
            if (!this.isCBStatusHealthy){
                continue;
            }
            ConnectionBroker broker = null;
            try {
                broker = (ConnectionBroker) ADAMConnectionBrokerManager.Factory
                        .getInstance().getById(this.ctx.getVDIContext(), cb);
            } catch (final ADAMServerException e) {
                // A directory lookup failure is treated the same as a missing entry and counted as
                // one error below.
                broker = null;
            }

            if (broker == null) {
                LOGGER.warn("Unable to find broker entry in ADAM.");
                LOGGER.debug("Incrementing the error count : Reason : Unable to find broker entry in ADAM ");
                csCounter.errorCount++;
                continue;
            }
            // The broker's bypass flags decide which gateway outages matter: an outage of a
            // gateway that may be bypassed is ignored.
            final ComanagerHealth comanagerHealth = extractComanagerHealthFromSgStatus(cbstatus,
                    broker.isAllowBypassAppBlastGateway(),
                    broker.isAllowBypassPCoIPGateway());

            // Any gateway outage ends this broker's checks, so its certificate, replication and
            // access settings are not examined.
            if (ComanagerHealth.OK != comanagerHealth) {
                if (ComanagerHealth.PSG_AND_BSG_NOT_WORKING == comanagerHealth) {
                    LOGGER.debug(
                            "Incrementing the error count : Reason : {}  ",
                            ComanagerHealth.PSG_AND_BSG_NOT_WORKING);
                    csCounter.errorCount++;
                } else if (ComanagerHealth.BSG_NOT_WORKING == comanagerHealth
                        || ComanagerHealth.PSG_NOT_WORKING == comanagerHealth) {
                    LOGGER.debug("Incrementing the warning count : Reason : {} or {} ",
                            ComanagerHealth.BSG_NOT_WORKING,
                            ComanagerHealth.PSG_NOT_WORKING);
                    csCounter.warningCount++;
                }

                continue;
            }
            boolean disableSGCertDownStatus = false;
            try {
                final CommonConfiguration common = (CommonConfiguration) ADAMCommonConfigManager.Factory
                        .getInstance().getById(this.ctx.getVDIContext(),
                                "COMMON");
                disableSGCertDownStatus = common.getDisableSGCertDownStatus();
            } catch (final ADAMServerException e) {
                // If the COMMON configuration can't be read, the flag falls back to false and
                // certificate problems are still reported.
                disableSGCertDownStatus = false;
            }

            final SGMonitor sgMonitor = ViewMonitor.getViewMonitor().getSGMonitor(
                    cb);

            // A missing or dead secure gateway monitor is one error and skips all remaining checks
            // for this broker.
            if (sgMonitor != null && sgMonitor.isAlive()) {
                xmlApiRequestCount = cbMonitor
                        .getUnrecognizedXMLApiRequestsCount();
                pcoipRequestCount = sgMonitor
                        .getUnrecognizedPcoipRequestsCount();
                tunnelRequestCount = sgMonitor
                        .getUnrecognizedTunnelRequestsCount();
                // Unrecognized requests add both a warning and an extra unit to totalCount, and
                // the broker still goes on to the checks below, so it can land in two buckets; for
                // example 2 PCoIP requests with a good certificate and replication give one
                // warning, one healthy and a total raised by one.
                if (xmlApiRequestCount > 0 || pcoipRequestCount > 0
                        || tunnelRequestCount > 0) {

                    LOGGER.debug("Incrementing the warning count : Reason : unrecognized request detected. XML API count={}, Pcoip count={}, Tunnel count={}", xmlApiRequestCount, pcoipRequestCount, tunnelRequestCount);

                    csCounter.warningCount++;
                    csCounter.totalCount++;
                }

                // Because && binds tighter than ||, this takes the certificate path when the cert
                // flag is blank on a broker older than 5.1.0, when the flag is anything but
                // "true", or when the cert is flagged about to expire, and only while the COMMON
                // flag is off. That path always counts exactly one error or warning, never
                // healthy, and skips the replication and access checks.
                if (!disableSGCertDownStatus
                        && (sgMonitor != null
                                && (StringUtils.isBlank(sgMonitor
                                        .getCertValid())
                                        && VCUtils.compareVersions(
                                                cbMonitor.getSoftwareVersion(),
                                                "5.1.0") < 0
                                        || !StringUtils.equals("true",
                                                sgMonitor.getCertValid())
                                        || StringUtils.equals("true",
                                                sgMonitor.getCertAboutToExpire())))) {
                    setSystemHealthCounterForCertificate(sgMonitor, cbMonitor,
                            csCounter);
                } else {
                    // Reached when the certificate is fine or its status is turned off in COMMON;
                    // replication status is looked up by the broker's CN, and a missing entry does
                    // not count against the broker.
                    final LDAPInstanceReplicationInfo replicationInfo = ReplicationStatusCollector
                            .getInstance().getReplicationStatusForInstance(
                                    broker.getCN());
                    if (replicationInfo != null && replicationInfo
                            .getStatus() == ReplicationStatus.RED) {
                        LOGGER.debug("Incrementing the error count : Reason : Replica Sever Status is {}", ReplicationStatus.RED );
                        csCounter.errorCount++;
                    } else if (broker.isUnauthenticatedAccess()
                            && broker.getDefaultUnauthenticatedUser() == null) {
                        LOGGER.debug("Incrementing the error count : Reason : Unauthenticated Access feature is enabled and default user is not set");
                        csCounter.errorCount++;
                    } else {
                        csCounter.healthyCount++;
                    }
                }
            } else {
                LOGGER.debug("Incrementing the error count : Reason : Unable to access the sgMonitor ");
                csCounter.errorCount++;
            }
        }
        // The cluster certificate checks use the cluster GUID from the common config cache and add
        // to the buckets without raising totalCount; with no monitor for that GUID they are
        // skipped.
        final ClusterCertificateHealthMonitor cchm = this.viewMonitor.getClusterHealthMonitor(CommonConfigCache.getInstance().getClusterGUID());
        if (null != cchm) {
            setSystemHealthCounterForSigningCertificate(cchm, csCounter);
            setSystemHealthCounterForEncryptionCertificate(cchm, csCounter);
        }
        return csCounter;
    }

    /**
     * extract Connection Server health from Cb status.
     *
     * @param status
     *            the status
     * @param csCounter
     *            the health counter for connection server
     */
    private void extractConnectionServerHealthFromCbStatus(
            final CBStatus status, final HealthCounter csCounter) {
        // Reset first so a healthy verdict from a previous broker never carries over; because the
        // verdict lives on the instance, concurrent computeHealth calls on one handler would share
        // it.
        this.isCBStatusHealthy = false;
        // NOT_FOUND and NOT_KNOWN count as unknown, RESTART_REQUIRED as a warning, and every other
        // status except OK as an error; only OK lets computeHealth continue with the broker.
        switch (status) {
        case OK:
            this.isCBStatusHealthy = true;
            break;
        case NOT_FOUND:
        case NOT_KNOWN:
            LOGGER.debug("Incrementing the unknown count : Reason : one of the CBStatus value is : {} ", status);
            csCounter.unknownCount++;
            break;
        case RESTART_REQUIRED:
            LOGGER.debug("Incrementing the warning count : Reason : one of the CBStatus value is : {}", status);
            csCounter.warningCount++;
            break;
        default:
            LOGGER.debug("Incrementing the error count : Reason : one of the CBStatus value is : {} ", status);
            csCounter.errorCount++;
            break;
        }
    }

    /**
     * extract the comanager health status
     *
     * @param statusList
     *            the list of gateway statuses
     * @param byPassBSG
     *            if the bypass bsg is enabled
     * @param byPassPSG
     *            if the bypass psg is enabled
     * @return the {@link ComanagerHealth}.
     */
    private ComanagerHealth extractComanagerHealthFromSgStatus(
            final List<CBStatus> statusList, final boolean byPassBSG, final boolean byPassPSG) {
        ComanagerHealth gatewayHealth = ComanagerHealth.OK;
        if (null != statusList) {
            // Both gateways down is reported only when neither may be bypassed; otherwise BSG is
            // checked before PSG, so with both down and BSG bypassable the result is
            // PSG_NOT_WORKING. A null list counts as OK.
            if (!byPassBSG && !byPassPSG && statusList.contains(CBStatus.PSG_NOT_AVAILABLE)
                            && statusList.contains(CBStatus.BSG_NOT_AVAILABLE)) {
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
     * Sets the system health counter for certificate.
     *
     * @param sgMonitor
     *            the secure gateway monitor
     * @param cbMonitor
     *            the connection broker monitor
     * @param counter
     *            the health counter
     */
    private void setSystemHealthCounterForCertificate(
            final SGMonitor sgMonitor, final CBMonitor cbMonitor,
            final HealthCounter counter) {
        if (sgMonitor != null) {
            // An error is counted for a cert flag other than "true", an expiry time already past
            // (certExpires is parsed as a long and compared with the current epoch milliseconds)
            // or an invalid-reason string containing NOT_TRUSTED. Only when none of these hold
            // does the about-to-expire flag give a warning, and a valid certificate adds nothing.
            if ((StringUtils.isBlank(sgMonitor.getCertValid())
                    && VCUtils.compareVersions(cbMonitor.getSoftwareVersion(),
                            "5.1.0") < 0
                    || !StringUtils.equals("true", sgMonitor.getCertValid()))
                    || (sgMonitor.getCertExpires() != null
                            && System.currentTimeMillis() > Long.parseLong(
                                    sgMonitor.getCertExpires()))
                    || (sgMonitor.getCertInvalidReasons() != null && sgMonitor
                            .getCertInvalidReasons().contains("NOT_TRUSTED"))) {

                LOGGER.debug("Incrementing the error count : Reason : Certificate is invalid");
                counter.errorCount++;
            } else if ("true"
                    .equals(sgMonitor.getCertAboutToExpire())) {

                LOGGER.debug("Incrementing the warning count : Reason : Certificate is about to expire");
                counter.warningCount++;
            }
        }
    }

    /**
     * Sets the system health counter for Signing certificate.
     *
     * @param cchm
     *            the Cluster Certificate Health Monitor
     * @param counter
     *            the health counter
     */
    private void setSystemHealthCounterForSigningCertificate(
            final ClusterCertificateHealthMonitor cchm,
            final HealthCounter counter) {
        // Signing and encryption certificates follow the same rules in updateCertHealthCounters,
        // each tagged with its own name in the log.
        this.updateCertHealthCounters(counter, cchm.getSigningCertExists(), cchm.getSigningCertValid(),
                cchm.getSigningCertEnd(), cchm.getSigningCertAboutToExpire(), cchm.getSigningCertInvalidReason(), "vdm.ec");
    }

    /**
     * Sets the system health counter for Encryption certificate.
     *
     * @param cchm
     *            the Cluster Certificate Health Monitor
     * @param counter
     *            the health counter
     */
    private void setSystemHealthCounterForEncryptionCertificate(
            final ClusterCertificateHealthMonitor cchm,
            final HealthCounter counter) {
        this.updateCertHealthCounters(counter, cchm.getEncryptionCertExists(), cchm.getEncryptionCertValid(),
                cchm.getEncryptionCertEnd(), cchm.getEncryptionCertAboutToExpire(), cchm.getEncryptionCertInvalidReason(), "vdm.enc");
    }

    /**
     * Updates the certificate health counters, based on cert valid status.
     *
     * @param counter
     *            the health counter
     * @param certExists
     *            the cert exists
     * @param certValid
     *            the cert valid
     * @param certEnd
     *            the cert end
     * @param certAboutToExpire
     *            the cert about to expire
     * @param certInvalidReason
     *            the cert invalid reason
     * @param certFriendlyName
     *            the friendly name of the cert
     */
    private void updateCertHealthCounters(final HealthCounter counter, final int certExists, final int certValid,
            final String certEnd, final int certAboutToExpire, final String certInvalidReason, final String certFriendlyName) {
        // A certificate whose exists flag is anything but 1 is counted as a warning, not an error.
        if (certExists == 1) {
            final Calendar certEndCal = Util.stringToCalendar(certEnd, null);
            // Expired means the end date parsed from certEnd lies before the current time.
            final boolean isExpired = (certEndCal.getTimeInMillis() < System.currentTimeMillis()) ? true : false;
            final boolean isNotTrusted = StringUtils.isNotBlank(certInvalidReason) && certInvalidReason.contains("NOT_TRUSTED");

            // Any of the three error causes wins over the about-to-expire flag, so an expired
            // certificate that is also marked about to expire counts once, as an error.
            if (certValid == 0 || isExpired || isNotTrusted) {
                LOGGER.debug("Incrementing the error count : Reason : {} is invalid, reason {}", certFriendlyName, certInvalidReason);
                counter.errorCount++;
            } else if (certAboutToExpire == 1) {
                LOGGER.debug("Incrementing the warning count : Reason : {} is about to expire", certFriendlyName);
                counter.warningCount++;
            }
        } else {
            LOGGER.debug("Incrementing the warning count : Reason : No valid {} exist", certFriendlyName);
            counter.warningCount++;
        }
    }
}

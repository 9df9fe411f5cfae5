/*
 * Computes one health summary for all monitored vCenter servers, tallying each server's monitor
 * from the shared ViewMonitor into a HealthCounter with category VIRTUAL_CENTER. A server not in
 * the OK state is counted by its state. An OK server is checked first for certificate problems and
 * then for its connected brokers, and it is counted healthy only when both checks pass. The two
 * private helpers increment the same counter object that computeHealth returns.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.VCMonitor;
import com.vmware.vdi.coreadmin.monitor.ViewMonitor;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenterHandler implements HealthStatusComputationHandler {

   /**
    * Fetched once when the handler is created; every computeHealth call reads the server
    * identities and their monitors through this instance.
    */
   private final ViewMonitor viewMonitor = ViewMonitor.getViewMonitor();

   @Override
   public Monitoring.HealthCounter computeHealth() {
      List<String> vcs = viewMonitor.getVCMonitorIdentities();
      // With a null or empty identity list the method returns null rather than a zeroed counter.
      if (vcs != null && !vcs.isEmpty()) {
         Monitoring.HealthCounter vcCounter = HealthCounterUtil.getHealthCounterInstance();
         vcCounter.category = "VIRTUAL_CENTER";
         vcCounter.totalCount = vcs.size();
         for (String vc : vcs) {
            VCMonitor vcMonitor = viewMonitor.getVCMonitor(vc);
            // A state other than OK, UNKNOWN, ERROR or WARN adds to no count.
            if (VCMonitor.VCState.OK != vcMonitor.getCurrentState()) {
               if (VCMonitor.VCState.UNKNOWN == vcMonitor.getCurrentState()) {
                  vcCounter.unknownCount++;
               } else if (VCMonitor.VCState.ERROR == vcMonitor.getCurrentState()) {
                  vcCounter.errorCount++;
               } else if (VCMonitor.VCState.WARN == vcMonitor.getCurrentState()) {
                  vcCounter.warningCount++;
               }
            } else { // OK state: check the certificate, then the connected brokers
               if (StringUtils.isBlank(vcMonitor.getCertValid())
                  || (!"true".equals(vcMonitor.getCertValid()) && !"true".equals(vcMonitor.getCertThumbprintMatched()))
                  || "true".equals(vcMonitor.getCertAboutToExpire())) {
                  setSystemHealthCounterForCertificate(vcMonitor, vcCounter);
               } else if (!setSystemHealthCounterForBrokers(vcMonitor, vcCounter)) {
                  vcCounter.healthyCount++;
               }
            }
         }
         return vcCounter;
      }

      return null;
   }

   /**
    * Set Broker Counter based on the VC dependent broker's status.
    * @param vcMonitor
    * @param counter
    * @return true if the Virtual Center was counted, i.e. it has no brokers or one of its
    *         dependent brokers does not have STATUS_UP
    */
   private boolean setSystemHealthCounterForBrokers(VCMonitor vcMonitor, Monitoring.HealthCounter counter) {
      // Stops at the first broker that is unknown (unknown count) or not up (error count), so a
      // server with several failing brokers adds a single count.
      List<VCMonitor.BrokerVcConnectionState> brokers = vcMonitor.getConnectedBrokers();
      if (brokers == null || brokers.size() == 0) {
         counter.unknownCount++;
      } else {
         for (VCMonitor.BrokerVcConnectionState broker : brokers) {
            if (broker.getConnectionState() == VCMonitor.Status.STATUS_UNKNOWN) {
               counter.unknownCount++;
               return true;
            } else if (broker.getConnectionState() != VCMonitor.Status.STATUS_UP) {
               counter.errorCount++;
               return true;
            }
         }
         return false;
      }
      return true;
   }

   /**
    * Error outranks warning, so an expired or untrusted certificate hides the about-to-expire
    * flag. If neither applies, the server counts as unknown. For example, certValid "TRUE" with an
    * unmatched thumbprint is sent here by the caller's case-sensitive test but passes this
    * case-insensitive one.
    */
   private void setSystemHealthCounterForCertificate(VCMonitor vcMonitor, Monitoring.HealthCounter counter) {
      // certExpires is read as epoch milliseconds; a value Long.parseLong cannot parse throws
      // NumberFormatException out of computeHealth.
      if (StringUtils.isBlank(vcMonitor.getCertValid())
         || (!"true".equalsIgnoreCase(vcMonitor.getCertValid()) && !"true".equals(vcMonitor.getCertThumbprintMatched()))
         || (vcMonitor.getCertExpires() != null
             && System.currentTimeMillis() > Long.parseLong(vcMonitor.getCertExpires()))
         || (vcMonitor.getCertInvalidReasons() != null
             && vcMonitor.getCertInvalidReasons().contains("NOT_TRUSTED"))) {
         counter.errorCount++;
      } else if (StringUtils.equals("true", vcMonitor.getCertAboutToExpire())) {
         counter.warningCount++;
      } else {
         counter.unknownCount++;
      }
   }
}

package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor;
import com.vmware.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState;
import com.vmware.vdi.coreadmin.monitor.ViewMonitor;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SAMLAuthenticatorHandler implements HealthStatusComputationHandler {

   /**
    * Shared monitor registry obtained once at construction and queried on every call.
    */
   private final ViewMonitor viewMonitor;

   public SAMLAuthenticatorHandler() {
      this.viewMonitor = ViewMonitor.getViewMonitor();
   }

   @Override
   public HealthCounter computeHealth() {
      List<String> samlMonitorIdentities = viewMonitor.getSAMLAuthenticatorMonitorIdentities();
      if (samlMonitorIdentities == null || samlMonitorIdentities.isEmpty()) {
         return null;
      }
      HealthCounter samlAuthCounter = HealthCounterUtil.getHealthCounterInstance();
      samlAuthCounter.category = "SAML_AUTHENTICATOR";
      samlAuthCounter.totalCount = samlMonitorIdentities.size();
      for (String samlMonitorId : samlMonitorIdentities) {
         SAMLAuthenticatorMonitor monitor = viewMonitor.getSAMLAuthenticatorMonitor(samlMonitorId);
         SAMLAuthenticatorState state = monitor.getCurrentState();
         if (SAMLAuthenticatorState.OK.equals(state)) {
            // Certificate fields are examined only when the static metadata is empty. Doubt arises
            // when certValid is blank, when neither certValid nor certThumbprintMatched is "true",
            // or when certAboutToExpire is "true"; e.g. certValid "false" with the thumbprint
            // matched and not about to expire still counts as healthy.
            if (StringUtils.isEmpty(monitor.getStaticMetadata()) &&
                (StringUtils.isBlank(monitor.getCertValid()) ||
                 !(StringUtils.equals("true", monitor.getCertValid()) ||
                   StringUtils.equals("true", monitor.getCertThumbprintMatched())) ||
                 StringUtils.equals("true", monitor.getCertAboutToExpire()))) {
               setSystemHealthCounterForCertificate(monitor, samlAuthCounter);
            } else {
               ++samlAuthCounter.healthyCount;
            }
         } else if (SAMLAuthenticatorState.ERROR.equals(state)) {
            ++samlAuthCounter.errorCount;
         } else if (SAMLAuthenticatorState.WARN.equals(state)) {
            ++samlAuthCounter.warningCount;
         } else if (SAMLAuthenticatorState.UNKNOWN.equals(state)) {
            ++samlAuthCounter.unknownCount;
         }
      }
      return samlAuthCounter;
   }

   /**
    * @param monitor SAMLAuthenticatorMonitor
    * @param samlAuthCounter HealthCounter
    */
   private void setSystemHealthCounterForCertificate(SAMLAuthenticatorMonitor monitor,
                                                     HealthCounter samlAuthCounter) {
      // Error takes precedence over warning. The same blank or unconfirmed certificate tests as
      // the caller, a certExpires value already passed when read as epoch milliseconds, or invalid
      // reasons containing NOT_TRUSTED each add an error; a non-numeric certExpires throws
      // NumberFormatException out of computeHealth. Otherwise certAboutToExpire "true" adds a
      // warning, and anything else adds unknown.
      if (StringUtils.isBlank(monitor.getCertValid()) ||
          !(StringUtils.equals("true", monitor.getCertValid()) ||
            StringUtils.equals("true", monitor.getCertThumbprintMatched())) ||
          (monitor.getCertExpires() != null && (System.currentTimeMillis() > Long.parseLong(monitor.getCertExpires()))) ||
          (monitor.getCertInvalidReasons() != null && monitor.getCertInvalidReasons().contains("NOT_TRUSTED"))) {
         ++samlAuthCounter.errorCount;
      } else if ("true".equals(monitor.getCertAboutToExpire())) {
         ++samlAuthCounter.warningCount;
      } else {
         ++samlAuthCounter.unknownCount;
      }
   }
}

/*
 * Signals a failed agent customization and always reports it as AGENT_CUSTOMIZATION_FAULT, with a
 * troubleshooting helper carrying the LOG_HORIZON_AGENT hint.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Exception thrown when CP agent customization fails.
 */
public class CPAgentCustomizationException extends CPException {

   private static final long serialVersionUID = -8244043290101256756L;

   public CPAgentCustomizationException(final String message) {
      super(message);
   }

   public CPAgentCustomizationException(final String message, final Throwable cause) {
      super(message, cause);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.AGENT_CUSTOMIZATION_FAULT;
   }

   @Override
   public Fault.FaultTroubleshootHelper getFaultTroubleshootHelper() {
      // A new helper is built on each call, so a caller that adds hints to it does not change
      // later results.
      Fault.FaultTroubleshootHelper troubleshootHelper = new Fault.FaultTroubleshootHelper();
      troubleshootHelper.addTroubleshootInfo(Fault.FaultTroubleshootHelper.TroubleshootInfo.LOG_HORIZON_AGENT);
      return troubleshootHelper;
   }
}

package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects several configuration problems into one INVALID_CONFIGURATION_FATAL fault whose message
 * lists each cause in brackets, adding key and value for invalid-property causes.
 */
public class CPConfigurationException extends CPException {
   private final List<Throwable> causes = new ArrayList<>();

   public CPConfigurationException(final List<Throwable> causes) {
      // The base message is fixed to "configuration error"; the causes are copied in, and the
      // caller's list itself is not kept.
      this("configuration error");
      this.causes.addAll(causes);
   }

   public CPConfigurationException(final String message) {
      super(message);
   }


   @Override
   public String getMessage() {
      StringBuilder message = new StringBuilder();
      // Example: one invalid-property cause with key a, value 1 and message bad gives
      // "configuration error: [key=a, value=1: bad] "; with no causes the text ends in ": ".
      message.append(super.getMessage() + ": ");
      for (Throwable cause : causes) {
         message.append("[");
         if (cause instanceof CPInvalidConfigPropertyException) {
            CPInvalidConfigPropertyException invalidProperty = (CPInvalidConfigPropertyException) cause;
            message.append("key=" + invalidProperty.getPropertyKey());
            message.append(", value=" + invalidProperty.getPropertyValue());
            message.append(": ");
         }
         message.append(cause.getMessage());
         message.append("] ");
      }
      return message.toString();
   }

   public List<Throwable> getCauses() {
      // Returns a read-only view, so callers cannot alter the stored causes.
      return Collections.unmodifiableList(causes);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }

}

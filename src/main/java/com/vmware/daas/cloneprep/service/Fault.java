/*
 * A plain data record rather than a Throwable; RequestProgress, CloneProgress and
 * PrimeResourcesProgress each hold one. FaultType tags each kind with a retryable flag that
 * callers read through isRetryable. FaultTroubleshootHelper keeps an ordered, growable list of
 * hints, which its copy constructor duplicates.
 */
package com.vmware.daas.cloneprep.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The fault a failed request or clone reports in its progress: message, stack, type and hints
 * for troubleshooting.
 */
public class Fault {
   public String message;
   public String stackTrace;
   public FaultType type;
   public FaultTroubleshootHelper troubleshootHelper;

   /**
    * Only five kinds report isRetryable true: AD_FAULT_RETRYABLE,
    * CAPACITY_PROVIDER_FAULT_RETRYABLE, RATE_LIMIT_EXCEEDED, SERVICE_UNAVAILABLE and
    * VC_FAULT_RETRYABLE. Every other kind, including UNEXPECTED_FAULT, reports false.
    */
   public static enum FaultType {
      AD_FAULT_AUTHENTICATION(false),
      AD_FAULT_CANNOT_MOVE_MACHINE_ACCT(false),
      AD_FAULT_CONSTRAINT_VIOLATION(false),
      AD_FAULT_FATAL(false),
      AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS(false),
      AD_FAULT_RETRYABLE(true),
      AGENT_CUSTOMIZATION_FAULT(false),
      CAPACITY_PROVIDER_FAULT_FATAL(false),
      CAPACITY_PROVIDER_FAULT_RETRYABLE(true),
      DISK_OPERATION_FAULT(false),
      ENTITY_NOT_FOUND(false),
      FOLDER_OCCUPIED_FAULT(false),
      INVALID_CONFIGURATION_FATAL(false),
      INVALID_STATE(false),
      NETWORK_FAULT(false),
      RATE_LIMIT_EXCEEDED(true),
      SERVICE_UNAVAILABLE(true),
      UNEXPECTED_FAULT(false),
      UNSUPPORTED_HOST_VERSION(false),
      VC_FAULT_FATAL(false),
      VC_FAULT_INSUFFICIENT_VGPU(false),
      VC_FAULT_RETRYABLE(true);

      private final boolean retryable;

      FaultType(final boolean retryable) {
         this.retryable = retryable;
      }

      public boolean isRetryable() {
         return retryable;
      }
   }

   /**
    * Where to look when the fault needs troubleshooting.
    */
   public static class FaultTroubleshootHelper {
      public static enum TroubleshootInfo {
         LOG_GENERIC_PROVIDER,
         LOG_HORIZON_AGENT
      }

      /**
       * Initialised eagerly, so both constructors and addTroubleshootInfo start from a non-null
       * list.
       */
      public List<TroubleshootInfo> troubleshootInfos = new ArrayList<>();

      public FaultTroubleshootHelper() {
      }

      /**
       * Copies the hints of the other helper; a null helper gives an empty one.
       */
      public FaultTroubleshootHelper(final FaultTroubleshootHelper other) {
         if (other != null) {
            // Copies the elements into this helper's own list, so later additions to either helper
            // leave the other unchanged; duplicates are kept.
            troubleshootInfos.addAll(other.troubleshootInfos);
         }
      }

      public void addTroubleshootInfo(final TroubleshootInfo info) {
         // Appends without a duplicate check, so the same hint can appear more than once.
         troubleshootInfos.add(info);
      }
   }
}

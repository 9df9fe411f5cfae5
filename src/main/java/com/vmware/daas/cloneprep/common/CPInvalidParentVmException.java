package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Represents an error from Agent, when an invalid parent VM is found.
 */

public class CPInvalidParentVmException extends CPException {
   /**
    * Reasons for invalid parent VM exceptions.
    * <ul>
    * <li>None - No reason</li>
    * <li>VmIsTemplate - VM is a template</li>
    * <li>InvalidSnapshotDiskConfiguration - VM's snapshot disk configuration is invalid</li>
    * </ul>
    */
   public static enum Reason {
      None, VmIsTemplate, InvalidSnapshotDiskConfiguration, SnapshotNotFound,
      MismatchedScsiControllerForResyncUnder25Api
   }

   private static final long serialVersionUID = -6084127141839318859L;
   /**
    * Fixed at construction, unlike the reason in CPInvalidParameterException.
    */
   private final Reason mReason;

   public CPInvalidParentVmException(final Reason reason) {
      super();
      mReason = reason;
   }

   public CPInvalidParentVmException(final String message, final Reason reason) {
      super(message);
      mReason = reason;
   }

   /**
    * Get the reason for this exception.
    */
   public Reason getInvalidOperationReason() {
      return mReason;
   }

   @Override
   public String toString() {
      // Example: "<super text>, reason: VmIsTemplate".
      return String.format("%s, reason: %s", super.toString(), mReason);
   }

   @Override
   public Fault.FaultType getFaultType() {
      // Every reason maps to the same fatal configuration fault.
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }
}

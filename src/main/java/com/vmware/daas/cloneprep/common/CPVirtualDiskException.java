/*
 * Reports a virtual-disk lookup or configuration problem tagged with a Reason, which toString
 * appends and which always maps to a fatal fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * This class is an exception that represents problems specific to virtual disks.
 */
public class CPVirtualDiskException extends CPException {

   static private final long serialVersionUID = -7103615719603082235L;

   public enum Reason {
      DiskNotFound,
      DiskControllerNotFound,
      InvalidDiskControllerType,
      FileBackingNotFound
   }

   private final Reason mReason;

   public Reason getExceptionReason() {
      return mReason;
   }

   public CPVirtualDiskException(final String message,
                                 final Reason reason) {
      super(message);
      mReason = reason;
   }

   @Override
   public String toString() {
      // Example: a DiskNotFound reason yields the base string followed by ", reason:
      // DiskNotFound."; a null reason prints as "null".
      return String.format("%s, reason: %s.", super.toString(), getExceptionReason());
   }
   
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_FATAL;
   }
}

/*
 * Carries a VC-subsystem failure tied to one disk of one VM, named by the VM reference in the
 * operation context and an integer disk key. A mutable timed-out flag, false at construction, can
 * be set afterwards. Both constructors check the VM reference with Assert.that, and getVmMoId and
 * toString read its value.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.vim25hic.LocalizedMethodFault;

/**
 * Exception thrown by VC sub-system for digest verification computation.
 */
public class CPCbrcWarningException extends CPVcSubsystemException {

   private static final long serialVersionUID = -2246537227846282008L;
   private final int diskKey;
   private boolean timedout;

   public CPCbrcWarningException(final String message, final int diskKey,
                                 final VcOperationContext vcOperationContext) {
      super(message, null, null, vcOperationContext);
      // The context is dereferenced here, so a null context fails before the disk key is stored.
      Assert.that(vcOperationContext.getVcMor() != null, "VM moid is null");
      this.diskKey = diskKey;
      timedout = false;
   }

   public CPCbrcWarningException(final LocalizedMethodFault vcFault, final int diskKey,
                                 final VcOperationContext vcOperationContext) {
      super(vcFault, vcOperationContext);
      Assert.that(vcOperationContext.getVcMor() != null, "VM moid is null");
      this.diskKey = diskKey;
      timedout = false;
   }

   public String getVmMoId() {
      return vcOperationContext.getVcMor().getValue();
   }

   public int getDiskKey() {
      return diskKey;
   }

   public boolean getTimedout() {
      return timedout;
   }

   public void setTimedout(final boolean value) {
      timedout = value;
   }

   @Override
   public String toString() {
      // Calls getVmMoId, so the context's VM reference is read again whenever the text is built.
      return super.toString() +
             ", VM moid: " + getVmMoId() +
             ", disk key: " + diskKey +
             ", timedout: " + timedout;
   }
}

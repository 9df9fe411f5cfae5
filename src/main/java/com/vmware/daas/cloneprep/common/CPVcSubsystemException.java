/*
 * Wraps a fault reported by a VC call together with the operation context in which it arose, so
 * callers can branch on the fault's type and the service layer can map it to a fault category.
 * Each constructor stores the MethodFault, derives a readable fault string through VcUtil, and
 * keeps the context. The is* predicates and getFaultType then read only the stored fault, which is
 * final and never changes after construction.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.vim25hic.DuplicateName;
import com.vmware.vim25hic.FileNotFound;
import com.vmware.vim25hic.InsufficientGraphicsResourcesFault;
import com.vmware.vim25hic.InvalidArgument;
import com.vmware.vim25hic.InvalidCollectorVersion;
import com.vmware.vim25hic.InvalidLogin;
import com.vmware.vim25hic.InvalidPowerState;
import com.vmware.vim25hic.InvalidState;
import com.vmware.vim25hic.LocalizedMethodFault;
import com.vmware.vim25hic.ManagedObjectNotFound;
import com.vmware.vim25hic.MethodAlreadyDisabledFault;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.MethodFaultFaultMsg;
import com.vmware.vim25hic.RequestCanceled;
import com.vmware.vim25hic.SystemError;
import com.vmware.vim25hic.TaskInProgress;
import com.vmware.vim25hic.VmConfigFault;

/**
 * Base class for all exceptions thrown from the VC subsystem.
 */
public class CPVcSubsystemException extends CPException {

   static private final long serialVersionUID = 6128229490225117039L;

   public static final String DUPLICATE_NAME_FAULT = "DuplicateNameFault";

   protected final MethodFault vcFault;

   protected final String vcFaultString;

   protected final VcOperationContext vcOperationContext;

   public CPVcSubsystemException(final String message,
                                 final MethodFault mf,
                                 final Throwable t,
                                 final VcOperationContext vcOperationContext) {
      super(message, t);
      this.vcFault = mf;
      // do our best to extract a meaningful error string.
      String faultString = VcUtil.getMethodFaultMessage(mf, t);
      this.vcFaultString = faultString.isEmpty() && t != null ? t.getMessage() : faultString;
      this.vcOperationContext = vcOperationContext;
   }

   public CPVcSubsystemException(final LocalizedMethodFault lmFault, final VcOperationContext vcOperationContext) {
      // The cause is a MethodFaultFaultMsg built from the localized message and the inner fault,
      // so code walking the cause chain finds the same fault that getVcFault returns.
      super(lmFault.getLocalizedMessage(),
            new MethodFaultFaultMsg(lmFault.getLocalizedMessage(), lmFault.getFault()));
      this.vcFault = lmFault.getFault();
      // No throwable exists here, so the fault string comes from the MethodFault alone, and unlike
      // the other constructor there is no fallback when that string is empty.
      vcFaultString = VcUtil.getMethodFaultMessage(vcFault, null);
      this.vcOperationContext = vcOperationContext;
   }

   public String getVcFaultString() {
      return vcFaultString;
   }

   public MethodFault getVcFault() {
      return vcFault;
   }

   public VcOperationContext getVcOperationContext() {
      return vcOperationContext;
   }

   /**
    * Each is* check below tests the runtime type of vcFault, so subclasses of the named fault also
    * match, and a null vcFault makes every one of them return false.
    */
   public boolean isMoNotFound() {
      return vcFault instanceof ManagedObjectNotFound;
   }

   public boolean isMethodAlreadyDisabled() {
      return vcFault instanceof MethodAlreadyDisabledFault;
   }

   public boolean isInvalidPowerState() {
      return vcFault instanceof InvalidPowerState;
   }

   public boolean isDuplicateName() {
      return vcFault instanceof DuplicateName;
   }

   public boolean isInvalidLogin() {
      return vcFault instanceof InvalidLogin;
   }

   public boolean isFileNotFound() {
      return vcFault instanceof FileNotFound;
   }

   public boolean isVmConfigFault() throws Exception {
      return vcFault instanceof VmConfigFault;
   }

   public boolean isInvalidVersionFault() {
      return vcFault instanceof InvalidCollectorVersion;
   }

   public boolean isRequestCanceledFault() {
      return vcFault instanceof RequestCanceled;
   }

   public boolean isInsufficientGraphicsResourceFault() {
      return vcFault instanceof InsufficientGraphicsResourcesFault;
   }

   public boolean isTaskInProgressFault() {
      return vcFault instanceof TaskInProgress;
   }

   public boolean isSystemErrorFault() {
      return vcFault instanceof SystemError;
   }

   public boolean isInvalidArgumentFault() {
      return vcFault instanceof InvalidArgument;
   }

   public boolean isInvalidState() {
      return vcFault instanceof InvalidState;
   }
   
   @Override
   public Fault.FaultType getFaultType() {
      // Only an insufficient-graphics fault maps to the vGPU category; every other fault,
      // including a null one, is reported as fatal.
      if (isInsufficientGraphicsResourceFault()) {
         return Fault.FaultType.VC_FAULT_INSUFFICIENT_VGPU;
      } else {
         return Fault.FaultType.VC_FAULT_FATAL;
      }
   }
}

/*
 * Marks a VC-subsystem failure for a VC object that does not exist, passing message, VC method
 * fault, underlying throwable and operation context unchanged to the base class.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.vim25hic.MethodFault;

/**
 * indicate that specified vc object does not exists
 */
public class CPVcObjectNotFoundException extends CPVcSubsystemException {
   private static final long serialVersionUID = -3114158174419533149L;

   public CPVcObjectNotFoundException(final String message, final MethodFault mf, final Throwable t,
                                      final VcOperationContext vcOperationContext) {
      super(message, mf, t, vcOperationContext);
   }

}

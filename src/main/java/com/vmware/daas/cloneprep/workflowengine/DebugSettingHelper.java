/*
 * Carries an internal VM debug state together with the VM it refers to, and derives that state
 * from a resource priming spec. getEffectiveDebugInput yields ON or OFF, which a caller can pass
 * with a VM into the constructor and later test with isCheckNeededForDebugState.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;

/**
 * Helper class holding the effective debug state and the VM it applies to.
 */
public class DebugSettingHelper {

   /**
    * Never null after construction, since the constructor asserts on its argument.
    */
   private final VcConstants.INTERNAL_VM_DEBUG_STATE effectiveInput;
   // may be null
   private final CPVirtualMachine vm;
   private static final CPLogger logger = new CPLogger(DebugSettingHelper.class);

   public DebugSettingHelper(VcConstants.INTERNAL_VM_DEBUG_STATE debugStateInput, CPVirtualMachine vm) {
      Assert.notNull(debugStateInput, "effectiveInput is null");
      effectiveInput = debugStateInput;
      this.vm = vm;
   }

   public VcConstants.INTERNAL_VM_DEBUG_STATE getEffectiveInput() {
      return effectiveInput;
   }

   public CPVirtualMachine getVm() {
      return vm;
   }

   /**
    * True for any state except NA; for example, ON and OFF both return true, so only NA skips the
    * check.
    */
   public boolean isCheckNeededForDebugState() {
      return (effectiveInput != null)
               && (effectiveInput != VcConstants.INTERNAL_VM_DEBUG_STATE.NA);
   }

   /*
    * Returns ON when instant clone debugging is enabled on the VC connection spec of the
    * resource priming spec, OFF otherwise.
    */
   public static VcConstants.INTERNAL_VM_DEBUG_STATE
            getEffectiveDebugInput(ResourcePrimingSpec resourcePrimingSpec) {
      Assert.notNull(resourcePrimingSpec, "Resource Priming spec should not be null");
      VcConstants.INTERNAL_VM_DEBUG_STATE effectiveDebug = VcConstants.INTERNAL_VM_DEBUG_STATE.OFF;
      // A missing connection spec or a null flag both leave the result at OFF; only an explicit
      // TRUE switches it to ON.
      if (resourcePrimingSpec.vcConnSpec != null
               && resourcePrimingSpec.vcConnSpec.instantCloneDebugEnabled != null
               && resourcePrimingSpec.vcConnSpec.instantCloneDebugEnabled) {
         effectiveDebug = VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
      }
      logger.debug("Effective debug state is {}", effectiveDebug.name());
      return effectiveDebug;
   }
}

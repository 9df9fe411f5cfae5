package com.solbevo.daas.cloneprep.workflowengine;

import static com.solbevo.daas.cloneprep.vcsubsystem.VcConstants.INTERNAL_VM_DEBUG_STATE.NA;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants.INTERNAL_VM_DEBUG_STATE;

/**
 * Helper class which is responsible for figuring out the effective debug action on the
 * parent VM to be taken.
 */
public class DebugSettingHelper {
    private final INTERNAL_VM_DEBUG_STATE effectiveInput;
    private final CPVirtualMachine vm;

    private final static CPLogger logger = new CPLogger(DebugSettingHelper.class);

    public DebugSettingHelper(final INTERNAL_VM_DEBUG_STATE effectiveInput, final CPVirtualMachine vm) {
        Assert.notNull(effectiveInput, "effectiveInput is null");
        this.effectiveInput = effectiveInput;
        // Only effectiveInput is checked here; vm may be null.
        this.vm = vm;
    }

    public INTERNAL_VM_DEBUG_STATE getEffectiveInput() {
        return effectiveInput;
    }

    public CPVirtualMachine getVm() {
        return vm;
    }

    /**
     * The constructor rejects a null effectiveInput, so in practice only NA returns false.
     */
    public boolean isCheckNeededForDebugState() {
        return (effectiveInput != null && effectiveInput != NA);
    }

    /**
     * Calculate the effective user input debug field.
     *
     * @param spec the resource priming spec carrying the VC connection settings
     * @return ON if instant clone debug is enabled in the spec, otherwise OFF
     */
    public static VcConstants.INTERNAL_VM_DEBUG_STATE getEffectiveDebugInput(final ResourcePrimingSpec spec) {
        Assert.notNull(spec, "Resource Priming spec should not be null");

        final INTERNAL_VM_DEBUG_STATE effectiveDebug;
        // A null vcConnSpec, a null flag or a false flag all give OFF. This method never returns
        // NA.
        effectiveDebug = (spec.vcConnSpec != null
                && spec.vcConnSpec.instantCloneDebugEnabled != null && spec.vcConnSpec.instantCloneDebugEnabled)
                ? VcConstants.INTERNAL_VM_DEBUG_STATE.ON : INTERNAL_VM_DEBUG_STATE.OFF;

        logger.debug("Effective debug state is {}", effectiveDebug.name());
        return effectiveDebug;
    }
}

/*
 * Builds the action links that move a VM to the effective debug state held by a
 * DebugSettingHelper. The constructor checks and stores the task, connection, helper and resource
 * pool MoID that every link shares. build then lists a ToggleProtectEntityAction with flag true,
 * an UpdateExtraConfigAction that writes the debug state and, unless the state is ON, a second
 * toggle with flag false. Callers can first ask isChangeDebugStateAndDisabledMethodsNeeded whether
 * the VM's state already matches.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.action.UpdateExtraConfigAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChangeDebugStateAndDisableMethods implements ActionListGenerator {

    private final Task parentTask;

    private final IVcConnection vcConnection;

    private final DebugSettingHelper debugSetting;

    private final String rpMoid;

    /**
     * The helper's VM and effective input are checked here because the pre-action callbacks
     * dereference both later without checks; rpMoid is stored as given, with no check.
     */
    public ChangeDebugStateAndDisableMethods(final Task parentTask,
                                             final IVcConnection vcConnection,
                                             final DebugSettingHelper debugSetting,
                                             String rpMoid
    ) throws CPException {
        {
            Assert.notNull(parentTask, "parentTask is null");
            this.parentTask = parentTask;
        }

        {
            Assert.notNull(vcConnection, "vcConnection is null");
            this.vcConnection = vcConnection;
        }
        {
            Assert.notNull(debugSetting, "DebugSettingHelper is null");
            Assert.notNull(debugSetting.getVm(), "DebugSettingHelper Vm is null");
            Assert.notNull(debugSetting.getEffectiveInput(), "DebugSettingHelper effectiveInput is null");
            this.debugSetting = debugSetting;
        }
        this.rpMoid=rpMoid;
    }

    /**
     * Both toggle links target the helper's VM with the same disabled-methods constant and rpMoid;
     * only the flag and the wait passed through ExecuteParam differ. The VM moid is read when the
     * pre-action runs, not when the link is built.
     */
    private ActionLink constructActionLinkForVmEnablement(boolean enable, int waitTimeInSec) {
        ToggleProtectEntityAction unprotectVmAction = new ToggleProtectEntityAction(
                parentTask,
                vcConnection,
                MoType.VIRTUAL_MACHINE,
                enable,
                VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS,
                rpMoid);
        ActionLink actionLink = new ActionLink(unprotectVmAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return new ToggleProtectEntityAction.ExecuteParam(
                                debugSetting.getVm().getMoid(),
                                TimeSpan.fromSeconds(waitTimeInSec));
                    }
                },
                null,
                null);

        return actionLink;
    }

    /**
     * The single-entry map sets INTERNAL_VM_DEBUG_STATE to the effective input's enum name, so ON
     * is written as the string ON; the third ExecuteParam argument is null.
     */
    private ActionLink constructActionLinkForExtraConfigDebugState() {

        UpdateExtraConfigAction updateDebugState =
                new UpdateExtraConfigAction(parentTask, vcConnection,
                        rpMoid);

        ActionLink actionLink = new ActionLink(updateDebugState,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {

                        Map<VcConstants.ExtraConfigKey, String> xconfigToAdd =
                                new HashMap<VcConstants.ExtraConfigKey, String>();

                        xconfigToAdd.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE,
                                debugSetting.getEffectiveInput().name());
                        return new UpdateExtraConfigAction.ExecuteParam(
                                debugSetting.getVm(), xconfigToAdd,
                                null);

                    }
                },
                null,
                null);
        return actionLink;

    }

    /**
     * StringUtils.equals is null-safe, so a VM with no recorded debug state counts as differing
     * and needs the change, provided the helper says a check is needed.
     */
    public boolean isChangeDebugStateAndDisabledMethodsNeeded() {

        return (debugSetting.isCheckNeededForDebugState() &&
                !(StringUtils.equals(debugSetting.getVm().getDebugState(), debugSetting.getEffectiveInput().name())));
    }

    /**
     * Only ON enables; any other effective input value gives false.
     */
    private boolean calculateEnableMethod() {

        return (debugSetting.getEffectiveInput()== VcConstants.INTERNAL_VM_DEBUG_STATE.ON);
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {

        version.validateVersionSupport();

        List<ActionLink> links = new ArrayList<ActionLink>();

        boolean enableMethods=calculateEnableMethod();
        // With ON the first toggle waits 10 seconds, otherwise 0.
        links.add(constructActionLinkForVmEnablement(true,enableMethods ?  10 : 0));

        links.add(constructActionLinkForExtraConfigDebugState());

        // For example, ON gives two links (toggle true with 10s, then extra config), while any
        // other state gives three (toggle true with 0s, extra config, toggle false with 10s), so
        // the extra config is always written after the first toggle.
        if (!enableMethods) {
            links.add(constructActionLinkForVmEnablement(false,10));
        }
        return links;
    }
}

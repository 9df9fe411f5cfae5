/*
 * Turns a clone, found by its clone UUID, into a snapshotted base by running an ordered chain of
 * VM actions: shut down the clone, wait for it to power off, set its guest customization state to
 * post-snapshotting in extra config, create the snapshot, and power it on only when activate is
 * set. The constructor resolves the VC connection and the VM once and caches its moid, name and
 * object in fields. build then wraps each action in an ActionLink whose PreActionExecute callback
 * builds that action's parameters from those shared fields. Progress shares are summed from the
 * registered actions, so the links must be added before the task state is created.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.CreateSnapshotAction;
import com.solbevo.daas.cloneprep.action.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.UpdateExtraConfigAction;
import com.solbevo.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * A task whose action list is produced by its own build method and registered during construction.
 */
public class CreateSnapshotTask extends ProgressRegisterableTask implements ActionListGenerator{
    private final IVcConnection vcConnection;
    private final String vmMoid;
    private final String vmName;
    /**
     * Passed unchanged to every action this task creates; the constructor does not validate it.
     */
    private final String rpMoid;
    /**
     * Read only in build; when false the chain ends at snapshot creation.
     */
    private final boolean activate;
    /**
     * Kept alongside vmMoid and vmName because the extra-config step needs the VM object itself,
     * not just its moid.
     */
    private final CPVirtualMachine vm;

    public CreateSnapshotTask(final Request request, final VimClientConfig vcConfig, final String cloneUuid,
                              final String rpMoid, final boolean activate) throws CPException {
        // The request is handed to the superclass before the null assertion, so that check only
        // covers this class's own use of it.
        super(request);
        Assert.notNull(request, "Request is null");
        Assert.notNull(vcConfig, "vcConfig is null");
        Assert.that(!StringUtils.isEmpty(cloneUuid), "cloneUuid cannot be null or empty.");
        this.rpMoid = rpMoid;
        this.activate = activate;

        // The connection comes from the shared factory for this configuration and is reused by
        // every action below.
        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "vcConnection is null");
        final VcVersion version = vcConnection.getVcVersion();
        // Throws for an unsupported vCenter version before the VM lookup or any action is built;
        // build repeats the same check.
        version.validateVersionSupport();

        // The VM is resolved once here, so all callbacks work on this VM even if the lookup would
        // later return something else.
        this.vm = vcConnection.getVirtualMachineByCloneUUID(cloneUuid);
        vmMoid = vm.getMoid();
        vmName = vm.getName();

        // This must come after every field above is assigned, because build reads activate and the
        // action constructors receive vcConnection and rpMoid.
        addActionLinks(build(version));

        final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
        // Shares are totalled over the actions registered by the line above; moving this earlier
        // would count an empty list.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkToShutdownClone() throws CPException {
        final ShutdownVmAction shutdownAction = new ShutdownVmAction(this, vcConnection, rpMoid, false);
        // Only the pre-execute slot is filled; the other two link slots are null, as in every link
        // this class builds.
        final ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new ShutdownVmAction.ExecuteParam(vmMoid);
            }
        }, null, null);
        return actionLink;
    }

    private ActionLink constructActionLinkToWaitForClonePowerOff() {
        final WaitThenPowerOffCloneAction waitForPowerOff = new WaitThenPowerOffCloneAction(this, vcConnection, rpMoid, false);
        final ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new WaitThenPowerOffCloneAction.ExecuteParam(vmMoid, vmName);
            }
        }, null, null);
        return actionLink;
    }

    private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
        // The snapshot is given the fixed string base-snapshot for both of its first two text
        // arguments.
        final CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, vcConnection,
                "base-snapshot", "base-snapshot", rpMoid);

        final ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new CreateSnapshotAction.ExecuteParam(vmMoid);
            }
        }, null, null);
        return actionLink;
    }

    private ActionLink constructActionLinkForPowerOnVm() {
        final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, vcConnection, vmName, false, rpMoid);

        final ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new PowerOnVmAction.ExecuteParam(vmMoid);
            }
        }, null, null);
        return actionLink;
    }

    private ActionLink constructActionLinkForExtraConfig(
            final VcConstants.ExtraConfigKey key, final String value) throws CPException {
        final UpdateExtraConfigAction updateExtraConfigAction =
                new UpdateExtraConfigAction(this, vcConnection, rpMoid);
        // A fresh single-entry map is built on each invoke, so each run writes exactly the one key
        // and value captured from the arguments.
        final ActionLink actionLink = new ActionLink(updateExtraConfigAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                final Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
                xconfigToAdd.put(key, value);
                return new UpdateExtraConfigAction.ExecuteParam(vm, xconfigToAdd, null);
            }
        }, null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        // fail fast if version is not supported
        version.validateVersionSupport();

        // The order of the links is the execution order, so shutdown and power-off always come
        // before the config update and the snapshot. With activate false the list has four links;
        // with true it has five, and power-on is last.
        final List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(constructActionLinkToShutdownClone());
        actionLinks.add(constructActionLinkToWaitForClonePowerOff());
        actionLinks.add(constructActionLinkForExtraConfig(VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE,
                VcConstants.GUEST_CUSTOMIZATION_STATE.postSnapshotting.name()));
        actionLinks.add(constructActionLinkForSnapshotCreation());
        if (activate) {
            actionLinks.add(constructActionLinkForPowerOnVm());
        }

        return actionLinks;
    }

}

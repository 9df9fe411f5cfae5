/*
 * Wraps a change of debug state on an existing internal template VM as a task. The constructor
 * checks the connection, resource pool moid and debug setting. It then builds its action links by
 * delegating to ChangeDebugStateAndDisableMethods, and sizes the task's progress shares from the
 * resulting actions. build itself contributes only an optional debug log line before handing over
 * to the delegate.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class changes the debug state of the existing internal template VM.
 *
 */
public class UnprimeInternalTemplateTask extends Task
    implements ProgressUpdateable, ActionListGenerator {

    private static final CPLogger logger = new CPLogger(UnprimeInternalTemplateTask.class);
    private final IVcConnection vcConnection;
    private final String rpMoid;
    /**
     * Must carry a non-null VM and effective input, both checked in the constructor. build reads
     * the VM's moid and debug state for logging.
     */
    private final DebugSettingHelper debugSetting;

    public UnprimeInternalTemplateTask(Request request, IVcConnection vcConnection,
        ResourcePrimingSpec primeSpec,
        DebugSettingHelper debugSetting)
        throws CPException {

        super(request);

        Assert.notNull(vcConnection, "vcConnection is null");
        this.vcConnection = vcConnection;

        Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
        Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
        Assert.notNull(primeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
        // Passed unchanged to the delegate builder.
        this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;

        Assert.notNull(debugSetting, "debugSetting is null");
        Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        Assert.notNull(debugSetting.getVm(), "debugSetting vm is null");
        this.debugSetting = debugSetting;

        // Called only after all fields are assigned, since build reads debugSetting, vcConnection
        // and rpMoid.
        addActionLinks(build(vcConnection.getVcVersion()));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
            getClass().getSimpleName());
        // Counts the delegate's actions added on the line above.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> links = new ArrayList<>();

        if (logger.isDebugEnabled()) {
            logger.debug(
                "Change debug state for existing Internal Template VM: " +
                    debugSetting.getVm().getMoid() +
                    " from " +
                    debugSetting.getVm().getDebugState() + " to: " +
                    debugSetting.getEffectiveInput());
        }

        // The delegate is given this task as its owner, along with the same connection, setting
        // and pool moid.
        ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(
            this,
            vcConnection,
            debugSetting,
            rpMoid);
        // The delegate's build receives a version fetched again from the connection, not the
        // version parameter validated above.
        links.addAll(debugUtil.build(vcConnection.getVcVersion()));

        return links;
    }
}

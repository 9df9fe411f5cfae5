/*
 * Applies one power operation to a set of clones through a single action. The constructor
 * validates the activation spec, gets a connection from the factory, records a VirtualCenter
 * service end point and checks version support. It then builds one ExecuteMultipleTasksAction
 * holding a SingleClonePowerOpTask per clone UUID. Finally it creates a task state with a random
 * id whose total shares are summed from the action list.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneActivationSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClonesPowerOperationTask extends ProgressRegisterableTask implements ActionListGenerator{

    private final IVcConnection vcConnection;

    private final ServiceEndPoint srvEndpoint;

    private final CloneActivationSpec activateSpec;

    private final ClonePowerOperationType powerOpType;

    /**
     *  Constructor
     */
    public ClonesPowerOperationTask(Request request, CloneActivationSpec activateSpec,
                                    final ClonePowerOperationType powerOpType) throws CPException {
        super(request);

        // The spec, its connection spec, a non-empty UUID array and a connection id must all be
        // present before any connection is requested.
        Assert.notNull(activateSpec, "Input clone uuids is null or empty");
        Assert.notNull(activateSpec.vcConnSpec, "VcConnectionSpec cannot be null");
        Assert.notNullOrEmpty(activateSpec.cloneUUIDs, "Clone UUIDs must be supplied");
        Assert.notNull(activateSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");
        this.powerOpType = powerOpType;
        VcConfig.VcConnectionSpec vcSpec = activateSpec.vcConnSpec;
        this.activateSpec = activateSpec;
        // The fourth argument marks the config as a VC connection; a null parentsDisabled is
        // treated as false.
        VimClientConfig vcConfig = new VimClientConfig(
                vcSpec.vcConnId.urlEndPoint,
                vcSpec.vcConnId.userName,
                vcSpec.password,
                true, // VC connection.
                vcSpec.sslCertThumbprint,
                vcSpec.sslCertThumbprintAlgo,
                vcSpec.computePolicies,
                vcSpec.featureSet,
                Boolean.TRUE.equals(vcSpec.parentsDisabled));

        // vcConnection and srvEndpoint must be set before build runs below, because the action
        // link it creates reads both fields.
        vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "vcConnection is null");
        srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter,
                activateSpec.vcConnSpec.vcConnId.urlEndPoint);

        VcVersion version = vcConnection.getVcVersion();
        version.validateVersionSupport();

        // initialize action list
        addActionLinks(build(version));

        // set total shares on task state
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                this.getClass().getSimpleName());
        // Shares are totalled only after addActionLinks, since they are taken from the list it
        // filled.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Each UUID yields one subtask in array order, so duplicate UUIDs give duplicate subtasks; for
     * example three UUIDs give three subtasks run by one ExecuteMultipleTasksAction. The subtasks
     * use the powerOpType field, which holds the same value as the parameter here.
     */
    private ActionLink createActionLinkForClonesPowerOpTasks(CloneActivationSpec activateSpec,
                             final ClonePowerOperationType powerOpType) throws CPException {

        List<SingleClonePowerOpTask> subTasks = new ArrayList<SingleClonePowerOpTask>();
        String[] cloneUuids = activateSpec.cloneUUIDs;
        Assert.notNullOrEmpty(cloneUuids, "cloneUUIDs to be activated must be supplied");
        for (String cloneUuid : cloneUuids) {
            SingleClonePowerOpTask subTask = new SingleClonePowerOpTask(getRequest(),
                    vcConnection,
                    cloneUuid,
                    ClonesPowerOperationTask.this.powerOpType);

            subTasks.add(subTask);
        }

        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
                ClonesPowerOperationTask.this,
                subTasks.toArray(new SingleClonePowerOpTask[subTasks.size()]),
                srvEndpoint);

        // With no pre-action delegate, the action is executed with null parameters, and completion
        // is judged by the default delegates ActionLink creates.
        ActionLink actionLink = new ActionLink(action, null, null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(final VcVersion version) throws CPException {
        // build validates the version itself rather than relying on the constructor's earlier
        // check.
        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        actionLinks.add(createActionLinkForClonesPowerOpTasks(activateSpec, powerOpType));
        return actionLinks;
    }
}

/*
 * Runs one tagging operation as a single-action task. The constructor obtains a vCenter connection
 * and a vAPI subsystem for the given config from their factories, validates the vCenter version,
 * and adds the one TagManagerAction link that build returns. That action gets the connection, the
 * vAPI subsystem, the resource spec and the operation type as they were passed in. Once the link
 * is added, a task state is created whose total shares come from that action. Unlike the sweep
 * tasks, this task takes no inter-task lock.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.TagManagerAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.TagResourcesSpec;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.TaggingOperationType;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TagManagerTask extends ProgressRegisterableTask implements ActionListGenerator {

    /**
     * Construct TagManagerTask.
     * @param request Request object
     * @param vcConfig VC config
     * @param tagResourceSpec Tagging spec object
     * @param tagOpType Tagging op type
     * @throws CPException exception
     */
    public TagManagerTask(Request request, VimClientConfig vcConfig, TagResourcesSpec tagResourceSpec,
            TaggingOperationType tagOpType) throws CPException {
        super(request);
        Assert.notNull(request, "Request is null");
        Assert.notNull(vcConfig, "vcConfig is null");

        // The spec and the operation type are stored as given and handed unchanged to the action
        // when the list is built.
        this.tagResourceSpec = tagResourceSpec;
        this.tagOpType = tagOpType;
        // Both subsystems are obtained for the same config, and the connection is needed first to
        // read the version.
        this.vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        this.vapiSubsystem = VapiSubsystemFactory.getInstance().getVapiSubsystem(vcConfig);

        VcVersion version = vcConnection.getVcVersion();
        version.validateVersionSupport();

        // The link is added before the task state, so the share total includes the tag action.
        addActionLinks(build(version));
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * The link has no callbacks, so the action's inputs are fixed here; the operation it performs
     * is set by tagOpType, not always an attach.
     */
    private ActionLink constructActionLinkForAttachTag() throws CPException {
        TagManagerAction attchTagAction = new TagManagerAction(this, vcConnection, vapiSubsystem, tagResourceSpec,
                tagOpType);
        ActionLink actionLink = new ActionLink(attchTagAction, null, null, null);
        return actionLink;
    }

    /**
     * Validates the version again because build is public; the returned list always holds exactly
     * one link.
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        actionLinks.add(constructActionLinkForAttachTag());
        return actionLinks;
    }

    /*
     * Data
     */
    private final IVcConnection vcConnection;
    /**
     * Assigned only in the constructor and read only when the tag action is constructed.
     */
    private IVapiSubsystem vapiSubsystem;
    private TagResourcesSpec tagResourceSpec;
    private TaggingOperationType tagOpType;
}

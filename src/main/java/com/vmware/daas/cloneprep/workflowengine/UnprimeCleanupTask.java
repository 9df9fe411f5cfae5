/*
 * Deletes a named folder under a resource pool as part of unpriming, using a connection opened
 * from the spec's connection settings. The constructor validates the spec, opens the connection,
 * and records the resource pool moid and folder name. It then calls build, which looks the folder
 * up and adds either one destroy-folder action or none. Because the emptiness check runs inside
 * build, an occupied folder makes construction itself throw.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.TemplateSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * This task deletes the folder on RP, if the unprimeSpec specifies that the folder is to be deleted.
 * If the folder is not empty this task fails.
 */

public class UnprimeCleanupTask extends Task implements ProgressUpdateable, ActionListGenerator {

    private static final CPLogger logger = new CPLogger(UnprimeCleanupTask.class);
    private final IVcConnection vcConnection;
    /**
     * Together with folderName, this is read by build through getFolderMoidForDeletion, so both
     * must be set before the build call in the constructor.
     */
    private final String rpMoid;
    private final String folderName;

    public UnprimeCleanupTask(Request request, ResourcePrimingSpec unprimeSpec) throws CPException {
        super(request);
        Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");

        VcConfig.VcConnectionSpec vcSpec = unprimeSpec.vcConnSpec;

        // Boolean.TRUE.equals turns a null parentsDisabled into false.
        VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password,
            true,
            vcSpec.sslCertThumbprint,
            vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies,
            vcSpec.featureSet,
            Boolean.TRUE.equals(vcSpec.parentsDisabled));
        vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
        Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");

        VcVersion version = vcConnection.getVcVersion();
        // The version is validated here and again at the top of build.
        version.validateVersionSupport();

        TemplateSpec templateSpec = unprimeSpec.templateSpec;
        Assert.notNull(templateSpec, "TemplateSpec is null");
        // The task can only be constructed for specs with unprimeCleanup set.
        Assert.that(templateSpec.unprimeCleanup, "Flag unprimeCleanup is false");
        folderName = templateSpec.folderName;
        // folderName is assigned above, but the blank check on the spec value still guards it
        // before build uses it.
        Assert.that(StringUtils.isNotBlank(templateSpec.folderName),
            "Folder name is not supplied for folder cleanup");

        // computeSpec is not null-checked here, unlike in the template unprime task.
        rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

        // Runs last among the field setup because build needs vcConnection, folderName and rpMoid.
        addActionLinks(build(vcConnection.getVcVersion()));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
            getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private String getFolderMoidForDeletion() throws CPException {

        // If no folder with this name exists under the pool, null is returned, build adds no link,
        // and the task has nothing to do rather than failing.
        CPFolder folder = vcConnection.getFolderForRPByName(folderName, this.rpMoid);
        if (folder == null) {
            return null;
        }
        // The folder is re-fetched by moid so that the child check sees current contents.
        folder = vcConnection.refreshAndGetFolderByMoid(folder.getMoid());

        // A null and an empty child array both count as empty. With 2 children, the message reads
        // "contains 2 child resources" and FOLDER_OCCUPIED_FAULT is thrown.
        if (folder.getChildEntity() != null && folder.getChildEntity().length != 0) {
            String errorStr = String.format("Folder %s contains %d child resources. Failed to" +
                    " delete folder.", folderName, folder.getChildEntity().length);
            logger.error(errorStr);
            throw new CPException(errorStr, Fault.FaultType.FOLDER_OCCUPIED_FAULT);
        }

        return folder.getMoid();
    }

    private ActionLink createActionLinkForDeleteFolder(final String folderMoId)
        throws CPException {

        // The action receives the resource pool moid. The folder moid and MoType.FOLDER come from
        // the param supplied at execution time.
        DestroyEntityAction destroyFolderAction = new DestroyEntityAction(this,
            vcConnection, rpMoid);
        ActionLink actionLink = new ActionLink(destroyFolderAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return new DestroyEntityAction.ExecuteParam(folderMoId,
                                MoType.FOLDER);
                    }
                },
                null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
		version.validateVersionSupport();
        List<ActionLink> links = new ArrayList<>();
        String folderMoid = getFolderMoidForDeletion();
        // Yields zero or one link, which drives the share total set in the constructor.
        if (folderMoid != null) {
            links.add(createActionLinkForDeleteFolder(folderMoid));
        }
        return links;
    }

}

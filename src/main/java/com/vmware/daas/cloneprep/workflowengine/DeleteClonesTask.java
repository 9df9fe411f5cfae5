/*
 * Deletes a set of clones on one vCenter. The constructor validates the delete spec, obtains a
 * connection from the shared factory, checks the server version, and then builds a single action
 * that runs one DeleteSingleCloneTask per clone UUID. Each sub-task is created eagerly here, so
 * its own constructor looks up the VM and builds its shutdown, power-off, detach, destroy and AD
 * steps before this task starts. The total progress shares are taken from the actions once they
 * are in place.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class is responsible for deleting the clones. The class internally spawns one {@link DeleteSingleCloneTask}
 * per clone.
 */
public class DeleteClonesTask extends ProgressRegisterableTask implements ActionListGenerator {
  private static final CPLogger log = new CPLogger(DeleteClonesTask.class);
  private final IVcConnection vcConnection;
  private final CloneDeleteSpec deleteSpec;

  /**
   * Constructor. Creates a new {@link DeleteClonesTask} object with the passed in request and the deletion spec.
   */
  public DeleteClonesTask(Request request, CloneDeleteSpec deleteSpec) throws CPException {
    super(request);
    Assert.notNull(request, "Request is null");
    Assert.notNull(deleteSpec, "Deletion spec is null");
    // The AD connection spec is required only when AD work is not handled out of band; each
    // sub-task applies the same rule before it removes the AD account.
    if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
      Assert.notNull(deleteSpec.adConnSpec, "Ad Connection Spec cannot be null");
    }
    Assert.notNull(deleteSpec.vcConnSpec, "VcConnectionSpec cannot be null");
    Assert.notNullOrEmpty(deleteSpec.cloneUUIDs, "Clone UUIDs must be supplied");
    Assert.notNull(deleteSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");
    VcConfig.VcConnectionSpec vcSpec = deleteSpec.vcConnSpec;
    // Both deleteSpec and vcConnection must be set before build is called below, because build
    // reads them to create the sub-tasks.
    this.deleteSpec = deleteSpec;
    // A null parentsDisabled flag is passed as false.
    VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint, vcSpec.vcConnId.userName, vcSpec.password, true,
        vcSpec.sslCertThumbprint, vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
        Boolean.TRUE.equals(vcSpec.parentsDisabled));
    vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcConfig);
    Assert.notNull(vcConnection, "vcConnection is null");
    VcVersion version = vcConnection.getVcVersion();
    version.validateVersionSupport();
    // Links must be added before the task state is created, since the total shares are computed
    // from getActions.
    addActionLinks(build(version));
    TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
    taskDo.setTotalShares(Util.getTotalShares(getActions()));
    setTaskState(taskDo);
  }

  /*
   * Private helper method which creates one {@link DeleteSingleCloneTask} per clone to be deleted and
   * wraps them in a single {@link ExecuteMultipleTasksAction}.
   */
  private ActionLink createActionLinkForDeleteSingleCloneTask(CloneDeleteSpec deleteSpec) throws CPException {
    List<DeleteSingleCloneTask> subTasks = new ArrayList<DeleteSingleCloneTask>();
    String[] cloneUUIDs = deleteSpec.cloneUUIDs;
    Assert.notNullOrEmpty(cloneUUIDs, "cloneUUIDs to be deleted must be supplied");
    // Duplicate UUIDs are not filtered, so each occurrence produces its own sub-task, and each
    // sub-task takes a write lock on its clone UUID.
    for (String cloneUuid: cloneUUIDs) {
      DeleteSingleCloneTask subTask = new DeleteSingleCloneTask(getRequest(), vcConnection, cloneUuid, deleteSpec);
      subTasks.add(subTask);
    }
    // All sub-tasks share this one connection and are given the OTHER service endpoint rather than
    // a vCenter endpoint.
    ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
        this, subTasks.toArray(new DeleteSingleCloneTask[subTasks.size()]), ServiceEndPoint.OTHER);
    ActionLink actionLink = new ActionLink(action, null, null, null);
    return actionLink;
  }

  /**
   * Builds the action sequence which executes the sub tasks.
   */
  @Override
  public List<ActionLink> build(VcVersion version) throws CPException {
    version.validateVersionSupport();
    List<ActionLink> actionLinks = new ArrayList<ActionLink>();
    actionLinks.add(createActionLinkForDeleteSingleCloneTask(deleteSpec));
    return actionLinks;
  }
}

/*
 * Builds a vCenter connection from the priming spec and checks that the template spec asks for
 * unprime cleanup and names a folder. It then looks up that folder's moid and queues exactly one
 * action: destroying the folder if a moid was found, or a no-op if not. The action list is built
 * inside the constructor, once rpMoid and folderName are set. Those actions then size the task
 * state's total shares.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.DestroyEntityAction;
import com.solbevo.daas.cloneprep.action.NoOpAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.daas.vimclient.VimClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Cleans up the folder created for the unprime flow.
 */
public class UnprimeCleanupTask extends Task
implements ProgressUpdateable, ActionListGenerator {

   private static final CPLogger logger = new CPLogger(UnprimeCleanupTask.class);
   private final IVcConnection vcConnection;
   private final String rpMoid;
   private final String folderName;

   public UnprimeCleanupTask(
         final Request request,
         final ResourcePrimingSpec unprimeSpec) throws CPException {
      super(request);
      // Checked before vcConnSpec and templateSpec are read from it, so a null spec fails with a
      // clear message instead of a NullPointerException.
      Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");

      final VcConfig.VcConnectionSpec vcSpec = unprimeSpec.vcConnSpec;
      // Connection settings are copied field by field from the spec, and parentsDisabled goes
      // through Boolean.TRUE.equals so that a null flag counts as false.
      final VimClientConfig vcConfig = new VimClientConfig(
            vcSpec.vcConnId.urlEndPoint,
            vcSpec.vcConnId.userName,
            vcSpec.password,
            true,
            vcSpec.sslCertThumbprint,
            vcSpec.sslCertThumbprintAlgo,
            vcSpec.computePolicies,
            vcSpec.featureSet,
            Boolean.TRUE.equals(vcSpec.parentsDisabled));
      vcConnection = VcConnectionFactory.getInstance().getVcConnection(
            vcConfig);
      Assert.notNull(vcConnection, "Unable to retrieve IVcConnection from factory.");
      // An unsupported vCenter version makes construction fail here, before any spec checks or
      // lookups run.
      vcConnection.getVcVersion().validateVersionSupport();

      final TemplateSpec templateSpec = unprimeSpec.templateSpec;
      Assert.notNull(templateSpec, "TemplateSpec is null");
      // This task runs only when the unprimeCleanup flag is set; a false flag stops construction
      // with an assertion failure.
      Assert.that(templateSpec.unprimeCleanup, "Flag " + "unprimeCleanup"
            + " is false", new Object[0]);
      folderName = templateSpec.folderName;
      Assert.that(StringUtils.isNotBlank(templateSpec.folderName), "Folder name is not supplied for folder cleanup",
            new Object[0]);
      rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

      // Must come after folderName and rpMoid are assigned, because build reads both to find the
      // folder.
      addActionLinks(build(vcConnection.getVcVersion()));
      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Total shares are computed from the actions just added, so this has to follow
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      setTaskState(taskDo);
   }

   /**
    * The destroy action is bound to the resource pool moid, and the folder moid reaches it only
    * when the action runs, through the PreActionExecute callback, tagged as a FOLDER.
    */
   private ActionLink createActionLinkForDeleteFolder(final String folderMoId) throws CPException {
      final DestroyEntityAction destroyFolderAction = new DestroyEntityAction(this, vcConnection, rpMoid);
      ActionLink actionLink = new ActionLink(destroyFolderAction,
            new PreActionExecute() {

         @Override
         public ActionInParam invoke() throws CPException {
            return new DestroyEntityAction.ExecuteParam(folderMoId, MoType.FOLDER);
         }
      }, null, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {
      version.validateVersionSupport();
      final List<ActionLink> links = new ArrayList<ActionLink>();

      // A null moid means there is no folder to delete, so a no-op link is queued instead and the
      // list still holds one action.
      final String folderMoid = Util.getFolderMoidForDeletion(vcConnection, folderName, rpMoid);
      if (folderMoid == null) {
         links.add(NoOpAction.constructSimpleNoOpAction(this));
      } else {
         links.add(createActionLinkForDeleteFolder(folderMoid));
      }
      return links;
   }
}

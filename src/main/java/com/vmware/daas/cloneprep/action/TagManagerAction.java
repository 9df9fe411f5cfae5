/*
 * Attaches a vCenter tag to, or detaches it from, the VMs listed in a TagResourcesSpec, depending
 * on the TaggingOperationType fixed at construction. execute resolves each clone UUID to a VM moid
 * through vcConnection. It then runs the batch tag or untag call through VapiUtil and the vAPI
 * subsystem. processBatchResult turns a failed batch into a CPVapiException, which execute reports
 * as Error through vcCallback. handleVcResult marks an Error result for retry with a fixed delay.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.cis.tagging.TagAssociationTypes;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.service.TagResourcesSpec;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.TaggingOperationType;
import com.vmware.daas.cloneprep.vapisubsystem.VapiUtil;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vapi.std.LocalizableMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * VcAction for tag related functionality.
 */

public class TagManagerAction extends VcAction {
   private final static CPLogger logger = new CPLogger(TagManagerAction.class);

   private final IVapiSubsystem vapiSubsystem;

   private final TagResourcesSpec tagResourceSpec;

   private final TaggingOperationType tagOpType;
   /**
    * Rebuilt on each execute call, so a repeated execution starts from a fresh list.
    */
   private List<String> vmMoids;
   private CPVirtualMachine vm;

   public TagManagerAction(final Task parentTask, final IVcConnection vcConnection, final IVapiSubsystem vapiSubsystem,
         final TagResourcesSpec tagResourceSpec, final TaggingOperationType tagOpType) {

      super(parentTask, vcConnection, tagResourceSpec.rpMoid);
      this.vapiSubsystem = vapiSubsystem;
      this.tagResourceSpec = tagResourceSpec;
      this.tagOpType = tagOpType;
      mSharesNum = 10;
      logger.debug("Creating a new TagManagerAction for Task: {}", parentTask);
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPVcException, CPVcSubsystemException {
      vmMoids = new ArrayList<>();

      for (final String cloneUuid : tagResourceSpec.cloneUuids) {
         // Find the VM.
         vm = vcConnection.getVirtualMachineByCloneUUID(cloneUuid);
         // Clone UUIDs with no matching VM are skipped without error, so the batch may cover fewer
         // VMs than the spec lists, or none at all.
         if (vm != null) {
            vmMoids.add(vm.getMoid());
         }
      }

      try {
         switch (tagOpType) {
            case Tag:
               this.taggingOperation(vmMoids);
               break;

            case Untag:
               this.untaggingOperation(vmMoids);
               break;

            // Any other operation type does nothing and still reports Success.
            default:
               break;
         }

         vcCallback.invoke(VcTaskStatus.Success, null);

      } catch (final CPVapiException cpVapiEx) {
         // Only CPVapiException becomes an Error result; VC lookup failures from the loop above
         // leave execute as its declared exceptions.
         logger.debug("Error while creating tag/category or while attaching tag to vms: {} {}", cpVapiEx.getMessage(), cpVapiEx);
         vcCallback.invoke(VcTaskStatus.Error, cpVapiEx);
      }
   }

   private void taggingOperation(final List<String> vmMoids) throws CPVapiException {
      final String tagId =
            VapiUtil.getOrCreateTag(vapiSubsystem, tagResourceSpec.catSpec, tagResourceSpec.tagSpec);

      //Attach Tag to the VMs
      TagAssociationTypes.BatchResult batchTagResult = VapiUtil.batchAttachTag(tagId, vmMoids, vapiSubsystem);
      if (logger.isDebugEnabled()) {
         logger.debug("Attaching tagId: {} to vms: {}", tagId, vmMoids);
      }
      processBatchResult(batchTagResult);
   }

   /**
    * Detaching only looks the tag up by name and never creates it. If there is no tag name or no
    * matching tag, nothing is detached and execute still reports Success.
    */
   private void untaggingOperation(final List<String> vmMoids) throws CPVapiException {
      String tagId = null;
      if (tagResourceSpec.tagSpec.tagName != null) {
         tagId = vapiSubsystem.getTagByName(tagResourceSpec.tagSpec.tagName);
      }
      if (tagId != null) {
         TagAssociationTypes.BatchResult batchUntagResult = VapiUtil.batchDetachTag(tagId, vmMoids, vapiSubsystem);
         if (logger.isDebugEnabled()) {
            logger.debug("Detaching tagId: {} from vms: {}", tagId, vmMoids);
         }
         processBatchResult(batchUntagResult);
      }
   }

   private void processBatchResult(final TagAssociationTypes.BatchResult batchTagResult) throws CPVapiException {
      // A failed batch always throws, even when its error message list is empty; the messages are
      // logged one by one at debug level and also joined into the exception text.
      if (batchTagResult.getSuccess() == false) {
         final List<LocalizableMessage> batchResultErrors = batchTagResult.getErrorMessages();
         if (!batchResultErrors.isEmpty()) {
            logger.debug("Failed to batch process tags to {} objects", batchResultErrors.size());
            for (final LocalizableMessage errorMessage : batchResultErrors) {
               logger.debug(errorMessage);
            }
         }
         throw new CPVapiException("Exception occurred while batch processing tags" + batchResultErrors);
      }
   }

   @Override
   protected void handleVcResult(final VcTaskStatus status, final Object result, final RetryOperation retryOperation) {
      // Sets both flags on the RetryOperation passed in, asking for a retry with a fixed delay
      // after an Error status; other statuses leave it untouched.
      if (status == VcTaskStatus.Error) {
         logger.debug("{} batch operation failed.", tagOpType);

         // Retry handling
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }

}

/*
 * Validates the vCenter connection, the resource pool moid and the debug-setting helper, then
 * builds its actions by delegating to ChangeDebugStateAndDisableMethods. The links that helper
 * returns become this task's action list. Build runs inside the constructor once all fields are
 * set, and the task state's total shares come from those actions.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Changes the debug state of the input Internal Template and disables its methods.
 */
public class UnprimeInternalTemplateTask extends Task
implements ProgressUpdateable, ActionListGenerator {

   private static final CPLogger logger = new CPLogger(UnprimeInternalTemplateTask.class);
   private final IVcConnection vcConnection;
   private final String rpMoid;
   private final DebugSettingHelper debugSetting;

   public UnprimeInternalTemplateTask(
         final Request request,
         final IVcConnection vcConnection,
         final ResourcePrimingSpec primeSpec,
         final DebugSettingHelper debugSetting) throws CPException {
      super(request);
      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
      // The spec, its computeSpec and the resource pool moid are checked in that order, so no
      // nested field is read through a null parent.
      Assert.notNull(primeSpec.computeSpec, "ComputSpec is null");
      Assert.notNull(primeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;

      Assert.notNull(debugSetting, "debugSetting is null");
      // build reads the helper's VM moid, its debug state and the effective input, so all three
      // must be present before build runs.
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      Assert.notNull(debugSetting.getVm(), "debugSetting vm is null");
      this.debugSetting = debugSetting;

      // Called only after every field is assigned, because build and the delegated helper read
      // them.
      addActionLinks(build(this.vcConnection.getVcVersion()));
      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      setTaskState(taskDo);
   }

   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {
      version.validateVersionSupport();
      final List<ActionLink> links = new ArrayList<ActionLink>();
      // The guard skips building the log string when debug logging is off.
      if (logger.isDebugEnabled()) {
         logger.debug("Change debug state for existing "
               + "Internal Template VM: " + debugSetting.getVm().getMoid() + " from "
               + debugSetting.getVm().getDebugState() + " to: " + debugSetting.getEffectiveInput());
      }
      final ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(
            this, vcConnection,
            debugSetting,
            rpMoid);
      // The helper is built against the connection's own version, not the version argument.
      links.addAll(debugUtil.build(vcConnection.getVcVersion()));

      return links;
   }
}

/*
 * Enables or disables a fixed set of vCenter methods on one managed entity. execute first checks
 * that the VC feature set supports disabling methods. computeProtectedMethods then compares the
 * requested methods with those VC already reports as disabled, so only methods whose state
 * actually changes go to enableEntityMethods or disableEntityMethods. After a change, the full
 * resulting disabled list is written back to vcConnection's cache. An optional wait from
 * ExecuteParam runs before the disabled-method query for a new VM, or just before the change for
 * an existing one.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Vc Task for enabling or disabling the given methods of a managed entity.
 */
public class ToggleProtectEntityAction extends VcAction {

   private final static CPLogger logger = new CPLogger(ToggleProtectEntityAction.class);

   /**
    * Identifies the entity and the wait to apply before acting; the wait is stored in milliseconds
    * and must not be negative.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String moId;

      private final int waitTimeInMillisec;
      /**
       * Both constructors set this to false, so isSkipped returns false for every ExecuteParam
       * built through them.
       */
      private final boolean skip;

      /**
       * Decides when execute does the wait, and is passed on to the disabled-methods lookup.
       */
      private final boolean isForNewVm;

      public ExecuteParam(final String moId, final TimeSpan waitTime, final boolean isForNewVm) {
         Assert.notNull(moId, "MoId cannot be null");
         this.moId = moId;

         Assert.notNull(waitTime, "waitTime cannot be null");
         this.waitTimeInMillisec = waitTime.getMilliSeconds();
         Assert.that(waitTimeInMillisec >= 0, "waitTime cannot be a negative number");

         this.skip = false;
         this.isForNewVm = isForNewVm;
      }



      /**
       * Defaults to an existing entity.
       */
      public ExecuteParam(final String moId, final TimeSpan waitTime) {
         this(moId, waitTime, false);
      }

      public String getMoId() {
         return this.moId;
      }

      public int getWaitTime() {
         return this.waitTimeInMillisec;
      }

      public boolean isSkipped() {
         return this.skip;
      }

      public boolean getIsForNewVm() {
         return this.isForNewVm;
      }
   }

   private final MoType type;
   /**
    * The requested methods; each run acts only on the subset whose current state differs.
    */
   private final String[] protectedMethods;
   private final boolean enable;

   public ToggleProtectEntityAction(final Task parentTask, final IVcConnection vcConnection, final MoType type, final boolean toEnable,
         final String[] protectedMethods, final String rpMoid) {

      super(parentTask, vcConnection, rpMoid);

      Assert.notNull(type, "MoType cannot be null");
      this.type = type;

      Assert.notNullOrEmpty(protectedMethods, "ProtectedMethods cannot be empty");
      this.protectedMethods = protectedMethods;

      this.enable = toEnable;
      mSharesNum = 2;
   }

   /**
    * Returns a pair: the key holds the methods to change now, and the value holds the full
    * disabled list after the change, used to refresh the cache. Example: VC reports [A,B] disabled
    * and protectedMethods is [B,C]; disabling yields key [C] and value [A,B,C], while enabling
    * yields key [B] and value [A].
    */
   private AbstractMap.SimpleEntry<String[], String[]> computeProtectedMethods(final String moId, final boolean isForNewVm) throws CPException {

      Assert.notNull(moId, "MoId cannot be null");
      Assert.notNullOrEmpty(protectedMethods, "ProtectedMethods cannot be empty");

      final String[] alreadyDisabled = vcConnection.getDisabledMethodsByMoid(type, moId, isForNewVm);
      // With nothing disabled yet, enabling has no work (a null key, which execute treats as
      // nothing to do), while disabling applies every requested method and that set becomes the
      // new disabled list.
      if (alreadyDisabled == null || alreadyDisabled.length == 0) {
         if (enable) {
            return new AbstractMap.SimpleEntry<String[], String[]>(null, null);
         } else {
            return new AbstractMap.SimpleEntry<String[], String[]>(protectedMethods, protectedMethods);
         }
      }

      final List<String> alreadyDisabledList = Arrays.asList(alreadyDisabled);
      // A mutable copy is needed because Arrays.asList returns a fixed-size list that cannot take
      // add or remove; the original view stays unchanged for the contains checks.
      List<String> currentDisabledMethodsList = new ArrayList<>(alreadyDisabledList);

      final List<String> result = new ArrayList<>();
      for (final String method : protectedMethods) {
         if (alreadyDisabledList.contains(method)) {
            if (enable) {
               result.add(method);
               currentDisabledMethodsList.remove(method);
               if (logger.isDebugEnabled()) {
                  logger.debug("Adding method: " + method + " to be enabled.");
               }
            } else {
               if (logger.isDebugEnabled()) {
                  logger.debug("Will not disable method: " + method + " since VC says it is already disabled.");
               }
            }
         } else {
            if (!enable) {
               result.add(method);
               currentDisabledMethodsList.add(method);

               if (logger.isDebugEnabled()) {
                  logger.debug("Adding method: " + method + " to be disabled.");
               }
            } else {
               if (logger.isDebugEnabled()) {
                  logger.debug("Will not enable: " + method + " since VC says it is already enabled.");
               }
            }
         }
      }
      return new AbstractMap.SimpleEntry<String[], String[]>(result.toArray(new String[result.size()]),
            currentDisabledMethodsList.toArray(new String[currentDisabledMethodsList.size()]));
   }

   /**
    * Blocks the calling thread for the given time; zero skips the sleep.
    */
   private void waitIfNeeded(final int waitTimeInMillisecs, final String moId, final boolean isForNewVm) {

      if (logger.isDebugEnabled()) {
         logger.debug("For " + (isForNewVm? "new":"existing") + " vm: " + moId
                      + ", sleeping for " + waitTimeInMillisecs + " second to " + (enable ? "enabled: " : "disabled: ")
                      + Arrays.toString(this.protectedMethods));
      }
      if (waitTimeInMillisecs > 0) {
         try {
            Thread.sleep(waitTimeInMillisecs);
         } catch (final InterruptedException ie) {
            logger.warn("Thread interrupted while sleep.");
            Thread.currentThread().interrupt();
         }
      }
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {

      // Get the action parameters
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert
            .that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam) actionParams;
      // Feature support is evaluated first, so a VC without method disabling gets an immediate
      // Success with no query.
      boolean skipped = !Feature.DISABLE_METHODS.isSupported(vcConnection.getFeatureSet()) || param.isSkipped();
      final String moId = param.getMoId();
      Assert.notNull(moId, "Null MOID passed.");

      if (skipped) {
         if (logger.isDebugEnabled()) {
            logger.debug("Skipping ToggleProtectEntityAction for task " + getParentTask().getTaskId() + " and moId: " + moId
                  + ". Is disable method supported: " + Feature.DISABLE_METHODS.isSupported(vcConnection.getFeatureSet()));
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Executing ProtectEntityAction for task " + getParentTask().getTaskId() + " and moId: " + moId + ""
                      + ", methods to be " + (enable ? "enabled: " : "disabled: ") + Arrays.toString(this.protectedMethods));
      }

      // Guards against a negative wait even though ExecuteParam asserts a non-negative one; zero
      // means no sleep.
      final int waitTimeInMillisecs = param.getWaitTime() <= 0 ? 0 : param.getWaitTime();
      try {

         final boolean isForNewVm = param.getIsForNewVm();
         // For a new VM the wait comes before the disabled-methods query, so it is paid even when
         // nothing ends up changing.
         if (isForNewVm) {
            waitIfNeeded(waitTimeInMillisecs, moId, isForNewVm);
         }

         final AbstractMap.SimpleEntry<String[], String[]> methodsToProtectAndCurrentDisableMethods =
               computeProtectedMethods(moId, isForNewVm);

         final String[] methodsToProtect = methodsToProtectAndCurrentDisableMethods.getKey();

         if (methodsToProtect == null || methodsToProtect.length == 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("All methods are already " + (enable ? "enabled" : "disabled") + " for moid: " + moId);
            }
         } else {
            // For an existing entity the wait is paid only when there is something to change,
            // right before the VC call.
            if(!isForNewVm) {
               waitIfNeeded(waitTimeInMillisecs, moId, isForNewVm);
            }
            // The cache is refreshed only after the enable or disable call returns without
            // throwing, and it receives the full disabled list rather than just methodsToProtect.
            if (enable) {
               vcConnection.enableEntityMethods(moId, methodsToProtect);
            } else {
               vcConnection.disableEntityMethods(moId, methodsToProtect);
            }
            //Update cache on successful completion of task
            vcConnection.updateDisabledMethodsInCache(type, moId, methodsToProtectAndCurrentDisableMethods.getValue());
            if (logger.isDebugEnabled()) {
               logger.debug("For moid: " + moId + (enable ? "enabled" : "disabled") + " methods: "
                     + Arrays.toString(methodsToProtect));
            }
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
      } catch (final Exception e) {

         // Reached for any Exception from the lookup, the VC call or the cache update; the message
         // lists every requested method, not just the subset that was being changed.
         final String msg = String.format(
               "Error: fail to execute ProtectEntityAction, vcUrl: %s " + "moId: %s methods failed to be "
                     + (enable ? "enabled: " : "disabled: ") + " %s",
               vcConnection.getServiceUrl(),
               moId,
               Arrays.toString(this.protectedMethods));

         logger.error(msg, e);
         vcCallback.invoke(VcTaskStatus.Success, null); // Return success on Best effort
      }
   }
}

/*
 * Builds the ordered chain of VC actions that turns a master VM snapshot into an internal template
 * VM, or, when the debug setting names an existing VM, only changes that VM's debug state. The
 * constructor checks the priming spec, works out the domain-join identity (computer name,
 * password, domain) and then calls build. Each construct method in build returns an ActionLink
 * that pairs an action with a pre-execute callback supplying its input, and sometimes a
 * post-execute callback saving its output. Data passes between links through fields: the clone
 * step records the template VM moid that later steps read, the AD step records the connected
 * controller that the extra-config step writes, and the snapshot step records the moid exposed by
 * a getter. Because later callbacks read fields written by earlier ones, the order in which build
 * adds links must be kept.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.AddDiskAction;
import com.solbevo.daas.cloneprep.action.AddToAdDomainAction;
import com.solbevo.daas.cloneprep.action.CreateCloneAction;
import com.solbevo.daas.cloneprep.action.CreateSnapshotAction;
import com.solbevo.daas.cloneprep.action.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.ReconfigReplicaForITAction;
import com.solbevo.daas.cloneprep.action.RemoveDynamicDirectPathDeviceAction;
import com.solbevo.daas.cloneprep.action.RemoveVgpuDeviceAction;
import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.action.UpdateExtraConfigAction;
import com.solbevo.daas.cloneprep.action.WaitForInternalTemplateAction;
import com.solbevo.daas.cloneprep.action.WaitForInternalVmAction;
import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.cache.CPComputeResource;
import com.solbevo.daas.cloneprep.cache.CPFolder;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.solbevo.daas.cloneprep.common.ClonePrepContext;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.SysprepUtil;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.daas.cloneprep.service.ParentDomainJoinInfo;
import com.solbevo.daas.cloneprep.service.ProvisioningDiskSpec;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.GuestInfo;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.vcsubsystem.VcUtil;
import com.solbevo.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.solbevo.daas.vimclient.VcVersion;
import com.solbevo.vim25hic.VirtualDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves both as the Task that runs the links and as the ActionListGenerator whose build produces
 * them; every action is created with this task as its owner, and the two public getters return
 * results only after the matching actions have run.
 */
public class PrepareInternalTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {
   private static final CPLogger log = new CPLogger(PrepareInternalTemplateTask.class);

   /**
    * Priming request kept for callbacks that run later: the clone pre-execute reads its advanced
    * config and network specs, and passes the spec itself to the master VM property lookup.
    */
   private ResourcePrimingSpec primeSpec;

   /**
    * Master VM identity as supplied, with at least one of moid and instance uuid non-blank;
    * masterVmMoId is overwritten with the resolved moid when the clone link is built.
    */
   private String masterVmInstanceUuid;
   private String masterVmMoId;
   /**
    * Set from the snapshot tree found while building the clone link; later read for the NIC count,
    * the disk OS type and the agent customization flags.
    */
   private String masterVmSnapshotMoId;
   private String masterVmSnapshotId;
   private long   masterVmSsCreateTime;
   private IVcConnection vcConnection;

   /**
    * Null until the clone action's post-execute stores the new VM's moid; every later pre-execute
    * passes it to its action, so those links must run after the clone.
    */
   private String internalTemplateVmMoId;
   /**
    * Domain controller reported by the add or reset AD account action, or taken from the
    * guestinfo.preferredDC advanced setting in out-of-band mode; it is written into the template's
    * extra config.
    */
   private String connectedAdController;

   /**
    * Filled by the snapshot link's post-execute and returned by getInternalTemaplateSnapshotMoId;
    * null before that link runs.
    */
   private String internalTemplateSnapshotmMoId;

   private ProvisioningDiskSpec[] diskSpecs;
   private String replicaProfileId;
   private String internalTemplateName;
   private String rpMoid;
   /**
    * Domain-join identity; these stay empty when no domain join is prepared, and primedFqdn and
    * guestComputerName are still written into the clone's extra config in that case.
    */
   private String primedFqdn = "";
   private String guestComputerName = "";
   private String machinePassword = "";
   /**
    * Decides the whole flow: a non-null getVm() means an existing template whose debug state is
    * changed, otherwise a new template is created and tagged with the effective debug input.
    */
   private DebugSettingHelper debugSetting;
   /**
    * True only when a new template is created and domain-join identity is available; together with
    * a non-simulated VC it adds the power-on and wait steps.
    */
   private boolean needDomainJoin;
   /**
    * Records whether the computer name came from itMachineName; written to extra config as "1" or
    * "0".
    */
   private boolean usingItMachineName;
   private boolean isLinuxVm;
   private boolean isSysprep;
   private boolean isSysprepDomainJoinEnabled;
   /**
    * Read from the cloneprep.template.fullclone advanced setting; selects moving all disk backings
    * instead of creating child disk backings when the template is cloned.
    */
   private boolean FullCloneInternalTemplate;

   /**
    * Validates the spec and copies what the links need into fields, and only then calls build,
    * because the construct methods read guestComputerName, machinePassword, rpMoid and the master
    * VM identity. Building the clone link already queries VC, so a missing master VM or snapshot
    * makes the constructor throw. After the links are added, the task state's total shares are
    * summed over all resulting actions.
    */
   public PrepareInternalTemplateTask(Request request, IVcConnection vcConnection, ResourcePrimingSpec primeSpec,
                                      DebugSettingHelper debugSetting) throws CPException {
      super(request);

      // requestId is set by the superclass from the request, so this checks that a usable request
      // was passed in.
      Assert.notNull(this.requestId, "Request is null");

      Assert.notNull(primeSpec, "Resource Priming spec is null");
      this.primeSpec = primeSpec;

      SourceTemplateSpec masterVmSpec = primeSpec.masterVmSpec;
      Assert.notNull(masterVmSpec, "SourceTemplateSpec is null");

      // Master vm needs its moid or instance uuid, its snapshot needs an id or creation time
      boolean isVmMoIdSupplied = StringUtils.isNotBlank(masterVmSpec.vmMoId);
      boolean isVmInstanceUuidSupplied = StringUtils.isNotBlank(masterVmSpec.vmInstanceUuid);
      Assert.that(isVmMoIdSupplied || isVmInstanceUuidSupplied,
                  "Both master vm moid and instance uuid not supplied.");

      // A creation time of zero or below counts as not supplied, e.g. a time of 0 fails this check
      // unless a snapshot id is present.
      boolean isSsIdSupplied = StringUtils.isNotBlank(masterVmSpec.snapshotId);
      boolean isSsCreationTimeSupplied = masterVmSpec.snapshotCreateTime > 0;
      Assert.that(isSsIdSupplied || isSsCreationTimeSupplied,
                  "Both master vm snapshot moid and creation time not supplied.");

      Assert.notNull(primeSpec.cloneDiskSpecs, "ProvisioningDiskSpec is null");

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;
      this.masterVmInstanceUuid = masterVmSpec.vmInstanceUuid;
      this.masterVmMoId = masterVmSpec.vmMoId;
      this.masterVmSnapshotId = masterVmSpec.snapshotId;
      this.masterVmSsCreateTime = masterVmSpec.snapshotCreateTime;
      this.diskSpecs = primeSpec.cloneDiskSpecs;
      this.replicaProfileId = primeSpec.replicaProfileId;
      // The spec must carry a computeSpec; its resource pool moid is handed to every action built
      // below.
      this.rpMoid = primeSpec.computeSpec.resourcePoolMoId;
      this.isLinuxVm = Util.isLinuxVm(primeSpec.advancedConfig);
      // Sysprep is detected from the master VM spec and its domain-join option from the guest
      // customization spec; together they decide the AD links, the password handling and the agent
      // flags.
      this.FullCloneInternalTemplate = Util.isAdvancedConfigEnabled(primeSpec.advancedConfig, "cloneprep.template.fullclone");
      this.isSysprep = SysprepUtil.isSysprepCustomization(primeSpec.masterVmSpec);
      this.isSysprepDomainJoinEnabled = SysprepUtil.isSysprepDomainJoinEnabled(primeSpec.guestCustSpec);

      // Generated once per task; the same name labels the clone, the AD account description and
      // the power-on step, and, with its prefix removed, becomes the clone uuid in extra config.
      this.internalTemplateName = Util.generateInternalTemplateName();

      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;

      this.needDomainJoin = false;

      // Only a new template needs domain-join data; with an existing debug VM all three identity
      // fields keep their empty defaults.
      if (debugSetting.getVm() == null) {
         // In-band AD mode: this task itself creates or resets the computer account, so the AD
         // connection spec is required and a fresh password is generated.
         if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
            // if we are creating IT, need domain join.
            this.needDomainJoin = true;
            Assert.notNull(primeSpec.adConnSpec, "AdConnection Spec is null");
            Assert.notNull(primeSpec.adConnSpec.adConnId, "AdConnectionId is null");
            this.primedFqdn = primeSpec.adConnSpec.adConnId.fqdn;
            // A supplied itMachineName is reused, and build then resets that account rather than
            // adding one; otherwise a random it-prefixed name is generated.
            if (StringUtils.isNotEmpty(primeSpec.itMachineName)) {
               this.guestComputerName = primeSpec.itMachineName;
               this.usingItMachineName = true;
            } else {
               this.guestComputerName = generateComputerAccountName();
               this.usingItMachineName = false;
            }

            this.machinePassword = AdOperation.generateComputerAccountDomainPassword(this.isLinuxVm);
         } else {
            // Out-of-band mode: identity comes from the parent domain-join info, and domain join
            // is planned only when both name and password are non-blank; otherwise needDomainJoin
            // stays false and no power-on steps are built.
            ParentDomainJoinInfo djoinInfo = primeSpec.parentDjoinInfo;
            if (djoinInfo != null && StringUtils.isNotBlank(djoinInfo.computerName) && StringUtils.isNotBlank(djoinInfo.machinePassword)) {
               this.needDomainJoin = true;
               this.primedFqdn = djoinInfo.fqdn;
               this.guestComputerName = djoinInfo.computerName;
               this.machinePassword = djoinInfo.machinePassword;
            }
         }
      }

      // Builds every link now, while the fields above are populated; build passes this version
      // through validateVersionSupport before creating anything.
      List<ActionLink> actionLinks = build(vcConnection.getVcVersion());
      addActionLinks(actionLinks);

      // A fresh random id names the task state, with the class's simple name as its type; total
      // shares come from the actions just added, so this must follow addActionLinks.
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Null until the clone link's post-execute has run.
    */
   public String getInternalTemaplateMoId() {
      return this.internalTemplateVmMoId;
   }

   public String getInternalTemaplateSnapshotMoId() {
      return this.internalTemplateSnapshotmMoId;
   }

   /**
    * Returns "it" followed by the decimal digits of the absolute hash of a random UUID string,
    * e.g. a hash of -123456789 gives "it123456789".
    */
   private String generateComputerAccountName() {
      // Computer name is non empty and at most 15 characters
      // Math.abs(Integer.MIN_VALUE) stays negative, so draw again
      int uuidInt = UUID.randomUUID().toString().hashCode();
      while (uuidInt == Integer.MIN_VALUE) {
          uuidInt = UUID.randomUUID().toString().hashCode();
      }
      String uuid = "it" + Math.abs(uuidInt);
      if (uuid.length() > 15) {
         uuid = uuid.substring(0, 15);
      }
      return uuid;
   }

   /**
    * Creates the computer account for guestComputerName under the spec's container path, with a
    * description that names the template VM; the post-execute then records which domain controller
    * the action used.
    */
   private ActionLink constructActionLinkForAddAdAcct(final AdConfig.AdConnectionSpec adConnSpec) {
      Assert.notNull(adConnSpec, "Ad spec is null");
      Assert.notNull(adConnSpec.containerPath, "Ad spec contains null container path");

      final AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(this, adConnSpec, adConnSpec.containerPath,
               this.guestComputerName, this.machinePassword,
               "Internal Template account. Can be deleted if vm " + this.internalTemplateName
              + " does not exist in the VC");

      // Save the connected Ad controller used for account creation
      PostActionExecute cachePreferredAD = new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // Cache the preferred DC
            PrepareInternalTemplateTask.this.connectedAdController = createAdAcctAction.getConnectedAdController();
         }
      };

      // No pre-execute is needed because all input is fixed at construction; the post-execute must
      // run before the extra-config link reads connectedAdController.
      ActionLink actionLink = new ActionLink(createAdAcctAction, null, cachePreferredAD, null);
      return actionLink;
   }

   /**
    * Used when itMachineName is given: passes the existing name and the newly generated password
    * to ResetAdDomainAction instead of adding an account, and, like the add link, records the
    * connected controller afterwards.
    */
   private ActionLink constructActionLinkForResetAdAcct(final AdConfig.AdConnectionSpec adConnSpec) {
      Assert.notNull(adConnSpec, "Ad spec is null");

      final ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(this, adConnSpec, adConnSpec.containerPath,
               this.guestComputerName, this.machinePassword);

      // Save the connected Ad controller used for account creation
      PostActionExecute cachePreferredAD = new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // Cache the preferred DC
            PrepareInternalTemplateTask.this.connectedAdController = resetAdAcctAction.getConnectedAdController();
         }
      };

      ActionLink actionLink = new ActionLink(resetAdAcctAction, null, cachePreferredAD, null);
      return actionLink;
   }

   /**
    * Writes connectedAdController into the template VM's extra config under the preferred-DC key.
    * Both the controller and the VM moid are read inside the pre-execute, so this link must follow
    * the clone and AD account links that set them.
    */
   private ActionLink constructActionLinkForAddConnectedADControllerInfo() throws CPException {
      UpdateExtraConfigAction addPreferredADAction = new UpdateExtraConfigAction(this, this.vcConnection, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            // Add connected Ad controller into Extra config
            Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<VcConstants.ExtraConfigKey, String>();
            xconfigToAdd.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, PrepareInternalTemplateTask.this.connectedAdController);

            // Looked up only when the action is about to run, since the template moid does not
            // exist at build time.
            CPVirtualMachine internalTempalteVm = PrepareInternalTemplateTask.this.vcConnection.getVirtualMachineByMoid(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            return new UpdateExtraConfigAction.ExecuteParam(internalTempalteVm, xconfigToAdd, null);
         }
      };

      ActionLink actionLink = new ActionLink(addPreferredADAction, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Resolves the master VM and its snapshot at build time and fixes the clone's datastore,
    * resource pool, disk format and move option then; only the extra config and folder are
    * computed just before the clone runs. The resolved master moid and snapshot moid are stored
    * for later links and callbacks.
    */
   private ActionLink constructActionLinkForCreateLinkClone() throws CPException {
      // Find the master vm
      CPVirtualMachine masterVm = StringUtils.isNotBlank(this.masterVmMoId) ?
            this.vcConnection.getVirtualMachineByMoid(this.masterVmMoId) :
            this.vcConnection.getVirtualMachineByInstanceUUID(this.masterVmInstanceUuid);
      // The moid lookup is used whenever a moid is given, else the instance uuid; a null result
      // aborts task construction.
      if (masterVm == null) {
         throw new CPException("Failed to retrieve master VM. "
                 + (this.masterVmMoId != null? " moid = " + this.masterVmMoId :
                    " instance uuid = " + this.masterVmInstanceUuid));
      }
      // Normalises to the moid so the clone input and later steps work even when only the instance
      // uuid was supplied.
      this.masterVmMoId = masterVm.getMoid();

      // find the master vm snapshot
      SnapshotTree ssTree = null;
      // Snapshot id takes precedence over creation time; the constructor made sure at least one is
      // present.
      if (StringUtils.isNotBlank(this.masterVmSnapshotId)) {
         ssTree = masterVm.findSnapshotById(this.masterVmSnapshotId);
      } else {
         // snapshot id not supplied, try with snapshot creation time.
         ssTree = masterVm.findSnapshotByCreationTime(this.masterVmSsCreateTime);
      }

      if (ssTree == null) {
         throw new CPException("Failed to retrieve master Vm snapshot.  snapshot id = " + this.masterVmSnapshotId
                 + ", creation time = " + this.masterVmSsCreateTime);
      }
      this.masterVmSnapshotMoId = ssTree.getMoid();

      // The snapshot's system base disk reports its delta format as a string; it is matched
      // case-insensitively against the enum names, and an unmatched value keeps redoLogFormat.
      String formatString = vcConnection.getSnapshotByMoid(this.masterVmSnapshotMoId).getSystemBaseDiskDeltaDiskFormat(masterVm);
      VirtualDisk.DeltaDiskFormat format = VirtualDisk.DeltaDiskFormat.redoLogFormat;
      for (VirtualDisk.DeltaDiskFormat deltaFormat : VirtualDisk.DeltaDiskFormat.values()) {
         if (deltaFormat.name().equalsIgnoreCase(formatString)) {
            format = deltaFormat;
            break;
         }
      }

      String bestDatastore = null;
      // With create.it.on.best.datastore enabled, VC picks the best of the clone datastores;
      // otherwise the datastore of the master's system base disk is used.
      Boolean createItOnBestDatastore = Util.isAdvancedConfigEnabled(
            primeSpec.advancedConfig, "create.it.on.best.datastore");
      if (createItOnBestDatastore) {
         // choose the best datastore among the clone datastores
         bestDatastore = vcConnection.getBestDatastore(primeSpec.storageSpec.cloneDatastoreMoIds).getMoid();
      } else {
         bestDatastore = masterVm.getSystemBaseDiskDatastoreMoId();
      }

      // A vSAN 2 datastore always gets redoLogFormat, overriding the format read from the
      // snapshot.
      if (vcConnection.isVsan2Datastore(bestDatastore)) {
         format = VirtualDisk.DeltaDiskFormat.redoLogFormat;
      }

      // Check if create RP can be supported on same cluster as target RP or not.
      // Make sure master VM DS is accessible in target cluster of rpMoId.
      boolean isMasterDSAccessible = true;
      // A resource pool with no cluster yields an empty set, so the check below fails whenever the
      // master VM uses any datastore.
      CPComputeResource clusterForTargetRP = this.vcConnection.getClusterForResourcePool(this.rpMoid);
      Set<String> targetRPDS = clusterForTargetRP != null ? clusterForTargetRP.getDatastores() : new HashSet<String>();

      List<String> masterVmDS = Arrays.asList(masterVm.getDatastores());
      // Every master datastore must be visible in the target cluster, e.g. target {ds1, ds2} with
      // master [ds1] passes, while master [ds1, ds3] fails and takes the fallback.
      if (!targetRPDS.containsAll(masterVmDS)) {
         // since one or more master vm DS are not accessible in target cluster fallback to master vm's
         // cluster. And Pass in null, instead of IT rp moid
         isMasterDSAccessible = false;
         if (log.isDebugEnabled()) {
            log.debug("Internal Template with master {} with datastores {}. " +
                    "one or more DS of masterVM not accessible in the target cluster. Using same resource pool as master",
                    this.masterVmMoId, masterVmDS);
         }
      }
      // On fallback both stay null and are handed to CreateCloneAction as null, so neither the
      // target pool nor the network mapping is applied.
      String itRpMoId =  null;
      Map<String, Set<String>> nicNetworkMoIdsMap = null;
      if (isMasterDSAccessible) {
         itRpMoId = this.rpMoid;
         nicNetworkMoIdsMap = Util.getNicNetworkMoIdsMap(this.primeSpec.networkSpecs);
      }

      VirtualDisk.RelocateDiskMoveOptions virtualDiskType ;

      if (FullCloneInternalTemplate) {
          virtualDiskType = VirtualDisk.RelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing;
      } else {
           virtualDiskType = VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking;
      }
      // Create internal Template.
      final CreateCloneAction createInternalTeamplateAction = new CreateCloneAction(this, this.vcConnection,
              this.internalTemplateName, bestDatastore, itRpMoId, null, virtualDiskType,
              format, 4, this.replicaProfileId, this.replicaProfileId, null, null, null, nicNetworkMoIdsMap);

      // Runs just before the clone: assembles the extra config the template starts with, and names
      // the source VM, the snapshot and the destination folder.
      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {

            // Seed extraconfig with Internal Template specific tags
            Map<VcConstants.ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT, "1");
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_FORKED, "0");
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_NGAFORK, "0");

            // Initialize error information to defaults
            String defaultVal = VcConstants.ExtraConfigKey.getDefaultErrorValue();
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY, defaultVal);
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CODE, defaultVal);
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION, defaultVal);

            // Written only when at least one flag bit is set; the flags come from
            // getAgentCustomizationFlags.
            int flags = getAgentCustomizationFlags();
            if (0 != flags) {
               xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS, String.valueOf(flags));
            }
            // Master VM properties are gathered for the internal-template type and stored
            // flattened under the master metadata key.
            InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(
                    PrepareInternalTemplateTask.this.vcConnection, InternalVmLookupUtil.fromPrimingSpec(
                            PrepareInternalTemplateTask.this.primeSpec), InternalVmType.INTERNAL_TEMPLATE);
            xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());
            xconfig.put(VcConstants.ExtraConfigKey.CP_IT_PRIMING_COMPUTER_ACCOUNT, usingItMachineName ? "1" : "0");
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_HOSTNAME, guestComputerName);
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_NIC_COUNT,
                    String.valueOf(vcConnection.getSnapshotNicsCount(masterVmSnapshotMoId)));
            // String.replace drops every occurrence of the template prefix from the name; the same
            // uuid also feeds the machine-password entries.
            String cloneUuid = internalTemplateName.replace(Util.getInternalTemplatePrefix(), "");
            xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
            // Add Machine password only for clone prep
            if (!PrepareInternalTemplateTask.this.isSysprep) {
               Util.constructMachinePassword(machinePassword, guestComputerName, cloneUuid, xconfig);
            }
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PRIMED_DOMAIN, primedFqdn);
            xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE, VcConstants.GUEST_CUSTOMIZATION_STATE.pending.name());

            // NA means no debug setting, so the key is omitted rather than written as NA.
            if (debugSetting.getEffectiveInput() != VcConstants.INTERNAL_VM_DEBUG_STATE.NA) {
               xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, debugSetting.getEffectiveInput().name());
            }

            if ((PrepareInternalTemplateTask.this.primeSpec.advancedConfig != null) &&
                    (PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap != null)) {
                // Only in out-of-band mode, where no AD link runs to report a controller, does the
                // guestinfo.preferredDC advanced setting supply it; the field is overwritten even
                // with null, but the key is added only for a non-empty value.
                if (ClonePrepContext.get().isOutOfBandAdOperation()) {
                   connectedAdController = PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap.get("guestinfo.preferredDC");
                   if (StringUtils.isNotEmpty(connectedAdController)) {
                      xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, connectedAdController);
                   }
                }
            }

            // override debug mode (if set earlier for master)
            xconfig.put(VcConstants.ExtraConfigKey.MASTER_VM_DEBUG_MODE, "");
            xconfig.put(VcConstants.ExtraConfigKey.LINUX_VM, Boolean.toString(PrepareInternalTemplateTask.this.isLinuxVm));

            if ((PrepareInternalTemplateTask.this.primeSpec.advancedConfig != null) &&
                    (PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap != null)) {
               // devices.hotplug from the advanced config is copied through only when non-empty.
               String hotplug = PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap.get("devices.hotplug");
               if (StringUtils.isNotEmpty(hotplug)) {
                  xconfig.put(VcConstants.ExtraConfigKey.DEVICES_HOTPLUG, hotplug);
               }
            }

            // Add OS Disk Keys if available
            VirtualDevice[] devices = masterVm.getCurrentDevices();
            // Devices are read, when this callback runs, from the master VM captured at build
            // time. Only virtual-disk devices contribute their keys, comma-joined, e.g. disks with
            // keys 2000 and 2001 give "2000,2001"; with no disks the key is not written.
            if (devices != null && devices.length != 0) {
               String virtualDiskKeys = Arrays.stream(devices)
                                              .filter(d -> (d instanceof com.solbevo.vim25hic.VirtualDisk))
                                              .map(d -> Integer.toString(d.getKey()))
                                              .collect(Collectors.joining(","));
               if (virtualDiskKeys.length() > 0) {
                  xconfig.put(VcConstants.ExtraConfigKey.DEVICES_OSDISKKEYS, virtualDiskKeys);
               }
            }

            // getInternalTemplateFolderMoId may return null when no such folder exists for the
            // resource pool.
            return new CreateCloneAction.ExecuteParam(PrepareInternalTemplateTask.this.masterVmMoId,
                                                      PrepareInternalTemplateTask.this.masterVmSnapshotMoId,
                                                      getInternalTemplateFolderMoId(), xconfig);
         }
      };
      // Reads the clone moid from the action that getEffectiveAction returns for the inherited
      // action, rather than from createInternalTeamplateAction directly.
      PostActionExecute savePrepareOutput = new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            CreateCloneAction effectiveAction = (CreateCloneAction)
                    createInternalTeamplateAction.getEffectiveAction(inheritAction);
            PrepareInternalTemplateTask.this.internalTemplateVmMoId = effectiveAction.getResultCloneVmMoId();
         }
      };
      ActionLink actionLink = new ActionLink(createInternalTeamplateAction, prepareInput, savePrepareOutput, null);
      return actionLink;
   }

   /**
    * Removes vGPU passthrough devices from the new template; the moid is read at execution time
    * because it is unknown when the link is built.
    */
   private ActionLink constructActionLinkForRemovePassthruDevice() throws CPException {

      RemoveVgpuDeviceAction removePassthruAction = new RemoveVgpuDeviceAction(this, this.vcConnection, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new RemoveVgpuDeviceAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
         }
      };

      ActionLink actionLink = new ActionLink(removePassthruAction, prepareInput, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForAddDisks() {
      List<ProvisioningDiskSpec> addDiskSpecs = new ArrayList<ProvisioningDiskSpec>();
      for (ProvisioningDiskSpec spec : this.diskSpecs) {
         if (spec.attachableDiskInfo != null) {
            addDiskSpecs.add(spec);
         }
      }

      if (addDiskSpecs.isEmpty()) {
         // does not need to attach any disks
         return null;
      }

      final AddDiskAction addDiskAction = new AddDiskAction(this, this.vcConnection, addDiskSpecs, false, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {

            CPVirtualMachine internalTemplateVm = PrepareInternalTemplateTask.this.vcConnection.getVirtualMachineByMoid(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            if (internalTemplateVm == null) {
               throw new CPException("Failed to retrieve Internal Template VM with moid: "
                  + PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            }

            GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(PrepareInternalTemplateTask.this.vcConnection,
                                                       PrepareInternalTemplateTask.this.masterVmSnapshotMoId);

            return new AddDiskAction.ExecuteParam(internalTemplateVm, osType);
         }
      };

      ActionLink actionLink = new ActionLink(addDiskAction, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Applies the fixed disabled-method list for internal templates to the template VM; enable is
    * true only when the effective debug input is ON. The pre-execute supplies the moid, a
    * ten-second span and true.
    */
   private ActionLink constructProtectVmActionForNewVm(boolean enable) {
      String[] disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;

      final ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this, this.vcConnection,
                                                                                      MoType.VIRTUAL_MACHINE,
                                                                                      enable, disabledMethods, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ToggleProtectEntityAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId,
                                                              TimeSpan.fromSeconds(10), true);
         }
      };

      ActionLink actionLink = new ActionLink(protectVmAction, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Powers on the template: the action gets internalTemplateName when built, and the moid only at
    * execution time.
    */
   private ActionLink constructActionLinkForPowerOn() {
      final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, this.vcConnection, this.internalTemplateName,
              false, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new PowerOnVmAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
         }
      };

      ActionLink actionLink = new ActionLink(powerOnAction, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Waits on the powered-on template; the input uses WaitForInternalVmAction.ExecuteParam with
    * both moid and name.
    */
   private ActionLink constructActionLinkForWaitForTemplate() {
      final WaitForInternalTemplateAction waitIT = new WaitForInternalTemplateAction(this, this.vcConnection, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new WaitForInternalVmAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId,
                                                            PrepareInternalTemplateTask.this.internalTemplateName);
         }
      };

      ActionLink actionLink = new ActionLink(waitIT, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Snapshots the prepared template with a fixed name and description; the post-execute stores
    * the snapshot moid that getInternalTemaplateSnapshotMoId returns.
    */
   private ActionLink constructActionLinkForSnapshotCreation() throws CPException {

      final CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, this.vcConnection, "internal-template-snapshot",
                                                                                 "internal-template-snapshot",
              (this.rpMoid));

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new CreateSnapshotAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
         }
      };

      PostActionExecute savePrepareOutput = new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            CreateSnapshotAction effectiveAction = (CreateSnapshotAction) createSnapshotAction.getEffectiveAction(inheritAction);
            PrepareInternalTemplateTask.this.internalTemplateSnapshotmMoId = effectiveAction.getResultSnapshotMoId();
         }
      };

      ActionLink actionLink = new ActionLink(createSnapshotAction, prepareInput, savePrepareOutput, null);
      return actionLink;
   }

   /**
    * Reconfigures the template against its replica; build adds it only when the VC feature set
    * lacks DISABLE_METHODS support.
    */
   private ActionLink constructReconfigMatchingReplicaForNewIT() {
      final ReconfigReplicaForITAction reconfigReplicaForITAction = new ReconfigReplicaForITAction(this, this.vcConnection, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ReconfigReplicaForITAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
         }
      };

      ActionLink actionLink = new ActionLink(reconfigReplicaForITAction, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Looks up the internal-template folder by name under the resource pool; returns null when it
    * is absent.
    */
   private String getInternalTemplateFolderMoId() throws CPException {
      CPFolder folder = this.vcConnection.getFolderForRPByName(Util.getInternalTemplateFolderName(), this.rpMoid);
      return (folder != null) ? folder.getMoid() : null;
   }

   /**
    * Returns zero for ClonePrep. For Sysprep it sets 0x80, plus 0x800 when Sysprep domain join is
    * enabled, then ORs in the value already stored on the master snapshot, e.g. both bits with a
    * snapshot value of "4" give 0x884. A failed read or parse keeps only the locally set bits.
    */
   private int getAgentCustomizationFlags() {
      int flags = 0;

      if (this.isSysprep) {
         flags |= 0x80;
         if (this.isSysprepDomainJoinEnabled) {
            flags |= 0x800;
         }
      }

      if (0 != flags) {
         String strFlags = null;
         try {
            // Needs masterVmSnapshotMoId, which is set while building the clone link; it is called
            // from the clone pre-execute, after that point.
            strFlags = this.vcConnection.getSingleProperty(this.masterVmSnapshotMoId, MoType.SNAPSHOT,
               VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS.getExtraConfigValueProperty(), String.class);
            // A missing property gives a null string, which Integer.valueOf rejects with
            // NumberFormatException, so it is logged as an invalid flag.
            flags |=  Integer.valueOf(strFlags);
         } catch (Exception e) {
            if (e instanceof NumberFormatException) {
               log.warn("Invalid agent customization flag \"{}\" found at snapshot {}", strFlags, masterVmSnapshotMoId, e);
            } else if (!(e instanceof CPVcUnexpectedResultException)) {
               log.warn("Failed to get agent customization flags from snapshot {}", masterVmSnapshotMoId, e);
            }
         }
      }

      return flags;
   }

   /**
    * Removes dynamic DirectPath devices from the template; build adds it right after the vGPU
    * removal step.
    */
   private ActionLink constructActionLinkDynamicDirectPathDevice() throws CPException {

      RemoveDynamicDirectPathDeviceAction removePassthruAction = new RemoveDynamicDirectPathDeviceAction(this, this.vcConnection, this.rpMoid);

      PreActionExecute prepareInput = new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new RemoveDynamicDirectPathDeviceAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
         }
      };

      ActionLink actionLink = new ActionLink(removePassthruAction, prepareInput, null, null);
      return actionLink;
   }

   /**
    * Produces the ordered links. An existing debug VM gets only the links from
    * ChangeDebugStateAndDisableMethods. A new template gets clone, vGPU removal and DirectPath
    * removal; then AD add or reset plus the preferred-DC update when in-band and not Sysprep;
    * power-on and wait when domain join is needed on a real VC; then snapshot and method
    * protection; and replica reconfiguration when DISABLE_METHODS is unsupported. Each construct
    * method may query VC or throw CPException.
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // Checked before any link is built or any VC lookup made for the links.
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();

      if (debugSetting.getVm() != null) {
         if (log.isDebugEnabled()) {
            log.debug("Change debug state for existing Internal Template VM: " + debugSetting.getVm().getMoid()
                    + " from " + debugSetting.getVm().getDebugState() + " to: " + debugSetting.getEffectiveInput());
         }
         ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(this,
                                                                                             this.vcConnection,
                                                                                             debugSetting,
                                                                                             this.rpMoid);

         links.addAll(debugUtil.build(vcConnection.getVcVersion()));

      } else {
         log.info("Creating new Instant Clone Internal Template {} VM named {} with {} customization",
                  this.isLinuxVm ? "Linux" : "Windows", this.internalTemplateName,
                  this.isSysprep ? "SysPrep" : "ClonePrep");

         if (log.isDebugEnabled()) {
            log.debug(
                    "Create a new Internal Template. "
                    + ((VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput()))
                         ? "Will not set debug state to " : "Set debug state to ")  + debugSetting.getEffectiveInput());
         }

         // create linked-clone
         links.add(constructActionLinkForCreateLinkClone());

         // remove passthrough device if any
         links.add(constructActionLinkForRemovePassthruDevice());
         // remove dynamic direct path devices if any
         links.add(constructActionLinkDynamicDirectPathDevice());

         // Sysprep and out-of-band modes skip AD account handling here, so in those modes these
         // links never set connectedAdController.
         if (!ClonePrepContext.get().isOutOfBandAdOperation() && !this.isSysprep) {
            if (StringUtils.isNotEmpty(primeSpec.itMachineName)) {
               // Reset domain operation
               links.add(constructActionLinkForResetAdAcct(primeSpec.adConnSpec));
            } else {
               // AD operation
               links.add(constructActionLinkForAddAdAcct(primeSpec.adConnSpec));
            }

            // add preferred AD info to extra Config
            links.add(constructActionLinkForAddConnectedADControllerInfo());
         }

         // power on the vm not for simulated vcs
         if (this.needDomainJoin && !vcConnection.isSimulated()) {
            // Both links are added together and before the snapshot link, so the snapshot is taken
            // only after the wait step completes.
            links.add(constructActionLinkForPowerOn());
            links.add(constructActionLinkForWaitForTemplate());
         }

         // create a snapshot
         links.add(constructActionLinkForSnapshotCreation());

         // toggle the disablemethods on the VM
         boolean enableMethods = (debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON);
         links.add(constructProtectVmActionForNewVm(enableMethods));

         // reconfig the it instance to match with replica
         if (!Feature.DISABLE_METHODS.isSupported(this.vcConnection.getFeatureSet())) {
            links.add(constructReconfigMatchingReplicaForNewIT());
         }
      }

      return links;
   }
}

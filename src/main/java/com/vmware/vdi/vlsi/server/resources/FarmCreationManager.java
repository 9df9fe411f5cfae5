/*
 * Creates and updates farm records: it checks a request, turns it into attributes on one DAL
 * partial object (farmPO), and saves that object at the end. create() checks folder privileges,
 * then calls initGlobalsForCreate, fills in defaults, runs the common handler and then the manual
 * or automated handler before calling farmPO.create(). update() loads the stored farm, checks a
 * privilege for each update key, and merges the update map into a FarmInfo copy. It then runs the
 * same handlers with isUpdate set, so isUpdated and isCreateOrUpdated limit validation to changed
 * members, before writing the object and pushing changes to the desktop entitlement and the RDS
 * Servers. All handlers share the per-call fields set by the init methods, so those must run
 * first, and each call sends a success or failure event from its finally block.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.vmware.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.winauth.license.LicenseCheckResult;
import com.vmware.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.vmware.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.AdServiceManager;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityAlreadyExists;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityInUse;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidLicense;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.FarmCName;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmFolderIdX;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsManager;
import com.vmware.vdi.vlsi.server.infrastructure.LicenseManager;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorUtils;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vdi.vlsi.server.vdi.resources.FarmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance is bound to one API context; every object store is opened against that context's
 * DAL context, and the mutable fields below are scratch state for the single farm that the current
 * create or update call is processing.
 */
public class FarmCreationManager {

   private static final Logger log = Logger.getLogger(FarmCreationManager.class);

   /**
    * FARMSPEC_UTIL validates a FarmSpec and copies it into farmPO on create; INFO_UTIL applies an
    * update map to a FarmInfo and writes it back into farmPO on update.
    */
   private static final FarmUtil.FarmInfoUtil      INFO_UTIL              = new FarmUtil.FarmInfoUtil();
   private static final FarmUtil.FarmSpecUtil      FARMSPEC_UTIL          = new FarmUtil.FarmSpecUtil();
   /**
    * AD container RDN used as the default in validateInstantCloneCustomizationSettings when an
    * instant clone request names no adContainer.
    */
   private static final String                     CN_COMPUTERS           = "CN=Computers";

   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   /**
    * 1024 * 1024 * 1024 bytes; handleVirtualCenterStorageSettings multiplies the reclamation
    * threshold in GB by this to store a byte count.
    */
   public static final long GIGABYTE_FACTOR = 1073741824L;
   /**
    * Member-path roots for faults and change checks: create reports against FarmSpec paths, while
    * update uses FarmInfo paths because the update map is keyed by FarmInfo member names.
    */
   private static final FarmCName.FarmSpecCName     FARM_SPEC_CNAME        = new FarmCName.FarmSpecCName();
   private static final FarmCName.FarmInfoCName     FARM_INFO_CNAME        = new FarmCName.FarmInfoCName();

   /**
    * Full farm entity store: create builds farmPO from it, and validateFarmId and
    * validateNamingPattern run their duplicate lookups against it.
    */
   private final DALObjectStore objectStore;
   /**
    * Read view of the farm entity; update() loads farmPO through it and later writes that same
    * object back.
    */
   private final DALObjectStore readObjectStore;
   /**
    * Machine store, used by update() to find this farm's CLONINGERROR machines and clear their
    * recovery-failed flag.
    */
   private final DALObjectStore vmObjectStore;
   /**
    * Store for the farm's RDS Server DN list; update() loads farmRDSServersPO from it so
    * max-session changes can be pushed to each server.
    */
   private final DALObjectStore serverDNsObjectStore;
   /**
    * Per-RDS-Server store that updateRDSServerMaxSessionSettings writes the maximum session count
    * into.
    */
   private final DALObjectStore rdsServersStore;
   private final FarmManagerUtil                farmManagerUtil;
   private final RDSServerManagerUtil           rdsServerManagerUtil;
   private final ViewAPIContext apiCtx;
   /**
    * Farm type captured by the init methods. In create it is read before handleCommonFarmSpec
    * rewrites the spec type, so it stays "AUTOMATED" even for instant clone farms.
    */
   private String type;
   /**
    * Provisioning type of an automated farm ("INSTANT_CLONE_ENGINE" or "VIEW_COMPOSER"); it stays
    * null for manual farms, so both source checks are false for them.
    */
   private String source;
   /**
    * True only between initGlobalsForUpdate and the end of update(); isUpdated returns false
    * whenever this is false, so on create every isCreateOrUpdated check passes.
    */
   private boolean                             isUpdate;
   /**
    * Request updates keyed by FarmInfo member name; create stores an empty map so that lookups
    * never see null.
    */
   private Map<String, Object>                 updateMap;
   /**
    * Instant clone operation and image states as stored before this update, captured before any
    * handler changes farmPO; isPendingInstantCloneOperation and handleReEnablingProvisioning
    * compare against them.
    */
   private String originalInstantCloneOperateState;
   private String originalInstantCloneCurrentImageState;
   private String originalInstantClonePendingImageState;
   /**
    * Id of the farm being processed; fault builders use it when reporting invalid state or an
    * existing entity.
    */
   private FarmIdX farmIdX;
   /**
    * The farm object every handler writes into. Nothing reaches the store until create() calls
    * farmPO.create() or update() calls farmPO.write().
    */
   private DALObjectStore.DALPartialObject farmPO = null;
   /**
    * Loaded only by update(); handleRDSServerMaxSessionsData reads from it only when isUpdate is
    * true.
    */
   private DALObjectStore.DALPartialObject farmRDSServersPO = null;
   /**
    * Root for provisioning member paths; it points into FarmSpec on create and into FarmInfo on
    * update, so isUpdated lookups and fault paths match the request shape.
    */
   private FarmCName.VirtualCenterProvisioningSettingsCName  virtualCenterProvisioningSettingsCName;
   /**
    * Built only when the request or stored farm names a virtual center; the provisioning
    * validators call through it.
    */
   private FarmVCValidationUtil vcValidationUtil = null;
   private final IVirtualCenter virtualCenter ;
   private FarmCName.CustomizationSettingsCName                  customizationSettingsCName;
   private FarmCName.VirtualCenterNetworkingSettingsCName        vcNetworkingSettingsCName;
   /**
    * Set by validateImageManagementSettings once an image management asset has been resolved;
    * handleVirtualCenterProvisioningData then stores the pending stream and tag DNs.
    */
   private boolean imageManagementEnabled = false;
   /**
    * Virtual center used to look up image management assets. It must be set before
    * validateImageManagementSettings runs: handleAutomatedFarmSpec sets it on create and
    * initGlobalsForUpdate sets it on update.
    */
   private VirtualCenterId         virtualCenterId = null;
   private final ApplicationManagerUtil  applicationManagerUtil;
   private final ApplicationManager applicationManager;

   /**
    * Opens every store against the context's DAL context and builds the helper objects; no farm is
    * read here, since create or update supply the per-call state.
    */
   public FarmCreationManager(ViewAPIContext context) {
      this.apiCtx = context;
      this.objectStore = FarmEntityDefinition.FARM_INFO_ENTITY.getObjectStore(context.getDALContext());
      this.readObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
      this.serverDNsObjectStore = FarmEntityDefinition.FARM_INFO_RDS_SERVER_DNS_ENTITY.getObjectStore(context.getDALContext());
      this.vmObjectStore = LocalLDAPObjectStoreFactories.VM.createObjectStore(apiCtx.getDALContext(), VirtualMachineEntityDefinition.vmAttrDefns);
      this.rdsServersStore = RDSServerInfoEntityDefinition.LDAP_RDSSERVER_UPDATE_ENTITY.getObjectStore(context.getDALContext());
      this.farmManagerUtil = new FarmManagerUtil(context);
      this.rdsServerManagerUtil =  new RDSServerManagerUtil(context);
      this.virtualCenter = new VirtualCenter();
      this.applicationManagerUtil = new ApplicationManagerUtil(context);
      this.applicationManager = new ApplicationManager(context);
   }

   /**
    * Writes the settings shared by manual and automated farms. defaultIfNullCreationSpec must run
    * first on create, because the steps here dereference displayProtocolSettings and the other
    * defaulted sections without null checks.
    */
   private void handleCommonFarmSpec(final Farm.FarmSpec farmSpec)
   {

      // Default protocol levels and override are set before the spec is written, so any attribute
      // the spec util also writes ends up with the spec's value.
      this.farmPO.set(FarmEntityDefinition.FARMINFO_DISPLAY_PROTOCOLS, FarmEntityDefinition.DEFAULT_PROTOCOL_LEVELS);
      this.farmPO.set(FarmEntityDefinition.FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE, true);

      // set deleting flag to false
      this.farmPO.set(FarmEntityDefinition.FARMINFO_DELETING, false);

      // For instant clone source farms, set the type to AUTOMATED_IC
      if (farmSpec.type.equals("AUTOMATED") && farmSpec.automatedFarmSpec.provisioningType.equals("INSTANT_CLONE_ENGINE")) {
         // The spec's type is rewritten after initGlobalsForCreate has captured it, so this.type
         // stays "AUTOMATED" and isAutomatedFarm stays true, while the switch in create() sees
         // "AUTOMATED_IC", which it handles in the same case.
         farmSpec.type = "AUTOMATED_IC";
      }
      FARMSPEC_UTIL.write(farmSpec, FarmEntityDefinition.FARM_INFO_ENTITY, this.farmPO);

      // Set after the spec write, so HTML access is stored as true whatever the spec carried.
      this.farmPO.set(FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED, true);

      // Note: Mirage server settings must be handled before load balancing
      // settings

      if (farmSpec.data.settings != null) {
         // These four helpers turn each policy string and its minutes into the stored numeric
         // timeout; on create the settings are already defaulted, so none of the policies is
         // empty.
         updateDisconnectedSessionTimeout(farmSpec.data.settings);
         updateEmptySessionTimeout(farmSpec.data.settings);
         updatePreLaunchSessionTimeout(farmSpec.data.settings);
         updateSessionTimeout(farmSpec.data.settings);
      }
      // Mirage overrides are written before load balancing, as the note above requires; on create
      // both sections were defaulted, so neither is null here.
      updateMirageConfigurationOverrides(farmSpec.data.mirageConfigurationOverrides);
      updateLoadBalancingSettings(farmSpec.data.lbSettings);

      // Enabled defaults to true only when the request leaves it null; an explicit false is
      // written by the spec util.
      if (farmSpec.data.enabled == null) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_ENABLED, true);
      }
      // Collaboration rules hold for every farm source, while the vGPU protocol check and the
      // graphics attributes below apply to instant clone farms only.
      validateCollaborationSettings(farmSpec.data.displayProtocolSettings);
      if (isInstantCloneEngineSource()) {
         if (farmSpec.data.displayProtocolSettings.enableGRIDvGPUs != null
               && farmSpec.data.displayProtocolSettings.enableGRIDvGPUs) {
            validateDisplayProtocolSettings(farmSpec);
         }
         handleDisplayProtocolSettings(farmSpec);
      }
   }

   /**
    * Maps the policy to the stored timeout: null or "DEFAULT" or any unknown value gives -1 (use
    * the global setting), and "NEVER" gives 0. No minutes value is stored for this policy.
    */
   private void updateSessionTimeout(final Farm.SessionSettings sessionSettings) {
      if (sessionSettings.sessionTimeoutPolicy == null) {
         // default for any new property which "might" have a null value is -1
         // (use global setting).
         this.farmPO.set(FarmEntityDefinition.SESSION_TIMEOUT, -1);
         return;
      }

      switch (sessionSettings.sessionTimeoutPolicy) {
         case "NEVER":
            this.farmPO.set(FarmEntityDefinition.SESSION_TIMEOUT, 0);
            break;
         case "DEFAULT":
         default:
            this.farmPO.set(FarmEntityDefinition.SESSION_TIMEOUT, -1);
            break;
      }
   }

   /**
    * For instant clone farms only: an enabled vGPU flag stores graphics type 1, and a vGPU profile
    * name is stored after the extra-config map has been reset to empty.
    */
   private void handleDisplayProtocolSettings(final Farm.FarmSpec farmSpec) {
      if (farmSpec.data.displayProtocolSettings.enableGRIDvGPUs != null
            && farmSpec.data.displayProtocolSettings.enableGRIDvGPUs) {
         // graphics type 1 is GRID vGPU
         this.farmPO.set(FarmEntityDefinition.VCENTER_GRAPHICS_TYPE, 1);
      }
      if (farmSpec.data.displayProtocolSettings.vGPUGridProfile != null) {
         // The extra-config map is replaced with an empty one whenever a profile is given, so
         // extra-config entries already on the farm object are dropped.
         this.farmPO.set(FarmEntityDefinition.VCENTER_EXTRA_CONFIG, new HashMap<>());
         this.farmPO.set(FarmEntityDefinition.VGPU_PROFILE,
               farmSpec.data.displayProtocolSettings.vGPUGridProfile);
      }
   }

   /**
    * Resolves the requested RDS Servers into DNs through FarmManagerUtil. When at least one server
    * resolves, it stores the DN list and moves those servers into the farm's access-group folder
    * DN, read from farmPO as filled so far.
    */
   private void handleManualFarmSpec(final Farm.ManualFarmSpec manualFarmSpec)
   {
      List<String> rdsServerDNs = new ArrayList<String>();
      List<RDSServerIdX> addedServers = farmManagerUtil.populateUpdatedRDSServerDNsForFarm(
                                                           manualFarmSpec.rdsServers,
                                                           rdsServerDNs,
                                                           this.rdsServerManagerUtil);
      // An empty result leaves the RDS Server DN attribute unset and touches no server's folder.
      if (!rdsServerDNs.isEmpty()) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS, rdsServerDNs);
         String accessGroupDN = this.farmPO.get(FarmEntityDefinition.FARMINFO_FOLDER_DN);
         rdsServerManagerUtil.updateAdminFolderDN(accessGroupDN, addedServers);
      }
   }

   /**
    * Stores the naming pattern and a fixed machine count. The pattern is checked first, so a
    * rejected pattern leaves farmPO unchanged by this method.
    */
   private void handlePatternNaming(final Farm.PatternNamingSettings patternSettings,
                                      int minReadyVMsOnVComposerMaintenance
                                      )
   {

      validateNamingPattern(patternSettings,minReadyVMsOnVComposerMaintenance);

      farmPO.set(FarmEntityDefinition.NAME_PREFIX, patternSettings.namingPattern);

      // Max, min and headroom all take the same value, so the farm is kept at exactly that size;
      // for example, maxNumberOfRDSServers 5 stores 5, 5 and 5.
      int numMax = patternSettings.maxNumberOfRDSServers;
      farmPO.set(FarmEntityDefinition.VM_MAX_COUNT, numMax);
      farmPO.set(FarmEntityDefinition.VM_MIN_COUNT, numMax);
      farmPO.set(FarmEntityDefinition.VM_HEADROOM_COUNT, numMax);

      // Newly provisioned servers are to be left in the READY state.
      farmPO.set(FarmEntityDefinition.POST_PROVISION_STATE, VM.VmState.READY);
   }

   /**
    * A VmNameTemplateException from the parser rejects the pattern. The pattern must also be
    * unique across farms, ignoring case, unless this is an update that keeps the stored prefix;
    * farmPO still holds the stored prefix at this point because INFO_UTIL.write runs later. Only
    * when the uniqueness check passes is minReadyVMsOnVComposerMaintenance compared with the
    * maximum.
    */
   private void validateNamingPattern(final Farm.PatternNamingSettings patternSettings,
                                      int minReadyVMsOnVComposerMaintenance)
   {

      // Validate the input naming pattern
      try {
         VmNameTemplateParser vntp = new VmNameTemplateParser();
         vntp.isValidVmName(patternSettings.namingPattern);
      } catch (VmNameTemplateException e) {
         throw FaultUtil.createInvalidArgument(isUpdate?FARM_INFO_CNAME.automatedFarmData.rdsServerNamingSettings.patternNamingSettings.namingPattern:
                                                         FARM_SPEC_CNAME.automatedFarmSpec.rdsServerNamingSpec.patternNamingSettings.namingPattern,
                              "Specified naming pattern is not valid: " + e.getMessage());
      }

      // If this is not an update. or the request includes a modified naming
      // pattern
      // and there exists a farm with the same name as the specified naming
      // pattern, then throw an exception
      // If this is an update of an existing farm with an unchanged naming
      // pattern, then ignore the other farm
      // with the same naming pattern. If user wants to change the naming
      // pattern in an update, then validate the naming pattern should be
      // unique..
      if ((!isUpdate
              || !StringUtils.equals(patternSettings.namingPattern, farmPO.get(FarmEntityDefinition.NAME_PREFIX)))
                && objectStore.countWithFilter(AttrFilter.EqualsIgnoreCase(FarmEntityDefinition.NAME_PREFIX, patternSettings.namingPattern)) > 0) {
            throw FaultUtil.createInvalidArgument(isUpdate?FARM_INFO_CNAME.automatedFarmData.rdsServerNamingSettings.patternNamingSettings.namingPattern:
                                                            FARM_SPEC_CNAME.automatedFarmSpec.rdsServerNamingSpec.patternNamingSettings.namingPattern,
                                 "The naming pattern already exists for another farm");
      }
      else if (minReadyVMsOnVComposerMaintenance >= patternSettings.maxNumberOfRDSServers) {
            // Reached only when the uniqueness check did not fail; for example, a minimum of 2
            // ready VMs with a maximum of 2 servers is rejected, while a maximum of 3 passes.
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                                                            "minReadyVMsOnVComposerMaintenance must be less than the maximum number of machines");
      }
   }

   /**
    * Compares "HH:MM" strings numerically, hour first and then minute. A start of "22:00" and an
    * end of "06:00" is rejected; equal start and end times pass. A null array skips the check.
    */
   private void validateBlackoutTimes(Farm.BlackoutTime[] blackoutTimes) {
      if (blackoutTimes == null) {
         return;
      } else {
         for(Farm.BlackoutTime time: blackoutTimes) {
            String[] hrMinStart = time.startTime.split(":");
            String[] hrMinEnd = time.endTime.split(":");
            if (Integer.parseInt(hrMinEnd[0]) < Integer.parseInt(hrMinStart[0]) ||
                  (Integer.parseInt(hrMinEnd[0]) == Integer.parseInt(hrMinStart[0]) && Integer.parseInt(hrMinEnd[1]) < Integer.parseInt(hrMinStart[1]))) {
               throw FaultUtil.createInvalidRequest("Disk space reclamation blackout end time cannot be before blackout start time");
            }
         }
      }
   }

   /**
    * Only the "PATTERN" naming method writes anything; any other method leaves the naming
    * attributes untouched on create.
    */
   private void handleRDSServerNamingSpec(final Farm.RDSServerNamingSpec rdsServerNamingSpec,
                                          final int minReadyVMsOnVComposerMaintenance)
   {
      if (rdsServerNamingSpec.namingMethod.equals("PATTERN")) {

         handlePatternNaming(rdsServerNamingSpec.patternNamingSettings, minReadyVMsOnVComposerMaintenance);
      }
   }

   /**
    * Update counterpart of handleRDSServerNamingSpec, reading FarmInfo naming settings; likewise
    * only "PATTERN" is handled.
    */
   private void handleRDSServerNamingSettings(final Farm.RDSServerNamingSettings rdsServerNamingSettings,
                                              int minReadyVMsOnVComposerMaintenance)
   {
      // NGVC-TODO: We need to handle different naming methods. Current focus
      // is only handling the pattern type naming.
      if (rdsServerNamingSettings.namingMethod.equals("PATTERN")) {
         handlePatternNaming(rdsServerNamingSettings.patternNamingSettings, minReadyVMsOnVComposerMaintenance);
      }
   }

   /**
    * Decides which provisioning members count as changed (all of them on create, only keys present
    * in updateMap on update) and passes those flags to validateLinkedCloneProvisioningData, so
    * unchanged members are not checked again.
    */
   private void validateVirtualCenterProvisioningData(Farm.VirtualCenterProvisioningData vcProvisioningData)
   {
      // determine if provisioning data fields were updated for an existing
      // farm, or being set during creation of a farm
      boolean parentVmChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm);
      boolean snapshotChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot);
      final boolean vmFolderChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.vmFolder);
      final boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      final boolean resourcePoolChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.resourcePool);

      // A pending operation means the stored operation type is not "NONE"; on create
      // isPendingInstantCloneOperation is false, so this rule only blocks updates.
      if (isInstantCloneEngineSource() && isPendingInstantCloneOperation() && hostOrClusterChanged) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster,
               "The cluster of an Instant Clone Engine farm cannot be updated when there is a pending operation.");
      }
      // for ice farm creation, populate input data from give stream and tag id
      final boolean isCreateForInstantCloneEngine = isInstantCloneEngineSource() && !isUpdate;
      // When image management resolves the base VM and snapshot, they have just been written into
      // vcProvisioningData, so both are marked changed and the downstream validator checks the
      // resolved values.
      if (isInstantCloneEngineSource() && validateImageManagementSettings(vcProvisioningData)) {
         // Instantclone farm using image management - parent vm and snapshot
         // will be populated by api
         parentVmChanged = true;
         snapshotChanged = true;
      }
      // Instant clone creation and VIEW_COMPOSER-source farms must carry both parentVm and
      // snapshot. With image management they were already filled in above, so these null checks
      // pass.
      if (isCreateForInstantCloneEngine  || isSVISource()) {
         // applicable for linked clones or ic farm creation using explicit
         // values for base vm and base snapshot vm
         if (vcProvisioningData.parentVm == null) {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
                                                            "Invalid ParentVm Id - parentVm cannot be null for linked or instant clone farm");
         }
         if (vcProvisioningData.snapshot == null) {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
                  "Invalid Snapshot Id - snapshot cannot be null for linked or instant clone farm");
         }
      } else if (isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm)) {
         // Reached only on updates outside the branch above; any update key for parentVm or
         // snapshot is rejected, because isUpdated is always false on create.
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
                                                         "Invalid ParentVm Id - parentVm cannot be modified for instant clone farms");
      } else if (isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
                                                         "Invalid Snapshot Id - snapshot cannot be modified for instant clone farms");
      }

      // Validate the provisioning data.
      vcValidationUtil.validateLinkedCloneProvisioningData(vcProvisioningData,
                                                           isInstantCloneEngineSource(),
                                                           parentVmChanged,
                                                           snapshotChanged,
                                                           vmFolderChanged,
                                                           hostOrClusterChanged,
                                                           resourcePoolChanged);
   }

   /**
    * Returns false when image management is not in use. It throws when stream, tag, parentVm and
    * snapshot are combined in a disallowed way. Otherwise it resolves the asset for
    * this.virtualCenterId, copies the asset's base VM and snapshot into vcProvisioningData, sets
    * imageManagementEnabled and returns true.
    */
   private boolean validateImageManagementSettings(Farm.VirtualCenterProvisioningData vcProvisioningData) {
      if (isUpdate) {
         // On update, image management counts as in use only when both the current stream DN and
         // the current tag DN are stored; if either is missing, the request's stream and tag are
         // ignored.
         if ((farmPO.get(FarmEntityDefinition.CURRENT_IMAGE_STREAM_DN) == null) ||(farmPO.get(FarmEntityDefinition.CURRENT_IMAGE_TAG_DN) == null)) {
            return false;
         } else {
            log.debug("Updating image management enabled farm");
            if (isInstantCloneEngineSource()) {
               // An image-management farm may not switch stream or tag through update; when
               // neither changes, the lookup below runs again with the request's values.
               if (isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterProvisioningData.imageManagementStream) ||
                     isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterProvisioningData.imageManagementTag)) {
                  throw FaultUtil.createInvalidRequest("Invalid argument - stream and tag id cannot be modified for instant clone farms");
               }
            }
         }
      } else if ((vcProvisioningData.imageManagementStream == null) && (vcProvisioningData.imageManagementTag == null)){
         // Both imageManagementStream and imageManagementTag are not set.
         return false;
      } else if (vcProvisioningData.imageManagementStream == null) {
         // ImageManagementTag cannot be set if imageManagementStream is not set.
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
               "Image Management tag cannot be set if image management stream is not set for a farm");
      } else if (vcProvisioningData.imageManagementTag == null) {
        // Stream and tag must come as a pair on create: a tag without a stream and a stream
        // without a tag are both rejected, each reported at the tag path.
        throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
              "Image Management tag must be set if image management stream is set for a farm");
      } else if ((vcProvisioningData.parentVm != null) ||(vcProvisioningData.snapshot != null)) {
         // ImageManagementStream/Tag cannot be set wth parentVm or snapshot
         throw FaultUtil.createInvalidRequest("Image Management stream and tag cannot be set if parentVm or snapshot is set for a farm");
      } else {
        // Reached only when the stream and tag are both set and parentVm and snapshot are both
        // null; even then VIEW_COMPOSER-source farms are refused.
        if (isSVISource()) {
          throw FaultUtil.createInvalidRequest("Image Management is not supported for a Linked Clone farm");
        }
      }

      // Verify ImageManagementStreamId and ImageManagementTagId exists for given VIrtualCenterId.
      // Populate parentVm and snapshot.
      ImageManagementAsset.ImageManagementAssetInfo imAssetInfo = (new ImageManagementAssetManager(apiCtx)).getByImageManagementTagAndVirtualCenter(
                                                                       vcProvisioningData.imageManagementTag,
                                                                       vcProvisioningData.imageManagementStream,
                                                                       this.virtualCenterId);
      // set parentVm and snapshot
      BaseImageVmId baseImageVmId = imAssetInfo.getBase().getVmId();
      BaseImageSnapshotId baseImageSnapshotId = imAssetInfo.getBase().getVmSnapshotId();
      // The asset must provide both base VM and snapshot ids, because the farm's pending image is
      // built from these two values.
      if ((baseImageVmId  == null) || (baseImageSnapshotId == null)) {
        throw FaultUtil.createUnexpectedFault("BaseImageVM or BaseImageSnapshot details not found for the given image management asset");
      }
      // The resolved ids are written into the request object itself, so the later handlers and
      // validators read them as if the caller had supplied them.
      vcProvisioningData.setParentVm(baseImageVmId);
      vcProvisioningData.setSnapshot(baseImageSnapshotId);
      this.imageManagementEnabled = true;
      return true;
   }

   /**
    * Disk space reclamation cannot be combined with useVsan or with native snapshots. The virtual
    * center check runs only when the reclaim flag is set and was created or updated. Blackout
    * times are checked on every call.
    */
   private void validateSpaceReclamationSettings(Farm.SpaceReclamationSettings spaceReclamationSettings, boolean useVsan, boolean useNativeSnapshots)
   {
      if (spaceReclamationSettings.reclaimVmDiskSpace && useVsan) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
               "Space Reclamation cannot be used with desktops configured to use VSAN");
      }

      if (spaceReclamationSettings.reclaimVmDiskSpace && useNativeSnapshots) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
               "Space Reclamation cannot be used with desktops configured to use Native Snapshots");
      }
      // TODO: implement validation for space reclaimation VM provision with native snapshots and non-native snapshots

      if ((!spaceReclamationSettings.reclaimVmDiskSpace && !useNativeSnapshots)) {
         // Hoover: No additional validation necessary.
      }

      // On update this reaches the virtual center only when reclaimVmDiskSpace itself is in the
      // update map.
      if (spaceReclamationSettings.reclaimVmDiskSpace && isCreateOrUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace)) {
         vcValidationUtil.validateSpaceReclamation();
      }

      validateBlackoutTimes(spaceReclamationSettings.blackoutTimes);
   }

   /**
    * Separate replica and OS datastores are refused with useVSan before the space reclamation
    * rules run, so that fault is reported first.
    */
   private void validateViewComposerStorageSettings(Farm.ViewComposerStorageSettings viewComposerStorageSettings, boolean useVSan)
   {
      if (viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks && useVSan) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks,
               "Seperate replica and OS datastore disks are not supported on desktops using VSAN");
      }
      validateSpaceReclamationSettings(viewComposerStorageSettings.spaceReclamationSettings, useVSan, viewComposerStorageSettings.useNativeSnapshots);

   }

   /**
    * viewComposerStorageSettings must be present, since its flags feed every later check. Each
    * storage member's changed flag is computed, and the virtual center checks run only when a
    * member that affects them changed.
    */
   private void validateVirtualCenterStorageSettings(final Farm.VirtualCenterStorageSettings storageSettings, final Farm.VirtualCenterProvisioningData vcProvisioningData)
   {
      final DatacenterIdX datacenterIdX = new DatacenterIdX(vcProvisioningData.datacenter);
      final HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(vcProvisioningData.hostOrCluster);

      // Checked before anything dereferences these settings; handleVirtualCenterStorageSettings
      // later reads their spaceReclamationSettings without a null check.
      if (storageSettings.viewComposerStorageSettings == null) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings,
                                               "View Composer storage settings must be set for View Composer sourced RDS Servers");
      }
      validateViewComposerStorageSettings(storageSettings.viewComposerStorageSettings, storageSettings.useVSan);

      // determine if storage related fields are set during creation or updated
      boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean datastoresChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores);
      boolean useSeparateDatastoresReplicaAndOSDisksChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks);
      boolean replicaDatastoreChanged= isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore);
      boolean vsanChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.useVSan);
      boolean nativeSnapshotChanged  = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots);
      boolean reclaimDiskSpaceChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace);

      boolean viewStorageAcceleratorChanged = false;
      // For instant clone farms the accelerator flag is fixed after creation; the host-or-cluster
      // accelerator support check runs only when the flag is on and either the cluster or the flag
      // changed.
      if (isInstantCloneEngineSource()) {
         validateViewStorageAcceleratorSettings(storageSettings.viewStorageAcceleratorSettings);
         viewStorageAcceleratorChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator);
         if (storageSettings.viewStorageAcceleratorSettings != null && storageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator) {
            // Validate the ESX server is CBRC enabled only when the hoc changed
            // or view accelerator usage is set to use view accelerator
            if (hostOrClusterChanged || viewStorageAcceleratorChanged) {
               vcValidationUtil.validateStorageAcceleratorForHostOrCluster(datacenterIdX, hostOrClusterIdX);
            }
         }
      }

      // Validate other storage related fields only if cluster or datastore or
      // storage settings are changed
      if (hostOrClusterChanged || datastoresChanged || useSeparateDatastoresReplicaAndOSDisksChanged ||
          replicaDatastoreChanged || vsanChanged || nativeSnapshotChanged || reclaimDiskSpaceChanged) {
         // On create every flag is true, so all storage settings are validated; on an update that
         // changes none of the seven members, this call is skipped.
         vcValidationUtil.validateStorageSettings(storageSettings,
                                                  datacenterIdX,
                                                  hostOrClusterIdX,
                                                  datastoresChanged,
                                                  useSeparateDatastoresReplicaAndOSDisksChanged,
                                                  replicaDatastoreChanged,
                                                  vsanChanged,
                                                  nativeSnapshotChanged,
                                                  reclaimDiskSpaceChanged);
      }
   }

   /**
    * Any update key for useViewStorageAccelerator is rejected; on create isUpdated is false, so
    * any value is accepted.
    */
   private void validateViewStorageAcceleratorSettings(final Farm.ViewStorageAcceleratorSettings storageAcceleratorSettings) {
      // For Instant Clone Engine Desktops, useViewStorageAccelerator cannot be changed after creating the desktop.
      if (isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator)) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator,
                                               "For Instant Clone Engine Desktops, View Storage Accelerator usage cannot be updated.");
      }
   }

   /**
    * Validate virtual center networking settings.
    *
    * For golden image, networking settings cannot be explicitly set by user but
    * is constructed based on the golden image vm's VC networking settings. For
    * other types of farm, user must provide the networking settings.
    *
    * @param networkSettings
    * @param vcProvisioningData
    *           it contains the network used to obtain golden image vm NIC mapping
    */
   private void validateNetworkingSettings(Farm.VirtualCenterNetworkingSettings networkSettings, final Farm.VirtualCenterProvisioningData vcProvisioningData,
                                           final Farm.ProvisioningStatusData provisioningStatusData)
   {
      // The NIC mapping depends on the cluster and on the snapshot's VM, so changing either one
      // triggers validation again even when the NICs themselves are unchanged.
      boolean nicsChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterNetworkingSettings.nics);
      boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean snapshotChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot);

      // handling of verifying the NIC mapping when creating a golden image
      // we obtain it based on the parentVM Nic mapping
      if (networkSettings.nics == null && isInstantCloneEngineSource()) {
         // With no NICs given, an instant clone farm takes its mapping from the golden image VM,
         // and that mapping is validated instead.
         vcValidationUtil.validateNetworkingSettingsForGoldenImage(vcProvisioningData, apiCtx);
      }

      // Validate only if the nic is created or they cluster to be used is modified
      // or they base snapshot vm is changed(nic mapping is obtained from the parent
      // vm, so anycase we need to validate it)
      if (networkSettings.nics != null && (nicsChanged || hostOrClusterChanged || snapshotChanged)) {
         // Given NICs are validated only when they, the cluster or the snapshot changed; for
         // non-instant-clone farms with null NICs neither branch runs.
         vcValidationUtil.validateNetworkingSettings(networkSettings, vcProvisioningData, isInstantCloneEngineSource(), provisioningStatusData);
      }
   }

   /**
    * On create, ensures a VM sub-folder named after the farm exists in the virtual center and
    * records its path. Instant clone creation then queues the initial image publish, while other
    * sources store the parent VM and snapshot paths. The resource pool path is stored in every
    * case.
    */
   private void handleVirtualCenterProvisioningData(Farm.VirtualCenterProvisioningData vcProvisioningData, String farmName)
   {
      // vm folder path
      if (isUpdate == false) {
         final VmFolderIdX folderIdX = new VmFolderIdX(vcProvisioningData.vmFolder);
         try {
            // Any failure while finding or creating the sub-folder, including the virtual center
            // lookup, is turned into one unexpected fault with the folder error code.
            VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(folderIdX.getVirtualCenterId());
            this.virtualCenter.checkAndCreateSubVmFolder(vc, folderIdX.getFolderPath(), farmName);
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(e,
                                  ErrorCodes.ERROR_CODES.ERROR_VC_DESKTOP_FOLDER_CREATE_FIND.name(),
                                  "Could not create or check desktop sub-folder in VC");
         }

         // For example, a folder path "/DC1/vm/Farms" and farm name "F1" give "/DC1/vm/Farms/F1",
         // the same name just checked or created.
         final String vmFolderPath = folderIdX.getFolderPath() + '/' + farmName;
         this.farmPO.set(FarmEntityDefinition.VM_FOLDER_PATH, vmFolderPath);
      }

      if (isInstantCloneEngineSource()) {
         // This data is not set during update as changing intial parent vm
         // snapshot description etc is not allowed during update.
         if (isUpdate == false) {
            // Marks the initial publish with its start time; handleReEnablingProvisioning sets
            // these same two values to restart a publish that failed.
            this.farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, "INITIAL_PUBLISH");
            this.farmPO.set(FarmEntityDefinition.ICE_OPERATION_START_TIME, new Date());

            // only one compute profile can be added during farm creation
            if (vcProvisioningData.computeProfile != null) {
               // set the pending compute profile
               this.farmPO.set(FarmEntityDefinition.ICE_PENDING_COMPUTE_PROFILE, Util.getFarmComputeProfiles(vcProvisioningData.computeProfile));
            }

            // The parent VM and snapshot here may come from the image management asset, since
            // validateImageManagementSettings wrote them into the request.
            FarmInstantCloneEngineManager.populatePendingImageData(this.farmPO,
                  new BaseImageVmIdX(vcProvisioningData.parentVm), new BaseImageSnapshotIdX(vcProvisioningData.snapshot));

            // Populate image management fields for IC farm.
            if (this.imageManagementEnabled) {
              log.debug("Setting image management settings for IC farms");
              // The stream and tag internal ids are turned into directory DNs and stored as
              // pending, alongside the pending image populated above.
              this.farmPO.set(FarmEntityDefinition.PENDING_IMAGE_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN((new ImageManagementStreamIdX(vcProvisioningData.imageManagementStream)).getInternalId()));
              this.farmPO.set(FarmEntityDefinition.PENDING_IMAGE_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN((new ImageManagementTagIdX(vcProvisioningData.imageManagementTag)).getInternalId()));
            }
         }
      } else {
         // parent vm path
         BaseImageVmIdX baseIdX = new BaseImageVmIdX(vcProvisioningData.parentVm);
         // Non-instant-clone sources store the parent VM path and both the path and the internal
         // id of the snapshot; the instant clone branch stores neither.
         this.farmPO.set(FarmEntityDefinition.SVI_PARENTVM_PATH, baseIdX.getVmPath());

         // snapshot path
         final BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(vcProvisioningData.snapshot);
         this.farmPO.set(FarmEntityDefinition.SVI_SNAPSHOT_PATH, snapshotIdX.getSnapshotPath());
         this.farmPO.set(FarmEntityDefinition.SVI_SNAPSHOT_MOID, snapshotIdX.getInternalId());
      }

      // resource pool Path
      ResourcePoolIdX resPoolIdX = new ResourcePoolIdX(vcProvisioningData.resourcePool);
      // Stored on both create and update, whenever this handler is reached.
      this.farmPO.set(FarmEntityDefinition.RESOURCEPOOL_PATH, resPoolIdX.getResourcePoolPath());
   }

   /**
    * Internal ids of the requested datastores, in request order; these are what the DATASTORE_PATH
    * attribute holds.
    */
   private List<String> getDatastoresPaths(Farm.VirtualCenterStorageSettings storageSettings) {
      List<String> datastorePaths = new ArrayList<String>();
      for (Farm.VirtualCenterDatastoreSettings datastore : storageSettings.datastores ) {
         DatastoreIdX idX = new DatastoreIdX(datastore.getDatastore());
         datastorePaths.add(idX.getInternalId());
      }

      return datastorePaths;
   }

   /**
    * Maps the five accepted overcommit names to the enum strings; any other value is rejected as
    * an invalid request.
    */
   private String getStorageOverCommit(String storageOvercommit) {
      switch(storageOvercommit) {
         case "NONE":
            return SVIDataStoreSpec.Overcommit.NONE.toString();

         case "CONSERVATIVE":
            return SVIDataStoreSpec.Overcommit.CONSERVATIVE.toString();

         case "MODERATE":
            return SVIDataStoreSpec.Overcommit.MODERATE.toString();

         case "AGGRESSIVE":
            return SVIDataStoreSpec.Overcommit.AGGRESSIVE.toString();

         case "UNBOUNDED":
            return SVIDataStoreSpec.Overcommit.UNBOUNDED.toString();

         default:
            throw FaultUtil.createInvalidRequest("Invalid storage commit value");
      }
   }

   /**
    * Builds one OS-disk spec per requested datastore, plus a replica spec when separate replica
    * datastores are used. For example, two datastores with separation give three strings: two "OS"
    * entries and one "replica".
    */
   private List<String> getDatastoresSVI(Farm.VirtualCenterStorageSettings storageSettings) {
      List<String> specStrings = new ArrayList<String>();

      for (Farm.VirtualCenterDatastoreSettings datastore : storageSettings.datastores ) {
         SVIDataStoreSpec spec = new SVIDataStoreSpec();

         List<String> diskTypes = new ArrayList<String>();
         diskTypes.add("OS");

         spec.setPath(new DatastoreIdX(datastore.getDatastore()).getInternalId());
         spec.setOverCommit(getStorageOverCommit(datastore.getStorageOvercommit()));
         spec.setDiskTypes(diskTypes);
         specStrings.add(spec.getADAMStringRepresentation());
      }

      Farm.ViewComposerStorageSettings vcSettings = storageSettings.viewComposerStorageSettings;
      boolean useSeperateDatastores = vcSettings.useSeparateDatastoresReplicaAndOSDisks;
      if (useSeperateDatastores) {
         DatastoreIdX datastoreIdX = new DatastoreIdX(vcSettings.replicaDiskDatastore);
         SVIDataStoreSpec spec = new SVIDataStoreSpec();
         spec.setPath(datastoreIdX.getInternalId());
         // The replica datastore always gets overcommit "NONE", whatever the OS datastores use.
         spec.setOverCommit("NONE"); // non-persistent
         // should not overcommited beyond actual capacity
         spec.setDiskTypes(Collections.singletonList("replica"));
         specStrings.add(spec.getADAMStringRepresentation());
      }

      return specStrings;
   }

   /**
    * Stores the storage attributes; the validators run before this and have already ensured
    * viewComposerStorageSettings is present.
    */
   private void handleVirtualCenterStorageSettings(Farm.VirtualCenterStorageSettings storageSettings, VirtualCenterIdX vcIdX)
   {
      this.farmPO.set(FarmEntityDefinition.USE_VSAN, storageSettings.useVSan);
      this.farmPO.set(FarmEntityDefinition.DATASTORE_PATH, getDatastoresPaths(storageSettings));

      boolean useSpaceReclamation = storageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace;
      if (useSpaceReclamation) {
         // The GB value is cast to long before multiplying, so large values do not overflow int;
         // for example, 5 GB gives 5 * 1073741824 = 5368709120 bytes.
         this.farmPO.set(FarmEntityDefinition.SESPARSE_THRESHOLD,
               (long) storageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclamationThresholdGB * GIGABYTE_FACTOR);
      }

      // The sparse format flag follows the reclaim flag; when reclamation is off, the threshold
      // attribute above is left as it was.
      this.farmPO.set(FarmEntityDefinition.USE_SESPARSE_FORMAT, useSpaceReclamation);

      this.farmPO.set(FarmEntityDefinition.USE_NATIVE_SNAPSHOT, storageSettings.viewComposerStorageSettings.useNativeSnapshots);
      this.farmPO.set(FarmEntityDefinition.SVI_DATASTORE_SPEC, getDatastoresSVI(storageSettings));

      // Blackout times are stored only when at least one is given; an empty or null array leaves
      // the stored value as it was.
      if (!ArrayUtils.isEmpty(storageSettings.viewComposerStorageSettings.spaceReclamationSettings.blackoutTimes)) {
         this.farmPO.set(FarmEntityDefinition.SPACE_RECLAMATION_BLACKOUT, Arrays.asList(storageSettings.viewComposerStorageSettings.spaceReclamationSettings.blackoutTimes));
      }

      if (isInstantCloneEngineSource()) {
         // Overrides the CBRC_ENABLE false that handleAutomatedFarmSpec wrote on create, for
         // instant clone farms.
         handleViewStorageAcceleratorSettings(storageSettings.viewStorageAcceleratorSettings, vcIdX);
      }
   }

   /**
    * With no accelerator settings in the request, the farm takes the virtual center's own CBRC
    * setting; otherwise the request's flag is stored.
    */
   private void handleViewStorageAcceleratorSettings(final Farm.ViewStorageAcceleratorSettings storageAcceleratorSettings, final VirtualCenterIdX vcIdX) {
      if (storageAcceleratorSettings != null) {
         this.farmPO.set(FarmEntityDefinition.CBRC_ENABLE, storageAcceleratorSettings.useViewStorageAccelerator);
      } else {
         final VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdX);
         this.farmPO.set(FarmEntityDefinition.CBRC_ENABLE, vc.isCBRCEnable());
      }
   }

   /**
    * Flattens each NIC's label assignments into NetworkLabelSpec objects. A null NIC array gives
    * an empty list, and NICs without assignment specs are skipped.
    */
   private List<NetworkLabelSpec> getNetworkLabelSpecs(Farm.NetworkInterfaceCardSettings[] nics)
   {
      List<NetworkLabelSpec> retVal = new ArrayList<NetworkLabelSpec>();

      if (nics == null) {
         return retVal;
      }

      for (Farm.NetworkInterfaceCardSettings nic : nics) {
         Farm.NetworkLabelAssignmentSpec[] specs = nic.getNetworkLabelAssignmentSpecs();

         if (specs == null) {
            // NGVC-TODO: We should introduce a type of NicSettingsIdX, so that
            // we call it for both NIC's and Network Label.
            continue;
         }

         NetworkInterfaceCardIdX nicIdX = new NetworkInterfaceCardIdX(nic.getNic());

         for (Farm.NetworkLabelAssignmentSpec spec : specs) {
            NetworkLabelIdX labelIdX = new NetworkLabelIdX(spec.getNetworkLabel());
            // A max label type of "UNLIMITED" is stored as 0; otherwise the numeric maxLabel is
            // used, so 4 stays 4.
            NetworkLabelSpec ldapSpec =
               new NetworkLabelSpec(labelIdX.getInternalId(),
                                    nicIdX.getInternalId(),
                                    spec.isEnabled(),
                                    StringUtils.equals(spec.getMaxLabelType(), "UNLIMITED") ?
                                       0 : spec.getMaxLabel().intValue());
            retVal.add(ldapSpec);
         }
      }

      return retVal;
   }

   /**
    * Stores two derived views of the same specs: the set of normalized label names, where
    * duplicates collapse, and the list of full spec strings in NIC order.
    */
   private void handleVirtualCenterNetworkingettings(Farm.VirtualCenterNetworkingSettings networkSettings)
   {
      Set<String> ldapLabels = new HashSet<String>();
      List<String> ldapSpecs = new ArrayList<String>();

      List<NetworkLabelSpec> specs = getNetworkLabelSpecs(networkSettings.nics);

      for (NetworkLabelSpec spec : specs) {
         ldapLabels.add(spec.getADAMNormalizedLabelName());
         ldapSpecs.add(spec.getADAMStringRepresentation());
      }

      this.farmPO.set(FarmEntityDefinition.NETWORK_LABELS, ldapLabels);
      this.farmPO.set(FarmEntityDefinition.NETWORK_LABEL_SPECS, ldapSpecs);
   }

   /**
    * Handle virtual center provisioning settings. Please note that these
    * settings are defined for both Instant clone/linked clone source types and
    * validation logic depends on the source; e.g., nic mapping must be set for
    * linked clone desktop pool but not for instant clone desktop pool.
    *
    * @param vcProvisioningSettings
    * @param farmName
    * @param provisioningStatusData
    */
   private void handleVirtualCenterProvisioningSettings(Farm.VirtualCenterProvisioningSettings vcProvisioningSettings,
         String farmName, Farm.ProvisioningStatusData provisioningStatusData, VirtualCenterIdX vcIdX)
   {
      // Turning provisioning on through an update clears the stored error and its time. On create
      // isUpdated is false, so nothing is cleared here.
      if (isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.enableProvisioning) &&
          vcProvisioningSettings.enableProvisioning) {
         // Enabling provisioning, reset the provisioning Error and error time to 0
         this.farmPO.set(FarmEntityDefinition.VM_PROV_ERROR, null);
         this.farmPO.set(FarmEntityDefinition.VM_PROV_ERROR_SECONDS_FROM_EPOCH, 0L);
      }
      this.farmPO.set(FarmEntityDefinition.VM_PROV_ENABLED, vcProvisioningSettings.enableProvisioning);
      this.farmPO.set(FarmEntityDefinition.VM_PROV_SUSPEND_ON_ERROR, vcProvisioningSettings.stopProvisioningOnError);
      this.farmPO.set(FarmEntityDefinition.SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT, vcProvisioningSettings.minReadyVMsOnVComposerMaintenance);

      // if update and none of the virtual center provisioning data settings are modified then skip the rest of the validation
      if (isUpdate == true &&
          !isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterProvisioningData) &&
          !isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterStorageSettings) &&
          !isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.virtualCenterNetworkingSettings)) {
         // An update that touches none of the provisioning data, storage or networking members
         // skips their validation and rewriting; the flags above have already been stored.
         return;
      }

      // All three groups are validated before any of them is written, so a fault from a validator
      // leaves these provisioning, storage and networking attributes unchanged on farmPO.
      validateVirtualCenterProvisioningData(vcProvisioningSettings.virtualCenterProvisioningData);
      validateVirtualCenterStorageSettings(vcProvisioningSettings.virtualCenterStorageSettings,
                                           vcProvisioningSettings.virtualCenterProvisioningData);
      validateNetworkingSettings(vcProvisioningSettings.virtualCenterNetworkingSettings,
                                 vcProvisioningSettings.virtualCenterProvisioningData,
                                 provisioningStatusData);
      handleVirtualCenterProvisioningData(vcProvisioningSettings.virtualCenterProvisioningData, farmName);
      handleVirtualCenterStorageSettings(vcProvisioningSettings.virtualCenterStorageSettings, vcIdX);
      handleVirtualCenterNetworkingettings(vcProvisioningSettings.virtualCenterNetworkingSettings);
   }

   /**
    * Stores the transparent page sharing scope; defaultIfNullCreationSpec sets it to "VM" on
    * create when it is empty.
    */
   private void handleVirtualCenterManagedCommonSettings(Farm.VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings)
   {
      this.farmPO.set(FarmEntityDefinition.TPS_SCOPE, virtualCenterManagedCommonSettings.transparentPageSharingScope);
   }

   /**
    * Returns null for a null or empty script. Otherwise it returns the trimmed script in double
    * quotes, followed by the trimmed parameters if any remain. For example, " a.bat " with " -x "
    * gives "\"a.bat\" -x", and with null parameters it gives "\"a.bat\"".
    */
   private String getScriptWithParam(String script, String param)
   {
      if (script == null || script.length() == 0) {
         return null;
      }

      String trimedScript = script.trim();
      String trimedParam = null;
      if (param != null && param.length() > 0) {
         trimedParam = param.trim();
      }

      if (trimedParam == null || trimedParam.length() == 0) {
         return "\"" + trimedScript + "\"";
      }
      else {
         return "\"" + trimedScript + "\"" + " " + trimedParam;
      }
   }

   /**
    * Writes the fixed defaults for an automated farm, then runs the provisioning, naming and
    * customization handlers in that order. Instant clone farms also need a license check. The
    * VC-managed common settings and the max sessions are written last.
    */
   private void handleAutomatedFarmSpec(final Farm.AutomatedFarmSpec autoFarmSpec, final String farmName)
   {
      // These values are fixed for automated farms and do not come from the spec; CBRC_ENABLE may
      // be overwritten later for instant clone farms.
      this.farmPO.set(FarmEntityDefinition.MULTI_SESSION_ALLOWED, false);
      this.farmPO.set(FarmEntityDefinition.POWER_POLICY, "alwayson");
      this.farmPO.set(FarmEntityDefinition.USER_RESET_ALLOWED, false);
      this.farmPO.set(FarmEntityDefinition.DELETE_POLICY, "never");
      this.farmPO.set(FarmEntityDefinition.CBRC_ENABLE, false);

      // Farm is being created, so it cannot have any RDS Servers
      this.farmPO.set(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS, null);
      this.farmPO.set(FarmEntityDefinition.FARMINFO_DELETING, false);

      SVIRefreshPolicy refreshPolicy = new SVIRefreshPolicy();
      refreshPolicy.setType("Never");
      this.farmPO.set(FarmEntityDefinition.SVI_VM_REFRESH_POLICY, refreshPolicy.getADAMStringRepresentation());

      /*
       * intializing the virtualcenter id field in the global for later usages
       */
      this.virtualCenterId = autoFarmSpec.virtualCenter;
      // this.virtualCenterId is assigned just above, before the provisioning handler, because
      // validateImageManagementSettings looks up the image asset with it.
      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(this.virtualCenterId);
      final String vcDN = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcIdX.getInternalId());
      this.farmPO.set(FarmEntityDefinition.VIRTUAL_CENTER_DN, vcDN);

      // Creation has no provisioning status yet, so the networking validator receives null.
      handleVirtualCenterProvisioningSettings(autoFarmSpec.virtualCenterProvisioningSettings, farmName, null, vcIdX);
      handleRDSServerNamingSpec(autoFarmSpec.rdsServerNamingSpec,
                                autoFarmSpec.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);
      handleCustomizationSettings(autoFarmSpec.customizationSettings);
      if (isInstantCloneEngineSource()) {
         // The license check follows the customization handling, so a request that is invalid for
         // other reasons reports that fault before a license fault.
         LicenseManager licenseManager = new LicenseManager(apiCtx);
         if (!licenseManager.isFeatureLicensed(LicenseCheckResult.FeatureFlag.INSTANT_CLONE)) {
            throw FaultUtil.createInvalidLicense(ErrorCodes.ERROR_CODES.LICENSE_INVALID.name(),
               "Invalid license for creating instant clone farm.");
         }
         handleExtraAttributesInstantCloneFarm();
      }
      handleVirtualCenterManagedCommonSettings(autoFarmSpec.virtualCenterManagedCommonSettings);
      handleRDSServerMaxSessionsData(autoFarmSpec.rdsServerMaxSessionsData);
   }

   /**
    * Sets the farm's RDS Server max sessions and, on update, pushes it to the farm's RDS Servers.
    *
    * @param rdsServerMaxSessionsData object containing the RDS Server Max Session properties
    */
   private void handleRDSServerMaxSessionsData(final Farm.RDSServerMaxSessionsData rdsServerMaxSessionsData) {
      // "LIMITED" stores maxSessions; any other type stores Integer.MAX_VALUE. For example,
      // LIMITED with 20 stores 20, and any other type stores 2147483647.
      String sessionsType = rdsServerMaxSessionsData.maxSessionsType;
      Integer maxSessions = rdsServerMaxSessionsData.maxSessions;
      this.farmPO.set(FarmEntityDefinition.RDS_MAX_SESSIONS, sessionsType.equals("LIMITED") ? maxSessions.intValue() : Integer.MAX_VALUE);
      if(isUpdate) {
         updateRDSServerMaxSessionSettings(sessionsType.equals("LIMITED") ? maxSessions.intValue() : Integer.MAX_VALUE);
      }
   }

   /**
    * Writes the session limit into each RDS Server listed on the farm. Each server entry is
    * written at once, separately from the later farm write. No DNs, or an empty list, means
    * nothing is written.
    */
   private void updateRDSServerMaxSessionSettings(final Integer maxSessions) {
      List<String> rdsServerDNs = this.farmRDSServersPO.get(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);
      if (rdsServerDNs != null && rdsServerDNs.size() > 0) {
         for (String rdsServerDN : rdsServerDNs) {
            // The RDS Server DN is turned into an object id through the VM factory, and that id is
            // used to fetch the server's update entity.
            DALObjectStore.DALPartialObject rdsServerPO = rdsServersStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(rdsServerDN));
            rdsServerPO.set(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP, maxSessions);
            rdsServerPO.write();
         }
      }
   }

   /**
    * The virtual center is asked to confirm the customization spec only on create, or when the
    * spec itself is in the update map.
    */
   private void validateSysprepCustomizationSettings(final CustomizationSpecIdX customizationSpecIdX) {
      if (isCreateOrUpdated(FARM_INFO_CNAME.automatedFarmData.customizationSettings.sysprepCustomizationSettings.customizationSpec)) {
         vcValidationUtil.validateCustomizationSpec(customizationSpecIdX);
      }
   }

   /**
    * Instant clone farms are checked first. SYS_PREP validates and stores its spec name,
    * CLONE_PREP is accepted only for instant clone farms, and any other type writes nothing here.
    */
   private void handleCustomizationSettings(final Farm.CustomizationSettings customizationSettings)
   {
      if (isInstantCloneEngineSource()) {
         validateInstantCloneCustomizationSettings(customizationSettings);
      }

      switch(customizationSettings.customizationType) {
         case "SYS_PREP":
            final CustomizationSpecIdX sysPrepSpecIdX = new CustomizationSpecIdX(
                  customizationSettings.sysprepCustomizationSettings.customizationSpec);
            validateSysprepCustomizationSettings(sysPrepSpecIdX);

            /*
             * SYS_PREP needs extra attributes for joining the view server to ad
             * domain. ICE_CUSTOM_SPEC_NAME - Sysprep vc level customization,
             * ICE_DOMAIN_ADMIN_ID - domain and administrator information for
             * joining ICE_AD_CONTAINER_RDN - organizational unit to which ICE
             * creates ad recs.
             */
            if (isInstantCloneEngineSource()) {
               handleInstantCloneCustomizationSettings(customizationSettings);
            }

            // Stored for every SYS_PREP farm, in addition to the ICE_CUSTOM_SPEC_NAME written for
            // instant clone farms.
            farmPO.set(FarmEntityDefinition.CUSTOM_SPEC_NAME, sysPrepSpecIdX.getInternalId());
            break;

         case "CLONE_PREP":
            // Reaching CLONE_PREP on a non-instant-clone farm is a fault; for instant clone farms
            // the validator above has already accepted the type.
            if (!isInstantCloneEngineSource()) {
               throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType, "customizationType can be CLONE_PREP only for instant clone farms");
            }
            handleInstantCloneCustomizationSettings(customizationSettings);
            break;
         default:
            break;
      }
   }

   /**
    * True only for the "VIEW_COMPOSER" source; create and update refuse this source.
    */
   private boolean isSVISource() {
      return "VIEW_COMPOSER".equals(this.source);
   }

   /**
    * True only for the "INSTANT_CLONE_ENGINE" source; manual farms have a null source, so this is
    * false for them.
    */
   private boolean isInstantCloneEngineSource() {
      return "INSTANT_CLONE_ENGINE".equals(this.source);
   }

   /**
    * Requires CLONE_PREP or SYS_PREP, no View Composer domain administrator, and an instant clone
    * domain administrator. It fills in a default AD container. Domain data is checked against AD
    * only when the administrator or container changed, and the AD site name is checked whenever
    * one is given.
    */
   private void validateInstantCloneCustomizationSettings(final Farm.CustomizationSettings customizationSettings) {
      if (!"CLONE_PREP".equals(customizationSettings.customizationType) &&
            !"SYS_PREP".equals(customizationSettings.customizationType)) {
         throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                                                         "For instant clone farms, Customization type must be either CLONE_PREP or SYS_PREP.");
      }
      if (customizationSettings.domainAdministrator != null) {
         throw FaultUtil.createInvalidArgument(customizationSettingsCName.domainAdministrator, "For instant clone farms, View Composer domain administrator must not be set.");
      }

      /*
       * instantcloneengine is used in both clone prep and SYS_PREP case,
       * "cloneprepCustomizationSettings" and "SysprepCustomizationSettings"
       * because the source of this data and healing needs specific names. The
       * source of the data for clone prep is "cloneprepCustomizationSettings"
       * for farm info case when is is being updated. However, for every other
       * operation it is the top level instantCloneEngineDomainAdministrator.
       */
      final InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId = getInstantCloneEngineDomainAdministrator(customizationSettings);

      // The administrator comes from getInstantCloneEngineDomainAdministrator, so on update it may
      // come from the clone prep section rather than the top level.
      if (instantCloneEngineDomainAdministratorId == null) {
            throw FaultUtil.createInvalidArgument(customizationSettingsCName.instantCloneEngineDomainAdministrator,
                                                            "For instant clone desktops, instant clone domain administrator must be set.");
      }

      final InstantCloneEngineDomainAdministratorIdX domainAdministratorIdX = new InstantCloneEngineDomainAdministratorIdX(
                                                            instantCloneEngineDomainAdministratorId);

      if (customizationSettings.adContainer == null) {
         /*
          * For A/D permissions where domain is not available, cn=computers will
          * always be created in domain Id - DUMMY.
          */
         String domainSid = InstantCloneEngineDomainAdministratorUtils.getDomainSid(
                  instantCloneEngineDomainAdministratorId);
         // For example, an administrator whose domain SID cannot be found gets the container id
         // ("DUMMY", "CN=Computers"). The request object is changed, so the handlers later read
         // this default.
         domainSid = domainSid != null ? domainSid : "DUMMY";
         customizationSettings.adContainer = new ADContainerIdX(domainSid, CN_COMPUTERS);
      }

      // FarmInfo paths are used even on create; there isUpdate is false, so isCreateOrUpdated is
      // true for all three members and the domain check always runs.
      final FarmCName.CustomizationSettingsCName farmInfoCName = FARM_INFO_CNAME.automatedFarmData.customizationSettings;

      // Validate domain config information
      if (isCreateOrUpdated(farmInfoCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator) ||
          isCreateOrUpdated(farmInfoCName.instantCloneEngineDomainAdministrator) ||
          isCreateOrUpdated(farmInfoCName.adContainer)) {

         final ADContainerIdX adContainerIdX = new ADContainerIdX(customizationSettings.adContainer);

         CName<InstantCloneEngineDomainAdministratorId> iceDomainAdministratorCName;
         // Picks the member path to report errors against: the top-level administrator if it was
         // supplied or updated, otherwise the clone prep administrator.
         if (isCreateOrUpdated(farmInfoCName.instantCloneEngineDomainAdministrator)) {
            iceDomainAdministratorCName = farmInfoCName.instantCloneEngineDomainAdministrator;
         } else {
            iceDomainAdministratorCName = farmInfoCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
         }

         InstantCloneEngineDomainAdministratorUtils.validateInstantCloneDominInfo(apiCtx, domainAdministratorIdX,
               adContainerIdX, customizationSettingsCName.adContainer, iceDomainAdministratorCName);
      }

      final String ngvcAdDN = LocalLDAPObjectStoreFactories.ICE_DOMAIN_ADMINISTRATOR.getDN(domainAdministratorIdX.getInternalId());
      // The site name is checked against the domain administrator's directory entry; a null site
      // name skips the check.
      if (customizationSettings.adSiteName != null && !AdServiceManager.getInstance().isValidAdSite(ngvcAdDN, customizationSettings.adSiteName)) {
         throw FaultUtil.createInvalidArgument(customizationSettings.adSiteName, "AD Site Name is not valid.");
      }
   }

   /**
    * Writes the instant clone attributes. The script and priming fields are cleared first, so each
    * later branch only sets what applies. SYS_PREP returns after storing its spec name. CLONE_PREP
    * stores scripts and the priming account from the clone prep section.
    */
   private void handleInstantCloneCustomizationSettings(Farm.CustomizationSettings customizationSettings) {
      this.farmPO.set(FarmEntityDefinition.ICE_AD_CONTAINER_RDN, new ADContainerIdX(customizationSettings.adContainer).getInternalId());
      this.farmPO.set(FarmEntityDefinition.ICE_DOMAIN_ADMIN_ID, getInstantCloneEngineDomainAdministrator(customizationSettings));

      // An existing pool-flags map is kept, or an empty one stored, before the USE40API flag is
      // set next.
      final Map<String, String> poolFlags = this.farmPO.get(FarmEntityDefinition.POOL_FLAGS);
      this.farmPO.set(FarmEntityDefinition.POOL_FLAGS, poolFlags != null ? poolFlags : new HashMap<>());
      this.farmPO.set(FarmEntityDefinition.POOL_FLAG_USE40API, Boolean.toString(true));
      this.farmPO.set(FarmEntityDefinition.REUSE_COMPUTER_ACCOUNT, Boolean.toString(customizationSettings.reusePreExistingAccounts));

      // This and the following clears mean a SYS_PREP farm keeps a spec name but no clone prep
      // scripts unless custom scripts are given, and a stale priming account is never carried
      // over.
      this.farmPO.set(FarmEntityDefinition.ICE_CUSTOM_SPEC_NAME, null); // Instant Clone Engine tool
      // deals with Clone Prep
      // instead of vc
      // customization spec.

      this.farmPO.set(FarmEntityDefinition.ICE_CUST_POWEROFF_SCRIPT, null);
      this.farmPO.set(FarmEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT, null);
      this.farmPO.set(FarmEntityDefinition.PRIMING_COMPUTER_ACCOUNT, null);
      // The site name is stored even when null; validateInstantCloneCustomizationSettings checks
      // it only when present.
      this.farmPO.set(FarmEntityDefinition.AD_DOMAIN_SITE, customizationSettings.adSiteName);
      // Sysprep Domain join support
      this.farmPO.set(FarmEntityDefinition.ICE_ENABLE_SYSPREP_DOMAIN_JOIN, customizationSettings.enableSysprepDomainJoin);

      // Custom scripts are written first; the clone prep branch below overwrites them only when
      // the clone prep script fields were updated.
      Farm.CustomizationScriptSettings scriptSettings = customizationSettings.customizationScriptSettings;
      if (scriptSettings != null) {
        // If both cloneprep and sysprep scripts are provided then we will give preference to custom scripts.
        // setting the script names directly here.
        setCustomizationScripts(scriptSettings.powerOffScriptName, scriptSettings.powerOffScriptParameters,
          scriptSettings.postSynchronizationScriptName, scriptSettings.postSynchronizationScriptParameters);
      }
      // SYS_PREP stops here, after the custom scripts and the spec name; a missing sysprep section
      // leaves ICE_CUSTOM_SPEC_NAME null as cleared above.
      if ("SYS_PREP".equals(customizationSettings.customizationType)) {
         CustomizationSpecIdX sysPrepSpecIdX;
         Farm.SysprepCustomizationSettings sysprepSettings = customizationSettings.sysprepCustomizationSettings;
         if (sysprepSettings == null) {
            return;
         }
         sysPrepSpecIdX = new CustomizationSpecIdX(sysprepSettings.customizationSpec);
         this.farmPO.set(FarmEntityDefinition.ICE_CUSTOM_SPEC_NAME, sysPrepSpecIdX.getInternalId());
         return;
     }

     // handle clone prep settings
     Farm.CloneprepCustomizationSettings cloneprepSettings = customizationSettings.cloneprepCustomizationSettings;
     // Without a clone prep section there are no scripts or priming account to take, so they keep
     // whatever the steps above stored.
     if (cloneprepSettings == null) {
        return;
     }

     // If the script option is not set, we should treat this as cloneprep.
     // If the customizationScript settings have been set and clone prep script settings have been modified then we don't want to overwrite
     // the custom script setting with the older settings again.
     if (scriptSettings == null || isCloneprepCustomizationScriptUpdated()) {
       // This runs when no custom script section was given, or when this update changes one of the
       // four clone prep script fields.
       setCustomizationScripts(cloneprepSettings.powerOffScriptName, cloneprepSettings.powerOffScriptParameters,
         cloneprepSettings.postSynchronizationScriptName,
         cloneprepSettings.postSynchronizationScriptParameters);
     }
     /*
      * Case to handle: Priming VM clean up is eagerly done which set the
      * primingcomputeraccount name to null. Do not set the primingcomputer
      * account to the old value.
      *
      * If reuse pre-exisitng accounts is set, use the new value of
      * primingcomputeraccount name
      */
     if (customizationSettings.reusePreExistingAccounts == false) {
        cloneprepSettings.primingComputerAccount = null;
     }
     // The priming account is stored only when Util accepts it; otherwise it stays null from the
     // clear above.
     if (Util.validatePrimingComputerAccount(cloneprepSettings.primingComputerAccount)) {
        this.farmPO.set(FarmEntityDefinition.PRIMING_COMPUTER_ACCOUNT, cloneprepSettings.primingComputerAccount);
     }
   }

   /**
    * Both attributes are always written, so a null script name clears the stored script instead of
    * keeping the old one.
    */
   private void setCustomizationScripts(String powerOffScriptName, String powerOffScriptParameters,
                                                String postSyncScriptName, String postSyncScriptParameters)
   {
    /*
     * Scripts are stored in ICE_CUST_POWEROFF_SCRIPT and ICE_CUST_POSTSYNC_SCRIPT
     * as the double-quoted script name followed by its parameters.
     */
     String poweroffScript = getScriptWithParam(powerOffScriptName, powerOffScriptParameters);
     this.farmPO.set(FarmEntityDefinition.ICE_CUST_POWEROFF_SCRIPT, poweroffScript);
     String postSyncScript = getScriptWithParam(postSyncScriptName, postSyncScriptParameters);
     this.farmPO.set(FarmEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT, postSyncScript);
   }

   /**
    * True only on update when the update map names the clone prep section and at least one of its
    * four script fields.
    */
   private boolean isCloneprepCustomizationScriptUpdated() {
     return isUpdate && Util.updateMapContainsMember(updateMap, customizationSettingsCName.cloneprepCustomizationSettings) &&
         (isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.powerOffScriptName) ||
         isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.powerOffScriptParameters) ||
         isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.postSynchronizationScriptName) ||
         isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.postSynchronizationScriptParameters));
   }

   /*
    * The source of domain administrator information changes. InstantCloneEngine
    * at the top level is the source of domain administrator information except
    * for the case where it is being updated for instantclone farm. In which
    * case, the information comes from cloneprepcustomizationsettings.
    */
   private InstantCloneEngineDomainAdministratorId getInstantCloneEngineDomainAdministrator(
            Farm.CustomizationSettings customizationSettings) {
      // SYS_PREP has only one domain administrator in spec
      if ("SYS_PREP".equals(customizationSettings.customizationType)) {
         // SYS_PREP always uses the top-level administrator, even if it is null.
         return customizationSettings.instantCloneEngineDomainAdministrator;
      }

      // Next in priority is a top-level administrator present in the update map and not null, then
      // a non-null clone prep administrator present in the update map.
      if (isUpdated(customizationSettingsCName.instantCloneEngineDomainAdministrator) &&
            customizationSettings.instantCloneEngineDomainAdministrator != null) {
         return customizationSettings.instantCloneEngineDomainAdministrator;
      }

      // use the clone prep domain administrator when that is the one being updated
      if (isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator) &&
            customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator != null) {
         return customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
      }

      // Otherwise the top-level administrator is used when set, and the clone prep one as a last
      // resort.
      return customizationSettings.instantCloneEngineDomainAdministrator != null ? customizationSettings.instantCloneEngineDomainAdministrator :
    	  										customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
   }

   /**
    * Resets the per-call state for a create. isUpdate becomes false with an empty update map,
    * farmPO becomes a fresh object keyed by the farm name, and automated farms also get their
    * source, validation helper and FarmSpec member paths.
    */
   private void initGlobalsForCreate(final Farm.FarmSpec spec, final FarmIdX farmIdX)
   {
      this.farmIdX  = farmIdX;
      type = spec.type;

      isUpdate = false;
      updateMap = new HashMap<>();

      // The farm name is the object identifier; validateFarmId later looks up this same name to
      // refuse duplicates.
      this.farmPO = objectStore.createPartialObject(spec.data.name);

      if (isAutomatedFarm()) {
         VirtualCenterId virtualCenterId = spec.getAutomatedFarmSpec().virtualCenter;
         // With no virtual center id, vcValidationUtil stays null.
         if (virtualCenterId != null) {
           this.vcValidationUtil = new FarmVCValidationUtil(new VirtualCenterIdX(virtualCenterId));
         }
        source = spec.automatedFarmSpec.provisioningType;
        virtualCenterProvisioningSettingsCName = FARM_SPEC_CNAME.automatedFarmSpec.virtualCenterProvisioningSettings;
        customizationSettingsCName = FARM_SPEC_CNAME.automatedFarmSpec.customizationSettings;
      }

   }

   /**
    * Sets the per-call state for an update from the stored FarmInfo. It must run after farmPO has
    * been loaded, because the original instant clone states are read from it here.
    */
   private void initGlobalsForUpdate(final FarmIdX farmIdX, final Farm.FarmInfo oldInfo, Map<String, Object> updateMap) {
      this.farmIdX = farmIdX;
      this.type = oldInfo.getType();
      isUpdate = true;
      this.updateMap = updateMap;

      if (isAutomatedFarm()) {
         VirtualCenterId virtualCenterId = oldInfo.getAutomatedFarmData().getVirtualCenter();
         if (virtualCenterId != null) {
            this.vcValidationUtil = new FarmVCValidationUtil(new VirtualCenterIdX(virtualCenterId));
            this.virtualCenterId = virtualCenterId;
         }
         this.source = oldInfo.getAutomatedFarmData().getProvisioningType();
         this.virtualCenterProvisioningSettingsCName = FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings;
         this.customizationSettingsCName = FARM_INFO_CNAME.automatedFarmData.customizationSettings;

         // Captured before any handler writes, so these reflect the stored farm and not the
         // requested changes.
         this.originalInstantCloneOperateState = (String) this.farmPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE);
         this.originalInstantCloneCurrentImageState = (String) this.farmPO.get(FarmEntityDefinition.ICE_CURRENT_PARENT_IMAGE_STATE);
         this.originalInstantClonePendingImageState = (String) this.farmPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE);
      }
   }

   /**
    * A successful lookup means the name is taken and raises EntityAlreadyExists; only
    * ObjectNotFound lets creation go on.
    */
   private void validateFarmId(final String identifier)
   {
      try {
         objectStore.get(identifier);

         // so we found an existing object with that id
         throw FaultUtil.createEntityAlreadyExists(farmIdX, "Farm named %s already exists.", identifier);
      }
      catch (ObjectNotFound e) {
         // that is good, we can create the object now.
      }
   }

   /**
    * Fills in missing creation sections so the handlers can dereference them. For example, an
    * empty empty-session policy becomes "AFTER" with 1 minute, an empty pre-launch policy becomes
    * "AFTER" with 10 minutes, and an empty disconnected policy becomes "NEVER" with 0.
    */
   private void defaultIfNullCreationSpec(final Farm.FarmSpec spec) {
      // Session Settings
      if (spec.data.settings == null) {
         spec.data.settings = new Farm.SessionSettings();
      }
      if (StringUtils.isEmpty(spec.data.settings.disconnectedSessionTimeoutPolicy)) {
         spec.data.settings.disconnectedSessionTimeoutPolicy = "NEVER";
         spec.data.settings.disconnectedSessionTimeoutMinutes = 0;
      }
      if (StringUtils.isEmpty(spec.data.settings.emptySessionTimeoutPolicy)) {
         spec.data.settings.emptySessionTimeoutPolicy = "AFTER";
         spec.data.settings.emptySessionTimeoutMinutes = 1;
      }
      if (StringUtils.isEmpty(spec.data.settings.sessionTimeoutPolicy)) {
         spec.data.settings.sessionTimeoutPolicy = "DEFAULT";
      }
      if (StringUtils.isEmpty(spec.data.settings.preLaunchSessionTimeoutPolicy)) {
         spec.data.settings.preLaunchSessionTimeoutPolicy = "AFTER";
         spec.data.settings.preLaunchSessionTimeoutMinutes = 10;
      }

      // Display Protocol Settings
      if(spec.data.displayProtocolSettings == null) {
         // A missing section gets default protocol "PCOIP", override allowed, HTML access on and
         // collaboration off; a present section with an empty protocol only gets "PCOIP".
         spec.data.displayProtocolSettings = new Farm.DisplayProtocolSettings();
         spec.data.displayProtocolSettings.defaultDisplayProtocol = "PCOIP";
         spec.data.displayProtocolSettings.allowDisplayProtocolOverride = true;
         spec.data.displayProtocolSettings.enableHTMLAccess = true;
         spec.data.displayProtocolSettings.enableCollaboration = false;
      }
      if(StringUtils.isEmpty(spec.data.displayProtocolSettings.defaultDisplayProtocol)) {
         spec.data.displayProtocolSettings.defaultDisplayProtocol = "PCOIP";
      }

      // Mirage Server Overrides
      if(spec.data.mirageConfigurationOverrides == null) {
         spec.data.mirageConfigurationOverrides = new Farm.MirageConfigurationOverrides();
         spec.data.mirageConfigurationOverrides.overrideGlobalSetting = false;
         spec.data.mirageConfigurationOverrides.enabled = false;
         spec.data.mirageConfigurationOverrides.url = null;
      }

      // Default load balancing counts sessions and leaves every threshold at 0; because the
      // section is now non-null, updateLoadBalancingSettings writes nothing for create.
      if (spec.data.lbSettings == null) {
         spec.data.lbSettings = new Farm.LoadBalancingSettings();
         spec.data.lbSettings.useCustomScript = false;
         spec.data.lbSettings.connectingSessionThreshold = 0;
         spec.data.lbSettings.loadIndexThreshold = 0;
         spec.data.lbSettings.lbMetricsSettings = new Farm.LoadBalancingMetricsSettings();
         spec.data.lbSettings.lbMetricsSettings.includeSessionCount = true;
         spec.data.lbSettings.lbMetricsSettings.cpuThreshold = 0;
         spec.data.lbSettings.lbMetricsSettings.memThreshold = 0;
         spec.data.lbSettings.lbMetricsSettings.diskQueueLengthThreshold = 0;
         spec.data.lbSettings.lbMetricsSettings.diskReadLatencyThreshold = 0;
         spec.data.lbSettings.lbMetricsSettings.diskWriteLatencyThreshold = 0;
      }

      // Automated farm setting
      if (isAutomatedFarm()) {
         // Depends on this.type, so this must run after initGlobalsForCreate.
         if (spec.automatedFarmSpec.virtualCenterManagedCommonSettings == null) {
            spec.automatedFarmSpec.virtualCenterManagedCommonSettings = new Farm.VirtualCenterManagedCommonSettings();
         }
         if (StringUtils.isEmpty(spec.automatedFarmSpec.virtualCenterManagedCommonSettings.transparentPageSharingScope)) {
            spec.automatedFarmSpec.virtualCenterManagedCommonSettings.transparentPageSharingScope = "VM";
         }
      }
   }

   /**
    * Creates the farm and returns its id. Privilege and spec checks come first, then the init
    * step, the source check, the duplicate-name check, defaults and the handlers. The object is
    * stored with farmPO.create(). The finally block sends a created or failed event in every case.
    */
   public FarmId create(Farm.FarmSpec farmSpec) throws InvalidLicense, EntityInUse, EntityAlreadyExists
   {
      FarmIdX farmIdX = new FarmIdX(farmSpec.data.name);
      boolean success = false;

      try {
         // An empty display name falls back to the farm name; the failure event also reads this
         // field.
         if (StringUtils.isEmpty(farmSpec.data.displayName)) {
            farmSpec.data.displayName = farmSpec.data.name;
         }

         // Validation on user priv.
         AccessGroupIdX accessGroupIdX = new AccessGroupIdX(farmSpec.getData().getAccessGroup());
         // The target access group must exist, and the caller needs POOL_MANAGEMENT on it, before
         // anything about the farm is read or written.
         AccessGroupManager.enforceFolderExists(apiCtx, accessGroupIdX);
         PermissionUtil.enforceEntityPrivilege(apiCtx, accessGroupIdX, AdminPrivilege.POOL_MANAGEMENT, "Insufficient privilege to create Farm");

         FARMSPEC_UTIL.validate(farmSpec);
         // Must come before the source check below, because isSVISource reads the source that this
         // call sets.
         initGlobalsForCreate(farmSpec, farmIdX);

         if (isSVISource()) {
            throw new UnsupportedOperationException("Invalid value set for the farm source type. View Composer is no longer supported from Horizon version 2012 onwards.");
         }
         // Checked before any handler runs, so a duplicate name fails without virtual center work
         // such as sub-folder creation.
         validateFarmId(farmSpec.data.name);

         defaultIfNullCreationSpec(farmSpec);
         handleCommonFarmSpec(farmSpec);

         // Uses the possibly rewritten spec type, so "AUTOMATED_IC" from handleCommonFarmSpec goes
         // to the automated handler; an unknown type adds nothing beyond the common settings.
         switch (farmSpec.type) {
            case "MANUAL":
               handleManualFarmSpec(farmSpec.manualFarmSpec);
               break;

            case "AUTOMATED":
            case "AUTOMATED_IC":
               handleAutomatedFarmSpec(farmSpec.automatedFarmSpec, farmSpec.data.name);
               break;
            default:
               // unknown farm type.
               break;
         }

         // The farm is stored only here, after every handler has succeeded; a fault earlier leaves
         // no farm record, although the VM sub-folder may already exist in the virtual center.
         this.farmPO.create();

         success = true;
         return farmIdX;
      } finally {
         // The event is sent whether or not creation succeeded; only a success event carries the
         // farm's API id and internal id.
         Event event = null;
         if (success) {
            event = this.eventLogger.create(EventType.VLSI_FARM_CREATED, apiCtx);
            event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdX.getId());
            event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
         } else {
            event = this.eventLogger.create(EventType.VLSI_FARM_CREATE_FAILED, apiCtx);
         }
         // Put the Display Name of the Farm being created
         event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, farmSpec.data.displayName);
         this.eventLogger.send(event);
      }
   }

   /**
    * Copies the default protocol and the override flag onto the entitlement entry of the farm's
    * RDS desktop. A farm with no associated desktop, or an entry that no longer exists, is skipped
    * silently.
    */
   private void updateDesktop(FarmIdX farmIdX, Farm.DisplayProtocolSettings dpSettings)
   {
      DALObjectStore entitlementObjectStore = DesktopEntityDefinition.LDAP_POOL_DN_ENTITLEMENT_ENTITY.getObjectStore(apiCtx.getDALContext());
      DesktopIdX desktopId = FarmManager.getAssociatedRDSDesktopId(apiCtx.getDALContext(), farmIdX);
      if (desktopId == null) {
         return;
      }
      final DALObjectStore.DALPartialObject updatedPO = entitlementObjectStore.createPartialObject(desktopId.getInternalId());
      updatedPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT, dpSettings.defaultDisplayProtocol);
      updatedPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE, dpSettings.allowDisplayProtocolOverride);
      try {
         updatedPO.write();
      } catch (ObjectNotFound e) {
         // entry does not exist, nothing to update
      }
   }

   /**
    * Applies the update entries to an existing farm. It loads and checks the farm, enforces
    * privileges per key, merges the changes into a FarmInfo copy, runs the handlers in update
    * mode, writes the farm and then propagates to the desktop, RDS Servers and entitlements. The
    * finally block sends a change or failure event.
    */
   public void update(FarmId farmId, MapEntry[] updates)
   {
      boolean success = false;
      String displayName = "(unknown)";

      FarmIdX farmIdX = null;

      Farm.FarmInfo newInfo = null;
      Farm.FarmInfo oldInfo = null;

      try {
         // Runs before initGlobalsForUpdate, so it reads whatever source the instance already
         // holds.
         if (isSVISource()) {
            throw new UnsupportedOperationException("Update failed for the farm source type. View Composer is no longer supported from Horizon version 2012 onwards.");
         }

         farmIdX = new FarmIdX(farmId);
         FarmRetrievalManager farmRetrievalMgr = new FarmRetrievalManager(apiCtx);

         // Fetch the partial object from the store; a missing farm is
         // reported as EntityNotFound.
         try {
            // Both objects are read by the farm's internal id; a missing farm, or one that fails
            // validation, becomes a single EntityNotFound fault.
            this.farmPO = this.readObjectStore.get(farmIdX.getInternalId());
            this.farmRDSServersPO = this.serverDNsObjectStore.get(farmIdX.getInternalId());
            FarmManagerUtil.validate(farmId, this.farmPO);
         } catch (ObjectNotFound | EntityNotFound e) {
            throw FaultUtil.createEntityNotFound(farmIdX,
                  "Requested entity does not exist");
         }

         // Read early so that the failure event can name the farm even when a later step fails.
         displayName = (String) this.farmPO.get(FarmEntityDefinition.FARMINFO_DISPLAY_NAME);

         // A farm being deleted cannot be updated.
         if(Boolean.TRUE.equals(this.farmPO.get(FarmEntityDefinition.FARMINFO_DELETING))) {
            throw FaultUtil.createInvalidRequest("Farm is being deleted");
         }

         // Validation on user priv.
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
         String enabledAttrNameFromEntity = FarmEntityDefinition.FARMINFO_ENABLED.getName();
         String viewFolderIdAttrNameFromEntity = FarmEntityDefinition.FARMINFO_ACCESS_GROUP.getName();

         String msg = "Insufficient privilege to update Farm";
         // POOL_ENABLE covers only the enabled key; any other key needs POOL_MANAGEMENT. For
         // example, updates to just enabled need POOL_ENABLE only, while updates to enabled and
         // displayName need both privileges.
         int enabledAttrUpdateCount = 0;

         // Check has pool enable privilege
         if(updateMap.containsKey(enabledAttrNameFromEntity)) {
            PermissionUtil.enforceEntityPrivilege(apiCtx, farmId, AdminPrivilege.POOL_ENABLE, msg);
            ++enabledAttrUpdateCount;
         }

         // Check any other attr update
         if(updateMap.size() > enabledAttrUpdateCount) {
            PermissionUtil.enforceEntityPrivilege(apiCtx, farmId, AdminPrivilege.POOL_MANAGEMENT, msg);
         }

         // Check access to the folder if it's being updated
         AccessGroupIdX updatedAccessGroupIdX = null;
         if(updateMap.containsKey(viewFolderIdAttrNameFromEntity)) {
            // Moving the farm to another access group also requires that group to exist and the
            // caller to have POOL_MANAGEMENT on it.
            AccessGroupIdX folderIdX = new AccessGroupIdX((AccessGroupId)updateMap.get(viewFolderIdAttrNameFromEntity));
            AccessGroupManager.enforceFolderExists(apiCtx, folderIdX);
            PermissionUtil.enforceEntityPrivilege(apiCtx, folderIdX, AdminPrivilege.POOL_MANAGEMENT, msg);
            updatedAccessGroupIdX = folderIdX;
         }

         // Two separate reads give two independent objects, so changes applied to newInfo leave
         // oldInfo intact for the change event.
         oldInfo = farmRetrievalMgr.get(farmIdX);
         newInfo = farmRetrievalMgr.get(farmIdX);

         // Must come after farmPO is loaded and before the handlers, which read isUpdate,
         // updateMap and the member paths set here.
         initGlobalsForUpdate(farmIdX, oldInfo, updateMap);

         if (StringUtils.isEmpty(newInfo.data.displayName)) {
            newInfo.data.displayName = newInfo.data.name;
         }

         // Merges the requested values into newInfo; all later checks and handlers read the merged
         // state.
         INFO_UTIL.update(newInfo, updateMap);

         validateCollaborationSettings(newInfo.data.displayProtocolSettings);

         if (isAutomatedFarm()) {
            // The stored farm name is used for the VM folder, although that folder is handled only
            // on create.
            handleAutomatedFarmData(newInfo.automatedFarmData, oldInfo.data.name);
         }

         /*
          * There is no way the the source type can change. View composer source
          * to IC source is not possible because source is removed. IC to VC is
          * not possible since source does not exist. To support a
          * backwardcompatible interface, the farm type for these farms must be
          * changed to AUTOMATED_IC.
          */
         if (newInfo.type.equals("AUTOMATED") && "INSTANT_CLONE_ENGINE".equals(newInfo.automatedFarmData.provisioningType)) {
        	// Both infos get the same type, so the change event does not report the type rewrite
        	// as a change.
        	newInfo.type = "AUTOMATED_IC";
        	oldInfo.type = "AUTOMATED_IC";
         }

         // Runs after the handlers; any attribute the info util also writes gets newInfo's value
         // over what a handler set.
         INFO_UTIL.write(newInfo, FarmEntityDefinition.FARM_INFO_ENTITY, this.farmPO);

         /*
          * If the sessiontimoutpolicy is NEVER then, we should not allow any associated GAE's with farm.
          */
         if (newInfo.data != null && newInfo.data.settings != null) {
            // Changing to "NEVER" is refused while any application of this farm has a GAE; the
            // throw comes before farmPO.write, so the farm record is not written.
            if ("NEVER".equals(newInfo.data.settings.sessionTimeoutPolicy)) {
               if (hasGAEAssociatedApplicationsbyFarm(farmIdX)) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TIMEOUT_POLICY.name(),
                        "Cannot update sessionTimeoutPolicy to NEVER. Delete the applications "
                              + "associated with the GAE before changing sessionTimeoutPolicy to NEVER.");
               }
            }
            // Same conversions as on create; settings may still be null here on update, which is
            // why this block checks for it.
            updateDisconnectedSessionTimeout(newInfo.data.settings);
            updateEmptySessionTimeout(newInfo.data.settings);
            updatePreLaunchSessionTimeout(newInfo.data.settings);
            updateSessionTimeout(newInfo.data.settings);
         }

         // Ensure that HTML Access support remains set to true
         oldInfo.data.displayProtocolSettings.enableHTMLAccess = true;
         newInfo.data.displayProtocolSettings.enableHTMLAccess = true;
         // Set on both infos and on the farm object, so HTML access stays true and the change
         // event sees no difference for this field.
         farmPO.set(FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED, true);

         // Adds "BLAST" to the stored protocol list when it is missing.
         updateSupportedProtocols();
         updateMirageConfigurationOverrides(newInfo.data.mirageConfigurationOverrides);

         // If farm was in disabled provisioning state because of error and now
         // remove the recovery protection
         // from vms which are in CLONINGERROR state.
         if((StringUtils.equals(newInfo.type, "AUTOMATED") || StringUtils.equals(newInfo.type, "AUTOMATED_IC")) &&
               BooleanUtils.isTrue(newInfo.automatedFarmData.virtualCenterProvisioningSettings.enableProvisioning) &&
               BooleanUtils.isFalse(oldInfo.automatedFarmData.virtualCenterProvisioningSettings.enableProvisioning)) {

            // Runs only when provisioning goes from false to true in this update; machines of this
            // farm in CLONINGERROR with recovery marked failed get the flag cleared so that
            // recovery can run again.
            log.debug("Enabling VMs in CLONINGERROR state for recovery because provisioning is enabled for instant clone farm : " + farmIdX.getInternalId());
            String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmIdX.getInternalId());

            AttrFilter dnFilter = AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.DESKTOP_DN, farmDN);
            AttrFilter cloneErrorVMFilter = AttrFilter.Equals(MachineEntityDefinition.VM_STATE, "CLONINGERROR");
            AttrFilter vmRecoveryFailedFilter = AttrFilter.Equals(MachineEntityDefinition.MACHINE_RECOVERY_FAILED, true);
            AttrFilter checkRecoveryFailedForErrorVM = AttrFilter.And(dnFilter, cloneErrorVMFilter, vmRecoveryFailedFilter);
            // The paged result is closed by try-with-resources, even if a machine write throws.
            try (DALObjectStore.DALPagedResult pagedResult = this.vmObjectStore.filter(checkRecoveryFailedForErrorVM)) {
               DALObjectStore.DALPartialObject po;
               Iterator<DALObjectStore.DALPartialObject> iter = pagedResult.iterator();
               while (iter.hasNext()) {
                  po = iter.next();
                  po.set(MachineEntityDefinition.MACHINE_RECOVERY_FAILED, false);
                  po.write();
                  log.debug("Enabled recovery for VM : " + po.getObjectId());
               }
            }
         }

         // The farm object is written before the desktop and the access group are propagated, so
         // those steps see the stored farm state.
         this.farmPO.write();
         updateDesktop(farmIdX, newInfo.data.displayProtocolSettings);

         // Propagate a changed access group to the entitlements and RDS Servers
         if(updatedAccessGroupIdX != null) {
            // The folder DN is read from farmPO after INFO_UTIL.write, so it is the new group's
            // DN; entitlements and RDS Servers then move to it.
            String accessGroupDN = (String) this.farmPO.get(FarmEntityDefinition.FARMINFO_FOLDER_DN); // this contains the Access Group Normalized Folder DN
            updateRDSAccessGroup(apiCtx.getDALContext(), farmIdX, accessGroupDN);
            rdsServerManagerUtil.updateAcessGroupDN(farmIdX, accessGroupDN);
         }

         success = true;

      } finally {
         // A success event lists the differences between oldInfo and newInfo; a failure event
         // carries the API id, the internal id if it was parsed, and the display name, which stays
         // "(unknown)" if the farm was never read.
         if (success) {
            Map<EventAttribute, String> commonAttrs = this.eventLogger.getFarmAttributes(farmIdX, displayName);
            this.eventLogger.createAndSendChanges(EventType.VLSI_FARM_UPDATED, apiCtx, commonAttrs, INFO_UTIL, oldInfo, newInfo);
         } else {
            Event event = this.eventLogger.create(EventType.VLSI_FARM_UPDATE_FAILED, apiCtx);
            event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmId.getId());
            if(farmIdX != null) {
               event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
            }
            event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName);

            this.eventLogger.send(event);
         }
      }
   }

   /**
    * Returns true at the first application of the farm that has a GAE id, and false when there are
    * none.
    */
   private boolean hasGAEAssociatedApplicationsbyFarm(final FarmIdX idx) {
      List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByFarm(idx);
      for (ApplicationIdX applicationIdX : associatedApps) {
         if (this.applicationManager.getGAEIdWithDefaultContext(applicationIdX) != null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Rejects collaboration only when the user cannot choose the protocol, the default protocol is
    * not "BLAST" and collaboration is on. A null override counts as not allowed. For example,
    * override false, "PCOIP" and collaboration true is rejected.
    */
   private void validateCollaborationSettings(final Farm.DisplayProtocolSettings displaySettings) {
      if (!(BooleanUtils.isTrue(displaySettings.allowDisplayProtocolOverride)) &&
          !StringUtils.equals(displaySettings.getDefaultDisplayProtocol(), "BLAST") &&
          BooleanUtils.isTrue(displaySettings.enableCollaboration)) {
          throw FaultUtil.createInvalidArgument("farmInfo.displayProtocolSettings.enableCollaboration",
                "Session Collaboration cannot be enabled for protocols other than BLAST when user cannot choose protocol.");
       }
   }

   /**
    * Update counterpart of handleAutomatedFarmSpec. It stores the VC DN, then handles
    * provisioning, naming and customization; customization first passes the image-publish check.
    * Instant clone attributes, VC-managed settings and max sessions follow, and provisioning
    * errors are reset last when provisioning is turned on.
    */
   private void handleAutomatedFarmData(final Farm.AutomatedFarmData automatedFarmData, final String farmName) {

      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(automatedFarmData.virtualCenter);

      // set vc DN
      final String vcDN = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcIdX.getInternalId());
      this.farmPO.set(FarmEntityDefinition.VIRTUAL_CENTER_DN, vcDN);

      // handle provisioning settings
      handleVirtualCenterProvisioningSettings(automatedFarmData.virtualCenterProvisioningSettings,
      										  farmName,
                                              automatedFarmData.provisioningStatusData,
                                              vcIdX);

      // handle naming settings
      handleRDSServerNamingSettings(automatedFarmData.rdsServerNamingSettings,
                                    automatedFarmData.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);

      // Runs before handleCustomizationSettings, so a blocked customization change fails before
      // any customization attribute is written.
      validateCustomizationSettingsUpdateForICFarm(automatedFarmData);

      // handle customization settings
      handleCustomizationSettings(automatedFarmData.customizationSettings);

      if (isInstantCloneEngineSource()) {
         handleExtraAttributesInstantCloneFarm();
      }

      // handle VC manages settings
      handleVirtualCenterManagedCommonSettings(automatedFarmData.virtualCenterManagedCommonSettings);
      handleRDSServerMaxSessionsData(automatedFarmData.rdsServerMaxSessionsData);

      // Turning provisioning on in this update also clears the error and may restart a failed
      // initial publish.
      if (isUpdated(FARM_INFO_CNAME.automatedFarmData.virtualCenterProvisioningSettings.enableProvisioning) &&
                    automatedFarmData.virtualCenterProvisioningSettings.enableProvisioning) {
         // Enabling provisioning, reset the provisioning Error and error time to 0
         handleReEnablingProvisioning();
      }
   }

   /**
    * While a pending image is scheduled and its state is not "FAILED" (compared ignoring case),
    * neither the customization type nor the sysprep customization spec may change.
    */
   private void validateCustomizationSettingsUpdateForICFarm(Farm.AutomatedFarmData automatedFarmData) {
      if (automatedFarmData.provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm != null
            && !"FAILED".equalsIgnoreCase(automatedFarmData.provisioningStatusData.instantCloneProvisioningStatusData.instantClonePendingImageState)) {
         if (isUpdated(customizationSettingsCName.customizationType)) {
            throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.CUSTOMIZATION_TYPE_CANT_CHANGE.toString(), farmIdX,
                  "Customization type cannot be changed when Image Publish is scheduled.");
         }
         if (isUpdated(customizationSettingsCName.sysprepCustomizationSettings.customizationSpec)) {
            throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.SYSPREP_CUSTOMIZATION_CANT_CHANGE.toString(), farmIdX,
                  "Sysprep customization spec cannot be changed when Image Publish is scheduled.");
          }
      }
   }

   /**
    * Clears the provisioning error. For an instant clone farm with no current image whose pending
    * image had failed, it also starts a new initial publish, using the states captured before this
    * update.
    */
   private void handleReEnablingProvisioning() {
      this.farmPO.set(FarmEntityDefinition.VM_PROV_ERROR, null);
      this.farmPO.set(FarmEntityDefinition.VM_PROV_ERROR_SECONDS_FROM_EPOCH, 0L);

      // If image is published failed then initiate initial publish on re-enabling provisioning
      if (isInstantCloneEngineSource() && originalInstantCloneCurrentImageState == null &&
            "FAILED".equals(originalInstantClonePendingImageState)) {

         // Restarts the publish the same way creation does: operation type, start time, pending
         // state "PENDING_PUBLISH", cleared error and progress 0.
         this.farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, "INITIAL_PUBLISH");
         this.farmPO.set(FarmEntityDefinition.ICE_OPERATION_START_TIME, new Date());

         // clear pending image attributes related to the error
         this.farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "PENDING_PUBLISH");
         this.farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR, null);
         this.farmPO.set(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS, 0);
      }
   }

   /**
    * Stores VM_CALCULATED_VALUES as false for every instant clone farm, on both create and update.
    */
   private void handleExtraAttributesInstantCloneFarm() {
      this.farmPO.set(FarmEntityDefinition.VM_CALCULATED_VALUES, false);
   }

   /*
    * Points the entitlements of the farm's pool at the given access group.
    */
   private static void updateRDSAccessGroup(final DALContext dalContext, final FarmIdX farmId, final String accessGroupDN) {

      // Finds every entitlement whose POOL_DN equals this farm's DN, ignoring case, and sets its
      // folder entitlement to the new group DN, writing each one separately.
      final String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId());
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.POOL_DN,farmDN);

      final Collection<AttrDefn<?>> entitlementAttrDefns = AttrDefn.asList(DesktopEntityDefinition.POOL_DN, DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT);
      final DALObjectStore entitlementObjectStore = LocalLDAPObjectStoreFactories.ENTITLEMENT
            .createObjectStore(dalContext, entitlementAttrDefns);

      // The paged result is closed by try-with-resources even if a write throws.
      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.filter(attrFilter)) {
         for (final DALObjectStore.DALPartialObject po : pagedResult) {
            po.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT, accessGroupDN);
            po.write();
         }
      }
   }

   /**
    * "NEVER" stores 0 and "IMMEDIATE" stores -1; otherwise the minutes are stored, or 1 when the
    * minutes are null. For example, "AFTER" with 15 stores 15.
    */
   public void updateEmptySessionTimeout(final Farm.SessionSettings sessionSettings) {
      if (StringUtils.equals("NEVER", sessionSettings.getEmptySessionTimeoutPolicy())) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_EMPTY_SESSION_TIMEOUT, 0);
      } else if (StringUtils.equals("IMMEDIATE", sessionSettings.getEmptySessionTimeoutPolicy())) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_EMPTY_SESSION_TIMEOUT, -1);
      } else if (sessionSettings.emptySessionTimeoutMinutes == null) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_EMPTY_SESSION_TIMEOUT, 1);
      } else {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_EMPTY_SESSION_TIMEOUT, sessionSettings.emptySessionTimeoutMinutes.intValue());

      }
   }

   /**
    * "NEVER" stores 0; otherwise the minutes are stored, or 10 when the minutes are null.
    */
   public void updatePreLaunchSessionTimeout(final Farm.SessionSettings sessionSettings) {
      if (StringUtils.equals("NEVER", sessionSettings.getPreLaunchSessionTimeoutPolicy())) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT, 0);
      } else if (sessionSettings.preLaunchSessionTimeoutMinutes == null) {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT, 10);
      } else {
         this.farmPO.set(FarmEntityDefinition.FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT, sessionSettings.preLaunchSessionTimeoutMinutes.intValue());
      }
   }

   /**
    * Adds "BLAST" to the stored list in place and sets the list back; a null list or one that
    * already contains it is left alone.
    */
   private void updateSupportedProtocols() {
      List<String> levels = this.farmPO.get(FarmEntityDefinition.FARMINFO_DISPLAY_PROTOCOLS);
      if (levels != null && !levels.contains("BLAST")) {
         levels.add("BLAST");
         this.farmPO.set(FarmEntityDefinition.FARMINFO_DISPLAY_PROTOCOLS, levels);
      }
   }

   /**
    * An override with enabled true checks and stores the URL; an override with enabled not true
    * stores a null URL. No override, or null overrides, clears both the flag and the URL.
    */
   public void updateMirageConfigurationOverrides(final Farm.MirageConfigurationOverrides overrides) {
      if (overrides != null && overrides.overrideGlobalSetting) {
         this.farmPO.set(FarmEntityDefinition.MIRAGE_SERVER_OVERRIDDEN, true);
         if (Boolean.TRUE.equals(overrides.enabled)) {
            // validate url and update
            GlobalSettingsManager.validateMirageURL(overrides.url, FARM_INFO_CNAME.data.mirageConfigurationOverrides.url);
            this.farmPO.set(FarmEntityDefinition.MIRAGE_SERVER_URL, overrides.url);
         } else {
            this.farmPO.set(FarmEntityDefinition.MIRAGE_SERVER_URL, null);
         }
      } else {
         this.farmPO.set(FarmEntityDefinition.MIRAGE_SERVER_OVERRIDDEN, false);
         this.farmPO.set(FarmEntityDefinition.MIRAGE_SERVER_URL, null);
      }
   }

   /**
    * Writes the default session-count and zero-threshold values only when the settings are null;
    * non-null settings are not written by this method.
    */
   public void updateLoadBalancingSettings(final Farm.LoadBalancingSettings lbSettings) {
      if (lbSettings == null) {
         this.farmPO.set(FarmEntityDefinition.INCLUDE_SESSION_COUNT, true);
         this.farmPO.set(FarmEntityDefinition.USE_CUSTOM_SCRIPT, false);
         this.farmPO.set(FarmEntityDefinition.CONNECTING_SESSION_THRESHOLD, 0);
         this.farmPO.set(FarmEntityDefinition.LOAD_INDEX_THRESHOLD, 0);
         this.farmPO.set(FarmEntityDefinition.CPU_THRESHOLD, 0);
         this.farmPO.set(FarmEntityDefinition.MEMORY_THRESHOLD, 0);
         this.farmPO.set(FarmEntityDefinition.DISK_QUEUE_LEN_THRESHOLD, 0);
         this.farmPO.set(FarmEntityDefinition.DISK_READ_LATENCY_THRESHOLD, 0);
         this.farmPO.set(FarmEntityDefinition.DISK_WRITE_LATENCY_THRESHOLD, 0);
      }
   }

   /**
    * "IMMEDIATE" stores -1, "NEVER" stores 0 and "AFTER" stores the given minutes; any other
    * policy leaves the stored timeout unchanged.
    */
   public void updateDisconnectedSessionTimeout(Farm.SessionSettings sessionSettings) {
      switch (sessionSettings.getDisconnectedSessionTimeoutPolicy()) {
         case "IMMEDIATE":
            this.farmPO.set(FarmEntityDefinition.FARMINFO_DISCONNECT_SESSION_TIMEOUT, -1);
            break;
         case "NEVER":
            this.farmPO.set(FarmEntityDefinition.FARMINFO_DISCONNECT_SESSION_TIMEOUT, 0);
            break;
         case "AFTER":
            this.farmPO.set(FarmEntityDefinition.FARMINFO_DISCONNECT_SESSION_TIMEOUT, sessionSettings.disconnectedSessionTimeoutMinutes);
            break;
         default:
            break;
      }
   }

   /**
    * True only during an update whose map names this member; on create it is always false.
    */
   private boolean isUpdated(CName<?> cname) {
      return this.isUpdate && Util.updateMapContainsMember(this.updateMap, cname);
   }

   /**
    * On create every member counts as changed, so all validations run; on update only members
    * named in the update map count.
    */
   private boolean isCreateOrUpdated(CName<?> cname) {
      return this.isUpdate ? isUpdated(cname) : true;
   }

   /**
    * Matches only "AUTOMATED" exactly, so a this.type of "AUTOMATED_IC" does not count.
    */
   private boolean isAutomatedFarm() {
      return "AUTOMATED".equals(this.type);
   }

   private boolean isManualFarm() {
      return "MANUAL".equals(this.type);
   }

   /**
    * Always false on create. On update any stored operation type other than "NONE" counts as
    * pending, including a null one.
    */
   private boolean isPendingInstantCloneOperation() {
      if (!isUpdate) {
         return false;
      }

      return !"NONE".equals(this.originalInstantCloneOperateState);
   }

   /**
    * Called only for instant clone farms with vGPU enabled; it rejects "RDP" as the default
    * protocol when users cannot choose another protocol.
    */
   private void validateDisplayProtocolSettings(Farm.FarmSpec farmspec) {
      final Farm.DisplayProtocolSettings displayProtocolSettings = farmspec.data.getDisplayProtocolSettings();
      if("RDP".equals(displayProtocolSettings.defaultDisplayProtocol) &&
         !displayProtocolSettings.allowDisplayProtocolOverride) {
         throw FaultUtil.createInvalidArgument(displayProtocolSettings.defaultDisplayProtocol, "3D rendering cannot be enabled when default protocol is RDP and users are not allowed to choose protocol.");
     }
   }
}

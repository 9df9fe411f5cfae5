/*
 * Reads a stored farm record through the DAL and turns it into the API's Farm.FarmInfo detail
 * object or its Farm.FarmSummaryView, checking the caller's privileges first. get loads the farm
 * object into the instance fields farmInfoPO, type and vcCn, and the private populate helpers then
 * read those fields to fill nested settings, so those helpers only work after get has loaded a
 * farm. Automated farms take a longer path that fills storage, networking, provisioning-status and
 * customization data, resolving some values through VirtualCenterUtil and the image-management
 * managers. The summary path reads a separate object store and adds RDS server and application
 * counts plus a session total summed over the farm's RDS servers. Static helpers map stored
 * session-timeout and Mirage values to API policies for any farm object passed in.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementStream;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementTag;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmFolderIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorEntityDefinition;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorUtils;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementStreamManager;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementTagManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.FarmUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Instances hold per-farm state in farmInfoPO, type and vcCn, which get overwrites on each call
 * (vcCn only for automated farms); the summary-view methods do not use those fields.
 */
public class FarmRetrievalManager {

   private static final Logger log = Logger.getLogger(FarmRetrievalManager.class);

   /**
    * Single static readers shared by all instances; as their read calls below show, INFO_UTIL
    * copies the attributes of FARM_INFO_ENTITY_READ onto a FarmInfo and SUMMARY_VIEW_UTIL those of
    * FARM_SV_ENTITY_READ onto a summary view.
    */
   private static final FarmUtil.FarmInfoUtil INFO_UTIL = new FarmUtil.FarmInfoUtil();
   private static final FarmUtil.FarmSummaryViewUtil SUMMARY_VIEW_UTIL = new FarmUtil.FarmSummaryViewUtil();

   /**
    * Reads the farm DN and the admin-set maximum sessions of machine objects from LDAP, which
    * computeFarmMaxSessions filters on to find a farm's RDS servers.
    */
   private static final DALEntityDefinition RDSSERVER_LDAP_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MACHINE,
         AttrDefn.asList(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN, RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP));

   /**
    * Supplies the agent-reported maximum sessions for the same servers from the desktop tracker
    * factory.
    */
   private static final DALEntityDefinition RDSSERVER_DT_ENTITY = new DALEntityDefinition(
         RDSServerInfoEntityDefinition.dtFactory,
         AttrDefn.asList(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_AGENT));

   /**
    * Combines both definitions so one filter over rdsServerObjectStore returns objects carrying
    * the LDAP and agent attributes together; the static block adds the tracker definition before
    * any constructor builds a store from it.
    */
   private static final DALEntityDefinition RDSSERVER_MULTISTORE_ENTITY = new DALEntityDefinition(RDSSERVER_LDAP_ENTITY);
   static {
      RDSSERVER_MULTISTORE_ENTITY.addEntityDefinition(RDSSERVER_DT_ENTITY);
   }

   /**
    * Store for full farm detail under FARM_INFO_ENTITY_READ; getByNamingPattern also searches it
    * by name prefix.
    */
   private final DALObjectStore readObjectStore;
   /**
    * Store for the narrower summary-view attributes read by getSummaryView.
    */
   private final DALObjectStore svObjectStore;
   /**
    * Store over the combined RDS server definition, queried per farm in computeFarmMaxSessions.
    */
   private final DALObjectStore rdsServerObjectStore;

   /**
    * Farm object loaded by the last get call; every private populate helper reads from it, so it
    * must be set before they run.
    */
   private DALObjectStore.DALPartialObject farmInfoPO = null;

   private final FarmManagerUtil farmManagerUtil;
   private final ApplicationManagerUtil applicationManagerUtil;
   private final ViewAPIContext apiCtx;
   /**
    * Virtual center object id taken from the farm's VC DN in get; set only for automated farms and
    * used by the helpers to build VC-scoped ids.
    */
   private String vcCn = null;
   /**
    * Server pool type of the farm last read by get; the three farm-kind checks unbox it, so get
    * must have set it first.
    */
   private Integer type;

   /**
    * All stores and helper utilities are bound once to the caller's DAL context, so an instance
    * serves a single API context.
    */
   public FarmRetrievalManager(ViewAPIContext context) {
      apiCtx = context;
      this.readObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
      this.svObjectStore = FarmEntityDefinition.FARM_SV_ENTITY_READ.getObjectStore(context.getDALContext());
      this.rdsServerObjectStore = RDSSERVER_MULTISTORE_ENTITY.getObjectStore(context.getDALContext());
      this.farmManagerUtil = new FarmManagerUtil(context);
      this.applicationManagerUtil = new ApplicationManagerUtil(context);
   }

   /**
    * Permission is enforced before any read; then the farm object is loaded and validated, and a
    * missing object becomes an entity-not-found fault. INFO_UTIL copies the generic attributes,
    * and the rest of the method fills derived values: source, image source, session policies,
    * display protocol, vGPU, automated data, reference id and App Volumes GUID.
    */
   public Farm.FarmInfo get(FarmId farmId) {

      PermissionUtil.enforceEntityPrivilege(apiCtx, farmId, AdminPrivilege.POOL_VIEW, "Insufficient privilege to read Farm");

      final FarmIdX farmIdx = new FarmIdX(farmId);

      final Farm.FarmInfo result = new Farm.FarmInfo();
      result.id = farmIdx;

      try {
         // Kept in the field rather than a local because the private populate helpers called below
         // read farmInfoPO directly.
         farmInfoPO = readObjectStore.get(farmIdx.getInternalId());
         FarmManagerUtil.validate(farmId, farmInfoPO);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmId, "Requested entity does not exist");
      }

      INFO_UTIL.read(result, FarmEntityDefinition.FARM_INFO_ENTITY_READ, farmInfoPO);
      // type must be set here, before the first farm-kind check; every later branch on farm kind
      // depends on it.
      type = (Integer) farmInfoPO.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE);

      // Pool types other than the two automated kinds leave source unset.
      if (isInstantCloneEngineAutomatedFarm()) {
         result.source = "INSTANT_CLONE_ENGINE";
      } else if (isSVIAutomatedFarm()) {
         result.source = "VIEW_COMPOSER";
      }
      // populate image source for non managed farm image with source = VIRTUAL_CENTER
      if (isAutomatedFarm()) {
         // Same rule as in buildSummaryViewResult: VIRTUAL_CENTER when there is no current image
         // stream and either a current parent VM MOID exists or no pending stream exists. Example:
         // no current stream, no MOID and a pending stream set gives IMAGE_CATALOG; any current
         // stream also gives IMAGE_CATALOG.
         if (farmInfoPO.get(FarmEntityDefinition.IM_CURRENT_STREAM_ID) == null
               && (farmInfoPO.get(FarmEntityDefinition.ICE_CURRENT_PARENT_VM_MOID) != null
                     || farmInfoPO.get(FarmEntityDefinition.IM_PENDING_STREAM_ID) == null)) {
            result.setImageSource("VIRTUAL_CENTER");
         } else {
            result.setImageSource("IMAGE_CATALOG");
         }
      }

      // Data
      populateDisconnectedSessionTimeoutPolicy(result.data.settings, farmInfoPO);
      // These static helpers take the object as an argument instead of reading farmInfoPO, so each
      // maps one stored timeout attribute for any farm object onto the same settings.
      populateEmptySessionTimeoutPolicy(result.data.settings, farmInfoPO);
      populatePreLaunchSessionTimeoutPolicy(result.data.settings, farmInfoPO);
      populateSessionTimeoutPolicy(result.data.settings, farmInfoPO);

      // The overrides object is returned even when the farm does not override the global setting;
      // its URL and enabled flag then stay null.
      result.data.mirageConfigurationOverrides = getMirageConfigurationOverrides(farmInfoPO);

      // Looks up the RDS desktop bound to this farm; null means the farm has no desktop, and only
      // the constant fallbacks below then apply.
      DALObjectStore.DALPartialObject desktopPO = FarmManager.getAssociatedRDSDesktopPO(apiCtx.getDALContext(), farmIdx);
      if (desktopPO != null) {
         result.data.desktop = new DesktopIdX(desktopPO.getObjectId());
         // Desktop protocol values are offered through Util.defaultIfNull against what INFO_UTIL
         // already read, before the constant fallbacks further down.
         result.data.displayProtocolSettings.defaultDisplayProtocol = Util.defaultIfNull(
               result.data.displayProtocolSettings.defaultDisplayProtocol,
               (String) desktopPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT));
         result.data.displayProtocolSettings.allowDisplayProtocolOverride = Util.defaultIfNull(
               result.data.displayProtocolSettings.allowDisplayProtocolOverride,
               (Boolean) desktopPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE));
      }
      // populate displayprotocol for farms which had no desktops, using default global settings
      result.data.displayProtocolSettings.defaultDisplayProtocol = Util.defaultIfNull(
            result.data.displayProtocolSettings.defaultDisplayProtocol,
            "PCOIP");
      result.data.displayProtocolSettings.allowDisplayProtocolOverride = Util.defaultIfNull(
            result.data.displayProtocolSettings.allowDisplayProtocolOverride,
            true);

      if (isInstantCloneEngineAutomatedFarm()) {
         Integer enableGRIDvGPU = (Integer) farmInfoPO.get(FarmEntityDefinition.VCENTER_GRAPHICS_TYPE);
         // vGPU is considered only for instant-clone farms; a stored graphics type of 1 turns GRID
         // vGPU on and copies the profile name, any other value leaves the defaults.
         if (enableGRIDvGPU == 1) {
            result.data.displayProtocolSettings.enableGRIDvGPUs = true;
            result.data.displayProtocolSettings.setVGPUGridProfile((String)farmInfoPO.get(FarmEntityDefinition.VGPU_PROFILE));
         }
      }

      // AutomatedFarmData
      if (isAutomatedFarm()) {
         // Automated farms must name their virtual center; without the DN no VC-scoped id can be
         // built, so the read fails with an unexpected fault.
         final String vcDn = (String) farmInfoPO.get(FarmEntityDefinition.VIRTUAL_CENTER_DN);
         if (StringUtils.isEmpty(vcDn)) {
            throw FaultUtil.createUnexpectedFault("Cannot determine the VC id");
         }

         // vcCn is stored before populateAutomatedFarmData runs, since the nested helpers build
         // their VirtualCenterIdX from it.
         vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);

         result.automatedFarmData = new Farm.AutomatedFarmData();
         populateAutomatedFarmData(result.automatedFarmData);
      }

      // The reference id comes from the desktop tracker, looked up by the farm's name; when the
      // tracker has no entry it stays unset.
      final PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformationByCn((String) farmInfoPO.get(FarmEntityDefinition.FARMINFO_NAME));
      if (poolInfo != null) {
         result.setRefId(poolInfo.getServerGroupObjectGUID());
      }
      // The App Volumes manager GUID is returned only to callers who also hold GLOBAL_CONFIG_VIEW
      // on the farm.
      if (PermissionUtil.checkEntityPrivilege(apiCtx, farmId, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         result.data.appVolumesManagerGuid = (String)farmInfoPO.get(FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID);
      }
      return result;
   }

   /**
    * Every nested settings object is created before any helper runs, so helpers can fill objects
    * they share; virtualCenterNamesData in particular receives paths and names from several of
    * them. Called only for automated farms, so the else branch covers the view-composer kind.
    */
   private void populateAutomatedFarmData(Farm.AutomatedFarmData autoFarmData) {

      if (isInstantCloneEngineAutomatedFarm()) {
         autoFarmData.provisioningType = "INSTANT_CLONE_ENGINE";
      } else {
         autoFarmData.provisioningType = "VIEW_COMPOSER";
      }

      autoFarmData.virtualCenter = new VirtualCenterIdX(vcCn);
      autoFarmData.rdsServerNamingSettings = new Farm.RDSServerNamingSettings();
      autoFarmData.virtualCenterProvisioningSettings = new Farm.VirtualCenterProvisioningSettings();
      autoFarmData.virtualCenterNamesData = new Farm.VirtualCenterNamesData();
      autoFarmData.provisioningStatusData = new Farm.ProvisioningStatusData();
      autoFarmData.customizationSettings = new Farm.CustomizationSettings();
      autoFarmData.virtualCenterManagedCommonSettings = new Farm.VirtualCenterManagedCommonSettings();
      autoFarmData.rdsServerMaxSessionsData = new Farm.RDSServerMaxSessionsData();


      // RDSServerNamingSettings
      populateRDSServerNamingSettings(autoFarmData.rdsServerNamingSettings);

      // VirtualCenterProvisioningSettings
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcCn);
      // Fills storage, provisioning and networking data, which also writes datastore, folder,
      // datacenter, resource pool, NIC and label names into virtualCenterNamesData.
      populateVirtualCenterProvisioningSettings(autoFarmData.virtualCenterProvisioningSettings,
            autoFarmData.virtualCenterNamesData);

      populateProvisioningStatusData(autoFarmData.provisioningStatusData);

      // For instant-clone farms this also sets customizationType, which the legacy-client check
      // inside the call depends on.
      populateCustomizationSettings(autoFarmData.customizationSettings, autoFarmData.virtualCenterNamesData,
            vcIdX);

      populateVirtualCenterManagedCommonSettings(autoFarmData.virtualCenterManagedCommonSettings);

      populateRDSServerMaxSessionsData(autoFarmData.rdsServerMaxSessionsData);
   }

   /**
    * Integer.MAX_VALUE is the stored marker for no limit and yields UNLIMITED with a null count;
    * any other value, e.g. 50, yields LIMITED with 50.
    */
   private void populateRDSServerMaxSessionsData(Farm.RDSServerMaxSessionsData rdsServerMaxSessionsData) {
      Integer maxSessions = (Integer) farmInfoPO.get(FarmEntityDefinition.RDS_MAX_SESSIONS);
      String sessionsType = maxSessions == Integer.MAX_VALUE ? "UNLIMITED" : "LIMITED";
      rdsServerMaxSessionsData.setMaxSessionsType(sessionsType);
      rdsServerMaxSessionsData.setMaxSessions("LIMITED".equals(sessionsType) ? maxSessions : null);
   }

   private void populateProvisioningStatusData(Farm.ProvisioningStatusData provisioningStatusData) {

      // Last provisioning error time and error
      Calendar provErrorTime = null;
      // The error time is stored as whole seconds since the epoch and multiplied by 1000 for
      // Util.toCalendar, e.g. 1,700 seconds becomes 1,700,000 ms; null or non-positive values
      // leave the time null.
      final Long provErrorSeconds = (Long) farmInfoPO.get(FarmEntityDefinition.VM_PROV_ERROR_SECONDS_FROM_EPOCH);
      if (provErrorSeconds != null && provErrorSeconds > 0) {
         provErrorTime = Util.toCalendar(provErrorSeconds * 1000L);
      }

      // The error text is copied as stored, even when no error time exists.
      String normalizedProvError = (String) farmInfoPO.get(FarmEntityDefinition.VM_PROV_ERROR);
      provisioningStatusData.setLastProvisioningError(normalizedProvError);
      provisioningStatusData.setLastProvisioningErrorTime(provErrorTime);

      // Instant-clone farms get an extra status block; view-composer farms stop after the error
      // fields.
      if (isInstantCloneEngineAutomatedFarm()) {
         // Instant Clone Engine specific data
         Date operationTime;
         String operation = (String) farmInfoPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE);
         provisioningStatusData.instantCloneProvisioningStatusData = new Farm.InstantCloneProvisioningStatusData();
         provisioningStatusData.instantCloneProvisioningStatusData.setOperation(operation);

         // The start time is converted only when present; otherwise operationTime stays unset.
         operationTime = (Date) farmInfoPO.get(FarmEntityDefinition.ICE_OPERATION_START_TIME);
         if (operationTime != null) {
            Calendar operationTimeCal = DateUtils.toCalendar(operationTime);
            provisioningStatusData.instantCloneProvisioningStatusData.setOperationTime(operationTimeCal);
         }
         provisioningStatusData.instantCloneProvisioningStatusData.setInstantClonePendingImageState(
               (String) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE));
         provisioningStatusData.instantCloneProvisioningStatusData.setPendingImageProgress(
               (Integer) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS));
         // The pending-image error is XML-escaped before it is returned; StringEscapeUtils passes
         // a null input through as null.
         String escapePendingError = StringEscapeUtils.escapeXml10(
               (String) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR));
         provisioningStatusData.instantCloneProvisioningStatusData.setPendingImageError(escapePendingError);
         provisioningStatusData.instantCloneProvisioningStatusData.setInstantCloneCurrentImageState(
               (String) farmInfoPO.get(FarmEntityDefinition.ICE_CURRENT_PARENT_IMAGE_STATE));

         String pendingImagePath = (String) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_PATH);
         String pendingSnapshotPath = (String) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_PATH);
         String pendingImageMoid = (String) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_MOID);
         String pendingSnapshotMoid = (String) farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_PARENT_VM_SNAPSHOT_MOID);
         // The pending parent VM and snapshot ids need both paths and both MOIDs; if any of the
         // four is missing, none of the pending path or id fields are set.
         if (pendingImagePath != null && pendingSnapshotPath != null && pendingImageMoid != null
               && pendingSnapshotMoid != null) {

            provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVmPath = pendingImagePath;
            try {
               // Snapshot paths are URL-decoded, e.g. %2Fsnap%201 becomes /snap 1, and a plus sign
               // also becomes a space. UTF-8 is a charset every Java platform must support, so the
               // catch only logs and keeps the encoded text.
               pendingSnapshotPath = URLDecoder.decode(pendingSnapshotPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
               log.warn("An error occurred during decoding: {}", e.getMessage());
            }
            provisioningStatusData.instantCloneProvisioningStatusData.pendingImageSnapshotPath = pendingSnapshotPath;

            VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcCn);
            BaseImageVmIdX baseImageIdX = new BaseImageVmIdX(vcIdX, pendingImagePath, pendingImageMoid);
            provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm = baseImageIdX;
            provisioningStatusData.instantCloneProvisioningStatusData.pendingImageSnapshot =
                  new BaseImageSnapshotIdX(baseImageIdX, pendingSnapshotPath, pendingSnapshotMoid);
         }

         // The pending compute profile is parsed from its stored key=value strings only when the
         // attribute exists; otherwise it stays null.
         @SuppressWarnings("unchecked")
         List<String> computeProfile = (List<String>)farmInfoPO.get(FarmEntityDefinition.ICE_PENDING_COMPUTE_PROFILE);
         provisioningStatusData.instantCloneProvisioningStatusData.pendingComputeProfile =
               computeProfile == null ? null : buildComputeProfileSpec(computeProfile);

         // Pending stream and tag ids are copied directly; their display names are added only when
         // the managers return info for them.
         provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStream =
               (ImageManagementStreamId) farmInfoPO.get(FarmEntityDefinition.IM_PENDING_STREAM_ID);
         provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTag =
               (ImageManagementTagId) farmInfoPO.get(FarmEntityDefinition.IM_PENDING_TAG_ID);
         if (provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStream != null) {
            ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(apiCtx);
            ImageManagementStream.ImageManagementStreamInfo imsInfo =
                  imsMgr.getStream(provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStream);
            if (imsInfo != null) {
               provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementStreamName =
                     imsInfo.base.name;
            }
         }
         if (provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTag != null) {
            ImageManagementTagManager imtMgr = new ImageManagementTagManager(apiCtx);
            ImageManagementTag.ImageManagementTagInfo imtInfo =
                  imtMgr.getTag(provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTag);
            if (imtInfo != null) {
               provisioningStatusData.instantCloneProvisioningStatusData.pendingImageManagementTagName = imtInfo.base.name;
            }
         }

         // Scheduled-maintenance data is built only for these two operation values; for any other
         // operation it stays null.
         if ("RECURRING_SCHEDULED_MAINTENANCE".equals(operation)
               || "CANCEL_SCHEDULED_MAINTENANCE".equals(operation)) {

            provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData =
                  new Farm.ScheduledMaintenanceData();
            // The next scheduled time is set only when stored; Calendar.getInstance interprets it
            // in the default time zone.
            Date scheduleTimeDate = (Date) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME);
            if (scheduleTimeDate != null) {
               Calendar scheduleTimeCal = Calendar.getInstance();
               scheduleTimeCal.setTime(scheduleTimeDate);
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.setNextScheduledTime(scheduleTimeCal);
            }
            // Only the exact mode value IMMEDIATE sets immediateMaintenanceScheduled; a missing or
            // different mode sets false.
            if ("IMMEDIATE".equals(farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_MODE))) {
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.immediateMaintenanceScheduled =
                     true;
            } else {
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.immediateMaintenanceScheduled =
                     false;
            }
            provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.logoffSetting =
                  (String) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_LOGOFF_POLICY);
            provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.stopOnFirstError =
                  (Boolean) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_IS_STOP_ON_ERROR);

            // Recurring settings exist only when a maintenance period is stored; the start time
            // and the two interval integers are then copied as stored.
            if (StringUtils.isNotEmpty((CharSequence) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_PERIOD))) {
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.recurringMaintenanceSettings =
                     new Farm.RecurringMaintenanceSettings();
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.recurringMaintenanceSettings.maintenancePeriod =
                     (String) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_PERIOD);
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.recurringMaintenanceSettings.startTime =
                     (String) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_TIME);
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.recurringMaintenanceSettings.startInt =
                     (Integer) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_START_INT);
               provisioningStatusData.instantCloneProvisioningStatusData.scheduledMaintenanceData.recurringMaintenanceSettings.everyInt =
                     (Integer) farmInfoPO.get(FarmEntityDefinition.ICE_RECURRING_MAINTENANCE_EVERY_INT);
            }
         }
      }
   }

   /**
    * Fills the three VC provisioning sub-objects, sharing one VirtualCenterIdX and the names data
    * among them.
    */
   private void populateVirtualCenterProvisioningSettings(Farm.VirtualCenterProvisioningSettings virtualCenterProvisioningSettings,
         Farm.VirtualCenterNamesData virtualCenterNamesData) {
      virtualCenterProvisioningSettings.enableProvisioning = (Boolean) farmInfoPO.get(FarmEntityDefinition.VM_PROV_ENABLED);
      virtualCenterProvisioningSettings.stopProvisioningOnError = (Boolean) farmInfoPO.get(
            FarmEntityDefinition.VM_PROV_SUSPEND_ON_ERROR);
      virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance =
            (Integer) farmInfoPO.get(FarmEntityDefinition.SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT);

      // VirtualCenterStorageSettings
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcCn);
      virtualCenterProvisioningSettings.virtualCenterStorageSettings = new Farm.VirtualCenterStorageSettings();
      populateVirtualCenterStorageSettings(virtualCenterProvisioningSettings.virtualCenterStorageSettings,
            virtualCenterNamesData, vcIdX);

      // VirtualCenterProvisioningData
      virtualCenterProvisioningSettings.virtualCenterProvisioningData = new Farm.VirtualCenterProvisioningData();
      // Must follow the storage call, because it picks the host or cluster from
      // virtualCenterStorageSettings.datastores, which that call fills.
      populateVirtualCenterProvisioningData(virtualCenterProvisioningSettings.virtualCenterProvisioningData,
            virtualCenterProvisioningSettings.virtualCenterStorageSettings, virtualCenterNamesData, vcIdX);

      // VirtualCenterNetworkingSettings
      virtualCenterProvisioningSettings.virtualCenterNetworkingSettings = new Farm.VirtualCenterNetworkingSettings();
      populateVirtualCenterNetworkingSettings(virtualCenterProvisioningSettings.virtualCenterNetworkingSettings,
            virtualCenterNamesData, vcIdX);

   }

   /**
    * Converts stored network label specs into per-NIC settings and collects distinct NIC and label
    * names. A missing attribute returns early, leaving nics and both name arrays unset.
    */
   private void populateVirtualCenterNetworkingSettings(Farm.VirtualCenterNetworkingSettings networkingSettings,
         Farm.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
      // VirtualCenterNetworkAssignmentSpec
      @SuppressWarnings("unchecked")
      List<String> networkLabelSpecs = (List<String>)farmInfoPO.get(FarmEntityDefinition.NETWORK_LABEL_SPECS);
      if (networkLabelSpecs == null) {
         return;
      }

      // Group by nic name
      Map<String, Set<NetworkLabelSpec>> nic2LabelSpecsMap = new HashMap<String, Set<NetworkLabelSpec>>();
      // Specs are grouped by NIC name; each NIC gets a TreeSet, so its labels come out in
      // NetworkLabelSpec's natural order and specs that compare equal collapse into one.
      for (String networkLabelSpec : networkLabelSpecs) {
         NetworkLabelSpec spec = new NetworkLabelSpec(networkLabelSpec);
         Set<NetworkLabelSpec> specSortedSet = nic2LabelSpecsMap.get(spec.getNicName());
         if (specSortedSet == null) {
            specSortedSet = new TreeSet<NetworkLabelSpec>();
            nic2LabelSpecsMap.put(spec.getNicName(), specSortedSet);
         }
         specSortedSet.add(spec);
      }

      List<Farm.NetworkInterfaceCardSettings> nicSettings = new ArrayList<Farm.NetworkInterfaceCardSettings>();
      Set<String> nicNames = new LinkedHashSet<String>();
      Set<String> labelNames = new LinkedHashSet<String>();
      // HashMap iteration order is unspecified, so nics are produced in no defined order; the
      // LinkedHashSets drop repeated names and keep first-seen order.
      for (Map.Entry<String, Set<NetworkLabelSpec>> nicEntry : nic2LabelSpecsMap.entrySet()) {
         Farm.NetworkInterfaceCardSettings nicSetting = new Farm.NetworkInterfaceCardSettings();
         String nicName = nicEntry.getKey();
         nicSetting.nic = new NetworkInterfaceCardIdX(vcIdX, nicName);
         nicNames.add(nicName);

         List<Farm.NetworkLabelAssignmentSpec> vlsiSpecs = new ArrayList<Farm.NetworkLabelAssignmentSpec>();
         Set<NetworkLabelSpec> ldapSpecs = nicEntry.getValue();
         for (NetworkLabelSpec ldapSpec : ldapSpecs) {
            Farm.NetworkLabelAssignmentSpec vlsiSpec = new Farm.NetworkLabelAssignmentSpec();
            String labelName = ldapSpec.getLabelName();
            vlsiSpec.networkLabel = new NetworkLabelIdX(vcIdX, labelName);
            labelNames.add(labelName);

            vlsiSpec.enabled = ldapSpec.isEnabled();
            // A maximum of 0 means no cap and becomes UNLIMITED with a null maxLabel; e.g. 5
            // becomes LIMITED with maxLabel 5.
            int maxVM = ldapSpec.getMaxVM();
            vlsiSpec.maxLabelType = maxVM == 0 ? "UNLIMITED" : "LIMITED";
            vlsiSpec.maxLabel = maxVM == 0 ? null : Integer.valueOf(maxVM);

            vlsiSpecs.add(vlsiSpec);
         }
         nicSetting.networkLabelAssignmentSpecs = vlsiSpecs.toArray(
               new Farm.NetworkLabelAssignmentSpec[vlsiSpecs.size()]);
         nicSettings.add(nicSetting);
      }
      networkingSettings.nics = nicSettings.toArray(new Farm.NetworkInterfaceCardSettings[nicSettings.size()]);
      virtualCenterNamesData.nicNames = nicNames.toArray(new String[nicNames.size()]);
      virtualCenterNamesData.networkLabelNames = labelNames.toArray(new String[labelNames.size()]);
   }

   /**
    * Resolves folder, datacenter, parent VM, snapshot, image-management ids, host or cluster,
    * resource pool and compute profile from stored values, and copies the readable paths into the
    * names data.
    */
   private void populateVirtualCenterProvisioningData(Farm.VirtualCenterProvisioningData virtualCenterProvisioningData,
         Farm.VirtualCenterStorageSettings virtualCenterStorageSettings, Farm.VirtualCenterNamesData virtualCenterNamesData,
         VirtualCenterIdX vcIdX) {
      String vmFolderPathStored = (String) farmInfoPO.get(FarmEntityDefinition.VM_FOLDER_PATH);
      if (!StringUtils.isEmpty(vmFolderPathStored)) {
         virtualCenterNamesData.vmFolderPath = vmFolderPathStored;
         // The folder id uses the path up to the last slash, e.g. /a/b/c gives /a/b; a path with
         // no slash keeps vmFolderPath in the names data but sets no folder id.
         int indexVmFolderPath = vmFolderPathStored.lastIndexOf("/");

         if(indexVmFolderPath >= 0) {
            String vmFolderPath = vmFolderPathStored.substring(0, indexVmFolderPath);
            virtualCenterProvisioningData.vmFolder = new VmFolderIdX(vcIdX, vmFolderPath);
         }

         // The datacenter is found through the virtual center from the full stored path; a null
         // answer fails the whole read with an unexpected fault.
         String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), vmFolderPathStored);
         if (datacenterPath == null) {
            throw FaultUtil.createUnexpectedFault(
                  "Cannot look up datacenter from Virtual Center. If the Farm's Virtual Center has provisioning disabled, it must be re-enabled to retrieve this information.");
         }
         virtualCenterProvisioningData.datacenter = new DatacenterIdX(vcIdX, datacenterPath);
         virtualCenterNamesData.datacenterPath = datacenterPath;
      }

      String baseImagePath = (String) farmInfoPO.get(FarmEntityDefinition.SVI_PARENTVM_PATH);
      String snapshotPath = (String) farmInfoPO.get(FarmEntityDefinition.SVI_SNAPSHOT_PATH);

      // Only a present snapshot path is decoded; the decoded path, or on failure the still-encoded
      // one, goes into both the names data and the snapshot id below.
      if (snapshotPath != null) {
         try {
            snapshotPath = URLDecoder.decode(snapshotPath, "UTF-8");
         } catch (UnsupportedEncodingException e) {
            log.warn("An error occurred during decoding: {}", e.getMessage());
         }
      }
      virtualCenterNamesData.parentVmPath = baseImagePath;
      virtualCenterNamesData.snapshotPath = snapshotPath;

      BaseImageVmIdX baseImageIdX = null;
      // The parent VM id pairs the stored parent path with the instant-clone current parent MOID;
      // with no parent path, neither parent VM nor snapshot id is set.
      if (baseImagePath != null) {
         baseImageIdX = new BaseImageVmIdX(vcIdX, baseImagePath,
               (String) farmInfoPO.get(FarmEntityDefinition.ICE_CURRENT_PARENT_VM_MOID));
      }

      virtualCenterProvisioningData.imageManagementStream = (ImageManagementStreamId) farmInfoPO.get(FarmEntityDefinition.IM_CURRENT_STREAM_ID);
      virtualCenterProvisioningData.imageManagementTag = (ImageManagementTagId) farmInfoPO.get(FarmEntityDefinition.IM_CURRENT_TAG_ID);
      // Names are looked up only for ids that are present; a null answer from a manager leaves the
      // name unset.
      if (virtualCenterProvisioningData.imageManagementStream != null) {
         ImageManagementStreamManager imsMgr = new ImageManagementStreamManager(apiCtx);
         ImageManagementStream.ImageManagementStreamInfo imsInfo = imsMgr.getStream(virtualCenterProvisioningData.imageManagementStream);
         if (imsInfo != null) {
            virtualCenterNamesData.imageManagementStreamName = imsInfo.base.name;
         }
      }
      if (virtualCenterProvisioningData.imageManagementTag != null){
         ImageManagementTagManager imtMgr = new ImageManagementTagManager(apiCtx);
         ImageManagementTag.ImageManagementTagInfo imtInfo = imtMgr.getTag(virtualCenterProvisioningData.imageManagementTag);
         if (imtInfo != null) {
            virtualCenterNamesData.imageManagementTagName = imtInfo.base.name;
         }
      }

      if (baseImageIdX != null) {
         virtualCenterProvisioningData.parentVm = baseImageIdX;
         virtualCenterProvisioningData.snapshot = new BaseImageSnapshotIdX(baseImageIdX, snapshotPath,
               (String) farmInfoPO.get(FarmEntityDefinition.SVI_SNAPSHOT_MOID));
      }

      // The host or cluster comes from the first OS-disk datastore only, and stays unset when
      // there are no datastores or the lookup returns null.
      if (virtualCenterStorageSettings.datastores != null
            && virtualCenterStorageSettings.datastores.length > 0) {
         DatastoreIdX datastoreIdX = new DatastoreIdX(virtualCenterStorageSettings.datastores[0].datastore);
         String hostOrClusterPath = VirtualCenterUtil.getHostOrClusterPathByDatastorePath(vcIdX.getInternalId(),
               datastoreIdX.getInternalId());
         if (hostOrClusterPath != null) {
            virtualCenterProvisioningData.hostOrCluster = new HostOrClusterIdX(vcIdX, hostOrClusterPath);
         }
      }

      // A ResourcePoolIdX is built even when no path is stored.
      String resourcePoolPath = (String) farmInfoPO.get(FarmEntityDefinition.RESOURCEPOOL_PATH);
      virtualCenterProvisioningData.resourcePool = new ResourcePoolIdX(vcIdX, resourcePoolPath);
      virtualCenterNamesData.resourcePoolPath = resourcePoolPath;

      @SuppressWarnings("unchecked")
      List<String> computeProfile = (List<String>)farmInfoPO.get(FarmEntityDefinition.COMPUTE_PROFILE);
      // An absent compute profile attribute gives null rather than an empty spec.
      virtualCenterProvisioningData.computeProfile = computeProfile == null
            ? null : buildComputeProfileSpec(computeProfile);
   }

   /**
    * A missing OS datastore makes the view-composer call throw, which ends the read before vSAN
    * and accelerator settings are set.
    */
   private void populateVirtualCenterStorageSettings(Farm.VirtualCenterStorageSettings storageSettings,
         Farm.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
      populateViewComposerStorageSettings(storageSettings, virtualCenterNamesData, vcIdX);

      storageSettings.useVSan = (Boolean) farmInfoPO.get(FarmEntityDefinition.USE_VSAN);

      populateViewStorageAcceleratorSettings(storageSettings);

   }

   /**
    * Accelerator settings exist only for instant-clone farms; view-composer farms leave the object
    * null.
    */
   private void populateViewStorageAcceleratorSettings(Farm.VirtualCenterStorageSettings storageSettings) {
      if (isInstantCloneEngineAutomatedFarm()) {
         storageSettings.viewStorageAcceleratorSettings = new Farm.ViewStorageAcceleratorSettings();
         storageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator =
               (Boolean) farmInfoPO.get(FarmEntityDefinition.CBRC_ENABLE);
      }
   }

   /**
    * The view-composer sub-object and its space reclamation part are created before the datastore
    * specs are checked, so they are filled even when no specs are stored.
    */
   private void populateViewComposerStorageSettings(Farm.VirtualCenterStorageSettings storageSettings,
         Farm.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {

      Farm.ViewComposerStorageSettings sviStorageSettings = new Farm.ViewComposerStorageSettings();
      storageSettings.viewComposerStorageSettings = sviStorageSettings;

      sviStorageSettings.spaceReclamationSettings = new Farm.SpaceReclamationSettings();
      populateSpaceReclamationSettings(sviStorageSettings.spaceReclamationSettings);
      sviStorageSettings.useNativeSnapshots = (Boolean) farmInfoPO.get(FarmEntityDefinition.USE_NATIVE_SNAPSHOT);
      @SuppressWarnings("unchecked")
      List<String> datastoresSVI = (List<String>) farmInfoPO.get(FarmEntityDefinition.SVI_DATASTORE_SPEC);
      // No stored specs means an early return with no datastores and without the fault further
      // down.
      if (datastoresSVI == null || datastoresSVI.isEmpty()) {
         return;
      }
      List<Farm.VirtualCenterDatastoreSettings> datastores = new ArrayList<Farm.VirtualCenterDatastoreSettings>();
      List<Farm.VirtualCenterDatastoreSettings> replicaDiskDatastores = new ArrayList<Farm.VirtualCenterDatastoreSettings>();
      List<String> datastorePaths = new ArrayList<String>();
      List<String> replicaDiskDatastorePaths = new ArrayList<String>();
      // Each spec is sorted by disk type: one listing OS goes to the OS list even if it also lists
      // replica, one listing only replica goes to the replica list, any other is dropped, and one
      // whose disk types are null is skipped.
      for (String datastoreSVI : datastoresSVI) {
         SVIDataStoreSpec spec = new SVIDataStoreSpec(datastoreSVI);
         Farm.VirtualCenterDatastoreSettings vcDatastoreSetting = new Farm.VirtualCenterDatastoreSettings();
         List<String> diskTypes = spec.getDiskTypes();
         if (diskTypes == null) {
            continue;
         }

         String datastorePath = spec.getPath();
         vcDatastoreSetting.datastore = new DatastoreIdX(vcIdX, datastorePath);
         // Overcommit text is normalized by getStorageOverCommit, so an unknown value reads as
         // NONE.
         vcDatastoreSetting.storageOvercommit = getStorageOverCommit(spec.getOverCommit());

         if (diskTypes.contains("OS")) {
            datastores.add(vcDatastoreSetting);
            datastorePaths.add(datastorePath);
         } else if (diskTypes.contains("replica")) {
            replicaDiskDatastores.add(vcDatastoreSetting);
            replicaDiskDatastorePaths.add(datastorePath);
         }
      }

      // When specs exist, at least one OS datastore is required; otherwise the read fails with an
      // unexpected fault.
      if (!datastores.isEmpty()) {
         storageSettings.datastores = datastores.toArray(
               new Farm.VirtualCenterDatastoreSettings[datastores.size()]);
         virtualCenterNamesData.datastorePaths = datastorePaths.toArray(new String[datastorePaths.size()]);

         // The names-data host or cluster path comes from the first OS datastore, the same one
         // populateVirtualCenterProvisioningData uses for its id.
         String firstDatastorePath = virtualCenterNamesData.datastorePaths[0];
         virtualCenterNamesData.hostOrClusterPath = VirtualCenterUtil.getHostOrClusterPathByDatastorePath(
               vcIdX.getInternalId(), firstDatastorePath);

         // Only the first replica datastore is returned and extra ones are logged; the
         // separate-datastores flag records whether any replica entry was found.
         if (!replicaDiskDatastores.isEmpty()) {
            if (replicaDiskDatastores.size() > 1) {
               log.warn("More than one replica disk found for desktop " + farmInfoPO.getObjectId());
            }
            sviStorageSettings.replicaDiskDatastore = replicaDiskDatastores.get(0).getDatastore();
            virtualCenterNamesData.replicaDiskDatastorePath = replicaDiskDatastorePaths.get(0);
            sviStorageSettings.useSeparateDatastoresReplicaAndOSDisks = true;
         } else {
            sviStorageSettings.useSeparateDatastoresReplicaAndOSDisks = false;
         }
      } else {
         throw FaultUtil.createUnexpectedFault("Cannot determine the datastores");
      }
   }

   private void populateSpaceReclamationSettings(Farm.SpaceReclamationSettings spaceReclamationSettings) {
      // reclaimVmDiskSpace is unboxed by the if; the threshold is read only when reclamation is
      // on.
      spaceReclamationSettings.reclaimVmDiskSpace = (Boolean) farmInfoPO.get(FarmEntityDefinition.USE_SESPARSE_FORMAT);
      if (spaceReclamationSettings.reclaimVmDiskSpace) {
         // Integer division truncates: 10737418240 bytes gives 10, and 1610612736 bytes gives 1.
         final long reclamationThreshold = (Long) farmInfoPO.get(FarmEntityDefinition.SESPARSE_THRESHOLD);
         // bytes to GB
         spaceReclamationSettings.reclamationThresholdGB = reclamationThreshold / 1073741824L;
      }
      @SuppressWarnings("unchecked")
      List<Farm.BlackoutTime> blackoutTimes = (List<Farm.BlackoutTime>) farmInfoPO.get(FarmEntityDefinition.SPACE_RECLAMATION_BLACKOUT);
      // An absent or empty blackout list is returned as null, not as an empty array.
      spaceReclamationSettings.blackoutTimes = blackoutTimes == null || blackoutTimes.size() == 0
            ? null : blackoutTimes.toArray(new Farm.BlackoutTime[blackoutTimes.size()]);
   }

   /**
    * Matches the stored value case-insensitively against the four known levels and returns the
    * upper-case name, e.g. moderate becomes MODERATE; null, empty or any other text becomes NONE.
    */
   private String getStorageOverCommit(String storageOvercommit) {
      if (StringUtils.isEmpty(storageOvercommit)) {
         return "NONE";
      }

      if (storageOvercommit.equalsIgnoreCase("CONSERVATIVE")) {
         return "CONSERVATIVE";
      }
      if (storageOvercommit.equalsIgnoreCase("MODERATE")) {
         return "MODERATE";
      }
      if (storageOvercommit.equalsIgnoreCase("AGGRESSIVE")) {
         return "AGGRESSIVE";
      }
      if (storageOvercommit.equalsIgnoreCase("UNBOUNDED")) {
         return "UNBOUNDED";
      }
      return "NONE";
   }

   /**
    * Instant-clone settings are filled first because they decide customizationType, which the
    * client-version block then inspects.
    */
   private void populateCustomizationSettings(Farm.CustomizationSettings customizationSettings,
         Farm.VirtualCenterNamesData virtualCenterNamesData, VirtualCenterIdX vcIdX) {
      if (isInstantCloneEngineAutomatedFarm()) {
         populateInstantCloneEngineCustomizationSettings(customizationSettings, vcIdX);
      }

      // Older API clients expect sysprep customization settings, so fill them with a dummy spec.
      if (customizationSettings.customizationType != "SYS_PREP") {
         // Only client versions version3, version4 and version5 match, ignoring case; any other or
         // missing version gets no placeholder. View-composer farms never set customizationType
         // here, so they qualify as well.
         String clientApiVersion = apiCtx.getClientApiVersion();
         if ("version5".equalsIgnoreCase(clientApiVersion) || "version4".equalsIgnoreCase(clientApiVersion) ||
               "version3".equalsIgnoreCase(clientApiVersion)) {
            customizationSettings.sysprepCustomizationSettings = new Farm.SysprepCustomizationSettings();
            customizationSettings.sysprepCustomizationSettings.customizationSpec =
                  new CustomizationSpecIdX(vcIdX, "DUMMY_CUSTOMIZATION_SPEC");
         }
      }

   }

   /**
    * Copies the domain administrator, AD container, account reuse, domain join and AD site, parses
    * the two customization scripts, and then chooses SYS_PREP when a custom spec name is stored or
    * CLONE_PREP otherwise.
    */
   private void populateInstantCloneEngineCustomizationSettings(Farm.CustomizationSettings customizationSettings,
         VirtualCenterIdX vcIdX) {

      InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId =
            (InstantCloneEngineDomainAdministratorId) farmInfoPO.get(FarmEntityDefinition.ICE_DOMAIN_ADMIN_ID);
      customizationSettings.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministratorId;

      String adContainerRdn = (String) farmInfoPO.get(FarmEntityDefinition.ICE_AD_CONTAINER_RDN);
      // The container id needs the administrator's domain SID; when none is found the literal
      // DUMMY is used, so an ADContainerIdX is built in either case.
      String domainSid = InstantCloneEngineDomainAdministratorUtils.getDomainSid(
            instantCloneEngineDomainAdministratorId);
      domainSid = domainSid == null ? "DUMMY" : domainSid;
      customizationSettings.adContainer = new ADContainerIdX(domainSid, adContainerRdn);
      // Boolean.valueOf on a String is true only for true in any letter case; null or any other
      // text gives false.
      customizationSettings.reusePreExistingAccounts = Boolean.valueOf(
            (String) farmInfoPO.get(FarmEntityDefinition.REUSE_COMPUTER_ACCOUNT));

      customizationSettings.enableSysprepDomainJoin =
            (Boolean) farmInfoPO.get(FarmEntityDefinition.ICE_ENABLE_SYSPREP_DOMAIN_JOIN);

      // Use the farm's AD site, falling back to the AD site of the domain administrator
      String adSiteName = (String) farmInfoPO.get(FarmEntityDefinition.AD_DOMAIN_SITE);
      // A non-empty farm site wins; otherwise the domain administrator's stored site is read, and
      // if that is also empty adSiteName stays unset.
      if (!StringUtils.isEmpty(adSiteName)) {
         customizationSettings.adSiteName = adSiteName;
      } else {
         final DALObjectStore domainAdministratorStore =
               InstantCloneEngineDomainAdministratorEntityDefinition.ICE_DOMAIN_ADMINISTRATOR_ENTITY_DEFN.getObjectStore(
                     apiCtx.getDALContext());
         InstantCloneEngineDomainAdministratorIdX adminIdX = new InstantCloneEngineDomainAdministratorIdX(
               instantCloneEngineDomainAdministratorId);

         // An ObjectNotFound from this read is not caught here; it leaves get, and
         // getByNamingPattern maps it to an entity-not-found fault.
         final DALObjectStore.DALPartialObject po = domainAdministratorStore.get(
               adminIdX.getInternalId());
         String ngvcAdSiteName =
               (String) po.get(InstantCloneEngineDomainAdministratorEntityDefinition.NGVC_AD_DOMAIN_SITE);
         if (!StringUtils.isEmpty(ngvcAdSiteName)) {
            customizationSettings.adSiteName = ngvcAdSiteName;
         }
      }

      String powerOffScriptName = null;
      String powerOffScriptParams = null;
      // Each script is stored as one string with a quoted name and optional parameters;
      // getScriptElements splits it, and a one-element result means no parameters.
      String powerOffScriptAndParams = (String) farmInfoPO.get(FarmEntityDefinition.ICE_CUST_POWEROFF_SCRIPT);
      if (!StringUtils.isEmpty(powerOffScriptAndParams)) {
         List<String> powerOffScriptElements = getScriptElements(powerOffScriptAndParams);
         if (!powerOffScriptElements.isEmpty()) {
            powerOffScriptName = powerOffScriptElements.get(0);
            if (powerOffScriptElements.size() == 2) {
               powerOffScriptParams = powerOffScriptElements.get(1);
            }
         }
      }

      String postSyncScriptName = null;
      String postSyncScriptParams = null;
      String postSyncScriptAndParams = (String) farmInfoPO.get(FarmEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT);
      if (!StringUtils.isEmpty(postSyncScriptAndParams)) {
         List<String> postSyncScriptElements = getScriptElements(postSyncScriptAndParams);
         if (!postSyncScriptElements.isEmpty()) {
            postSyncScriptName = postSyncScriptElements.get(0);
            if (postSyncScriptElements.size() == 2) {
               postSyncScriptParams = postSyncScriptElements.get(1);
            }
         }
      }

      // populate script settings if there are scripts defined.
      if (powerOffScriptName != null || postSyncScriptName != null) {
         // Script settings are attached only when at least one script name was parsed.
         Farm.CustomizationScriptSettings scriptSettings = new Farm.CustomizationScriptSettings();
         scriptSettings .powerOffScriptName = powerOffScriptName;
         scriptSettings .powerOffScriptParameters = powerOffScriptParams;
         scriptSettings .postSynchronizationScriptName = postSyncScriptName;
         scriptSettings .postSynchronizationScriptParameters = postSyncScriptParams;
         customizationSettings.customizationScriptSettings = scriptSettings;
      }

      // A stored custom spec name selects SYS_PREP with a spec id on the same VC; without one,
      // CLONE_PREP receives the administrator, the script values and the priming account, so
      // script values appear in both places for cloneprep farms.
      String sysprepSpecName = (String) farmInfoPO.get(FarmEntityDefinition.ICE_CUSTOM_SPEC_NAME);
      if (!StringUtils.isEmpty(sysprepSpecName)) {
         customizationSettings.customizationType = "SYS_PREP";
         Farm.SysprepCustomizationSettings spCustSettings = new Farm.SysprepCustomizationSettings();
         spCustSettings.customizationSpec = new CustomizationSpecIdX(vcIdX, sysprepSpecName);
         customizationSettings.sysprepCustomizationSettings = spCustSettings;
      } else {
         customizationSettings.customizationType = "CLONE_PREP";
         Farm.CloneprepCustomizationSettings cpCustSettings = new Farm.CloneprepCustomizationSettings();
         cpCustSettings.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministratorId;
         cpCustSettings.powerOffScriptName = powerOffScriptName;
         cpCustSettings.powerOffScriptParameters= powerOffScriptParams;
         cpCustSettings.postSynchronizationScriptName = postSyncScriptName;
         cpCustSettings.postSynchronizationScriptParameters = postSyncScriptParams;
         cpCustSettings.primingComputerAccount =
               (String) farmInfoPO.get(FarmEntityDefinition.PRIMING_COMPUTER_ACCOUNT);
         customizationSettings.cloneprepCustomizationSettings = cpCustSettings;
      }
   }

   // Internal helper method to get postSync script and parameters or Power off script
   private List<String> getScriptElements(String postSyncScript) {
      // Accepts only text that starts with a quote and has at least three characters; anything
      // else yields an empty list. After the opening quote is dropped, a quote followed by a space
      // separates name and parameters, e.g. "a.cmd" -x gives [a.cmd, -x]; without it the last
      // character is cut, so "a.cmd" gives [a.cmd]. If the split yields other than two parts, the
      // list stays empty.
      List<String> scriptElements = new ArrayList<String>();
      if (StringUtils.isEmpty(postSyncScript) || !postSyncScript.startsWith("\"") || postSyncScript.length() < 3) {
         return scriptElements;
      }
      postSyncScript = postSyncScript.substring(1);
      if (postSyncScript.contains("\" ")) {
         String[] parts = postSyncScript.split("\" ");
         if (parts.length == 2) {
            scriptElements.add(parts[0]);
            scriptElements.add(parts[1]);
         }
      } else {
         scriptElements.add(postSyncScript.substring(0, postSyncScript.length() - 1));
      }
      return scriptElements;
   }

   private void populateVirtualCenterManagedCommonSettings(
         Farm.VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
      // A missing scope defaults to VM.
      String transparentPageSharingScope = (String) farmInfoPO.get(FarmEntityDefinition.TPS_SCOPE);
      if (transparentPageSharingScope == null) {
         transparentPageSharingScope = "VM";
      }
      virtualCenterManagedCommonSettings.transparentPageSharingScope = transparentPageSharingScope;
   }

   private void populateRDSServerNamingSettings(Farm.RDSServerNamingSettings vmNamingSettings) {
      // A non-empty name prefix means pattern naming; otherwise the method is SPECIFIED and no
      // pattern settings are created.
      String patternPrefix = (String) farmInfoPO.get(FarmEntityDefinition.NAME_PREFIX);
      if (!StringUtils.isEmpty(patternPrefix)) {
         vmNamingSettings.namingMethod = "PATTERN";
         vmNamingSettings.patternNamingSettings = new Farm.PatternNamingSettings();
         populatePatternNamingSettings(vmNamingSettings.patternNamingSettings);
      } else {
         vmNamingSettings.namingMethod = "SPECIFIED";
      }
   }

   private void populatePatternNamingSettings(Farm.PatternNamingSettings patternNamingSettings) {
      // VM_MAX_COUNT is unboxed to int, so it must be present for pattern-named farms.
      final int maxMachines = (Integer) farmInfoPO.get(FarmEntityDefinition.VM_MAX_COUNT);

      patternNamingSettings.namingPattern = (String) farmInfoPO.get(FarmEntityDefinition.NAME_PREFIX);
      patternNamingSettings.maxNumberOfRDSServers = maxMachines;
   }

   /**
    * Same permission and not-found handling as get, but the summary object is held in a local, so
    * farmInfoPO, type and vcCn stay untouched; the associated desktop, if any, supplies the id and
    * display name.
    */
   public Farm.FarmSummaryView getSummaryView(FarmId farmId) {

      PermissionUtil.enforceEntityPrivilege(apiCtx, farmId, AdminPrivilege.POOL_VIEW, "Insufficient privilege to read Farm SummaryView");

      final DALObjectStore.DALPartialObject po;
      final FarmIdX farmIdX = new FarmIdX(farmId);

      try {
         po = svObjectStore.get(farmIdX.getInternalId());
         FarmManagerUtil.validate(farmId, po);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmId, "Requested entity does not exist");
      }

      DesktopIdX desktopId = null;
      String desktopDisplayName = null;

      DALObjectStore.DALPartialObject desktopPO = FarmManager.getAssociatedRDSDesktopPO(apiCtx.getDALContext(), farmIdX);
      if (desktopPO != null) {
         desktopId = new DesktopIdX(desktopPO.getObjectId());
         desktopDisplayName = (String) desktopPO.get(DesktopEntityDefinition.A_DISPLAY_NAME);
      }


      return buildSummaryViewResult(po, desktopId, desktopDisplayName);
   }

   /**
    * Works only from the passed object and arguments; it checks GLOBAL_CONFIG_VIEW itself for the
    * GUID, while POOL_VIEW is enforced by getSummaryView before it calls this.
    */
   public Farm.FarmSummaryView buildSummaryViewResult(DALObjectStore.DALPartialObject po, DesktopIdX desktopId, String desktopDisplayName) {

      final FarmIdX farmIdX = new FarmIdX(po.getObjectId());
      final Farm.FarmSummaryView summaryViewResult = new Farm.FarmSummaryView();
      summaryViewResult.id = farmIdX;

      SUMMARY_VIEW_UTIL.read(summaryViewResult, FarmEntityDefinition.FARM_SV_ENTITY_READ, po);

      // The access group name is derived from the id SUMMARY_VIEW_UTIL read, so this must follow
      // that read.
      AccessGroupIdX accessGroup = new AccessGroupIdX(summaryViewResult.data.accessGroup);
      summaryViewResult.data.accessGroupName = accessGroup.getName();

      summaryViewResult.data.desktop = desktopId;
      summaryViewResult.data.desktopName = desktopDisplayName;

      // The pool type comes from the summary object, not the type field; types other than the two
      // automated ones leave source unset.
      int poolType = po.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE);
      // 19: instant clone farm, 16: view composer farm
      if (poolType == FarmManager.AUTOMATED_IC_FARM_SERVERPOOLTYPE) {
         summaryViewResult.data.source = "INSTANT_CLONE_ENGINE";
      } else if (poolType == FarmManager.AUTOMATED_FARM_SERVERPOOLTYPE){
         summaryViewResult.data.source = "VIEW_COMPOSER";
      }

      // Both counts are computed by other utilities on every call.
      summaryViewResult.data.rdsServerCount = farmManagerUtil.countRDSServersAssociatedWithFarm(farmIdX);
      if (PermissionUtil.checkEntityPrivilege(apiCtx, farmIdX, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         summaryViewResult.data.appVolumesManagerGuid = (String)po.get(FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID);
      }
      // Fills maxSessionsType and, for limited farms, the session total.
      computeFarmMaxSessions(farmIdX, summaryViewResult);

      int applicationCount = applicationManagerUtil.getApplicationCountAssociatedWithFarm(farmIdX);
      summaryViewResult.data.applicationCount = applicationCount;
      // populate image source for non managed farm image with source = VIRTUAL_CENTER
      if ("AUTOMATED".equals(summaryViewResult.data.type)) {
         if (po.get(FarmEntityDefinition.IM_CURRENT_STREAM_ID) == null
               && (po.get(FarmEntityDefinition.ICE_CURRENT_PARENT_VM_MOID) != null
                     || po.get(FarmEntityDefinition.IM_PENDING_STREAM_ID) == null)) {
            summaryViewResult.data.setImageSource("VIRTUAL_CENTER");
         } else {
            summaryViewResult.data.setImageSource("IMAGE_CATALOG");
         }
      }
      return summaryViewResult;
   }

   /**
    * Sums the session limits of every RDS server whose farm DN matches this farm, ignoring case.
    * Each server contributes its admin-set LDAP value if present, else the agent value, else 0.
    * Example: servers with 10 (admin), 20 (agent) and none give LIMITED 30; a farm with no servers
    * gives LIMITED 0.
    */
   private void computeFarmMaxSessions(FarmIdX farmId, Farm.FarmSummaryView summaryViewResult) {
      AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(RDSServerInfoEntityDefinition.RDSSERVER_FARM_DN,
            LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()));
      // Accumulated in a long so totals beyond Integer.MAX_VALUE do not wrap.
      long maxSessions = 0;
      // try-with-resources closes the paged result, including on the early return below.
      try (DALObjectStore.DALPagedResult pagedResult = rdsServerObjectStore.filter(attrFilter)) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            int rdsServerMaxSessionCount = 0;
            // prefer the max sessions set by the admin, otherwise use the value reported by the agent

            final Integer maxSessionByAdmin = (Integer) po.get(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_LDAP);
            if (maxSessionByAdmin != null) {
               rdsServerMaxSessionCount = maxSessionByAdmin.intValue();

            } else if (po.get(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_AGENT) != null) {
               rdsServerMaxSessionCount = po.get(RDSServerInfoEntityDefinition.RDSSERVER_MAXIMUM_SESSIONS_AGENT);
            }
            // One server with Integer.MAX_VALUE makes the whole farm UNLIMITED; the method returns
            // at once and leaves maximumNumberOfSessions unset.
            if (Integer.MAX_VALUE == rdsServerMaxSessionCount) {
               summaryViewResult.data.maxSessionsType = "UNLIMITED";
               return;
            } else {
               maxSessions += rdsServerMaxSessionCount;
            }
         }
      }
      summaryViewResult.data.maxSessionsType = "LIMITED";
      summaryViewResult.data.maximumNumberOfSessions = maxSessions;
   }

   /**
    * Static and driven only by the passed object. With the override flag set, the URL is read and
    * enabled is true exactly when a URL exists; without it, URL and enabled are both null.
    */
   public static Farm.MirageConfigurationOverrides getMirageConfigurationOverrides(DALObjectStore.DALPartialObject po) {
      Farm.MirageConfigurationOverrides overrides = new Farm.MirageConfigurationOverrides();
      overrides.overrideGlobalSetting = (Boolean) po.get(FarmEntityDefinition.MIRAGE_SERVER_OVERRIDDEN);
      if (overrides.overrideGlobalSetting) {
         overrides.url = (String) po.get(FarmEntityDefinition.MIRAGE_SERVER_URL);
         overrides.enabled = overrides.url != null;
      } else {
         overrides.enabled = null;
         overrides.url = null;
      }
      return overrides;
   }

   /**
    * Null or 0 gives NEVER, -1 gives IMMEDIATE, and any other value gives AFTER with that many
    * minutes, e.g. 30 gives AFTER 30; the minutes are null in the first three cases.
    */
   public static void populateDisconnectedSessionTimeoutPolicy(Farm.SessionSettings sessionSettings, DALObjectStore.DALPartialObject po) {
      Integer disconnectedSessionTimeoutLdap = (Integer) po.get(FarmEntityDefinition.FARMINFO_DISCONNECT_SESSION_TIMEOUT);
      if (null == disconnectedSessionTimeoutLdap) {
         sessionSettings.setDisconnectedSessionTimeoutPolicy("NEVER");
         sessionSettings.disconnectedSessionTimeoutMinutes = null;
      } else if (disconnectedSessionTimeoutLdap == 0) {
         sessionSettings.setDisconnectedSessionTimeoutPolicy("NEVER");
         sessionSettings.disconnectedSessionTimeoutMinutes = null;
      } else if (disconnectedSessionTimeoutLdap == -1) {
         sessionSettings.setDisconnectedSessionTimeoutPolicy("IMMEDIATE");
         sessionSettings.disconnectedSessionTimeoutMinutes = null;
      } else {
         sessionSettings.setDisconnectedSessionTimeoutPolicy("AFTER");
         sessionSettings.disconnectedSessionTimeoutMinutes = disconnectedSessionTimeoutLdap;
      }
   }

   /**
    * 0 gives NEVER, -1 gives IMMEDIATE, and any other value AFTER with that value as minutes; the
    * value is unboxed in the comparison, so the attribute must be present.
    */
   public static void populateEmptySessionTimeoutPolicy(Farm.SessionSettings sessionSettings, DALObjectStore.DALPartialObject po) {
      Integer emptySessionTimeoutLdap = (Integer) po.get(FarmEntityDefinition.FARMINFO_EMPTY_SESSION_TIMEOUT);
      // Empty Session Timeout
      if (emptySessionTimeoutLdap == 0) {
         sessionSettings.setEmptySessionTimeoutPolicy("NEVER");
         sessionSettings.emptySessionTimeoutMinutes = null;
      } else if (emptySessionTimeoutLdap == -1) {
         sessionSettings.setEmptySessionTimeoutPolicy("IMMEDIATE");
         sessionSettings.emptySessionTimeoutMinutes = null;
      } else {
         sessionSettings.setEmptySessionTimeoutPolicy("AFTER");
         sessionSettings.emptySessionTimeoutMinutes = emptySessionTimeoutLdap;
      }
   }

   /**
    * Only two outcomes: 0 gives NEVER with null minutes, and any other value gives AFTER with that
    * value, e.g. 15 gives AFTER 15.
    */
   public static void populatePreLaunchSessionTimeoutPolicy(Farm.SessionSettings sessionSettings, DALObjectStore.DALPartialObject po) {
      Integer preLaunchSessionTimeoutLdap = (Integer) po.get(FarmEntityDefinition.FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT);
      // PreLaunch Session Timeout
      if (preLaunchSessionTimeoutLdap == 0) {
         sessionSettings.setPreLaunchSessionTimeoutPolicy("NEVER");
         sessionSettings.preLaunchSessionTimeoutMinutes = null;
      } else {
         sessionSettings.setPreLaunchSessionTimeoutPolicy("AFTER");
         sessionSettings.preLaunchSessionTimeoutMinutes = preLaunchSessionTimeoutLdap;
      }
   }

   /**
    * These kind checks read the type field, so they are valid only after get has set it for the
    * current farm.
    */
   private boolean isInstantCloneEngineAutomatedFarm() {
      return type.intValue() == FarmManager.AUTOMATED_IC_FARM_SERVERPOOLTYPE;
   }

   private boolean isSVIAutomatedFarm() {
      return type.intValue() == FarmManager.AUTOMATED_FARM_SERVERPOOLTYPE;
   }

   /**
    * Automated means either of the two provisioning kinds; every other pool type counts as
    * non-automated.
    */
   private boolean isAutomatedFarm() {
      return isSVIAutomatedFarm() || isInstantCloneEngineAutomatedFarm();
   }

   /**
    * Finds a farm whose name prefix equals the pattern, ignoring case, and returns its full detail
    * through get, which also enforces POOL_VIEW. An empty or null pattern is rejected as an
    * invalid argument.
    */
   public Farm.FarmInfo getByNamingPattern(String namingPattern) {
      if (StringUtils.isEmpty(namingPattern)) {
         throw FaultUtil.createInvalidArgument("namingPattern", "namingPattern parameter cannot be empty.");
      }

      final AttrFilter filter = AttrFilter.EqualsIgnoreCase(FarmEntityDefinition.NAME_PREFIX, namingPattern);
      try (DALObjectStore.DALPagedResult result = readObjectStore.filter(filter)) {
         DALObjectStore.DALPartialObject po = null;
         if (result.hasMore()) {
            // Only the first match is fetched, so if several farms share the pattern just one is
            // returned; an empty page returns null.
            List<DALObjectStore.DALPartialObject> list = result.next(1);
            if (list.isEmpty()) {
               return null;
            }
            po = list.get(0);
            FarmIdX idx = null;
            String cn = null;
            // get runs on this instance and overwrites its per-farm fields. An ObjectNotFound
            // escaping get becomes an entity-not-found fault for this id; any other exception is
            // logged and the method returns null.
            try {
               cn = po.getObjectId();
               idx = new FarmIdX(cn);
               return this.get(idx);
            } catch (ObjectNotFound e) {
               throw FaultUtil.createEntityNotFound(idx, "Requested entity does not exist");
            } catch (Exception e) {
               log.warn(String.format("Invalid cn %s, does not exist %s", cn, e.getMessage()));
               return null;
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Two outcomes: 0 gives NEVER and any other value DEFAULT, with no minutes set. Switching on
    * the Integer unboxes it, so the attribute must be present.
    */
   private static void populateSessionTimeoutPolicy(Farm.SessionSettings sessionSettings, DALObjectStore.DALPartialObject po) {
      Integer idleSessionTimeoutLdap = (Integer) po.get(FarmEntityDefinition.SESSION_TIMEOUT);
      switch (idleSessionTimeoutLdap) {

         case 0:
            sessionSettings.setSessionTimeoutPolicy("NEVER");
            break;
         default:
            sessionSettings.setSessionTimeoutPolicy("DEFAULT");
            break;
      }
   }

   /**
    * Each stored string is a comma list of KEY=value pairs; CPU, RAM and CORES_PER_SOCKET are
    * parsed as ints, while unknown keys and pairs without exactly one equals sign are skipped.
    * Later entries overwrite earlier ones, e.g. CPU=2,RAM=4096 followed by CPU=4 gives numCPU 4
    * and ram 4096.
    */
   private Farm.ComputeProfileSpec buildComputeProfileSpec(List<String> computeProfiles) {
      final Farm.ComputeProfileSpec profile = new Farm.ComputeProfileSpec();
      for (int i=0; i<computeProfiles.size(); i++) {
         final String computeProfile = computeProfiles.get(i);
         final String[] profileDetails = computeProfile.split(",");
         for (String specDetail : profileDetails) {
            final String[] specValues = specDetail.split("=");
            if (specValues.length == 2) {
               final String specDetailValue = specValues[0];
               switch(specValues[0]) {
                  case "CPU":
                     // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                     // nothing in this method catches it.
                     profile.numCPU = Integer.parseInt(specValues[1]);
                     break;
                  case "RAM":
                     profile.ram = Integer.parseInt(specValues[1]);
                     break;
                  case "CORES_PER_SOCKET":
                     profile.coresPerSocket = Integer.parseInt(specValues[1]);
                     break;
               }
            }
         }
      }
      return profile;
   }
}

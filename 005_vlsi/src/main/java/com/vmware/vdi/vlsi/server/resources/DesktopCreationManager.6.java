package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.vmware.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;

/**
 * Validates desktop creation and modify requests and writes the storage-related values into the
 * desktop's partial object. isUpdate selects between create and modify rules.
 */
public class DesktopCreationManager
{
   private static final DesktopCName.DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
   private static final DesktopCName.DesktopSpecCName DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

   private final ViewAPIContext apiCtx;

   // Indicates whether this is a modify operation
   private boolean isUpdate;

   /**
    * Must be assigned before any handle or set method runs, since those write to it without a null
    * check.
    */
   private DALObjectStore.DALPartialObject nonRDSServerGroupPO = null;

   // VC Specific validator
   private DesktopVCValidationUtil vcValidationUtil = null;

   private DesktopCName.VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;


   private void validateViewStorageAcceleratorSettingsCommon(Desktop.ViewStorageAcceleratorSettings storageAcceleratorSettings)
   {
      // This is checked before the value itself, so on an Instant Clone update any change to the
      // flag is refused, including switching it off.
      if (isInstantCloneEngineSource() && isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator))
      {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator,
                                               "For Instant Clone Engine Desktops, View Storage Accelerator usage cannot be updated.");
      }
      if (storageAcceleratorSettings.useViewStorageAccelerator)
      {
         if (!isSVIOrInstantCloneEngineSource() && !isVCSource())
         {
            // Picks the field path the fault reports. Manual desktops use the info path on update
            // and the spec path on create. All other desktops use the provisioning settings path.
            throw FaultUtil.createInvalidArgument(
                  isManualType() ? isUpdate ?
                                   DESKTOP_INFO_CNAME.manualDesktopData.viewStorageAcceleratorSettings.useViewStorageAccelerator :
                                   DESKTOP_SPEC_CNAME.manualDesktopSpec.viewStorageAcceleratorSettings.useViewStorageAccelerator :
                                 virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator,
                  "View Storage Accelerator is applicable only to Virtual Center, View Composer, or Instant Clone Engine sourced desktops");
         }
         validateBlackoutTimes(storageAcceleratorSettings.blackoutTimes);
      }
   }

   private void validateViewStorageAcceleratorSettingsForManualManagedDesktopSpec(Desktop.ViewStorageAcceleratorSettings storageAcceleratorSettings,
                                                                                  Set<MachineIdX> machines)
   {
      validateViewStorageAcceleratorSettingsCommon(storageAcceleratorSettings);
      vcValidationUtil.validateStorageAcceleratorForManagedMachines(machines);
   }

   private void handleViewStorageAcceleratorSettings(Desktop.ViewStorageAcceleratorSettings storageAcceleratorSettings)
   {
      // The enable flag is always written. When it is false, the disk types, refresh interval and
      // blackout keys are left as they are.
      nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_ENABLE, storageAcceleratorSettings.useViewStorageAccelerator);

      if (storageAcceleratorSettings.useViewStorageAccelerator)
      {
         List<String> diskTypes = new ArrayList<String>();
         diskTypes.add("OS");

         // UDD caching is added only for View Composer sources, so Instant Clone pools always
         // cache OS disks only.
         if (isSVISource() && "OS_AND_PERSISTENT_DISKS".equals(storageAcceleratorSettings.viewComposerDiskTypes))
         {
            diskTypes.add("UDD");
         }

         nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_CACHED_DISK_TYPES, diskTypes);
         nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_CACHE_REFRESH_INTERVAL, storageAcceleratorSettings.regenerateViewStorageAcceleratorDays);

         // A null or empty blackout array leaves the blackout key unset.
         if (!ArrayUtils.isEmpty(storageAcceleratorSettings.blackoutTimes))
         {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_CACHE_REFRESH_BLACKOUT, Arrays.asList(storageAcceleratorSettings.blackoutTimes));
         }
      }
   }

   /**
    * A null array means no blackout windows, and nothing is checked.
    */
   private void validateBlackoutTimes(Desktop.BlackoutTime[] blackoutTimes)
   {
      if (blackoutTimes == null)
      {
         return;
      }

      for (Desktop.BlackoutTime time : blackoutTimes)
      {
         String[] hrMinStart = time.startTime.split(":");
         String[] hrMinEnd = time.endTime.split(":");

         // Rejects a window unless the start is strictly before the end on the same day. For
         // example, 10:30–10:30 and 22:00–02:00 both fail, while 10:29–10:30 passes. Both times
         // must be "H:M" strings, and a value that doesn't split or parse ends in a runtime
         // exception rather than this fault.
         if ((Integer.parseInt(hrMinStart[0]) >= Integer.parseInt(hrMinEnd[0])) &&
             ((Integer.parseInt(hrMinStart[0]) != Integer.parseInt(hrMinEnd[0])) ||
              (Integer.parseInt(hrMinStart[1]) >= Integer.parseInt(hrMinEnd[1]))))
         {
            throw FaultUtil.createInvalidRequest("View Storage Accelerator blackout end time cannot be before blackout start time");
         }
      }
   }

   private void handleVirtualCenterManagedCommonSettings(Desktop.VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings)
   {
      nonRDSServerGroupPO.set(DesktopEntityDefinition.TPS_SCOPE, virtualCenterManagedCommonSettings.transparentPageSharingScope);
   }

   private SVIPersistentDiskSpec handlePersistentDiskSettings(Desktop.PersistentDiskSettings persistentDiskSettings)
   {
      // A null result means no profile disk is created.
      if (!persistentDiskSettings.redirectWindowsProfile)
      {
        return null;
      }

      SVIPersistentDiskSpec spec = new SVIPersistentDiskSpec();
      spec.setMountPoint(persistentDiskSettings.diskDriveLetter);
      spec.setDiskUsage("UserProfile");
      spec.setDiskSize(persistentDiskSettings.diskSizeMB);
      return spec;
   }

   private void validateDiskSettings(Desktop.PersistentDiskSettings persistentDiskSettings, Desktop.NonPersistentDiskSettings nonPersistentDiskSettings, boolean useVSan)
   {
      if (persistentDiskSettings.redirectWindowsProfile)
      {
         if (isInstantCloneEngineSource() &&
             nonPersistentDiskSettings != null &&
             nonPersistentDiskSettings.redirectDisposableFiles)
         {
            throw FaultUtil.createInvalidArgument(
                  virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.nonPersistentDiskSettings.redirectDisposableFiles,
                  "Redirect disposable files must be false for Instant Clone Engine desktops");
         }

         if (isInstantCloneEngineSource() && isFloatingUserAssignment())
         {
            throw FaultUtil.createInvalidArgumentWithErrorCode(
                  ErrorCodes.ERROR_CODES.PERSISTENT_DISK_NOT_SUPPORTED_WITH_FLOATING_DESKTOP.name(),
                  virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.redirectWindowsProfile.cname(),
                  "Redirect Windows profile must be false for instant clone floating desktops");
         }

         // On update the feature flag is enforced only when the persistent disk settings
         // themselves changed. Other edits to a pool that already redirects profiles still go
         // through while the feature is disabled.
         if (!isUpdate || isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings))
         {
            enforcePersistentDiskFeatureEnabled();
         }

         if (isInstantCloneEngineSource() &&
             Boolean.TRUE.equals(persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks))
         {
             throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED.name(),
                   virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks.cname(),
                  "Separate persistent and OS datastore disks are not supported on IC pools");
         }

         if (isInstantCloneEngineSource() &&
         		persistentDiskSettings.persistentDiskDatastores != null &&
         		persistentDiskSettings.persistentDiskDatastores.length > 0)
         {
             throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED.name(),
                   virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.persistentDiskDatastores.cname(),
                  "Separate persistent disk datastores are not supported on IC pools");
         }
      }
      else if (Boolean.TRUE.equals(persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks))
      {
          throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED.name(),
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks.cname(),
               "Seperate persistent and OS datastore disks are only supported on desktops which redirect the Window's profile");
      }
   }

   /**
    * Reads the global configuration cache, so the result does not depend on the request.
    */
   private static void enforcePersistentDiskFeatureEnabled()
   {
      if (!CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled())
      {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.PERSISTENT_DISK_FEATURE_DISABLED.name(), "Persistent disk feature is disabled.");
      }
   }

   private SVIPersistentDiskSpec handleNonPersistentDiskSettings(Desktop.NonPersistentDiskSettings nonPersistentDiskSettings)
   {
      // A null result means no disposable-file disk is created.
      if (nonPersistentDiskSettings == null || !nonPersistentDiskSettings.redirectDisposableFiles)
      {
         return null;
      }

      SVIPersistentDiskSpec spec = new SVIPersistentDiskSpec();
      // "Auto" leaves the mount point unset instead of storing the literal string.
      if (!"Auto".equals(nonPersistentDiskSettings.diskDriveLetter))
      {
         spec.setMountPoint(nonPersistentDiskSettings.diskDriveLetter);
      }
      spec.setDiskUsage("SystemDisposable");
      spec.setDiskSize(nonPersistentDiskSettings.diskSizeMB);
      return spec;
   }

   private void validateVirtualCenterStorageSettings(Desktop.VirtualCenterStorageSettings storageSettings, Desktop.VirtualCenterProvisioningData vcProvisioningData)
   {
      DatacenterIdX datacenterIdX = new DatacenterIdX(vcProvisioningData.datacenter);
      HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(vcProvisioningData.hostOrCluster);

      // Instant Clone datastore rules are checked before the composer storage settings are
      // required below.
      if (isInstantCloneEngineSource())
      {
          validateInstantCloneDatastoreSettings(storageSettings.datastores);
      }

      if (isSVIOrInstantCloneEngineSource())
      {
         if (storageSettings.viewComposerStorageSettings == null)
         {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings,
                                                  "Storage settings must be set for View Composer and Instant Clone Engine sourced desktops");
         }
         validateViewComposerStorageSettings(storageSettings.viewComposerStorageSettings, storageSettings.useVSan);
      }
      else if (storageSettings.viewComposerStorageSettings != null)
      {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings,
                                               "View Composer storage settings can only be set for View Composer and Instant Clone Engine sourced desktops");
      }

      boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean datastoresChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores);
      // The short-circuit keeps these composer-only flags false for other sources. Their settings
      // therefore never trigger validateStorageSettings for those sources.
      boolean persistentDiskDatastoresChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.persistentDiskDatastores);
      boolean useSeparateDatastoresReplicaAndOSDisksChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks);
      boolean replicaDatastoreChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore);
      boolean vsanChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.useVSan);
      boolean nativeSnapshotChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots);
      boolean viewStorageAcceleratorChanged = isCreateOrUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator);
      boolean reclaimDiskSpaceChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace);

      // Only the first datastore is examined for an SDRS cluster. This matches setDatastoresPaths,
      // which accepts an SDRS cluster only as the sole entry. An empty datastores array with
      // datastoresChanged set would fail on this index.
      boolean sdrsClusterChanged = datastoresChanged && BooleanUtils.isTrue(storageSettings.datastores[0].sdrsCluster);

      // While an Instant Clone operation is pending, the OS and replica datastore placement must
      // stay fixed.
      if (isInstantCloneEngineSource() && isPendingInstantCloneOperation())
      {
         if (datastoresChanged)
         {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores,
                  "The datastores of an Instant Clone Engine desktop cannot be updated when there is a pending operation.");
         }

         if (useSeparateDatastoresReplicaAndOSDisksChanged || replicaDatastoreChanged)
         {
            throw FaultUtil.createInvalidArgument(
                  virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore,
                  "The replica datastore of an Instant Clone Engine desktop cannot be updated when there is a pending operation.");
         }
      }

      // storageSettings.viewStorageAcceleratorSettings must be non-null here and in the check
      // below.
      validateViewStorageAcceleratorSettingsCommon(storageSettings.viewStorageAcceleratorSettings);

      // Host capability for the accelerator is rechecked only when the accelerator is on and
      // either it or the host/cluster changed.
      if (storageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator && (hostOrClusterChanged || viewStorageAcceleratorChanged))
      {
         vcValidationUtil.validateStorageAcceleratorForHostOrCluster(datacenterIdX, hostOrClusterIdX);
      }

      // The costlier storage validation runs only if at least one relevant setting is new or
      // changed.
      if (hostOrClusterChanged || datastoresChanged || persistentDiskDatastoresChanged ||
          useSeparateDatastoresReplicaAndOSDisksChanged || replicaDatastoreChanged ||
          vsanChanged || nativeSnapshotChanged || reclaimDiskSpaceChanged ||
          sdrsClusterChanged)
      {
         vcValidationUtil.validateStorageSettings(storageSettings, datacenterIdX, hostOrClusterIdX,
                                                  datastoresChanged, persistentDiskDatastoresChanged,
                                                  useSeparateDatastoresReplicaAndOSDisksChanged, replicaDatastoreChanged,
                                                  vsanChanged, nativeSnapshotChanged, reclaimDiskSpaceChanged,
                                                  sdrsClusterChanged);
      }
   }

   private void validateNetworkingSettings(Desktop.VirtualCenterNetworkingSettings networkSettings, Desktop.VirtualCenterProvisioningData vcProvisioningData, Desktop.ProvisioningStatusData provisioningStatusData)
   {
      boolean nicsChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterNetworkingSettings.nics);
      boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean templateChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template);
      boolean snapshotChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot);

      // Without explicit NICs, an Instant Clone pool has its networking checked against the golden
      // image. Explicit NICs are rechecked only when the NICs, host/cluster, template or snapshot
      // changed.
      if (networkSettings.nics == null && isInstantCloneEngineSource())
      {
         vcValidationUtil.validateNetworkingSettingsForGoldenImage(vcProvisioningData, this.apiCtx);
      }
      if (networkSettings.nics != null && (nicsChanged || hostOrClusterChanged || templateChanged || snapshotChanged))
      {
         vcValidationUtil.validateNetworkingSettings(networkSettings, vcProvisioningData, isInstantCloneEngineSource(), provisioningStatusData);
      }
   }

   private void setDatastoresPaths(Desktop.VirtualCenterStorageSettings storageSettings)
   {
      List<String> datastorePaths = new ArrayList<String>();
      for (Desktop.VirtualCenterDatastoreSettings datastore : storageSettings.datastores)
      {
         if (BooleanUtils.isTrue(datastore.sdrsCluster))
         {
            // An SDRS cluster is accepted only for Virtual Center sources and only as the single
            // entry. It is stored as SDRS_CLUSTER_PATH, and the plain path list is skipped
            // entirely.
            if (isVCSource() && storageSettings.datastores.length == 1)
            {
               DatastoreIdX idX = new DatastoreIdX(datastore.getDatastore());
               nonRDSServerGroupPO.set(DesktopEntityDefinition.SDRS_CLUSTER_PATH, idX.getInternalId());
               // We don't support SDRS cluster and datastore at the same time, we set the DATASTORE_PATH to null.
               nonRDSServerGroupPO.set(DesktopEntityDefinition.DATASTORE_PATH, null);
               return;
            }
            else
            {
               throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings
                     .datastores,
                  "SDRS datastore cluster is supported only for full clone desktops and only one SDRS cluster can be specified.");
            }
         }
         DatastoreIdX idX = new DatastoreIdX(datastore.getDatastore());
         datastorePaths.add(idX.getInternalId());
      }

      nonRDSServerGroupPO.set(DesktopEntityDefinition.DATASTORE_PATH, datastorePaths);
      // The two paths are mutually exclusive, so writing the datastore list clears any earlier
      // SDRS cluster.
      nonRDSServerGroupPO.set(DesktopEntityDefinition.SDRS_CLUSTER_PATH, null);
   }

   private List<String> getDatastoresSVI(Desktop.VirtualCenterStorageSettings storageSettings)
   {
      // If a persistent disk is selected and separate persistent disk/OS datastores are selected,
      // OS disk will be on the VirtualCenterDatastoresSettings and persistent disk datastore will be in
      // persistentDiskSettings.
      Desktop.PersistentDiskSettings persistentDiskSettings = storageSettings.viewComposerStorageSettings.persistentDiskSettings;
      // The separate persistent-disk datastores count only when the profile is redirected, which
      // mirrors the rule enforced in validateDiskSettings.
      boolean useSeparateDatastoresPersistentAndOSDisks = persistentDiskSettings.redirectWindowsProfile &&
          Boolean.TRUE.equals(persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks);

      // Sorted, case-insensitive set of the datastore spec strings.
      Set<String> specStrings = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for (Desktop.VirtualCenterDatastoreSettings datastore : storageSettings.datastores)
      {
         SVIDataStoreSpec spec = new SVIDataStoreSpec();
         List<String> diskTypes = new ArrayList<String>();

         if (useSeparateDatastoresPersistentAndOSDisks)
         {
            diskTypes.add("OS");
         }
         else
         {
            // Without separate persistent datastores, each datastore holds both OS and data disks.
            diskTypes.add("OS");
            diskTypes.add("data");
         }
         spec.setPath(new DatastoreIdX(datastore.getDatastore()).getInternalId());
         spec.setOverCommit(getStorageOverCommit(datastore.getStorageOvercommit()));
         spec.setDiskTypes(diskTypes);
         specStrings.add(spec.getADAMStringRepresentation());
      }

      // Create a seperate entries for persistent disk datastores if they are specified.
      if (useSeparateDatastoresPersistentAndOSDisks)
      {
         for (Desktop.VirtualCenterDatastoreSettings datastore : persistentDiskSettings.persistentDiskDatastores)
         {
            SVIDataStoreSpec spec = new SVIDataStoreSpec();
            spec.setPath(new DatastoreIdX(datastore.getDatastore()).getInternalId());
            spec.setOverCommit(getStorageOverCommit(datastore.getStorageOvercommit()));
            // These entries hold only data disks. Because their string form differs from the OS
            // entries, the same datastore can appear in both lists.
            spec.setDiskTypes(Collections.singletonList("data"));
            specStrings.add(spec.getADAMStringRepresentation());
         }
      }

      if (storageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks)
      {
         DatastoreIdX datastoreIdX = new DatastoreIdX(storageSettings.viewComposerStorageSettings.replicaDiskDatastore);
         SVIDataStoreSpec spec = new SVIDataStoreSpec();
         spec.setPath(datastoreIdX.getInternalId());
         // The replica datastore always gets overcommit "NONE", whatever is set on the regular
         // datastores.
         spec.setOverCommit("NONE");
         spec.setDiskTypes(Collections.singletonList("replica"));
         specStrings.add(spec.getADAMStringRepresentation());
      }

      return new ArrayList<String>(specStrings);
   }

}

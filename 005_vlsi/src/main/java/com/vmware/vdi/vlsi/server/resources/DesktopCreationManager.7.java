package com.vmware.vdi.vlsi.server.resources;
import static com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition.*;
import static org.apache.commons.lang3.BooleanUtils.isTrue;

import com.vmware.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec.Overcommit;
import com.vmware.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.NetworkInterfaceCardSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.NetworkLabelAssignmentSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.ProvisioningStatusData;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterNetworkingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterProvisioningSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterStorageSettings;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.DesktopInfoCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.VirtualCenterProvisioningSettingsCName;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Writes a desktop's provisioning, storage and networking settings into nonRDSServerGroupPO,
 * either on create or on update (isUpdate). On an update it may mark the old infrastructure for
 * unpriming.
 */
public class DesktopCreationManager {

   private static final Logger log = Logger.getLogger(DesktopCreationManager.class);
   private static final DesktopInfoCName DESKTOP_INFO_CNAME = new DesktopInfoCName();

   private DesktopIdX desktopIdX;
   private boolean isUpdate;

   private String originalInstantCloneCurrentImageState;
   private List<String> originalSviDatastoreSpecs = new ArrayList<String>();
   private DALPartialObject nonRDSServerGroupPO = null;

   private VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;

   private List<NetworkLabelSpec> getNetworkLabelSpecs(NetworkInterfaceCardSettings[] nics) {
      List<NetworkLabelSpec> retVal = new ArrayList<NetworkLabelSpec>();

      // A null NIC array gives an empty list, so the label attributes are written as empty and
      // cleared.
      if (nics == null) return retVal;

      for (NetworkInterfaceCardSettings nic : nics) {
         NetworkLabelAssignmentSpec specs[] = nic.getNetworkLabelAssignmentSpecs();
         // NICs without label assignments add nothing.
         if (specs != null) {
            NetworkInterfaceCardIdX nicIdX = new NetworkInterfaceCardIdX(nic.getNic());
            for (NetworkLabelAssignmentSpec spec : specs) {
               NetworkLabelIdX labelIdX = new NetworkLabelIdX(spec.getNetworkLabel());
               NetworkLabelSpec ldapSpec =
                     new NetworkLabelSpec(labelIdX.getInternalId(), nicIdX.getInternalId(),
                           spec.isEnabled(),
                           StringUtils.equals(spec.getMaxLabelType(), "UNLIMITED") ? 0 : spec.getMaxLabel().intValue());

               retVal.add(ldapSpec);
            }
         }
      }
      return retVal;
   }

   private List<String> handleVirtualCenterStorageSettings(VirtualCenterStorageSettings storageSettings) {
      // Sources other than SVI or instant clone get an empty, unmodifiable list, and
      // SVI_DATASTORE_SPEC is left untouched for them.
      List<String> retVal = Collections.emptyList();

      // nonRDSServerGroupPO starts as null and must be set before any handler here runs.
      nonRDSServerGroupPO.set(USE_VSAN, storageSettings.useVSan);
      setDatastoresPaths(storageSettings);

      if (isSVIOrInstantCloneEngineSource()) {
         boolean useSpaceReclamation = storageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace;
         if (useSpaceReclamation) {
            // Threshold is given in GB and stored in bytes
            nonRDSServerGroupPO.set(SESPARSE_THRESHOLD, storageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclamationThresholdGB * 1073741824L);
         }
         nonRDSServerGroupPO.set(USE_SESPARSE_FORMAT, useSpaceReclamation);
         nonRDSServerGroupPO.set(USE_NATIVE_SNAPSHOT, storageSettings.viewComposerStorageSettings.useNativeSnapshots);

         SVIPersistentDiskSpec persistent = handlePersistentDiskSettings(storageSettings.viewComposerStorageSettings.persistentDiskSettings);
         SVIPersistentDiskSpec nonpersistent = handleNonPersistentDiskSettings(storageSettings.viewComposerStorageSettings.nonPersistentDiskSettings);

         ArrayList<String> diskList = new ArrayList<String>();
         if (persistent != null) {
            diskList.add(persistent.getADAMStringRepresentation());
         }

         if (nonpersistent != null) {
            diskList.add(nonpersistent.getADAMStringRepresentation());
         }

         // Written even when both disk specs are null, which stores an empty list.
         nonRDSServerGroupPO.set(SVI_PERSISTENT_DISK_SPEC, diskList);

         // The same list is stored and returned, so the unpriming check compares exactly what was
         // saved.
         retVal = getDatastoresSVI(storageSettings);
         nonRDSServerGroupPO.set(SVI_DATASTORE_SPEC, retVal);
      }

      handleViewStorageAcceleratorSettings(storageSettings.viewStorageAcceleratorSettings);
      return retVal;
   }

   private void handleVirtualCenterNetworkingettings(VirtualCenterNetworkingSettings networkSettings) {
      // A label used by several NICs is stored once, while every assignment keeps its own spec
      // entry.
      Set<String> ldapLabels = new HashSet<String>();
      List<String> ldapSpecs = new ArrayList<String>();

      List<NetworkLabelSpec> specs = getNetworkLabelSpecs(networkSettings.nics);
      for (NetworkLabelSpec spec : specs) {
         ldapLabels.add(spec.getADAMNormalizedLabelName());
         ldapSpecs.add(spec.getADAMStringRepresentation());
      }

      nonRDSServerGroupPO.set(NETWORK_LABELS, ldapLabels);
      nonRDSServerGroupPO.set(NETWORK_LABEL_SPECS, ldapSpecs);
   }

   /**
    * Matches exact upper-case names only; any other value raises an InvalidRequest fault, and a
    * null argument throws from the string switch.
    */
   private String getStorageOverCommit(String storageOvercommit) {
      switch (storageOvercommit) {
      case ("NONE"):
         return Overcommit.NONE.toString();
      case ("CONSERVATIVE"):
         return Overcommit.CONSERVATIVE.toString();
      case ("MODERATE"):
         return Overcommit.MODERATE.toString();
      case ("AGGRESSIVE"):
         return Overcommit.AGGRESSIVE.toString();
      case ("UNBOUNDED"):
         return Overcommit.UNBOUNDED.toString();
      default:
         throw FaultUtil.createInvalidRequest("Invalid storage commit value");
      }
   }

   /**
    * Returns the first replica-disk spec in the collection's iteration order, or null if none is a
    * replica.
    */
   private String getReplicaDatastoreSpec(Collection<String> sviDatastoreSpecs) {
      for (String sviDatastoreSpec : sviDatastoreSpecs) {
         SVIDataStoreSpec spec = new SVIDataStoreSpec(sviDatastoreSpec);
         if (spec.isReplicaDisk()) {
            return sviDatastoreSpec;
         }
      }

      return null;
   }

   /**
    * Marks the old cluster and old datastores for unpriming and starts an INFRASTRUCTURE_CHANGE
    * pending-image operation. It compares against originalSviDatastoreSpecs, not the stored
    * attribute, because handleVirtualCenterStorageSettings has already written the new
    * SVI_DATASTORE_SPEC by the time this runs.
    */
   private void handleInstantCloneClusterOrDatastoreUnpriming(HostOrClusterIdX newClusterIdX, List<String> newSviDatastoreSpecs,
         BaseImageVmIdX currentParentVmIdX, BaseImageSnapshotIdX currentSnapshotIdX,
         ImageManagementStreamId imageManagementStreamId, ImageManagementTagId imageManagementTagId) {
      boolean infrastructureChangeNeeded = false;
      VirtualCenterIdX vcIdx = newClusterIdX.getVirtualCenterId();

      /*
       * Check current vs. original cluster and datastores.
       */
      if (log.isDebugEnabled()) {
         log.debug("Checking if unpriming is needed on cluster or datastores of instant clone deskop " + desktopIdX.getInternalId());
      }

      if (originalInstantCloneCurrentImageState == null) {
         /*
          * Initial cloning never completed, so there is nothing to unprime.
          */
         log.debug("Initial cloning was never completed. There is nothing to unprime, skipping.");
         return;
      }

      // Checked here because the cluster lookup below reads element 0.
      if (CollectionUtils.isEmpty(originalSviDatastoreSpecs)) {
         throw FaultUtil.createUnexpectedFault("Can't unprime: existing SVI datastore specs were empty.");
      }
      /*
       * Operations that can generate an infrastructure change are not allowed while a
       * pending image is held.
       */
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformationByCn(desktopIdX.getInternalId());
      if (poolInfo != null && poolInfo.isSelectivePush()) {
         throw FaultUtil.createUnexpectedFault("Can't perform a cluster or datastore change while pending image is held.");
      }

      // Only the first original spec is used to find the original cluster, so the original
      // datastores are taken to share one cluster.
      SVIDataStoreSpec firstOriginalDatastoreSpec = new SVIDataStoreSpec(originalSviDatastoreSpecs.get(0));
      String originalClusterPath =
            VirtualCenterUtil.getHostOrClusterPathByDatastorePath(vcIdx.getInternalId() , firstOriginalDatastoreSpec.getPath());

      if (originalClusterPath == null) {
         throw FaultUtil.createUnexpectedFault("Can't unprime: could not find original cluster path with datastore spec: " + originalSviDatastoreSpecs.get(0));
      }

      if (!StringUtils.equalsIgnoreCase(originalClusterPath, newClusterIdX.getHostOrClusterPath())) {
         // This is a cluster change.
         String unprimedClusterPath = nonRDSServerGroupPO.get(ICE_UNPRIMED_CLUSTER_PATH);
         // A marker left by an earlier change blocks a new one until it is cleared, so two
         // unprimings never overlap.
         if (!StringUtils.isEmpty(unprimedClusterPath)) {
            // We already have an unpriming attempt in progress! Throw an error.
            throw FaultUtil.createUnexpectedFault("Can't unprime: previously unprimed cluster " + unprimedClusterPath + " wasn't yet cleaned up.");
         }
         if (log.isDebugEnabled()) {
            log.debug("Detected change in cluster. Old: "  + originalClusterPath + ", New: " + newClusterIdX.getHostOrClusterPath() +
                  ". Marking the old cluster for unpriming");
         }
         nonRDSServerGroupPO.set(ICE_UNPRIMED_CLUSTER_PATH, originalClusterPath);
         infrastructureChangeNeeded = true;
      }

      // Compare the SVI datastore specs case-insensitively
      Set<String> originalSviDatastoreSpecsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      originalSviDatastoreSpecsSet.addAll(originalSviDatastoreSpecs);
      Set<String> newSviDatastoreSpecsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      newSviDatastoreSpecsSet.addAll(newSviDatastoreSpecs);
      if (!originalSviDatastoreSpecsSet.equals(newSviDatastoreSpecsSet)) {
         List<String> unprimedDatastoreSpecs = nonRDSServerGroupPO.get(ICE_UNPRIMED_DATASTORE_SPECS);
         if (!CollectionUtils.isEmpty(unprimedDatastoreSpecs)) {
            // We already have an unpriming attempt in progress! Throw an error.
            throw FaultUtil.createUnexpectedFault("Can't unprime: previously unprimed datastores " + unprimedDatastoreSpecs + " weren't yet cleaned up.");
         }
         Set<String> sviDatastoreSpecsToUnprime = new HashSet<String>(originalSviDatastoreSpecsSet);

         // The new datastores are only removed from the unprime set when the replica-disk spec is
         // unchanged, ignoring case. If neither set has a replica spec, both lookups give null and
         // count as equal. If the replica moved, every original spec is unprimed, including ones
         // still in the new set.
         if (StringUtils.equalsIgnoreCase(getReplicaDatastoreSpec(originalSviDatastoreSpecsSet), 
               getReplicaDatastoreSpec(newSviDatastoreSpecsSet))) {
            // The replica disk hasn't changed, don't unprime it
            sviDatastoreSpecsToUnprime.removeAll(newSviDatastoreSpecsSet);
         }

         if (log.isDebugEnabled()) {
            log.debug("Unprimed datastore set: " + sviDatastoreSpecsToUnprime +
                  ". Old set: " + originalSviDatastoreSpecsSet + ", New set: " + newSviDatastoreSpecs);
         }
         nonRDSServerGroupPO.set(ICE_UNPRIMED_DATASTORE_SPECS, new ArrayList<String>(sviDatastoreSpecsToUnprime));
         infrastructureChangeNeeded = true;
      }
      if (infrastructureChangeNeeded) {
         /*
          * Copy over current image attributes to pending image attributes, set operation
          * type and start time, and set up the pending image stream+tag.
          */
         log.debug("Infrastructure change is required. Copying current image attributes into pending and marking pending state as PENDING_PUBLISH.");
         nonRDSServerGroupPO.set(ICE_OPERATION_TYPE, "INFRASTRUCTURE_CHANGE");
         nonRDSServerGroupPO.set(ICE_OPERATION_START_TIME, new Date());
         DesktopInstantCloneEngineManager.populatePendingImageData(nonRDSServerGroupPO, currentParentVmIdX, currentSnapshotIdX);
         // Stream and tag DNs are written only when both ids are given; otherwise the pending
         // stream and tag attributes are left as they are.
         if (imageManagementStreamId != null && imageManagementTagId != null) {
            nonRDSServerGroupPO.set(PENDING_IMAGE_STREAM_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(new ImageManagementStreamIdX(imageManagementStreamId).getInternalId()));
            nonRDSServerGroupPO.set(PENDING_IMAGE_TAG_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN(new ImageManagementTagIdX(imageManagementTagId).getInternalId()));
         }
      }
   }

   private void handleProvisioningSettings(
         VirtualCenterProvisioningSettings vcProvisioningSettings, String name,
         boolean enableGRID, String vGPUGridProfile,
         ProvisioningStatusData provisioningStatusData) {
      // These two flags are stored for every pool, whether or not it is VC managed.
      nonRDSServerGroupPO.set(VM_PROV_ENABLED, vcProvisioningSettings.enableProvisioning);
      nonRDSServerGroupPO.set(VM_PROV_SUSPEND_ON_ERROR, vcProvisioningSettings.stopProvisioningOnError);

      if (isVCManaged()) {
         handleVirtualCenterProvisioningSettings(vcProvisioningSettings, name, enableGRID, vGPUGridProfile, provisioningStatusData);
      }
   }

   private void handleVirtualCenterProvisioningSettings(
         VirtualCenterProvisioningSettings vcProvisioningSettings, String name,
         boolean enableGRID, String vGPUGridProfile,
         ProvisioningStatusData provisioningStatusData) {
      // A non-zero count is rejected unless the source is View Composer. The value, including 0,
      // is stored before the early return below.
      if (!isSVISource() && 0 != vcProvisioningSettings.minReadyVMsOnVComposerMaintenance) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
               "minReadyVMsOnVComposerMaintenance is applicable only to View Composer sourced desktops");
      }
      nonRDSServerGroupPO.set(SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT,
            vcProvisioningSettings.minReadyVMsOnVComposerMaintenance);
      
      // The virtual TPM flag is set only on create, and only for full or instant clones; a null
      // addVirtualTPM is stored as false.
      if (!isUpdate && (isFullClone() || isInstantCloneEngineSource())) {
         nonRDSServerGroupPO.set(VM_ADD_VIRTUAL_TPM, isTrue(vcProvisioningSettings.addVirtualTPM));
      }

      // Nothing else to do on an update that changed none of the VC settings
      if (isUpdate &&
            !isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterProvisioningData) &&
            !isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings) &&
            !isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterNetworkingSettings)) {
         return;
      }

      // All three validations run before the handlers below write storage and networking
      // attributes.
      validateVirtualCenterProvisioningData(vcProvisioningSettings.virtualCenterProvisioningData, enableGRID, vGPUGridProfile);
      validateVirtualCenterStorageSettings(vcProvisioningSettings.virtualCenterStorageSettings, vcProvisioningSettings.virtualCenterProvisioningData);
      validateNetworkingSettings(vcProvisioningSettings.virtualCenterNetworkingSettings, vcProvisioningSettings.virtualCenterProvisioningData, provisioningStatusData);
      handleVirtualCenterProvisioningData(vcProvisioningSettings.virtualCenterProvisioningData, name);

      // Calculate the SVI datastore specs
      List<String> sviDatastoreSpecs = handleVirtualCenterStorageSettings(vcProvisioningSettings.virtualCenterStorageSettings);

      handleVirtualCenterNetworkingettings(vcProvisioningSettings.virtualCenterNetworkingSettings);

      // Unpriming is considered only for instant clones when the cluster or a datastore-related
      // field changed.
      if (isInstantCloneEngineSource() &&
            (isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster) ||
                  isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores) ||
                  isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks) ||
                  isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore))) {
         handleInstantCloneClusterOrDatastoreUnpriming(new HostOrClusterIdX(vcProvisioningSettings.virtualCenterProvisioningData.hostOrCluster),
               sviDatastoreSpecs,
               new BaseImageVmIdX(vcProvisioningSettings.virtualCenterProvisioningData.parentVm),
               new BaseImageSnapshotIdX(vcProvisioningSettings.virtualCenterProvisioningData.snapshot),
               vcProvisioningSettings.virtualCenterProvisioningData.imageManagementStream,
               vcProvisioningSettings.virtualCenterProvisioningData.imageManagementTag);
      }
   }

}

/*
 * Answers two virtual SAN questions for a virtual center: whether it, or one host or cluster in
 * it, supports VSAN, and how many copies of each disk kind a desktop places on a VSAN datastore.
 * Public instance methods enforce a config-view privilege and delegate to static support checks.
 * Cost methods obtain storage policy profiles through getProfileMap, convert each to a
 * VsanPolicySpec, and turn host failures to tolerate into copy counts. When VSAN is not validated
 * or profile retrieval throws PBMException, cost methods fall back to one copy of every disk kind.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.objects.VsanPolicySpec;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.desktopcontroller.PoolManager;
import com.solbevo.vdi.desktopcontroller.SPBMUtils;
import com.solbevo.vdi.desktopcontroller.VirtualCenterDriver;
import com.solbevo.vdi.desktopcontroller.VsanPolicyUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vcwrapper.exception.VCInvalidRequest;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.solbevo.vdi.vlsivc.vsansupport.PBMException;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VirtualSANManager {

   private final ViewAPIContext apiCtx;
   private static final Logger log = Logger.getLogger(VirtualSANManager.class);

   public VirtualSANManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Passing a null host or cluster checks the virtual center as a whole; the result is the
    * validation status enum name as a string.
    */
   public String isSupportedByVC(VirtualCenterId vcId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient permission to read VSAN support.");

      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      return isSupportedByVC(apiCtx.getVDIContext(), vcIdX, null).name();
   }

   public String isSupportedByHostOrCluster(HostOrClusterId hostOrClusterId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient permission to read VSAN support.");

      return isSupportedByHostOrCluster(apiCtx.getVDIContext(), hostOrClusterId).name();
   }

   /**
    * The virtual center is taken from the host or cluster id itself, so callers supply only one
    * id.
    */
   public static IVirtualCenter.VsanValidationStatus isSupportedByHostOrCluster(VDIContext ctx, HostOrClusterId hostOrClusterId) {
      HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(hostOrClusterId);
      return isSupportedByVC(ctx, hostOrClusterIdX.getVirtualCenterId(), hostOrClusterIdX);
   }

   /**
    * Shared by both support checks: a null hostOrClusterIdX means a virtual-center-wide check,
    * otherwise its path narrows the check. A directory error and a missing record both become
    * entity-not-found for the virtual center id.
    */
   public static IVirtualCenter.VsanValidationStatus isSupportedByVC(VDIContext ctx, VirtualCenterIdX vcIdX, HostOrClusterIdX hostOrClusterIdX) {
      VC vc = null;
      try {
         vc = AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }

      com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter virtualCenter = new VirtualCenter();
      try {
         return virtualCenter.checkVSANCapability(vc, hostOrClusterIdX == null ? null : hostOrClusterIdX.getHostOrClusterPath());
      } catch (VCObjectNotFoundException e) {
         // A missing object inside the virtual center is reported against the host or cluster id,
         // not the virtual center id.
         throw FaultUtil.createEntityNotFound(hostOrClusterIdX, "Host or cluster not found");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      } catch (VCInvalidRequest e) {
         throw FaultUtil.createInvalidRequest(e);
      }
   }

   /**
    * Returns null whenever validation is anything other than VSAN_VALIDATION_OK; both cost methods
    * treat null as the one-copy default. The policy types depend on clone kind and persistence,
    * and the driver is found by the virtual center's directory DN.
    */
   private Map<VsanPolicyUtil.ViewPolicyTypes, Profile> getProfileMap(VirtualCenterId vcId, boolean isPersistent, boolean isFullClone) throws PBMException {
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      if (IVirtualCenter.VsanValidationStatus.VSAN_VALIDATION_OK == isSupportedByVC(apiCtx.getVDIContext(),
              vcIdX, null)) {
         String vcDn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcIdX.getInternalId());
         VirtualCenterDriver myVcDriver = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
         VsanPolicyUtil policyUtil = VsanPolicyUtil.getInstance();
         List<VsanPolicyUtil.ViewPolicyTypes> policyTypes =
                 isFullClone ? policyUtil.getViewPolicyTypesForFC(isPersistent) : policyUtil.getViewPolicyTypesForLC(isPersistent);
         // If the driver's feature set supports SPBM_RW, the enumerate-and-create variant runs
         // with the cluster GUID; otherwise the enumerate-only variant runs with the pool
         // manager's default storage policy.
         if (Feature.SPBM_RW.isSupported(myVcDriver.getFeatureSetVal())) {
            return SPBMUtils.enumerateAndCreateProfiles(myVcDriver, policyTypes, DesktopTracker.getInstance().getClusterGuid());
         } else {
            return SPBMUtils.enumerateProfiles(myVcDriver, policyTypes, PoolManager.GetPoolManager().getDefaultStoragePolicy());
         }
      }
      log.debug("VSAN is not supported by VC.");
      return null;
   }

   // Instant clones are costed the same way as linked clones.
   public VirtualSAN.VsanDatastoreCost getVsanDatastoreCostForInstantClone(VirtualCenterId id, boolean isPersistent) {
      return getVsanDatastoreCostForLinkedClone(id, isPersistent);
   }

   // This function returns the size that needs subtracted from a datastore for a particular Linked Clone desktop.
   public VirtualSAN.VsanDatastoreCost getVsanDatastoreCostForLinkedClone(VirtualCenterId vcId, boolean isPersistent) {
      // A permission fault propagates to the caller, while a PBMException from profile retrieval
      // is logged and replaced by the default cost below.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient permission to get VsanDatastoreCost.");
      try {
         // Passing false for isFullClone selects the linked-clone policy types.
         Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = getProfileMap(vcId, isPersistent, false);
         if (profileMap != null) {
            // The cost is built as OS disk, replica, persistent disk, full clone copies. For
            // example, a failures-to-tolerate value of 1 on the OS disk, 2 on the replica and 0 on
            // the persistent disk gives (2, 3, 1, 1).
            Profile replicaProfile = profileMap.get(VsanPolicyUtil.ViewPolicyTypes.REPLICA_DISK);
            VsanPolicySpec replicaPolicy = SPBMUtils.ProfileToVsanPolicySpec(replicaProfile);
            Profile uddProfile = profileMap.get(VsanPolicyUtil.ViewPolicyTypes.PERSISTENT_DISK);
            VsanPolicySpec uddPolicy = SPBMUtils.ProfileToVsanPolicySpec(uddProfile);
            // Persistent pools use the OS_DISK profile and floating pools use OS_DISK_FLOATING.
            Profile osDiskProfile = profileMap.get(isPersistent ? VsanPolicyUtil.ViewPolicyTypes.OS_DISK :
                 VsanPolicyUtil.ViewPolicyTypes.OS_DISK_FLOATING);
            VsanPolicySpec osDiskPolicy = SPBMUtils.ProfileToVsanPolicySpec(osDiskProfile);
            // In case FTT is set to 0 we will have one copy of the component on the datastore.
            return new VirtualSAN.VsanDatastoreCost(
               osDiskPolicy.getHostFailuresToTolerate() + 1,
               replicaPolicy.getHostFailuresToTolerate() + 1,
               uddPolicy.getHostFailuresToTolerate() + 1,
               1);
         }
      } catch (PBMException e) {
         log.error("Could not get profiles and compute linked/instant clone vsan cost: " + e);
      }
      // Reached when VSAN is not validated, which makes the profile map null, or when profile
      // retrieval failed; every disk kind then counts as a single copy.
      return new VirtualSAN.VsanDatastoreCost(1, 1, 1, 1);
   }

   // This function returns the size needed by a full clone disk on this datastore.
   public VirtualSAN.VsanDatastoreCost getVsanDatastoreCostForFullClone(VirtualCenterId vcId, boolean isPersistent) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient permission to get VsanDatastoreCost.");
      try {
         // Passing true for isFullClone selects the full-clone policy types.
         Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = getProfileMap(vcId, isPersistent, true);
         if (profileMap != null) {
            // Only the full-clone slot depends on policy. For example, a failures-to-tolerate
            // value of 2 gives (1, 1, 1, 3).
            Profile fcDiskProfile = profileMap.get(isPersistent ? VsanPolicyUtil.ViewPolicyTypes.FULL_CLONE_DISK :
               VsanPolicyUtil.ViewPolicyTypes.FULL_CLONE_DISK_FLOATING);
            VsanPolicySpec fcDiskPolicy = SPBMUtils.ProfileToVsanPolicySpec(fcDiskProfile);
            // In case FTT is set to 0 we will have one copy of the component on the datastore.
           return new VirtualSAN.VsanDatastoreCost(
              1,
              1,
              1,
              fcDiskPolicy.getHostFailuresToTolerate() + 1);
         }
      } catch (PBMException e) {
         log.error("Could not get profiles and compute full clone vsan cost: " + e);
      }
      // Same single-copy fallback as the linked-clone cost, for a null map or a PBMException.
      return new VirtualSAN.VsanDatastoreCost(1, 1, 1, 1);
   }
}

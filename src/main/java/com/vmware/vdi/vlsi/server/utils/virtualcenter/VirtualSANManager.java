/*
 * Answers VSAN questions for a virtual center. It reports whether VSAN is supported on the whole
 * VC or on one host or cluster. It also reports how many copies of each disk kind the VSAN storage
 * policies imply for linked, instant and full clones. The public instance methods enforce global
 * or VC config view privilege first. The static support checks look up the VC record, call
 * checkVSANCapability, and map VC wrapper errors to API faults. The cost methods resolve policy
 * profiles through the pool manager's VirtualCenterDriver and the SPBM utilities. If VSAN does not
 * validate, or the profiles cannot be read, they return a cost of 1 for each value.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.objects.VsanPolicySpec;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktopcontroller.PoolManager;
import com.vmware.vdi.desktopcontroller.SPBMUtils;
import com.vmware.vdi.desktopcontroller.VirtualCenterDriver;
import com.vmware.vdi.desktopcontroller.VsanPolicyUtil;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcsupport.vim.binding.pbm.profile.Profile;
import com.vmware.vdi.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vcwrapper.exception.VCInvalidRequest;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualSAN;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vdi.vlsivc.vsansupport.PBMException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class VirtualSANManager {

   /**
    * Caller's request context, used for the privilege checks and as the source of the VDI context.
    */
   private final ViewAPIContext apiCtx;
   private static final Logger log = Logger
         .getLogger(VirtualSANManager.class);

   public VirtualSANManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Checks at VC level by passing a null host or cluster, and returns the name of the
    * VsanValidationStatus constant.
    */
   public String isSupportedByVC(VirtualCenterId vcId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to read VSAN support.");
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      return isSupportedByVC(apiCtx.getVDIContext(), vcIdX, null).name();
   }

   public String isSupportedByHostOrCluster(HostOrClusterId hostOrClusterId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to read VSAN support.");
      return isSupportedByHostOrCluster(apiCtx.getVDIContext(), hostOrClusterId).name();
   }

   /**
    * Derives the VC id from the host-or-cluster id, so both checks share one lookup path. Like the
    * other static method, it does no privilege check.
    */
   public static IVirtualCenter.VsanValidationStatus isSupportedByHostOrCluster(final VDIContext ctx,
                                                                                final HostOrClusterId hostOrClusterId) {
      HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(hostOrClusterId);
      return isSupportedByVC(ctx, hostOrClusterIdX.getVirtualCenterId(), hostOrClusterIdX);
   }

   /**
    * A null hostOrClusterIdX means a VC-level check, so a null path is handed to
    * checkVSANCapability.
    */
   public static IVirtualCenter.VsanValidationStatus isSupportedByVC(final VDIContext ctx,
                                                                     final VirtualCenterIdX vcIdX,
                                                                     final HostOrClusterIdX hostOrClusterIdX) {
      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(ctx, vcIdX.getInternalId());
      } catch (ADAMServerException ase) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      if (vc == null) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Virtual center not found");
      }
      com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter virtualCenter = new VirtualCenter();
      try {
         return virtualCenter.checkVSANCapability(vc, (hostOrClusterIdX == null ? null : hostOrClusterIdX.getHostOrClusterPath()));
      } catch (VCObjectNotFoundException e) {
         throw FaultUtil.createEntityNotFound(hostOrClusterIdX, "Host or cluster not found");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      } catch (VCInvalidRequest e) {
         throw FaultUtil.createInvalidRequest(e);
      }
   }

   /**
    * Returns profiles keyed by view policy type, or null when VSAN validation is anything other
    * than OK. A PBMException propagates to the cost methods, which turn it into the fallback cost.
    * The list of policy types depends on the clone kind and on persistence.
    */
   private Map<VsanPolicyUtil.ViewPolicyTypes, Profile> getProfileMap(VirtualCenterId vcId,
                                                       boolean isPersistent,
                                                       boolean isFullClone) throws PBMException {
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      // Validates whether VSAN is supported.
      if (IVirtualCenter.VsanValidationStatus.VSAN_VALIDATION_OK == isSupportedByVC(apiCtx.getVDIContext(), vcIdX, null)) {
         // The VC's directory DN, built from its internal id, is the key for the pool manager's
         // driver for that VC.
         String vcDn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcIdX.getInternalId());
         VirtualCenterDriver myVcDriver = PoolManager.GetPoolManager().GetVirtualCenterDriver(vcDn);
         VsanPolicyUtil policyUtil = VsanPolicyUtil.getInstance();
         List<VsanPolicyUtil.ViewPolicyTypes> policyTypes = isFullClone ?
               policyUtil.getViewPolicyTypesForFC(isPersistent) :
               policyUtil.getViewPolicyTypesForLC(isPersistent);
         // If the VC's feature set supports SPBM_RW, the enumerate-and-create variant is called
         // with the cluster GUID. Otherwise the enumerate-only variant is called with the pool
         // manager's default storage policy.
         if (Feature.SPBM_RW.isSupported(myVcDriver.getFeatureSetVal())) {
            return SPBMUtils.enumerateAndCreateProfiles(myVcDriver, policyTypes, DesktopTracker.getInstance().getClusterGuid());
         } else {
            return SPBMUtils.enumerateProfiles(myVcDriver, policyTypes, PoolManager.GetPoolManager().getDefaultStoragePolicy());
         }
      } else {
         log.debug("VSAN is not supported by VC.");
         return null;
      }
   }

   /**
    * Instant clone cost is exactly the linked clone cost, including its privilege check and
    * fallback.
    */
   public VirtualSAN.VsanDatastoreCost getVsanDatastoreCostForInstantClone(VirtualCenterId id, boolean isPersistent) {
      return getVsanDatastoreCostForLinkedClone(id, isPersistent);
   }

   /**
    * Constructor arguments, in order, are the OS disk, replica disk, persistent disk and full
    * clone disk copy counts. Linked clones leave the fourth at 1.
    */
   public VirtualSAN.VsanDatastoreCost getVsanDatastoreCostForLinkedClone(VirtualCenterId vcId, boolean isPersistent) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to get VsanDatastoreCost.");
      try {
         // Passing false for isFullClone selects the linked clone policy types.
         Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = getProfileMap(vcId, isPersistent, false);
         if (profileMap != null) {
            // get replica disk policy
            Profile replicaProfile = profileMap.get(VsanPolicyUtil.ViewPolicyTypes.REPLICA_DISK);
            VsanPolicySpec replicaPolicy = SPBMUtils.ProfileToVsanPolicySpec(replicaProfile);
            // get persistent disk policy
            Profile uddProfile = profileMap.get(VsanPolicyUtil.ViewPolicyTypes.PERSISTENT_DISK);
            VsanPolicySpec uddPolicy = SPBMUtils.ProfileToVsanPolicySpec(uddProfile);
            // get os disk policy
            Profile osDiskProfile = profileMap.get(isPersistent ? VsanPolicyUtil.ViewPolicyTypes.OS_DISK : VsanPolicyUtil.ViewPolicyTypes.OS_DISK_FLOATING);
            VsanPolicySpec osDiskPolicy = SPBMUtils.ProfileToVsanPolicySpec(osDiskProfile);
            // tolerate - hostFailuresToTolerate + 1
            // ignore space, fullClone attributes for LC
            return new VirtualSAN.VsanDatastoreCost(osDiskPolicy.getHostFailuresToTolerate() + 1,
                                         replicaPolicy.getHostFailuresToTolerate() + 1,
                                         uddPolicy.getHostFailuresToTolerate() + 1, 1);
         }
      } catch (PBMException e) {
         log.error("Could not get profiles and compute linked/instant clone vsan cost: " + e);
      }
      // Reached when VSAN did not validate OK or profile lookup failed: one copy of each disk
      // kind.
      return new VirtualSAN.VsanDatastoreCost(1, 1, 1, 1);
   }

   /**
    * Only the fourth value, the full clone disk count, is derived; the first three stay 1.
    */
   public VirtualSAN.VsanDatastoreCost getVsanDatastoreCostForFullClone(VirtualCenterId vcId, boolean isPersistent) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to get VsanDatastoreCost.");
      try {
         Map<VsanPolicyUtil.ViewPolicyTypes, Profile> profileMap = getProfileMap(vcId, isPersistent, true);
         if (profileMap != null) {
            // get full clone disk policy
            Profile fcDiskProfile = profileMap.get(isPersistent ? VsanPolicyUtil.ViewPolicyTypes.FULL_CLONE_DISK : VsanPolicyUtil.ViewPolicyTypes.FULL_CLONE_DISK_FLOATING);
            VsanPolicySpec fcDiskPolicy = SPBMUtils.ProfileToVsanPolicySpec(fcDiskProfile);
            // tolerate = hostFailuresToTolerate + 1
            return new VirtualSAN.VsanDatastoreCost(1, 1, 1, fcDiskPolicy.getHostFailuresToTolerate() + 1);
         }
      } catch (PBMException e) {
         log.error("Could not get profiles and compute full clone vsan cost: " + e);
      }
      // Fallback used when VSAN did not validate OK or a PBMException was caught.
      return new VirtualSAN.VsanDatastoreCost(1, 1, 1, 1);
   }

}

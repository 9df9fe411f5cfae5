/*
 * Answers farm provisioning-view queries in two stages: setup narrows the incoming filter by the
 * admin's folder privileges and then to farms whose type attribute equals "AUTOMATED", and
 * buildResult turns each matching stored farm object into a view. Each view gets its stored
 * attributes through the shared static util and its id from the object id. It then gets operating
 * system and image data from the desktop tracker's pool information, looked up by the farm's DN.
 * Both populate helpers return without changes when that lookup yields no pool information.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Farm;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.resources.FarmUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FarmProvisioningViewQueryHandler extends DALQueryHandler<Farm.FarmProvisioningView> {

   private static final FarmUtil.FarmProvisioningViewUtil FARM_PROVISIONING_VIEW_UTIL = new FarmUtil.FarmProvisioningViewUtil();

   private static final Logger log = Logger.getLogger(FarmProvisioningViewQueryHandler.class);

   public FarmProvisioningViewQueryHandler() {
      // The same static util and read entity definition are used again in buildResult, so the
      // attributes fetched and the attributes read stay in step.
      super((ServerUtil) FARM_PROVISIONING_VIEW_UTIL, FarmEntityDefinition.FARM_PV_ENTITY_READ);
   }

   @Override
   protected void setup(DALQueryHandler.QueryContext ctx) throws DALQueryHandler.NoPossibleResults {
      // The filter is captured before setFilter replaces it, so the caller's filter becomes the
      // base the privilege restriction is added to.
      final AttrFilter filter = ctx.getFilter();

      // If admin has folder level privilege on folders, build filter to limit results on these folders.
      ctx.setFilter(PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, FarmEntityDefinition.FARMINFO_FOLDER_DN,
              filter, "Insufficient privilege to query Farms"));

      // only get the farms which are of type AUTOMATED.
      final AttrFilter automatedFarmsFilter = AttrFilter.checkIsEquals(FarmEntityDefinition.FARMINFO_TYPE, "AUTOMATED");
      // The privilege-adjusted filter is read back; when it is null the AUTOMATED check alone is
      // used, otherwise And requires both.
      final AttrFilter permissionFilter = ctx.getFilter();
      ctx.setFilter((null != permissionFilter ? AttrFilter.And(permissionFilter, automatedFarmsFilter) : automatedFarmsFilter));
   }

   @Override
   protected Farm.FarmProvisioningView buildResult(DALQueryHandler.QueryContext context, DALObjectStore.DALPartialObject po) {
      final Farm.FarmProvisioningView farmProvisioningView = new Farm.FarmProvisioningView();
      FARM_PROVISIONING_VIEW_UTIL.read(farmProvisioningView, FarmEntityDefinition.FARM_PV_ENTITY_READ, po);

      final FarmIdX farmIdX = new FarmIdX(po.getObjectId());
      farmProvisioningView.setId(farmIdX);

      // The tracker is keyed by the farm's DN built from the object id; a null result is passed on
      // and handled inside each helper.
      final PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.FARM.getDN(po.getObjectId()));
      populateFarmOSData(po, poolInfo, farmProvisioningView);
      populateFarmImageMoids(po, poolInfo, farmProvisioningView);
      return farmProvisioningView;
   }

   private void populateFarmOSData(DALObjectStore.DALPartialObject po, PoolInformation poolInfo,
                                   Farm.FarmProvisioningView farmProvisioningView) {
      if (null == poolInfo) {
         /*
          * Without pool information, operatingSystem and operatingSystemArchitecture
          * are left empty.
          */
         return;
      }

      final Set<MachineInformation> machineInfos = poolInfo.getMachines();
      // A null or empty virtual center DN skips operating system population entirely, since the
      // cache lookup needs the virtual center id.
      final String vcDn = (String) po.get(FarmEntityDefinition.VIRTUAL_CENTER_DN);
      if (!StringUtils.isEmpty(vcDn)) {
         final String vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
         if (null != machineInfos && !machineInfos.isEmpty()) {
            // Get operating system data from the first machine in the machine list
            final VmInformation vmInfo = (VmInformation) machineInfos.iterator().next();
            // The first machine is whichever one the set's iterator yields first; its moid and the
            // virtual center id together identify the cached VM.
            final String vmMoid = vmInfo.getMoid();
            try {
               final CachedVirtualMachine cachedVm = CachedVirtualMachine.get(vcCn, vmMoid);
               farmProvisioningView.setOperatingSystem(MachineUtil.getVMOperatingSystem(cachedVm));
               farmProvisioningView.setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVm));
            } catch (NotInCacheException e) {
               // A cache miss is logged at debug level and leaves both operating system fields
               // unset, so the view is still returned.
               log.debug("Unable to get operating system data for the farm {}", e.getMessage());
            }
         }
      }
   }

   private void populateFarmImageMoids(DALObjectStore.DALPartialObject po, PoolInformation poolInfo, Farm.FarmProvisioningView farmProvisioningView) {
      if (null == poolInfo) {
         /*
          * Without pool information, imageMoid, snapshotMoid, pending imageMoid
          * and pendingSnapshotMoid are left empty.
          */
         return;
      }

      // Current and pending images are checked independently; a farm with only a current image
      // gets parentVmMoid and snapshotMoid while both pending fields stay unset.
      if (null != poolInfo.getCurrentImage()) {
         farmProvisioningView.virtualCenterData.parentVmMoid = poolInfo.getCurrentImage().getParentVmMOID();
         farmProvisioningView.virtualCenterData.snapshotMoid = poolInfo.getCurrentImage().getParentVMSnapshotMOID();
      }
      if (null != poolInfo.getPendingImage()) {
         farmProvisioningView.virtualCenterData.pendingImageParentVmMoid = poolInfo.getPendingImage().getParentVmMOID();
         farmProvisioningView.virtualCenterData.pendingImageSnapshotMoid = poolInfo.getPendingImage().getParentVMSnapshotMOID();
      }
   }
}

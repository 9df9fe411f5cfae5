/*
 * Answers FarmProvisioningView queries. setup limits the incoming filter to folders where the
 * caller has POOL_VIEW, and to farms whose type attribute equals "AUTOMATED". buildResult copies
 * each DAL row into a view and sets its id. It then fills in data from DesktopTracker's pool
 * information for that farm: operating system data taken from one cached VM of the farm, plus the
 * current and pending image MOIDs. When the tracker has no pool information for the farm, those
 * fields stay unset.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.FarmUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides processing for FarmProvisioningView queries.
 */
public class FarmProvisioningViewQueryHandler extends DALQueryHandler<Farm.FarmProvisioningView> {

   /**
    * The same instance is handed to the superclass as its ServerUtil and is also used directly in
    * buildResult to read rows into views.
    */
   private static final FarmUtil.FarmProvisioningViewUtil  FARM_PROVISIONING_VIEW_UTIL = new FarmUtil.FarmProvisioningViewUtil();

   private final static Logger                    log                          = Logger.getLogger(FarmProvisioningViewQueryHandler.class);

   public FarmProvisioningViewQueryHandler() {
      super((ServerUtil) FARM_PROVISIONING_VIEW_UTIL, FarmEntityDefinition.FARM_PV_ENTITY_READ);
   }

   @Override
   protected void setup(final QueryContext ctx) throws NoPossibleResults {
      AttrFilter filter = ctx.getFilter();
      filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW,
         FarmEntityDefinition.FARMINFO_FOLDER_DN, filter, "Insufficient privilege to query Farms");

      final AttrFilter automatedFarmsFilter = AttrFilter.Equals(FarmEntityDefinition.FARMINFO_TYPE, "AUTOMATED");

      // With no other filter, the AUTOMATED type condition becomes the whole filter; otherwise
      // both must hold.
      ctx.setFilter((filter != null) ? AttrFilter.And(filter, automatedFarmsFilter) : automatedFarmsFilter);

   }

   @Override
   protected Farm.FarmProvisioningView buildResult(final QueryContext context, final DALObjectStore.DALPartialObject po) {
      final Farm.FarmProvisioningView farmProvisioningView = new Farm.FarmProvisioningView();
      // Copies the attributes defined by FARM_PV_ENTITY_READ; the id is set separately from the
      // object id because it is built as a FarmIdX.
      FARM_PROVISIONING_VIEW_UTIL.read(farmProvisioningView, FarmEntityDefinition.FARM_PV_ENTITY_READ, po);
      final FarmIdX farmIdX = new FarmIdX(po.getObjectId());
      farmProvisioningView.setId(farmIdX);
      final DesktopTracker desktopTrackerInstance = DesktopTracker.getInstance();

      // The tracker is keyed by farm DN, rebuilt here from the object id; a null result makes both
      // populate methods return without changes.
      final PoolInformation poolInfo = desktopTrackerInstance.getPoolInformation(LocalLDAPObjectStoreFactories.FARM.getDN(po.getObjectId()));
      populateFarmOSData(po, poolInfo, farmProvisioningView);
      populateFarmImageMoids(po, poolInfo, farmProvisioningView);

      return farmProvisioningView;
   }

   /**
    * The operating system fields are set only when the farm has a non-empty vCenter DN, at least
    * one tracked machine, and that machine's VM is in the VM cache. A cache miss is logged at
    * debug level and leaves both fields unset.
    */
   private void populateFarmOSData(final DALObjectStore.DALPartialObject po, final PoolInformation poolInfo, final Farm.FarmProvisioningView farmProvisioningView) {
      if (poolInfo == null) {
         return;
      }
      final Set<MachineInformation> machineInfos = poolInfo.getMachines();
      final String vcDn = po.get(FarmEntityDefinition.VIRTUAL_CENTER_DN);
      if (!StringUtils.isEmpty(vcDn)) {
         // The vCenter object id and the VM moid together form the cache lookup key.
         final String vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
         if (!(machineInfos == null || machineInfos.isEmpty())) {
            // Any machine of the farm will do, so just use the first one.
            final MachineInformation machineInfo = machineInfos.iterator().next();

            final VmInformation vmInfo = (VmInformation) machineInfo;
            final String vmMoid = vmInfo.getMoid();

            try {
               final CachedVirtualMachine cachedVm = CachedVirtualMachine.get(vcCn, vmMoid);
               farmProvisioningView.setOperatingSystem(MachineUtil.getVMOperatingSystem(cachedVm));
               farmProvisioningView.setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVm));
            } catch (final NotInCacheException e) {
               log.debug("Unable to get operating system data for the farm {}", e.getMessage());
            }
         }
      }
   }

   /**
    * The current and pending images are handled independently. Each present image sets its parent
    * VM and snapshot MOIDs in virtualCenterData, and an absent one leaves its pair untouched.
    */
   private void populateFarmImageMoids(final DALObjectStore.DALPartialObject po, final PoolInformation poolInfo, final Farm.FarmProvisioningView farmProvisioningView) {
      if (poolInfo == null) {
         return;
      }
      if (poolInfo.getCurrentImage() != null) {
         farmProvisioningView.virtualCenterData.parentVmMoid = poolInfo.getCurrentImage().getParentVmMOID();
         farmProvisioningView.virtualCenterData.snapshotMoid = poolInfo.getCurrentImage().getParentVMSnapshotMOID();
      }
      if (poolInfo.getPendingImage() != null) {
         farmProvisioningView.virtualCenterData.pendingImageParentVmMoid = poolInfo.getPendingImage().getParentVmMOID();
         farmProvisioningView.virtualCenterData.pendingImageSnapshotMoid = poolInfo.getPendingImage().getParentVMSnapshotMOID();
      }
   }
}

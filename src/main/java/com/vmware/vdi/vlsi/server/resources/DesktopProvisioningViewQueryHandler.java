/*
 * Answers provisioning-view queries for desktops. setup narrows each query to pools whose type
 * attribute equals AUTOMATED and, through PermissionUtil, to folders where the caller holds
 * POOL_VIEW. buildResult then turns each matching stored object into a DesktopProvisioningView.
 * Each view starts from the stored attributes and id, then gains data from the DesktopTracker pool
 * information: the pool GUID, the guest OS of one provisioned VM read from the vCenter cache, and
 * the template, parent VM and snapshot moids. Without tracker data, only the stored attributes and
 * id are filled.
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
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DesktopProvisioningViewQueryHandler extends DALQueryHandler<Desktop.DesktopProvisioningView>
{
   private static final Logger log = Logger
         .getLogger(DesktopProvisioningViewQueryHandler.class);

   /**
    * Shared reader that buildResult uses to copy stored attributes into each view; the constructor
    * gives the superclass its own separate instance of the same utility.
    */
   private static final DesktopUtil.DesktopProvisioningViewUtil DESKTOP_PROVISIONING_VIEW_UTIL =
         new DesktopUtil.DesktopProvisioningViewUtil();

   public DesktopProvisioningViewQueryHandler()
   {
      // buildResult reads with this same DESKTOP_PV_ENTITY_READ attribute set, so the two must
      // stay in step.
      super(new DesktopUtil.DesktopProvisioningViewUtil(), DesktopEntityDefinition.DESKTOP_PV_ENTITY_READ);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults
   {
      AttrFilter filter = ctx.getFilter();
      // The returned filter replaces the caller's filter; a null result is handled below by using
      // the automated-pool test alone.
      filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, DesktopEntityDefinition.A_FOLDER_DN,
                                                         filter, "Insufficient privilege for querying Desktops");
      AttrFilter automatedDesktopsFilter = AttrFilter.Equals(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE, "AUTOMATED");

      // Example: a privilege filter F becomes F AND type=AUTOMATED, while a null filter becomes
      // just type=AUTOMATED, so only automated pools match.
      ctx.setFilter(filter != null ? AttrFilter.And(filter, automatedDesktopsFilter) : automatedDesktopsFilter);
   }

   @Override
   protected Desktop.DesktopProvisioningView buildResult(QueryContext context, DALObjectStore.DALPartialObject po)
   {
      Desktop.DesktopProvisioningView desktopProvisioningView = new Desktop.DesktopProvisioningView();
      DESKTOP_PROVISIONING_VIEW_UTIL.read(desktopProvisioningView, DesktopEntityDefinition.DESKTOP_PV_ENTITY_READ, po);
      // The DAL object id serves both as the desktop id and as the key for the pool DN passed to
      // the tracker below.
      DesktopIdX desktopIdX = new DesktopIdX(po.getObjectId());
      desktopProvisioningView.setId(desktopIdX);

      // A null here means no tracker data: refId stays unset and both populate helpers return at
      // once.
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(po.getObjectId()));

      if (poolInfo != null) {
         desktopProvisioningView.setRefId(poolInfo.getDesktopPoolObjectGUID());
      }

      populateDesktopOSData(po, poolInfo, desktopProvisioningView);
      // Runs after read because it uses virtualCenterData.templatePath and virtualCenter, which
      // the read above fills from the stored attributes.
      populateDesktopImageMoids(po, poolInfo, desktopProvisioningView);

      return desktopProvisioningView;
   }

   private void populateDesktopOSData(DALObjectStore.DALPartialObject po, PoolInformation poolInfo, Desktop.DesktopProvisioningView desktopProvisioningView)
   {
      if (poolInfo == null) {
         return;
      }

      Set<MachineInformation> machineInfos = poolInfo.getMachines();

      String vcDn = (String) po.get(DesktopEntityDefinition.VC_DN);
      if (StringUtils.isEmpty(vcDn)) {
         return;
      }
      // The VM cache is keyed by the vCenter object id taken from the DN, not by the DN itself.
      String vcCn = LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);

      if (machineInfos == null || machineInfos.isEmpty()) {
         // none of the machines is provisioned - we cannot get detail machine data
         return;
      }
      // We process the first machine, as this is a automatic pool, so all of the
      // provisioned machines are cloned from the same template, and consequently
      // have the same operating system
      MachineInformation machineInfo = machineInfos.iterator().next();

      // we know that the first machine of one pool is always a VM
      VmInformation vmInfo = (VmInformation)machineInfo;
      String vmMoid = vmInfo.getMoid();

      try {
         // A VM missing from the cache throws NotInCacheException, which is logged at debug level;
         // both OS fields stay unset, but the desktop is still returned.
         CachedVirtualMachine cachedVm = CachedVirtualMachine.get(vcCn, vmMoid);
         desktopProvisioningView.setOperatingSystem(MachineUtil.getVMOperatingSystem(cachedVm));
         desktopProvisioningView.setOperatingSystemArchitecture(MachineUtil.getVMOperatingSystemArch(cachedVm));
      } catch (NotInCacheException e) {
         log.debug("Unable to get operating system data for the pool {}", e.getMessage());
      }
   }

   private void populateDesktopImageMoids(DALObjectStore.DALPartialObject po, PoolInformation poolInfo, Desktop.DesktopProvisioningView desktopProvisioningView)
   {
      if (poolInfo == null) {
         return;
      }

      // populate the template moid
      if (desktopProvisioningView.virtualCenterData.templatePath != null) {
         // The lookup is gated on templatePath and uses that path. A null from
         // the cache leaves templateMoid unset.
         VcCachingManager vcCacheMan = new VcCachingManager(desktopProvisioningView.virtualCenterData.virtualCenter.getId());
         CachedVirtualMachine virtualMachine = vcCacheMan.getVirtualMachineByPath(desktopProvisioningView.virtualCenterData.templatePath);
         if (virtualMachine != null) {
            desktopProvisioningView.virtualCenterData.templateMoid = virtualMachine.getMoid();
         }
      }

      // populate the parent VM and its snapshot
      if (poolInfo.getCurrentImage() != null) {
         desktopProvisioningView.virtualCenterData.parentVmMoid = poolInfo.getCurrentImage().getParentVmMOID();
         desktopProvisioningView.virtualCenterData.snapshotMoid = poolInfo.getCurrentImage().getParentVMSnapshotMOID();
      }

      // same for pending image if present
      if (poolInfo.getPendingImage() != null) {
         // If the pool has no pending image, the pending fields keep whatever read left and are
         // not cleared here.
         desktopProvisioningView.virtualCenterData.pendingImageParentVmMoid = poolInfo.getPendingImage().getParentVmMOID();
         desktopProvisioningView.virtualCenterData.pendingImageSnapshotMoid = poolInfo.getPendingImage().getParentVMSnapshotMOID();
      }
   }
}

/*
 * Deletes a farm after checking the caller's pool-management privilege, that the farm exists and
 * passes validation, and that no RDS desktop or application pool uses it; the finally block then
 * sends a deleted or delete-failed event. delete loads the farm and its RDS server DN list into
 * the farmPO and farmRDSServersPO fields, which deleteAutomatedFarm later reads and writes, so
 * that helper depends on delete having loaded them first. Manual farms are removed from the store
 * directly and their RDS servers detached from the admin folder. Automated farms are disabled and
 * marked as deleting, each machine is flagged for deletion, and the farm object is removed right
 * away only when it has no machines.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.SVIOperationFlags;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FarmDeletionManager {
   private static final Logger log = Logger.getLogger(FarmDeletionManager.class);
   private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();
   private final DALObjectStore farmObjectStore;
   private final DALObjectStore farmRDSServersObjectStore;
   private final DALObjectStore vmObjectStore;
   /**
    * Reassigned on every delete call and read by deleteAutomatedFarm, so an instance holds one
    * farm's state at a time.
    */
   private DALObjectStore.DALPartialObject farmPO;
   private DALObjectStore.DALPartialObject farmRDSServersPO;
   private final FarmManagerUtil  farmManagerUtil;
   private final RDSServerManagerUtil rdsServerManagerUtil;
   private final ApplicationManagerUtil applicationManagerUtil;
   private final ViewAPIContext apiCtx;
   private final IVirtualCenter virtualCenter;

   public FarmDeletionManager(ViewAPIContext context) {
      apiCtx = context;
      farmObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
      farmRDSServersObjectStore = FarmEntityDefinition.FARM_INFO_RDS_SERVER_DNS_ENTITY.getObjectStore(context.getDALContext());
      // Unlike the farm stores, the VM store is built straight from the LDAP factory with the VM
      // attribute definitions.
      vmObjectStore = LocalLDAPObjectStoreFactories.VM.createObjectStore(apiCtx.getDALContext(),
                                                                        VirtualMachineEntityDefinition.vmAttrDefns);
      farmManagerUtil = new FarmManagerUtil(context);
      rdsServerManagerUtil = new RDSServerManagerUtil(context);
      applicationManagerUtil = new ApplicationManagerUtil(context);
      virtualCenter = new VirtualCenter();
   }

   public void delete(FarmId farmId) {

      FarmIdX farmIdX = new FarmIdX(farmId);

      // Starts as the API id so the event in the finally block has a name even when the farm is
      // never loaded; replaced by the stored display name once the farm is read.
      String displayName = farmIdX.getId();
      boolean success = false;

      try {
         PermissionUtil.enforceEntityPrivilege(apiCtx, farmId,
                  AdminPrivilege.POOL_MANAGEMENT,
                  "Insufficient privilege to delete Farm");

         // The associated desktop is looked up here but only rejected after the existence and
         // validation checks, so a missing farm reports not-found rather than in-use.
         DesktopIdX desktopId = FarmManager.getAssociatedRDSDesktopId(apiCtx.getDALContext(), farmIdX);

         try {
            // Both reads share one catch, so a missing farm entry or a missing RDS server DN entry
            // gives the same entity-not-found fault.
            farmPO = farmObjectStore.get(farmIdX.getInternalId());
            farmRDSServersPO = farmRDSServersObjectStore.get(farmIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(farmId,
               "Unable to find specified farm.");
         }

         displayName = (String) farmPO.get(FarmEntityDefinition.FARMINFO_DISPLAY_NAME);

         FarmManagerUtil.validate(farmId, farmPO);

         if (desktopId != null) {
            throw FaultUtil.createEntityInUse(farmIdX, desktopId,
                                              "Farm deletion failed. Farm %s is in use by RDS Desktop %s.",
                                              farmIdX.getInternalId(), desktopId.getInternalId());
         }

         List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByFarm(farmIdX);

         // Any application pool referencing the farm blocks deletion, and the fault carries the
         // full list of those pools.
         if (!associatedApps.isEmpty()) {
            throw FaultUtil.createEntityInUse(farmIdX, associatedApps,
                                              "Farm deletion failed. Farm %s is in use by one or more Application Pools.",
                                              farmIdX.getInternalId());

         }

         String farmType = (String) farmPO.get(FarmEntityDefinition.FARMINFO_TYPE);
         switch (farmType) {
         case "MANUAL":
            deleteManualFarm(farmIdX);
            break;
         case "AUTOMATED":
            deleteAutomatedFarm(farmIdX);
            break;
         // An unrecognized type leaves success false, so the failure event is sent.
         default:
            throw FaultUtil.createUnexpectedFault("Unknown farm type '"+farmType+"'");
         }

         // Set only after the type-specific deletion returns, so any fault above, including
         // privilege and not-found faults, logs VLSI_FARM_DELETE_FAILED.
         success = true;
      } finally {
         Event event = null;
         if (success) {
            event = eventLogger.create(EventType.VLSI_FARM_DELETED, apiCtx);
         } else {
            event = eventLogger.create(EventType.VLSI_FARM_DELETE_FAILED, apiCtx);
         }
         event.put(EventAttribute.PROP_VIEW_API_FARM_ID, farmIdX.getId());
         event.put(EventAttribute.PROP_FARM_ID, farmIdX.getInternalId());
         event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, displayName);
         eventLogger.send(event);
      }

   }

   private void deleteManualFarm(FarmIdX farmIdX) {
      List<RDSServerIdX> rdsServerIds = farmManagerUtil.getRDSServersFromLDAP(farmIdX);

      // The server ids are collected before the farm entry is deleted, since the lookup goes
      // through the farm.
      farmObjectStore.delete(farmIdX.getInternalId());

      // Update the admin folder DN for all the RDS servers in this farm to null
      rdsServerManagerUtil.updateAdminFolderDN(null, rdsServerIds);
   }

   private void deleteAutomatedFarm(FarmIdX farmIdx) {
      // Get vcDn and rds server dns from ADAM
      String vcDn = (String) farmPO.get(FarmEntityDefinition.VIRTUAL_CENTER_DN);
      // vcId stays null when the farm carries no virtual center DN.
      String vcId = (vcDn == null) ? null : LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
      Collection<String> machineDns = (Collection<String>) farmRDSServersPO.get(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS);
      // A farm with no RDS server DN attribute is treated as having no machines, which leads to
      // the immediate folder and farm removal below.
      if (machineDns == null) {
         log.debug("No RDS Server found");
         machineDns = new ArrayList<String>();
      }
      // Provisioning and the farm itself are disabled and the deleting type set; one write
      // persists these together with any cleared maintenance operation.
      farmPO.set(FarmEntityDefinition.VM_PROV_ENABLED, false);
      farmPO.set(FarmEntityDefinition.FARMINFO_ENABLED, false);
      farmPO.set(FarmEntityDefinition.DELETING_TYPE, 2);
      // Only these two scheduled-maintenance operation types are cleared; any other operation type
      // is left as it is.
      if ("RECURRING_SCHEDULED_MAINTENANCE".equals(farmPO.get(FarmEntityDefinition.ICE_OPERATION_TYPE)) ||
          "CANCEL_SCHEDULED_MAINTENANCE".equals(farmPO.get(FarmEntityDefinition
                                                             .ICE_OPERATION_TYPE))) {
         farmPO.set(FarmEntityDefinition.ICE_OPERATION_TYPE, null);
      }
      farmPO.write();
      // Each machine is only marked as deleting in the store; no removal from disk happens in this
      // method.
      for (String machineDn : machineDns) {
         deleteVMFromDisk(machineDn);
      }
      //If no RDS server found
      if (machineDns.isEmpty()) {
         virtualCenter.deleteVmFolder(VirtualCenterUtil.getAdamVCWithDefaultContext(new VirtualCenterIdX(vcId)),
                                      (String) farmPO.get(FarmEntityDefinition.VM_FOLDER_PATH));
         farmPO.delete();
      }
   }

   public void deleteVMFromDisk(String machineDn) {
      // The VM object id is derived from the machine DN held in the farm's server list.
      DALObjectStore.DALPartialObject vmPo = vmObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
      /* Both these flags specifies whether we archive datadisk or osdisk while deleting a desktop.
       * Since, we always do a clean delete, we will set them to false.
       */
      SVIOperationFlags sviOperationFlags = new SVIOperationFlags();
      // Neither data disks nor the OS disk are archived and no archive path is set; the flags are
      // stored as their ADAM string form.
      sviOperationFlags.setArchiveDataDisks(false);
      sviOperationFlags.setArchiveOSdisk(false);
      sviOperationFlags.setArchiveDatastorePath(null);
      vmPo.set(VirtualMachineEntityDefinition.STATE, VM.VmState.DELETING);
      // The VM's SID strings are cleared along with the state change, and all three attributes are
      // persisted by the single write.
      vmPo.set(VirtualMachineEntityDefinition.ATTR_SIDSTRINGS, null);
      vmPo.set(VirtualMachineEntityDefinition.SVI_OPERATION_FLAGS, sviOperationFlags.getADAMStringRepresentation());
      vmPo.write();
   }

}

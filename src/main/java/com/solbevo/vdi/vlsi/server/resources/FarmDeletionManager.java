/*
 * Deletes a farm for an API caller and logs an event for the outcome. delete first checks
 * POOL_MANAGEMENT privilege, then reads the farm and its RDS server list into the shared farmPO
 * and farmRDSServersPO fields. It refuses if an RDS desktop or an application pool uses the farm,
 * and then branches on the farm type. A manual farm is deleted from its store and null is passed
 * as the admin folder DN for its RDS servers. An automated farm is disabled, marked as deleting
 * and written back, and each of its machines is marked DELETING; the VM folder and the farm entry
 * are deleted only when the farm lists no machines. deleteAutomatedFarm reads the fields that
 * delete sets, so it depends on delete having run first.
 */
package com.solbevo.vdi.vlsi.server.resources;

import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.DELETING_TYPE;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.FARMINFO_DISPLAY_NAME;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.FARMINFO_ENABLED;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.FARMINFO_TYPE;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.ICE_OPERATION_TYPE;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.VIRTUAL_CENTER_DN;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.VM_FOLDER_PATH;
import static com.solbevo.vdi.vlsi.server.resources.FarmEntityDefinition.VM_PROV_ENABLED;
import static com.solbevo.vdi.vlsi.server.resources.VirtualMachineEntityDefinition.ATTR_SIDSTRINGS;
import static com.solbevo.vdi.vlsi.server.resources.VirtualMachineEntityDefinition.STATE;
import static com.solbevo.vdi.vlsi.server.resources.VirtualMachineEntityDefinition.SVI_OPERATION_FLAGS;

import com.solbevo.vdi.adamwrapper.objects.SVIOperationFlags;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FarmDeletionManager {

    private static final Logger log = Logger.getLogger(FarmDeletionManager.class);
    private static final ViewAPIEventLogger eventLogger = new ViewAPIEventLogger();

    /**
     * Each store is created once from the caller's DAL context in the constructor.
     */
    private final DALObjectStore farmObjectStore;
    private final DALObjectStore farmRDSServersObjectStore;
    private final DALObjectStore vmObjectStore;
    /**
     * Set by delete and read later by deleteAutomatedFarm within the same call.
     */
    private DALPartialObject farmPO;
    private DALPartialObject farmRDSServersPO;
    private final FarmManagerUtil farmManagerUtil;
    private final RDSServerManagerUtil rdsServerManagerUtil;
    private final ApplicationManagerUtil applicationManagerUtil;
    private final ViewAPIContext apiCtx;
    private final IVirtualCenter virtualCenter;

    public FarmDeletionManager(ViewAPIContext context){
        this.apiCtx = context;
        this.farmObjectStore = FarmEntityDefinition.FARM_INFO_ENTITY_READ.getObjectStore(context.getDALContext());
        this.farmRDSServersObjectStore = FarmEntityDefinition.FARM_INFO_RDS_SERVER_DNS_ENTITY.getObjectStore(context.getDALContext());
        this.vmObjectStore = LocalLDAPObjectStoreFactories.VM.createObjectStore(this.apiCtx.getDALContext(), VirtualMachineEntityDefinition.vmAttrDefns);
        this.farmManagerUtil = new FarmManagerUtil(context);
        this.rdsServerManagerUtil = new RDSServerManagerUtil(context);
        this.applicationManagerUtil = new ApplicationManagerUtil(context);
        this.virtualCenter = new VirtualCenter();
    }

    public void delete(FarmId farmId) {
        FarmIdX farmIdX = new FarmIdX(farmId);
        // Set this up front since we need it in finally if the code throws
        // early. It will be replaced after reading the Farm.
        String displayName = farmIdX.getId();
        // Becomes true only after the type-specific deletion returns. Any exception leaves it
        // false, so the finally block logs a failure event.
        boolean success = false;

        try {
            // First ensure that the admin has permission to modify the Farm
            // and then get the farm object: this ordering ensures that if
            // the admin lacks permission the farm does not get leaked to
            // them.
            PermissionUtil.enforceEntityPrivilege(apiCtx,
                    farmId,
                    AdminPrivilege.POOL_MANAGEMENT,
                    "Insufficient privilege to delete Farm");

            // Search by the GUID in the RDSDesktop CN and object and if matching
            // RDS Desktop Found, then errored
            DesktopIdX desktopId = FarmManager.getAssociatedRDSDesktopId(apiCtx.getDALContext(), farmIdX);
            // Both reads share one handler, so a missing farm entry or a missing RDS server entry
            // is reported as an entity-not-found fault.
            try {
                farmPO = farmObjectStore.get(farmIdX.getInternalId());
                farmRDSServersPO = farmRDSServersObjectStore.get(farmIdX.getInternalId());
            } catch (ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(farmId,
                        "Unable to find specified farm.");
            }
            // From here on the event carries the farm's display name instead of the API id.
            displayName = (String) farmPO.get(FARMINFO_DISPLAY_NAME);

            FarmManagerUtil.validate(farmId, farmPO);

            // The desktop was looked up before the farm was read, but the in-use fault is raised
            // only after validation succeeds.
            if (desktopId != null) {
                throw FaultUtil.createEntityInUse(farmIdX, desktopId,
                        "Farm deletion failed. Farm %s is in use by RDS Desktop %s.",
                        farmIdX.getInternalId(), desktopId.getInternalId());
            }

            // Search applications which are associated to farm given!
            List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByFarm(farmIdX);
            if(!associatedApps.isEmpty()) {
                throw FaultUtil.createEntityInUse(farmIdX, associatedApps,
                        "Farm deletion failed. Farm %s is in use by one or more Application Pools.",
                        farmIdX.getInternalId());
            }

            // The type decides the deletion path; any value other than AUTOMATED or MANUAL raises
            // an unexpected fault.
            String farmType = (String) farmPO.get(FARMINFO_TYPE);

            switch (farmType) {
            case "AUTOMATED":
                deleteAutomatedFarm(farmIdX);
                break;

            case "MANUAL":
                deleteManualFarm(farmIdX);
                break;

            default:
                throw FaultUtil.createUnexpectedFault("Unknown farm type '" + farmType + "'");
            }

            success = true;
        } finally {
            // Runs on every exit. If the call failed before the farm was read, the display name is
            // still the API id set at the top.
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
        // The farm's RDS server ids are read before the farm entry is deleted, and are then passed
        // to updateAdminFolderDN with a null DN.
        List<RDSServerIdX> rdsServerIds = farmManagerUtil.getRDSServersFromLDAP(farmIdX);
        farmObjectStore.delete(farmIdX.getInternalId());
        rdsServerManagerUtil.updateAdminFolderDN(null, rdsServerIds);
    }

    private void deleteAutomatedFarm(FarmIdX farmIdx){
        // Delete the machines from disk.
        String vcDn = (String) farmPO.get(VIRTUAL_CENTER_DN);
        // With no Virtual Center DN, vcId stays null and is passed as is to VirtualCenterIdX
        // below.
        String vcId = ( vcDn == null ) ? null : LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);
        Collection<String> machineDns = (Collection<String>)farmRDSServersPO.get(FARMINFO_RDS_SERVER_DNS);
        // A missing server list is treated as empty, which leads to the folder-and-farm deletion
        // branch below.
        if (machineDns == null) {
            log.debug("No RDS Server found");
            machineDns = new ArrayList<>();
        }

        // Setting farm provisioning and operation enable to false.
        farmPO.set(VM_PROV_ENABLED, false);
        farmPO.set(FARMINFO_ENABLED, false);
        // Mark the farm as being deleted.
        farmPO.set(DELETING_TYPE, 2);

        // Clear a scheduled maintenance operation on the farm.
        if ("RECURRING_SCHEDULED_MAINTENANCE".equals(farmPO.get(ICE_OPERATION_TYPE)) ||
                "CANCEL_SCHEDULED_MAINTENANCE".equals(farmPO.get(ICE_OPERATION_TYPE))) {
            farmPO.set(ICE_OPERATION_TYPE, null);
        }

        // The disabled flags, the deleting marker and the cleared maintenance type are persisted
        // before any machine is touched.
        farmPO.write();

        // Each machine is only marked for deletion in its VM record; no disk operation happens in
        // this class.
        for (String machineDn : machineDns) {
            deleteVMFromDisk(machineDn);
        }

        // The farm and its VM folder are removed here only when there are no machines. For
        // example, with two machine DNs both VMs are marked DELETING and the farm entry stays with
        // DELETING_TYPE 2.
        if (machineDns.isEmpty()) {
            virtualCenter.deleteVmFolder(
                    VirtualCenterUtil.getAdamVCWithDefaultContext(new VirtualCenterIdX(vcId)),
                    (String) farmPO.get(VM_FOLDER_PATH));
            farmPO.delete();
        }
    }

    /**
     * Looks up the VM by the object id taken from its DN and marks it DELETING. The flags turn off
     * archiving for both data and OS disks and set no archive datastore path, and the SID strings
     * are cleared before the write.
     */
    public void deleteVMFromDisk(String machineDn) {
        DALPartialObject vmPo = vmObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));

        SVIOperationFlags sviOperationFlags = new SVIOperationFlags();
        sviOperationFlags.setArchiveDataDisks(false);
        sviOperationFlags.setArchiveOSdisk(false);
        sviOperationFlags.setArchiveDatastorePath(null);

        vmPo.set(STATE, VM.VmState.DELETING);
        vmPo.set(ATTR_SIDSTRINGS, null);
        vmPo.set(SVI_OPERATION_FLAGS, sviOperationFlags.getADAMStringRepresentation());
        vmPo.write();

    }
}

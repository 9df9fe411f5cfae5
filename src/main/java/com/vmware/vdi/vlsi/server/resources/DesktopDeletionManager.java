/*
 * Deletes a desktop pool after permission, state and option checks, then sends a success or
 * failure admin event. delete() calls setup() first, which loads the entitlement and pool records
 * into fields that every later step reads. validateDesktopDeleteSpec resolves the spec's disk and
 * archive options in place, based on pool type and source. handleDesktopDeleteSpec then picks an
 * RDS, unmanaged, VC-managed or AWS-managed path by pool source. The managed paths mark the pool
 * as deleting and then either flag each VM for deletion from disk or remove its record; the pool
 * records themselves are deleted only when the pool has no machines.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.SVIOperationFlags;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DatastorePathIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.DatastorePathManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds per-delete state: entitlementPO and serverGroupPO are null until setup() runs, and each
 * delete call overwrites them.
 */
public class DesktopDeletionManager {
   private static final Logger log = Logger.getLogger(DesktopDeletionManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private static final DesktopCName.DesktopDeleteSpecCName DELETE_SPEC_CNAME = new DesktopCName.DesktopDeleteSpecCName();

   /**
    * Stores for physical machines, VM records, pool records and entitlements, each bound to the
    * caller's DAL context with the attribute definitions it reads.
    */
   private final DALObjectStore pmObjectStore;
   private final DALObjectStore vmObjectStore;
   private final DALObjectStore serverGroupObjectStore;
   private final DALObjectStore entitlementObjectStore;
   /**
    * Filled by setup(). All validation and delete steps read these, and commit() deletes both.
    */
   private DALObjectStore.DALPartialObject serverGroupPO = null;
   private DALObjectStore.DALPartialObject entitlementPO = null;

   private final ViewAPIContext apiCtx;
   private final IVirtualCenter virtualCenter;
   private final DatastorePathManager datastorePathMan;
   private final ApplicationManagerUtil applicationManagerUtil;

   /**
    * Builds all stores and helpers up front; no directory lookup happens until delete is called.
    */
   public DesktopDeletionManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      pmObjectStore =
         LocalLDAPObjectStoreFactories.PM.createObjectStore(apiCtx.getDALContext(), DesktopEntityDefinition.pmAttrDefns);
      vmObjectStore =
         LocalLDAPObjectStoreFactories.VM.createObjectStore(apiCtx.getDALContext(), VirtualMachineEntityDefinition.vmAttrDefns);
      serverGroupObjectStore =
         LocalLDAPObjectStoreFactories.POOL.createObjectStore(apiCtx.getDALContext(), DesktopEntityDefinition.poolAttrDefns);
      entitlementObjectStore =
         LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.createObjectStore(apiCtx.getDALContext(),
                                                                  DesktopEntityDefinition.entitlementAttrDefns);
      virtualCenter = new VirtualCenter();
      datastorePathMan = new DatastorePathManager(apiCtx);
      applicationManagerUtil = new ApplicationManagerUtil(apiCtx);
   }

   /**
    * Order of checks: permission, record lookup, spec validation, held machines, cloud management,
    * application-pool use; only then the deletion. Any fault still propagates after the finally
    * block sends the failure event.
    */
   public void delete(final DesktopId desktopId, Desktop.DesktopDeleteSpec spec) {
      final DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      // Stays null if the call fails before the entitlement's display name is read, and is passed
      // as null to the event attributes.
      String displayName = null;
      boolean success = false;

      try {
         PermissionUtil.enforceEntityPrivilege(apiCtx, desktopId, AdminPrivilege.POOL_MANAGEMENT,
                                               "Insufficient privileges for Desktop deletion");

         // Must come before the checks below, because they all read serverGroupPO and
         // entitlementPO.
         setup(desktopIdX);

         // A null spec becomes a default one with unset flags, which validation then resolves by
         // pool type and source.
         spec = spec == null ? new Desktop.DesktopDeleteSpec() : spec;
         validateDesktopDeleteSpec(spec);

         if (isDesktopPoolHavingHeldMachines(serverGroupPO)) {
            throw FaultUtil
               .createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.DESKTOP_HAVING_HELD_MACHINES.name(),
                                                  "Invalid operation, Desktop deletion is not allowed when there are held machines in the desktop");
         }
         if ((Boolean) serverGroupPO.get(DesktopEntityDefinition.CLOUD_MANAGED)) {
            throw FaultUtil.createInvalidRequest("Desktop deletion failed since %s desktop is managed by Horizon cloud services", desktopIdX.getInternalId());
         }
         // A desktop that backs any application pool cannot be deleted; the fault carries the list
         // of those applications.
         List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByDesktop(desktopIdX);
         if(!associatedApps.isEmpty()) {
            throw FaultUtil.createEntityInUse(desktopIdX,associatedApps,"Desktop deletion failed. Desktop %s is in use by one or more Application Pools.", desktopIdX.getInternalId());
         }

         displayName = (String) entitlementPO.get(DesktopEntityDefinition.DISPLAY_NAME_POOL);
         handleDesktopDeleteSpec(desktopId, spec);
         success = true;
      } finally {
         // Runs whether the try succeeds or fails, so each call sends exactly one of the two
         // events below.
         Map<EventAttribute, String> commonAttrs = events.getDesktopAttributes(desktopIdX, displayName);
         if (success) {
            events.createAndSend(EventType.ADMIN_REMOVE_DESKTOP_SUCCEEDED, apiCtx, commonAttrs);
         } else {
            events.createAndSend(EventType.ADMIN_REMOVE_DESKTOP_FAILED, apiCtx, commonAttrs);
         }
      }
   }

   /**
    * True only for non-RDS pools with the instant clone engine source whose machine DNs overlap
    * the tracker's held VMs. Example: machines {a, b} with held {b} gives true; held {c}, or no
    * machine DNs, gives false.
    */
   private boolean isDesktopPoolHavingHeldMachines(final DALObjectStore.DALPartialObject serverPO) {
      final String vlsiDesktopType = (String) serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE);
      final String vlsiDesktopSource = (String) serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE);

      if (!"RDS".equals(vlsiDesktopType)
         && "INSTANT_CLONE_ENGINE".equals(vlsiDesktopSource)) {
         ChangeTrackingSet<String> machineDNs = (ChangeTrackingSet<String>) serverPO
            .get(DesktopEntityDefinition.MACHINE_DNS);
         Set<String> heldVms = DesktopTracker.getInstance().getHeldVmDns();
         return (machineDNs != null && !heldVms.isEmpty() && !Collections.disjoint(machineDNs, heldVms));
      }
      return false;
   }

   /**
    * Rejects conflicting options and writes the resolved values back into spec. After this,
    * deleteFromDisk and archivePersistentDisk are never null, so later steps unbox them directly.
    */
   private void validateDesktopDeleteSpec(final Desktop.DesktopDeleteSpec spec) {
      final String vlsiDesktopType = (String) serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE);
      final String vlsiDesktopSource = (String) serverGroupPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE);

      // RDS pools, and every source other than the instant clone engine: disk deletion defaults to
      // false and archiving is always off.
      if ("RDS".equals(vlsiDesktopType) || !"INSTANT_CLONE_ENGINE".equals(vlsiDesktopSource)) {
         // For any source that is neither RDS nor unmanaged, a requested true is accepted and
         // kept.
         if (Boolean.TRUE.equals(spec.deleteFromDisk)) {
            // RDS is tested first, so a pool that is both RDS and unmanaged gets the RDS message.
            if ("RDS".equals(vlsiDesktopType)) {
               throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.deleteFromDisk,
                                                     "Delete from disk cannot be specified for RDS desktops");
            } else if ("UNMANAGED".equals(vlsiDesktopSource)) {
               throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.deleteFromDisk,
                                                     "Delete from disk cannot be specified for unmanaged desktops");
            }
         }
         spec.deleteFromDisk = Util.defaultIfNull(spec.deleteFromDisk, false);
         if (Boolean.TRUE.equals(spec.archivePersistentDisk)) {
               throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.archivePersistentDisk,
                                                     "Archive persistent disk cannot be enabled for " +
                                                     "non-View Composer sourced desktops");
         } else {
            spec.archivePersistentDisk = false;
         }
      } else {
         // Instant clone engine pools: only an explicit false is rejected. A null becomes true,
         // and archiving defaults to true when unset.
         if (Boolean.FALSE.equals(spec.deleteFromDisk)) {
            throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.deleteFromDisk,
                                                  "Delete from disk must be specified for Instant Clone Engine sourced desktops");
         }

         spec.deleteFromDisk = true;
         spec.archivePersistentDisk = defaultIfNull(spec.archivePersistentDisk, true);
      }

      // Example: archiving on with a path validates the path; archiving off with a path is
      // rejected; no path passes in either case.
      if (spec.archivePersistentDisk) {
         if (spec.archiveDatastorePath != null) {
            datastorePathMan.validate(spec.archiveDatastorePath);
         }
      } else if (spec.archiveDatastorePath != null) {
         throw FaultUtil.createInvalidArgument(DELETE_SPEC_CNAME.archiveDatastorePath,
                                               "Archive datastore path cannot be set if persistent disk will not be archived");
      }
   }

   /**
    * Loads the entitlement by the desktop's internal id, then the pool record by the farm CN
    * derived from that id. A missing record becomes an entity-not-found fault.
    */
   private void setup(final DesktopIdX desktopIdX) {
      try {
         entitlementPO = entitlementObjectStore.get(desktopIdX.getInternalId());
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Failed to find desktop");
      }

      // The pool record is looked up by the farm CN and not by the internal id used for the
      // entitlement.
      final String ouServerGroupCN = DesktopManager.getFarmCNFromDesktopId(apiCtx.getDALContext(), desktopIdX);
      try {
         serverGroupPO = serverGroupObjectStore.get(ouServerGroupCN);
      } catch (ObjectNotFound onf) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Failed to find desktop or its farm");
      }
   }

   /**
    * VC, SVI, AWSCORE and INSTANT sources with terminal-service delivery take the RDS path, as do
    * the two terminal-service sources. AWSCORE otherwise goes to the AWS path, the rest to the VC
    * path. Any other source raises an unexpected fault.
    */
   private void handleDesktopDeleteSpec(final DesktopId desktopId, final Desktop.DesktopDeleteSpec spec) {
      DesktopPool.Type poolType = (DesktopPool.Type) serverGroupPO.get(DesktopEntityDefinition.POOL_TYPE);
      switch (poolType.getSource()) {
         case VC:
         case SVI:
         case AWSCORE:
         case INSTANT:
            if (poolType.getModel() == DesktopPool.DeliveryModel.TerminalService) {
               deleteRDSDesktop();
            } else {
               if (poolType.getSource().equals(DesktopPool.DesktopSource.AWSCORE)) {
                  deleteAwsManagedDesktop(desktopId, spec);
               } else {
                  deleteVCMangedDesktop(desktopId, spec);
               }
            }
            break;
         case UNMANAGED:
            deleteUnmanagedDesktop();
            break;
         case TerminalService:
         case TerminalServiceSVI:
            deleteRDSDesktop();
            break;
         default:
            throw FaultUtil.createUnexpectedFault("Unable to determine the Source");
      }
   }

   /**
    * Deletes the entitlement and the pool record together. The non-RDS paths call it once no
    * machines remain.
    */
   private void commit() {
      entitlementPO.delete();
      serverGroupPO.delete();
   }

   /**
    * Removes only the entitlement; the pool record is left in place.
    */
   private void commitRDSDesktopDeletion() {
      entitlementPO.delete();
   }

   /**
    * The machine DNs are read before commit() deletes the pool record, so the physical machines
    * can still be cleared afterwards. Global references are cleared while the entitlement still
    * exists.
    */
   private void deleteUnmanagedDesktop() {
      final Collection<String> machineDns = (Collection<String>) serverGroupPO
         .get(DesktopEntityDefinition.MACHINE_DNS);
      if (FederationUtil.isPodFederationInitialized()) {
         deleteGlobalReferences();
      }
      commit();
      updatePhysicalMemberMachines(machineDns);
   }

   private void deleteRDSDesktop() {
      if (FederationUtil.isPodFederationInitialized()) {
         deleteGlobalReferences();
      }
      commitRDSDesktopDeletion();
   }

   /**
    * Marks the pool and entitlement as deleting, then either flags each VM for deletion from disk
    * or deletes each VM record and clears machine ids in vCenter. Pool records are deleted here
    * only when the pool has no machines, and on the disk path only for non-INSTANT sources.
    * Otherwise they stay, marked as deleting.
    */
   private void deleteVCMangedDesktop(final DesktopId desktopId, final Desktop.DesktopDeleteSpec spec) {
      DesktopIdX desktopIdx = new DesktopIdX(desktopId);
      String vcDn = (String) serverGroupPO.get(DesktopEntityDefinition.VC_DN);
      // A missing VC DN gives a null vcId, which is still wrapped in VirtualCenterIdX below.
      final String vcId = vcDn == null ? null : LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn);

      Collection<String> machineDns = (Collection<String>) serverGroupPO
         .get(DesktopEntityDefinition.MACHINE_DNS);
      // When the pool record has no machine attribute, an empty list makes the isEmpty checks
      // below lead to commit().
      if (machineDns == null) {
         log.debug("No Machine VM found");
         machineDns = new ArrayList<>();
      }

      final DesktopPool.DesktopSource source = ((DesktopPool.Type) serverGroupPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource();
      // Written before any VM is touched, so provisioning is already off and the deleting type is
      // already set if a later step fails.
      updateDesktopFlags(desktopIdx, spec.deleteFromDisk, source);

      if (FederationUtil.isPodFederationInitialized()) {
         deleteGlobalReferences();
      }

      // The unboxing works because validation has already resolved the flag.
      if (spec.deleteFromDisk) {
         deleteVmsFromDisk(machineDns, spec);
         if (source != DesktopPool.DesktopSource.INSTANT && machineDns.isEmpty()) {
            virtualCenter.deleteVmFolder(VirtualCenterUtil.getAdamVCWithDefaultContext(new VirtualCenterIdX(vcId)),
                  (String) serverGroupPO.get(DesktopEntityDefinition.VM_FOLDER_PATH));
            commit();
         }
      } else {
         // Inventory-only path: each VM's path is read before its record is deleted, and all paths
         // go to vCenter in a single call. DNs that have no record are logged and skipped.
         List<String> vmPaths = new ArrayList<>();
         for (String machineDn : machineDns) {
            try {
               final DALObjectStore.DALPartialObject vmPo = vmObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
               vmPaths.add((String) vmPo.get(VirtualMachineEntityDefinition.VMPATH));
               vmPo.delete();
            } catch (ObjectNotFound onf) {
               log.warn("Could not find machine with dn: " + machineDn);
            }
         }
         virtualCenter.clearVmMachineIds(VirtualCenterUtil.getAdamVCWithDefaultContext(new VirtualCenterIdX(vcId)),
               vmPaths);

         if (machineDns.isEmpty()) {
            commit();
         }
      }
   }

   /**
    * Same order as the VC path but with no vCenter calls. commit() runs whenever the pool has no
    * machines, on either branch.
    */
   private void deleteAwsManagedDesktop(final DesktopId desktopId, final Desktop.DesktopDeleteSpec spec) {
      DesktopIdX desktopIdx = new DesktopIdX(desktopId);

      final DesktopPool.DesktopSource source = ((DesktopPool.Type) serverGroupPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource();
      Collection<String> machineDns = (Collection<String>) serverGroupPO
         .get(DesktopEntityDefinition.MACHINE_DNS);
      if (machineDns == null) {
         log.debug("No workspaces found");
         machineDns = new ArrayList<>();
      }
      updateDesktopFlags(desktopIdx, spec.deleteFromDisk, source);

      if (FederationUtil.isPodFederationInitialized()) {
         deleteGlobalReferences();
      }

      if (spec.deleteFromDisk) {
         deleteVmsFromDisk(machineDns, spec);
      } else {
         deleteVmsFromInventory(machineDns);
      }

      if (machineDns.isEmpty()) {
         commit();
      }
   }

   /**
    * Missing VM records are logged at debug level and skipped, so the remaining machines are still
    * flagged.
    */
   private void deleteVmsFromDisk(Collection<String> machineDns, Desktop.DesktopDeleteSpec spec) {
      for (String machineDn : machineDns) {
         try {
            deleteVMFromDisk(machineDn, spec);
         } catch (ObjectNotFound e) {
            if (log.isDebugEnabled()) {
               log.debug("VM deletion failed because VM object not found for"
                     + " machineDn: " + machineDn + ", This could happen if cleanup operations are going on"
                     + " in the pool. Ignoring failure and continuing with pool deletion." + e.getMessage());
            }
         }
      }
   }

   /**
    * Removes only the VM records; a DN with no record is logged and skipped.
    */
   private void deleteVmsFromInventory(Collection<String> machineDns) {
      for (String machineDn : machineDns) {
         try {
            final DALObjectStore.DALPartialObject vmPo = vmObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
            vmPo.delete();
         } catch (ObjectNotFound onf) {
            log.warn("Could not find machine with dn: " + machineDn);
         }
      }
   }

   /**
    * Rewrites the VM record instead of removing it. The state is set to DELETING, SIDs are
    * cleared, and the archive flags are stored as a string. Data disks are archived as the spec
    * says, and the OS disk never is.
    */
   private void deleteVMFromDisk(String machineDn, Desktop.DesktopDeleteSpec spec) {
      final DALObjectStore.DALPartialObject vmPo = vmObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
      SVIOperationFlags sviOperationFlags = new SVIOperationFlags();
      sviOperationFlags.setArchiveDataDisks(spec.archivePersistentDisk);
      sviOperationFlags.setArchiveOSdisk(false);
      if (spec.archiveDatastorePath != null) {
         // The archive path id is converted to the datastore path string that the flags store.
         DatastorePathIdX datastorePathIdX = new DatastorePathIdX(spec.archiveDatastorePath);
         sviOperationFlags.setArchiveDatastorePath(datastorePathIdX.getDatastorePath());
      } else {
         sviOperationFlags.setArchiveDatastorePath(null);
      }
      vmPo.set(VirtualMachineEntityDefinition.STATE, VM.VmState.DELETING);
      vmPo.set(VirtualMachineEntityDefinition.ATTR_SIDSTRINGS, null);
      vmPo.set(VirtualMachineEntityDefinition.SVI_OPERATION_FLAGS,
            sviOperationFlags.getADAMStringRepresentation());
      vmPo.write();
   }

   /**
    * Passes null to clear the global assignment attribute for the local entitlement's DN. The
    * default DAL context is closed by try-with-resources.
    */
   private void deleteGlobalReferences() {
      try (final DefaultDALContext defaultCtx = DefaultDALContext.get()) {
         GlobalAssignmentUtil.updateGlobalAssignmentLdapAttributeForGeAndPool(defaultCtx,
                                                         DesktopManager.getLocalEntitlementDN(entitlementPO), null);
      }
   }

   /**
    * Reloads both records by internal id instead of reusing the fields. It sets the pool to not
    * disabled, turns provisioning off and sets the entitlement to not disabled, then writes the
    * pool before the entitlement.
    */
   private void updateDesktopFlags(DesktopIdX desktopIdx, Boolean deleteFromDisk, DesktopPool.DesktopSource source) {
      final DALObjectStore.DALPartialObject updateServerGroupPO = serverGroupObjectStore
            .get(desktopIdx.getInternalId());
      final DALObjectStore.DALPartialObject updateEntitlementPO = entitlementObjectStore
            .get(desktopIdx.getInternalId());

      updateServerGroupPO.set(DesktopEntityDefinition.DISABLED_POOL, false);
      updateServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ENABLED, false);
      updateEntitlementPO.set(DesktopEntityDefinition.DISABLED_ENTITLEMENT, false);
      // deleting type 2 also removes the machines from disk, 1 removes only the pool
      if (deleteFromDisk) {
         updateEntitlementPO.set(DesktopEntityDefinition.DELETING_TYPE, 2);
         updateServerGroupPO.set(DesktopEntityDefinition.DELETING_TYPE, 2);
      } else {
         updateEntitlementPO.set(DesktopEntityDefinition.DELETING_TYPE, 1);
         updateServerGroupPO.set(DesktopEntityDefinition.DELETING_TYPE, 1);
      }

      updateServerGroupPO.write();
      updateEntitlementPO.write();
   }

   /**
    * Returns early when there are no machine DNs. For each machine it clears the SIDs, alias and
    * folder DN, and writes each record separately.
    */
   private void updatePhysicalMemberMachines(final Collection<String> machineDns) {
      if (machineDns == null) {
         return;
      }
      for (String machineDn : machineDns) {
         final DALObjectStore.DALPartialObject machinePO = pmObjectStore
            .get(LocalLDAPObjectStoreFactories.PM.getObjectId(machineDn));
         machinePO.set(DesktopEntityDefinition.MACHINE_SID_STRINGS, null);
         machinePO.set(DesktopEntityDefinition.MACHINE_ALIAS_STRING, null);
         machinePO.set(DesktopEntityDefinition.MACHINE_FOLDER_DN, null);
         machinePO.write();
      }
   }

   /**
    * Returns the value itself when it is non-null. Validation uses it to default
    * archivePersistentDisk.
    */
   private <T> T defaultIfNull(final T object, final T defaultValue) {
      return (object == null) ? defaultValue : object;
   }

}

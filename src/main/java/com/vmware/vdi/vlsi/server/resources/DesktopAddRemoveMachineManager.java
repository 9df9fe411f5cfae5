/*
 * Adds machines to and removes them from desktop pools. A specified-naming (on-request) pool gets
 * new named VMs through a provisioning task. A manual pool gets existing vCenter VMs or registered
 * physical machines attached, and can have them detached again. Each bulk method builds a
 * BulkOperationTracker over its input array, checks privilege and pool state, advances the tracker
 * once per input during validation, resets it, and then records outcomes for the items that
 * survived. A finally block sends one added/removed or failed event per input item. The
 * single-item wrappers unwrap the first result's fault, and all methods share the DAL object
 * stores built in the constructor.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.dc.ProvisioningTask;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidDomainCredentials;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.resources.RegisteredPhysicalMachine;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.users.ADUtil;
import com.vmware.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DesktopAddRemoveMachineManager {
   private static final Logger log = Logger.getLogger(DesktopAddRemoveMachineManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   /**
    * Physical-machine and virtual-machine stores; the remove path picks one of them by the pool's
    * source, while name validation, assigned-user lookup and machine counts query only the VM
    * store.
    */
   private final DALObjectStore pmObjectStore;
   private final DALObjectStore vmObjectStore;
   /**
    * Pool store read only to fetch the post-provision state when provisioning; the add and remove
    * methods read and write pool records through desktopUpdateObjectStore instead.
    */
   private final DALObjectStore ouServerGroupObjectStore;
   private final DALObjectStore desktopUpdateObjectStore;
   private final ViewAPIContext apiCtx;
   /**
    * Wrapper used to read properties of unassigned vCenter VMs when adding and to clear machine
    * ids in vCenter when removing.
    */
   private final IVirtualCenter virtualCenter;
   private final ADUtil adUtil;

   /**
    * Every store is bound to the DAL context of the given API context, so an instance serves that
    * one context.
    */
   public DesktopAddRemoveMachineManager(ViewAPIContext _apiCtx) {
      this.apiCtx = _apiCtx;
      this.pmObjectStore = LocalLDAPObjectStoreFactories.PM.createObjectStore(this.apiCtx.getDALContext(), DesktopEntityDefinition.pmAttrDefns);
      this.vmObjectStore = LocalLDAPObjectStoreFactories.VM.createObjectStore(this.apiCtx.getDALContext(), VirtualMachineEntityDefinition.vmAttrDefns);
      this.ouServerGroupObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(this.apiCtx.getDALContext(), DesktopEntityDefinition.poolAttrDefns);
      this.desktopUpdateObjectStore = DesktopEntityDefinition.POOL_INFO_ED.getObjectStore(this.apiCtx.getDALContext());
      this.virtualCenter = new VirtualCenter();
      this.adUtil = new ADUtil(apiCtx);
   }

   /**
    * Validates the requested names against the pool, submits one provisioning task for the
    * accepted names, and reports per-name outcomes through the tracker and events.
    */
   public void addMachinesToSpecifiedNamingDesktop(DesktopId desktopId, Desktop.SpecifiedName[] specifiedNames) throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(specifiedNames);
      DesktopIdX desktopIdX = null;
      String displayName = null;
      // Stays true unless the try block gets past provisioning. Any earlier throw (privilege,
      // missing pool, wrong type, task failure) therefore makes every name report as failed in the
      // events.
      boolean totalFailure = true;

      try {
         desktopIdX = new DesktopIdX(desktopId);
         PermissionUtil.enforceEntityPrivilege(this.apiCtx, desktopIdX, AdminPrivilege.POOL_MANAGEMENT, "Insufficient privileges to add a machine to a specified naming desktop");
         DALPartialObject desktopPO = null;
         
         try {
            desktopPO = this.desktopUpdateObjectStore.get(desktopIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
         }

         displayName = (String)desktopPO.get(DesktopEntityDefinition.DISPLAY_NAME_POOL);
         // Only pools whose delivery model is OnRequest take specified names.
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getModel() != DesktopPool.DeliveryModel.OnRequest) {
            throw FaultUtil.createInvalidArgument("id", "Desktop should be specified naming type");
         }
         if ((Boolean)desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
            throw FaultUtil.createInvalidRequest("Desktop is being deleted");
         }

         // A persistent pool counts as dedicated assignment, which is what allows a name to carry
         // a user. The returned list holds only the accepted names, in input order.
         List<Desktop.SpecifiedName> validatedNames = this.validateSpecifiedNames(desktopIdX, Arrays.asList(specifiedNames), ((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getPersistence() == DesktopPool.Persistence.Persistent, opTracker);
         // Entitlements and the provisioning task cover only accepted names; if this throws, no
         // success is recorded for any item.
         this.updateAutoSpecifiedNamingDesktop(desktopIdX, validatedNames);
         // One success per accepted name, recorded after the validation pass reset the tracker.
         // For example, with three names and the second rejected, two successes are added.
         for (int i = 0; i < validatedNames.size(); ++i) {
            opTracker.addSuccess();
         }
         totalFailure = false;
         // Turns any per-item failures recorded during validation into the PartialFailureFault
         // this method declares.
         opTracker.checkForFault("Not all specified naming machines could be added");
      } finally {
         Map<EventAttribute, String> commonAttrs = events.getDesktopAttributes(desktopIdX, displayName);

         int i = 0;
         for (Desktop.SpecifiedName specifiedName : specifiedNames) {
            commonAttrs.put(EventAttribute.PROP_MACHINE_NAME, specifiedName.vmName);
            // Because of the short-circuit, i advances only when totalFailure is false; on total
            // failure every item is sent as failed and the index is not needed.
            boolean success = !totalFailure && opTracker.isSuccessAt(i++);
            if (success) {
               // For this pool type the VM id attribute is the cluster GUID joined by "/" to the
               // desktop's internal id, since no machine id exists yet.
               commonAttrs.put(EventAttribute.PROP_VM_ID, String.join("/", new CharSequence[]{DesktopTracker.getInstance().getClusterGuid(), desktopIdX.getInternalId()}));
               events.createAndSend(EventType.VLSI_DESKTOP_MACHINE_ADDED, this.apiCtx, commonAttrs);
            } else {
               events.createAndSend(EventType.VLSI_DESKTOP_MACHINE_ADD_FAILED, this.apiCtx, commonAttrs);
            }
         }
      }
   }

   /**
    * Runs the bulk method with one name and rethrows that name's own fault, so callers see the
    * specific error instead of the bulk fault. Other exceptions pass through unchanged.
    */
   public void addMachineToSpecifiedNamingDesktop(DesktopId desktopId, Desktop.SpecifiedName specifiedName) throws Exception {
      try {
         this.addMachinesToSpecifiedNamingDesktop(desktopId, new Desktop.SpecifiedName[]{specifiedName});
      } catch (PartialFailureFault pff) {
         throw pff.getResults()[0].getFault();
      }
   }

   /**
    * Attaches existing machines to a manual pool. For vCenter-sourced pools it creates VM records
    * from vCenter properties; otherwise it attaches registered physical machines. It then appends
    * the machine DNs to the pool and sets each new machine's folder.
    */
   public void addMachinesToManualDesktop(DesktopId desktopId, MachineId[] machines) throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(machines);
      DesktopIdX desktopIdX = null;
      String desktopDisplayName = null;
      // Maps API machine id to display name; filled only for event reporting, so failed items may
      // have no entry.
      Map<String, String> machineIds2Name = new HashMap();
      boolean totalFailure = true;

      try {
         desktopIdX = new DesktopIdX(desktopId);
         PermissionUtil.enforceEntityPrivilege(this.apiCtx, desktopIdX, AdminPrivilege.POOL_MANAGEMENT, "Insufficient privileges to add a machine to a manual desktop");
         DALPartialObject desktopPO = null;
         try {
            desktopPO = this.desktopUpdateObjectStore.get(desktopIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
         }

         desktopDisplayName = (String)desktopPO.get(DesktopEntityDefinition.DISPLAY_NAME_POOL);
         String folderDn = (String)desktopPO.get(DesktopEntityDefinition.VIEW_FOLDER_POOL);
         // Only manual delivery-model pools are accepted here.
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getModel() != DesktopPool.DeliveryModel.Manual) {
            throw FaultUtil.createInvalidArgument("id", "Desktop should be manual type");
         }
         if ((Boolean)desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
            throw FaultUtil.createInvalidRequest("Desktop is being deleted");
         }

         // Insertion order is kept so later passes walk the surviving ids in input order.
         Set<MachineIdX> originalMachineIdXs = new LinkedHashSet();
         for (MachineId machine : machines) {
            try {
               originalMachineIdXs.add(new MachineIdX(machine));
               // An id that cannot be converted is recorded as that item's failure; a good one is
               // only stepped over until the success pass.
               opTracker.skip();
            } catch (Exception e) {
               opTracker.addException(e);
            }
         }
         opTracker.reset();
         ChangeTrackingSet<String> machineDnsToAdd = new HashChangeTrackingSet();
         // The branch is chosen by the pool's source. The same check picks the folder update after
         // the write.
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource() == DesktopPool.DesktopSource.VC) {
            // The vCenter is the one referenced by the pool's VC DN, not one supplied by the
            // caller.
            VirtualCenterIdX vcIdX = new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId((String)desktopPO.get(DesktopEntityDefinition.VC_DN)));
            DesktopVCValidationUtil vcValidationUtil = new DesktopVCValidationUtil(vcIdX);
            Map<MachineIdX, VirtualMachine.VirtualMachineInfo> machineIdX2VMInfoMap = vcValidationUtil.getMachineInfoMap();
            // Returns the subset that passes vCenter checks and records failures for the rest in
            // the tracker. The boolean passed is whether the pool's vCenter graphics type equals
            // 1.
            LinkedHashSet<MachineIdX> paredDownManagedMachineIdXs = vcValidationUtil.validateManagedMachines(originalMachineIdXs, (Integer)desktopPO.get(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE) == 1, opTracker);
            // With storage acceleration enabled on the pool, the remaining machines must also pass
            // the storage accelerator check.
            if ((Boolean)desktopPO.get(DesktopEntityDefinition.CBRC_ENABLE)) {
               paredDownManagedMachineIdXs = vcValidationUtil.validateStorageAcceleratorForManagedMachines(paredDownManagedMachineIdXs, opTracker);
            }
            // Builds unsaved VM records only for machines vCenter returned properties for. A
            // machine missing from this map fails below.
            Map<MachineIdX, DALPartialObject> machineId2Po = this.getManagedManualMachinePOs(paredDownManagedMachineIdXs, vcIdX);
            for (MachineIdX machineIdX : paredDownManagedMachineIdXs) {
               try {
                  DALPartialObject machinePo = machineId2Po.get(machineIdX);
                  if (machinePo != null) {
                     // create() persists the new VM record before the pool is updated; its DN is
                     // queued for the pool's machine list.
                     machinePo.create();
                     machineDnsToAdd.add(LocalLDAPObjectStoreFactories.VM.getDN(machinePo.getObjectId()));
                  } else {
                     throw FaultUtil.createUnexpectedFault("Could not find virtual machine property in VC");
                  }

                  opTracker.addSuccess();
               } catch (Exception e) {
                  opTracker.addException(e);
               }
            }
            // Names come from the vCenter info of all original ids, including rejected ones, so
            // failed events still carry a name when vCenter knew the machine.
            for (MachineIdX originalMachineIdX : originalMachineIdXs) {
               VirtualMachine.VirtualMachineInfo vmInfo = machineIdX2VMInfoMap.get(originalMachineIdX);
               if (vmInfo != null) {
                  machineIds2Name.put(originalMachineIdX.getId(), vmInfo.getName());
               }
            }
         } else {
            for (MachineIdX machineIdX : originalMachineIdXs) {
               try {
                  // Throws for ids that are not unassigned physical machines or that cannot be
                  // found. The item then fails without touching the pool.
                  RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo unmanagedMachineInfo = getAndValidateUnmanagedMachine(machineIdX);
                  machineIds2Name.put(machineIdX.getId(), unmanagedMachineInfo.machineBase.name);
                  String machineDn = LocalLDAPObjectStoreFactories.PM.getDN(machineIdX.getInternalId());
                  machineDnsToAdd.add(machineDn);
                  // Clears the removal mark that removeMachinesFromManualDesktop sets on the
                  // tracker entry, if the tracker knows this machine.
                  UnManagedMachineInformation machineInfo = (UnManagedMachineInformation)DesktopTracker.getInstance().getMachineInfoByDn(machineDn);
                  if (machineInfo != null) {
                     machineInfo.setMarkedForRemovalFromPool(false);
                  }

                  opTracker.addSuccess();
               } catch (Exception e) {
                  opTracker.addException(e);
               }
            }
         }
         // New DNs are merged into the pool's existing list; a pool with no list yet takes the new
         // set as its list.
         ChangeTrackingSet<String> allMachineDns = (ChangeTrackingSet)desktopPO.get(DesktopEntityDefinition.MACHINE_DNS);
         if (allMachineDns == null) {
            allMachineDns = machineDnsToAdd;
         } else {
            allMachineDns.addAll(machineDnsToAdd);
         }
         desktopPO.set(DesktopEntityDefinition.MACHINE_DNS, allMachineDns);
         // The pool record is written once after all per-item work. If this throws, totalFailure
         // stays true and every item is reported as failed, even machines whose records were
         // already created.
         desktopPO.write();
         // Copies the pool's folder DN onto each newly attached machine: VM records for vCenter
         // pools, physical-machine records otherwise.
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource() == DesktopPool.DesktopSource.VC) {
            this.updateFolderVMs(folderDn, machineDnsToAdd);
         } else {
            this.updateFolderPMs(folderDn, machineDnsToAdd);
         }
         totalFailure = false;
         opTracker.checkForFault("Not all machines could be added");
      } finally {
         Map<EventAttribute, String> commonAttrs = events.getDesktopAttributes(desktopIdX, desktopDisplayName);

         int i = 0;
         for (MachineId machineId : machines) {
            // Failed items may carry ids that never parsed, so the internal id falls back to null
            // instead of throwing inside the finally block.
            commonAttrs.put(EventAttribute.PROP_MACHINE_ID, internalIdOrNull(machineId));
            commonAttrs.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, machineId.getId());
            commonAttrs.put(EventAttribute.PROP_MACHINE_NAME, machineIds2Name.get(machineId.getId()));
            boolean success = !totalFailure && opTracker.isSuccessAt(i++);
            if (success) {
               // Only successful items reach this line, and their ids parsed earlier, so building
               // the MachineIdX again is expected to succeed.
               commonAttrs.put(EventAttribute.PROP_VM_ID, String.join("/", new CharSequence[]{DesktopTracker.getInstance().getClusterGuid(), (new MachineIdX(machineId)).getInternalId()}));
               events.createAndSend(EventType.VLSI_DESKTOP_MACHINE_ADDED, this.apiCtx, commonAttrs);
            } else {
               events.createAndSend(EventType.VLSI_DESKTOP_MACHINE_ADD_FAILED, this.apiCtx, commonAttrs);
            }
         }
      }
   }

   /**
    * Single-machine form that rethrows the only item's fault in place of the bulk fault.
    */
   public void addMachineToManualDesktop(DesktopId desktopId, MachineId machine) throws Exception {
      try {
         this.addMachinesToManualDesktop(desktopId, new MachineId[]{machine});
      } catch (PartialFailureFault pff) {
         throw pff.getResults()[0].getFault();
      }
   }

   /**
    * Accepts only ids of type UnassignedPhysicalMachine and loads the registered machine through
    * an unpooled DAL context that is closed on exit. A not-found result has its messages replaced,
    * so the caller cannot tell a missing machine from one already assigned.
    */
   public RegisteredPhysicalMachine.RegisteredPhysicalMachineInfo getAndValidateUnmanagedMachine(MachineIdX machineIdX) {  
      try (DefaultDALContext dalCtx = DefaultDALContext.getUnpooled()) {
         if (machineIdX.getMachineType() != MachineIdX.MachineType.UnassignedPhysicalMachine) {
            throw FaultUtil.createInvalidArgument("machines", "Machine %s is not an unassigned physical machine", new Object[] {machineIdX.getId()});
         } 
         
         return RegisteredPhysicalMachineManager.get(dalCtx, machineIdX);
      } catch (EntityNotFound e) {
         String error = "Registered physical machine does not exist or is already assigned to a desktop";
         e.setMessage(error);
         e.setErrorMessage(error);
         throw e;
      }
   }

   /**
    * Detaches machines from a manual pool. vCenter machines have their VM records deleted and
    * their machine ids cleared in vCenter. Physical machines have their pool attributes cleared
    * and are dropped from the pool's machine DN list.
    */
   public void removeMachinesFromManualDesktop(DesktopId desktopId, MachineId[] machines) throws PartialFailureFault {
      BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(machines);
      DesktopIdX desktopIdX = null;
      String desktopDisplayName = null;
      Map<String, String> machineId2Name = new HashMap();
      boolean totalFailure = true;

      try {
         desktopIdX = new DesktopIdX(desktopId);
         // Checked rather than enforced: a pool manager may remove any machine, while other
         // callers need the desktop-management privilege on each machine, enforced per item below.
         boolean hasPoolMgmtPrivliege = PermissionUtil.checkEntityPrivilege(this.apiCtx, desktopIdX, AdminPrivilege.POOL_MANAGEMENT);
         DALPartialObject desktopPO = null;
         try {
            desktopPO = this.desktopUpdateObjectStore.get(desktopIdX.getInternalId());
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
         }

         desktopDisplayName = (String)desktopPO.get(DesktopEntityDefinition.DISPLAY_NAME_POOL);
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getModel() != DesktopPool.DeliveryModel.Manual) {
            throw FaultUtil.createInvalidArgument("id", "Desktop should be manual type");
         }
         if ((Boolean)desktopPO.get(DesktopEntityDefinition.IS_DELETING)) {
            throw FaultUtil.createInvalidRequest("Desktop is being deleted");
         }

         // The store and display-name attribute are picked by pool source, so machine ids are
         // looked up as VMs for vCenter pools and as physical machines otherwise.
         DALObjectStore machineObjectStore;
         AttrDefn<String> machineDisplayNameAttrDefn;
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource() == DesktopPool.DesktopSource.VC) {
            machineObjectStore = this.vmObjectStore;
            machineDisplayNameAttrDefn = VirtualMachineEntityDefinition.DISPLAY_NAME;
         } else {
            machineObjectStore = this.pmObjectStore;
            machineDisplayNameAttrDefn = DesktopEntityDefinition.DISPLAY_NAME;
         }

         LinkedHashSet<DALPartialObject> machinePOs = new LinkedHashSet<>();
         for (MachineId machine : machines) {
            try {
               MachineIdX machineIdX = new MachineIdX(machine);
               // A missing record is reported as that item's entity-not-found fault; the loop
               // continues with the rest.
               DALPartialObject machinePo = machineObjectStore.get(machineIdX.getInternalId());
               machineId2Name.put(machine.getId(), (String)machinePo.get(machineDisplayNameAttrDefn));
               machinePOs.add(machinePo);
               opTracker.skip();
            } catch (ObjectNotFound onf) {
               opTracker.addException(FaultUtil.createEntityNotFound(machine, "Machine not found or of wrong type", new Object[0]));
            } catch (Exception e) {
               opTracker.addException(e);
            }
         }
         opTracker.reset();
         // A pool without a machine list is treated as empty, so every machine then fails the
         // membership check below.
         ChangeTrackingSet<String> machineDNsInDesktop = (ChangeTrackingSet)desktopPO.get(DesktopEntityDefinition.MACHINE_DNS);
         machineDNsInDesktop = (ChangeTrackingSet)Util.defaultIfNull(machineDNsInDesktop, new HashChangeTrackingSet());
         Set<String> machineDNsToRemove = new HashSet();
         List<String> machinePathsToRemove = new ArrayList();
         for (DALPartialObject machinePO : machinePOs) {
            try {
               // The DN is built with the generic machine factory so it can be compared with the
               // pool's machine DN list for both sources.
               String machineDN = LocalLDAPObjectStoreFactories.MACHINE.getDN(machinePO.getObjectId());
               MachineIdX machineIdX = new MachineIdX(machinePO.getObjectId());
               if (!hasPoolMgmtPrivliege) {
                  PermissionUtil.enforceEntityPrivilege(this.apiCtx, machineIdX, AdminPrivilege.DESKTOP_MANAGEMENT, "Insufficient privileges to remove a machine from a manual desktop");
               }
               if (!machineDNsInDesktop.contains(machineDN)) {
                  throw FaultUtil.createInvalidRequest("Machine %s does not belong to desktop %s", new Object[]{machineId2Name.get(machineIdX.getId()), desktopDisplayName});
               }
               // The vCenter branch deletes the VM record and keeps its VM path for clearing in
               // vCenter. It does not edit the pool's machine DN list.
               if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource() == DesktopPool.DesktopSource.VC) {
                  machinePO.delete();
                  machinePathsToRemove.add((String)machinePO.get(VirtualMachineEntityDefinition.VMPATH));
               } else {
                  // For physical machines, the folder, SID and alias attributes are nulled, the
                  // record is written, and the tracker entry is marked for removal before the DN
                  // is queued.
                  machinePO.set(DesktopEntityDefinition.MACHINE_FOLDER_DN, null);
                  machinePO.set(DesktopEntityDefinition.MACHINE_SID_STRINGS, null);
                  machinePO.set(DesktopEntityDefinition.MACHINE_ALIAS_STRING, null);
                  machinePO.write();
                  UnManagedMachineInformation machineInfo = (UnManagedMachineInformation)DesktopTracker.getInstance().getMachineInfoByDn(machineDN);
                  if (machineInfo != null) {
                     machineInfo.setMarkedForRemovalFromPool(true);
                  }

                  machineDNsToRemove.add(machineDN);
               }

               opTracker.addSuccess();
            } catch (Exception e) {
               opTracker.addException(e);
            }
         }
         // A single call clears the machine ids in vCenter for all collected paths. Physical pools
         // instead lose the queued DNs from their list in one pool write.
         if (((DesktopPool.Type)desktopPO.get(DesktopEntityDefinition.POOL_TYPE)).getSource() == DesktopPool.DesktopSource.VC) {
            VirtualCenterIdX vcIdX = new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId((String)desktopPO.get(DesktopEntityDefinition.VC_DN)));
            this.virtualCenter.clearVmMachineIds(VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdX), machinePathsToRemove);
         } else {
            machineDNsInDesktop.removeAll(machineDNsToRemove);
            desktopPO.set(DesktopEntityDefinition.MACHINE_DNS, machineDNsInDesktop);
            desktopPO.write();
         }
         totalFailure = false;
         opTracker.checkForFault("Not all machines could be removed");
      } finally {
         Map<EventAttribute, String> commonAttrs = events.getDesktopAttributes(desktopIdX, desktopDisplayName);

         int i = 0;
         for (MachineId machine : machines) {
            commonAttrs.put(EventAttribute.PROP_MACHINE_ID, internalIdOrNull(machine));
            commonAttrs.put(EventAttribute.PROP_VIEW_API_MACHINE_ID, machine.getId());
            commonAttrs.put(EventAttribute.PROP_MACHINE_NAME, machineId2Name.get(machine.getId()));
            boolean success = !totalFailure && opTracker.isSuccessAt(i++);
            if (success) {
               commonAttrs.put(EventAttribute.PROP_VM_ID, String.join("/", new CharSequence[]{DesktopTracker.getInstance().getClusterGuid(), (new MachineIdX(machine)).getInternalId()}));
               events.createAndSend(EventType.VLSI_DESKTOP_MACHINE_REMOVED, this.apiCtx, commonAttrs);
            } else {
               events.createAndSend(EventType.VLSI_DESKTOP_MACHINE_REMOVE_FAILED, this.apiCtx, commonAttrs);
            }
         }
      }
   }

   public void removeMachineFromManualDesktop(DesktopId desktopId, MachineId machine) throws Exception {
      try {
         this.removeMachinesFromManualDesktop(desktopId, new MachineId[]{machine});
      } catch (PartialFailureFault pff) {
         throw pff.getResults()[0].getFault();
      }
   }

   /**
    * Internal id of the machine for event attributes, or null when the id cannot be parsed.
    */
   private static String internalIdOrNull(MachineId machineId) {
      try {
         return new MachineIdX(machineId).getInternalId();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Checks one specified name in this order: byte length, name syntax, duplicates within the
    * request, clash with an existing VM name, then the optional user. The first failing check
    * throws an invalid-argument fault.
    */
   private void validateSpecifiedNames(Desktop.SpecifiedName name, Set<String> usedNames, Set<UserOrGroupIdX> usedUsers, boolean isDedicatedUserAssignment) {
      String vmname = name.vmName;

      try {
         // The limit is on UTF-8 bytes, not characters: a 15-character ASCII name passes, while 8
         // characters of 2 bytes each make 16 bytes and fail.
         if (vmname.getBytes("UTF-8").length > 15) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "VM name is too long");
         }

         if (!DesktopManagerUtil.validateOnRequestVmName(vmname)) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "Invalid specified name");
         }

         // usedNames is a case-insensitive TreeSet supplied by the caller, so "VM01" after "vm01"
         // in one request counts as a duplicate.
         if (usedNames.contains(vmname)) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "Duplicate specified name: " + vmname);
         }

         // Any VM record whose display name matches ignoring case blocks the name, whatever pool
         // it belongs to.
         if (this.vmObjectStore.countWithFilter(AttrFilter.EqualsIgnoreCase(VirtualMachineEntityDefinition.DISPLAY_NAME, vmname)) > 0) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "Another VM with this name already exists: " + vmname);
         }

         // The name is reserved before the user checks run. If the user check then fails, a later
         // entry with the same name is still reported as a duplicate.
         usedNames.add(vmname);
      } catch (UnsupportedEncodingException e) {
         throw FaultUtil.createInvalidArgument("specifiedNames", "Unsupported encoding for vmname: " + vmname);
      }

      if (name.user != null) {
         // Floating (non-persistent) pools reject any name that carries a user.
         if (!isDedicatedUserAssignment) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "Specified names cannot contain user assignments for floating desktops");
         }

         UserOrGroupIdX userIdX = new UserOrGroupIdX(name.user);
         // usedUsers starts with the users already assigned in the pool and grows with this
         // request, so a user can claim at most one machine.
         if (usedUsers.contains(userIdX)) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "Specified user %s is already assigned a machine in the desktop.", userIdX.getInternalId());
         }

         ADUserOrGroup.ADUserOrGroupSummaryView userSV;
         try {
            userSV = this.adUtil.getUserOrGroupSummaryViewFromAD(userIdX);
         } catch (InvalidDomainCredentials idc) {
            throw idc;
         } catch (Exception e) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "Specified user %s cannot be found in AD.", userIdX.getInternalId());
         }

         if (userSV.base.group) {
            throw FaultUtil.createInvalidArgument("specifiedNames", "The specified user id correspond to a group: " + userIdX.getInternalId());
         }

         usedUsers.add(userIdX);
      }

   }

   /**
    * Collects the SIDs of VM records in this pool that have a SID set, matching the pool DN
    * ignoring case; these are the users already holding a machine.
    */
   private Set<UserOrGroupIdX> getAssignedUsersInDesktop(DesktopIdX desktopIdX) {
      Set<UserOrGroupIdX> retVal = new HashSet();
      AttrFilter userFilter = AttrFilter.NotEquals(MachineEntityDefinition.ATTR_SIDSTRING, (String)null);
      AttrFilter desktopFilter = AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.DESKTOP_DN, LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));

      try (DALPagedResult results = this.vmObjectStore.filter(AttrFilter.And(new AttrFilter[]{userFilter, desktopFilter}))) {
         for (DALPartialObject vm : results) {
            retVal.add(new UserOrGroupIdX((String)vm.get(MachineEntityDefinition.ATTR_SIDSTRING)));
         }
      }
      return retVal;
   }

   /**
    * Bulk form: each failing name is recorded in the tracker and the rest are returned in input
    * order. The tracker is reset at the end so the caller can record successes for the returned
    * names.
    */
   public List<Desktop.SpecifiedName> validateSpecifiedNames(DesktopIdX desktopIdX, List<Desktop.SpecifiedName> specifiedNames, boolean isDedicatedUserAssignment, BulkOperationTracker<Void> opTracker) {
      List<Desktop.SpecifiedName> retVals = new ArrayList();
      Set<String> usedNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      Set<UserOrGroupIdX> usedUsers = this.getAssignedUsersInDesktop(desktopIdX);

      for (Desktop.SpecifiedName name : specifiedNames) {
         try {
            this.validateSpecifiedNames(name, usedNames, usedUsers, isDedicatedUserAssignment);
            retVals.add(name);
            opTracker.skip();
         } catch (Exception e) {
            opTracker.addException(e);
         }
      }
      opTracker.reset();
      return retVals;
   }

   /**
    * Strict form without a tracker: the first invalid name throws and no later name is checked.
    */
   public void validateSpecifiedNames(DesktopIdX desktopIdX, List<Desktop.SpecifiedName> specifiedNames, boolean isDedicatedUserAssignment) {
      Set<String> usedNames = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      Set<UserOrGroupIdX> usedUsers = this.getAssignedUsersInDesktop(desktopIdX);

      for (Desktop.SpecifiedName name : specifiedNames) {
         this.validateSpecifiedNames(name, usedNames, usedUsers, isDedicatedUserAssignment);
      }

   }

   /**
    * First adds the users of the given names to the pool's local entitlement, then submits one
    * provisioning task containing every name. The entitlement write is not undone if the task
    * later fails.
    */
   public void updateAutoSpecifiedNamingDesktop(DesktopIdX desktopIdX, List<Desktop.SpecifiedName> autoDesktopSpecifiedNames) {
      List<String> sids = new ArrayList();

      for (Desktop.SpecifiedName name : autoDesktopSpecifiedNames) {
         if (name.user != null) {
            UserOrGroupIdX idX = new UserOrGroupIdX(name.user);
            sids.add(idX.getInternalId());
         }
      }

      try {
         // The entitlement record is touched only when at least one name carries a user. Any
         // failure in this block is wrapped as an unexpected fault.
         if (!sids.isEmpty()) {
            DALObjectStore localDesktopEntStore = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(this.apiCtx.getDALContext());
            DALPartialObject entitlementPo = localDesktopEntStore.get(desktopIdX.getInternalId());
            ChangeTrackingSet<String> entitledSids = (ChangeTrackingSet)entitlementPo.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
            if (entitledSids == null) {
               entitledSids = new HashChangeTrackingSet();
            }

            entitledSids.addAll(sids);
            entitlementPo.set(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS, entitledSids);
            entitlementPo.write();
         }
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault("Could not automatically add entitlements for newly assigned users in specified naming desktop", e);
      }

      DALPartialObject pPo = this.ouServerGroupObjectStore.get(desktopIdX.getInternalId());
      // The pool's post-provision state decides whether each new VM is flagged to stay in
      // maintenance after cloning.
      VM.VmState postProvisionState = (VM.VmState)pPo.get(DesktopEntityDefinition.POST_PROVISION_STATE);
      ProvisioningTask.ProvisioningTaskBuilder taskbuilder = ProvisioningTask.ProvisioningTaskBuilder.build(LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
      for (Desktop.SpecifiedName name : autoDesktopSpecifiedNames) {
         ProvisioningTask.ProvisioningTaskBuilder.VM vm = ProvisioningTask.ProvisioningTaskBuilder.buildVM();
         vm.withName(name.vmName);
         if (name.user != null) {
            UserOrGroupIdX idX = new UserOrGroupIdX(name.user);
            vm.withSID(idX.getInternalId());
         }
         if (postProvisionState == VM.VmState.MAINTENANCE) {
            vm.withPostCloneStateMaintenance();
         }
         taskbuilder.addVM(vm);
      }
      try {
         taskbuilder.submit();
         log.debug("Created ProvisioningTask for desktop " + desktopIdX.getInternalId());
      } catch (ProvisioningTask.ProvisioningTaskException e) {
         throw FaultUtil.createUnexpectedFault(e, "Creation of provisioning task failed for specified naming desktop");
      }

   }

   /**
    * Asks vCenter for properties of the given unassigned VMs and builds an unsaved VM record for
    * each machine returned. Machines vCenter does not return are absent from the map. Connection
    * failures become an unexpected fault, and the default VDI context is closed on exit.
    */
   public Map<MachineIdX, DALPartialObject> getManagedManualMachinePOs(Set<MachineIdX> machines, VirtualCenterIdX vcIdX) {
      Map<MachineIdX, DALPartialObject> retVal = new LinkedHashMap();
      
      try (VDIContext vdiCtx = VDIContext.getDefaultContext()) {
         VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(vcIdX);
            
         Map<MachineIdX, Map<String, Object>> machineIdX2properties = this.virtualCenter.getUnassignedVMProperties(vc, machines);

         for (Map.Entry<MachineIdX, Map<String, Object>> propertiesEntrySet : machineIdX2properties.entrySet()) {
            MachineIdX machineIdX = propertiesEntrySet.getKey();
            DALPartialObject machinePO = buildManagedManualMachinePo(machineIdX, propertiesEntrySet.getValue());
            retVal.put(machineIdX, machinePO);
         }
      } catch (VCServerException | ADAMConnectionFailedException e) {
         throw FaultUtil.createUnexpectedFault(e, "Error while connecting to VC to validate machines");
      } 

      return retVal;
   }

   /**
    * Sets the fixed default attribute values used for VM records built here. Callers still set
    * name, path, moid and state themselves.
    */
   public static void fillDefaultVMAttributes(DALPartialObject macPo) {
      macPo.set(VirtualMachineEntityDefinition.WINDOMAIN, "NULL");
      macPo.set(VirtualMachineEntityDefinition.OPT_IGNORE_PROCESS_LIST, "0");
      macPo.set(VirtualMachineEntityDefinition.OPT_MAXIMUM_SESSIONS, "0");
      macPo.set(VirtualMachineEntityDefinition.OPT_DISCONNECT_LIMIT_TIMEOUT, "0");
      macPo.set(VirtualMachineEntityDefinition.TUNNELED_CONNECTION, "1");
      macPo.set(VirtualMachineEntityDefinition.OPT_SUSPEND_TIMEOUT, "0");
      macPo.set(VirtualMachineEntityDefinition.THIN_PROTO, "XP_RDP");
      macPo.set(VirtualMachineEntityDefinition.SSO_ENABLED, true);
      macPo.set(VirtualMachineEntityDefinition.PWD_ENCRYPTION, "KERB5");
      macPo.set(VirtualMachineEntityDefinition.SERVICES, "SESSION |, HEARTBEAT |, EVENTS |, USED |");
      macPo.set(VirtualMachineEntityDefinition.CLIENT_PROT_VERSION, "1");
      macPo.set(VirtualMachineEntityDefinition.SERVER_MANAGED, true);
   }

   /**
    * Builds, but does not persist, a VM record under a freshly allocated GUID, in CUSTOMIZING
    * state. For name "win01" and host "win01.example" the description is "VM=(win01) DNS
    * Name=(win01.example)"; with no host name the parentheses after DNS Name stay empty.
    */
   private DALPartialObject buildManagedManualMachinePo(MachineIdX machineIdx, Map<String, Object> machinePropertyMap) {
      String cn = Utility.allocGUID();
      String name = (String)machinePropertyMap.get("name");
      String ipHostNumber = (String)machinePropertyMap.get("guest.hostName");
      String description;
      if (ipHostNumber == null) {
         description = "VM=(" + name + ") DNS Name=()";
      } else {
         description = "VM=(" + name + ") DNS Name=(" + ipHostNumber + ")";
      }

      // The VM id's internal id is stored as the moid, and the record's VM path also comes from
      // the id, not from vCenter properties.
      String moid = machineIdx.getInternalId();
      String vmPath = machineIdx.getVmPath();
      DALPartialObject machinePo = this.vmObjectStore.createPartialObject(cn);
      machinePo.set(VirtualMachineEntityDefinition.DISPLAY_NAME, name);
      machinePo.set(VirtualMachineEntityDefinition.DESCRIPTION, description);
      machinePo.set(VirtualMachineEntityDefinition.DISABLED, false);
      machinePo.set(VirtualMachineEntityDefinition.IPHOSTNUMBER, ipHostNumber);
      machinePo.set(VirtualMachineEntityDefinition.VMPATH, vmPath);
      machinePo.set(VirtualMachineEntityDefinition.MOID, moid);
      machinePo.set(VirtualMachineEntityDefinition.STATE, VM.VmState.CUSTOMIZING);
      fillDefaultVMAttributes(machinePo);
      return machinePo;
   }

   /**
    * Reads and writes each VM record in turn to set its folder DN; a null collection does nothing.
    * A missing record throws and stops the remaining updates.
    */
   public void updateFolderVMs(String folderDn, Collection<String> machineDns) {
      if (machineDns != null) {
         for(String machineDn : machineDns) {
            DALPartialObject machinePO = this.vmObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
            machinePO.set(VirtualMachineEntityDefinition.VM_FOLDER_DN, folderDn);
            machinePO.write();
         }
      }

   }

   /**
    * Same as updateFolderVMs, but for physical-machine records and their folder attribute.
    */
   public void updateFolderPMs(String folderDn, Collection<String> machineDns) {
      if (machineDns != null) {
         for(String machineDn : machineDns) {
            DALPartialObject machinePO = this.pmObjectStore.get(LocalLDAPObjectStoreFactories.PM.getObjectId(machineDn));
            machinePO.set(DesktopEntityDefinition.MACHINE_FOLDER_DN, folderDn);
            machinePO.write();
         }
      }
   }

   /**
    * Counts only records in the VM store whose desktop DN matches the pool, ignoring case, so
    * physical machines are not included.
    */
   public int countMachinesInDesktop(DesktopIdX desktopIdX) {
      AttrFilter desktopFilter = AttrFilter.EqualsIgnoreCase(MachineEntityDefinition.DESKTOP_DN, LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
      return this.vmObjectStore.countWithFilter(desktopFilter);
   }
}

/*
 * Lists the virtual machines of one virtual center for the admin API. The instance method first
 * checks that the caller holds global or VC config view privilege. It then passes the caller's VDI
 * context to the static list. That method looks up the VC record by internal id, asks the VC
 * wrapper for its VM inventory, and turns each inventory node into a VirtualMachineInfo. Directory
 * lookup failures become entity-not-found faults, and VC wrapper errors become unexpected faults.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vcwrapper.InventoryVMNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.resources.MachineUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class provides methods to list the virtual machines. For each virtual
 * machine the following attributes are retrieved:
 * {@link VirtualMachine.VirtualMachineInfo} : name, path, id, operatingsystem,
 * operatingsystemdisplayname, hardwareVersion, vGPUType, incompatibleReasons,
 * refId
 */
public class VirtualMachineManager {

   private static final Logger log = Logger
         .getLogger(VirtualMachineManager.class);
   /**
    * Caller's request context, set once in the constructor; it supplies both the privilege check
    * and the VDI context used for lookups.
    */
   private final ViewAPIContext apiCtx;

   public VirtualMachineManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Retrieves the list of virtual machine available in a virtual center
    * @param vcId virtual center id that the virtual machine belongs to
    * @return the virtual machines of the virtual center
    */
   public VirtualMachine.VirtualMachineInfo[] list(VirtualCenterId vcId) {

      // The privilege check runs before any directory or VC access, so a caller holding neither
      // privilege gets a fault and causes no lookups.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");

      List<VirtualMachine.VirtualMachineInfo> retVal = VirtualMachineManager.list(
          apiCtx.getVDIContext(), new VirtualCenterIdX(vcId));
      // Converts the list to the array type the binding returns; an empty list gives an empty
      // array.
      return retVal.toArray(new VirtualMachine.VirtualMachineInfo[retVal.size()]);
   }


   /**
    * Does no privilege check of its own. It returns an immutable empty list when the VC wrapper
    * yields no inventory, and otherwise one entry per inventory node.
    */
   public static List<VirtualMachine.VirtualMachineInfo> list(VDIContext vdiCtx,
         VirtualCenterIdX vcIdX) {
      String vcInternalId = vcIdX.getInternalId();

      VC vc = null;
      // A directory error here and a null result below both raise the same entity-not-found fault,
      // so callers cannot tell a missing VC from a failed lookup.
      try {
         vc = (VC) AdamVCManager.getInstance()
               .getById(vdiCtx, vcInternalId);
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }

      if (null == vc) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX,
               "Requested entity does not exist");
      }

      VirtualCenter virtualCenter = new VirtualCenter();
      try {
         // The server-in-single-user-mode setting is read from RDSServerManagerUtil on every call
         // and handed to the VM listing.
         List<InventoryVMNode> inventoryVMNodes = virtualCenter.getVMList(vdiCtx, vc,
                                                                          RDSServerManagerUtil.getEnableServerInSingleUserMode());
         //get the Virtual machines
         if (null == inventoryVMNodes) {
            // A null inventory is treated the same as a virtual center with no VMs.
            return Collections.emptyList();
         }
         List<VirtualMachine.VirtualMachineInfo> vmInfoList =
             extractVMInfo(vcIdX, inventoryVMNodes);

         return vmInfoList;

      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Unexpected exception while fetching VMs from the virtual center.");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /**
    * Builds one info object per node, in inventory order. Each id is an unassigned-VM MachineIdX
    * built from the VC id, the node id and the node path.
    */
   private static List<VirtualMachine.VirtualMachineInfo> extractVMInfo(VirtualCenterIdX serverEntityId,
         List<InventoryVMNode> inventoryVMNodes) {
      List<VirtualMachine.VirtualMachineInfo> vmList = new ArrayList<VirtualMachine.VirtualMachineInfo>();
      for (InventoryVMNode node : inventoryVMNodes) {
         VirtualMachine.VirtualMachineInfo item = new VirtualMachine.VirtualMachineInfo();
         item.setName(node.getName());
         item.setPath(node.getPath());
         item.setId(new MachineIdX(MachineIdX.MachineType.UnassignedVirtualMachine,
                                   serverEntityId, node.getId(), node.getPath()));

         item.setOperatingSystem(MachineUtil.getVMOSString(node.getGuestId()));
         item.setOperatingSystemDisplayName(node.getGuestFullName());
         // A negative value from getVmVersionInt is reported as a null hardware version. For
         // example, -1 becomes null, while 13 stays 13.
         int versionInt = VCUtils.getVmVersionInt(node.getHardwareVersion());
         item.setHardwareVersion(versionInt < 0 ? null : versionInt);
         item.setVGPUType(node.getGRIDvGPUType());

         // The reasons object is attached to the item before its flags are set; the item holds the
         // same reference, so the later assignments still show. Each flag is a membership test on
         // the node's reason set. unsupportedOS is true if either the desktop or the farm guest OS
         // reason is present.
         VirtualMachine.VirtualMachineIncompatibleReasons reasons = new VirtualMachine.VirtualMachineIncompatibleReasons();
         item.setIncompatibleReasons(reasons);
         reasons.inUseByLocalDesktop = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.IN_USE);
         reasons.inUseByNonLocalDesktop = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.IN_USE_IN_VC);
         reasons.unsupportedOS = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_DESKTOP_GUEST_OS) || node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_FARM_GUEST_OS);
         reasons.viewComposerBaseImage = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.SVI_MASTER_IMAGE);
         reasons.instantCloneBaseImage = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.IC_MASTER_IMAGE);
         reasons.viewComposerReplica = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.SVI_REPLICA);
         reasons.incompatableGRIDvGPUs = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.GRID_UNSUPPORTED);
         reasons.instantInternal = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.INSTANT_INTERNAL);
         // refId is the value of the VM's managed object reference.
         item.setRefId(node.getMor().getValue());
         vmList.add(item);
      }
      return vmList;
   }

}

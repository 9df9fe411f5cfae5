/*
 * Lists the virtual machines of one virtual center as API info records. The instance method checks
 * that the caller holds a global or virtual center config-view privilege, then delegates to the
 * static list. The static list looks up the stored virtual center record by internal id, asks a
 * VirtualCenter wrapper for its VM inventory and converts each inventory node through
 * extractVMInfo. Directory lookup failures become entity-not-found faults and virtual center
 * errors become unexpected faults, so callers receive API faults rather than checked exceptions.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcwrapper.InventoryVMNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VirtualMachine;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.resources.MachineUtil;
import com.solbevo.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VirtualMachineManager {
   private static final Logger log = Logger.getLogger(VirtualMachineManager.class);
   private final ViewAPIContext apiCtx;

   public VirtualMachineManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * The permission check runs first, so a caller lacking both privileges gets a fault before any
    * directory or virtual center access; the list is then copied into an array of exactly its
    * size.
    */
   public VirtualMachine.VirtualMachineInfo[] list(VirtualCenterId vcId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW), "Insufficient permission to perform operation");
      List<VirtualMachine.VirtualMachineInfo> retVal = list(apiCtx.getVDIContext(), new VirtualCenterIdX(vcId));
      return retVal.toArray(new VirtualMachine.VirtualMachineInfo[retVal.size()]);
   }

   /**
    * This static entry enforces no privileges itself, so any caller that bypasses the instance
    * method must check permissions first; a null inventory from getVMList yields an empty list
    * rather than a fault.
    */
   public static List<VirtualMachine.VirtualMachineInfo> list(VDIContext vdiCtx, VirtualCenterIdX vcIdX) {
      String vcInternalId = vcIdX.getInternalId();

      VC vc = null;
      try {
         // A directory error here is reported exactly like a missing record: as entity-not-found
         // for the requested id.
         vc = AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      if (vc == null) {
         // The guard avoids building the message string when debug logging is off.
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }

      VirtualCenter virtualCenter = new VirtualCenter();

      try {
         // The single-user-mode server setting is passed through unchanged; which VMs it admits is
         // decided inside getVMList.
         List<InventoryVMNode> inventoryVMNodes = virtualCenter.getVMList(vdiCtx, vc, RDSServerManagerUtil.getEnableServerInSingleUserMode());
         if (inventoryVMNodes == null) {
            return Collections.emptyList();
         }

         List<VirtualMachine.VirtualMachineInfo> vmInfoList = extractVMInfo(vcIdX, inventoryVMNodes);
         return vmInfoList;
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VMs from the virtual center.");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /**
    * Builds one info record per node, in input order; each id is typed as an unassigned virtual
    * machine and ties the virtual center id to the node's id and path.
    */
   private static List<VirtualMachine.VirtualMachineInfo> extractVMInfo(VirtualCenterIdX serverEntityId, List<InventoryVMNode> inventoryVMNodes) {
      List<VirtualMachine.VirtualMachineInfo> vmList = new ArrayList<>();
      for (InventoryVMNode node : inventoryVMNodes) {
         VirtualMachine.VirtualMachineInfo item = new VirtualMachine.VirtualMachineInfo();
         item.setName(node.getName());
         item.setPath(node.getPath());
         item.setId(new MachineIdX(MachineIdX.MachineType.UnassignedVirtualMachine, serverEntityId, node.getId(), node.getPath()));
         item.setOperatingSystem(MachineUtil.getVMOSString(node.getGuestId()));
         item.setOperatingSystemDisplayName(node.getGuestFullName());
         // A negative result from getVmVersionInt is exposed as a null hardware version instead of
         // a number.
         int versionInt = VCUtils.getVmVersionInt(node.getHardwareVersion());
         item.setHardwareVersion(versionInt < 0 ? null : versionInt);
         item.setVGPUType(node.getGRIDvGPUType());

         // The reasons object is attached before its flags are set, which works because the item
         // holds the same reference. Each flag is true only when the node's incompatible-reason
         // set contains the matching enum; unsupportedOS is true if either the desktop or the farm
         // guest OS reason is present.
         VirtualMachine.VirtualMachineIncompatibleReasons reasons = new VirtualMachine.VirtualMachineIncompatibleReasons();
         item.setIncompatibleReasons(reasons);
         reasons.inUseByLocalDesktop = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.IN_USE);
         reasons.inUseByNonLocalDesktop = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.IN_USE_IN_VC);
         reasons.unsupportedOS = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_DESKTOP_GUEST_OS)
            || node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_FARM_GUEST_OS);
         reasons.viewComposerBaseImage = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.SVI_MASTER_IMAGE);
         reasons.instantCloneBaseImage = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.IC_MASTER_IMAGE);
         reasons.viewComposerReplica = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.SVI_REPLICA);
         reasons.incompatableGRIDvGPUs = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.GRID_UNSUPPORTED);
         reasons.instantInternal = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.INSTANT_INTERNAL);
         // The reference id is the raw value of the node's managed object reference.
         item.setRefId(node.getMor().getValue());
         vmList.add(item);
      }
      return vmList;
   }
}

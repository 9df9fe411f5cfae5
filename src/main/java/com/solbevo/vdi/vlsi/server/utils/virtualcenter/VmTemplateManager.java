/*
 * Lists the VM templates a virtual center reports, optionally narrowed to one datacenter or to a
 * single template id. Each instance method checks that the caller has global or VC config view
 * privilege and then calls the static list. The static list resolves the VC record through
 * AdamVCManager, fetches template nodes from a VirtualCenter wrapper, and converts each node into
 * a VmTemplateInfo. Directory failures become entity-not-found faults on the VC id, and virtual
 * center errors become unexpected faults.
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
import com.solbevo.vdi.vcwrapper.util.VCUtil;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DatacenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VmTemplateIdX;
import com.solbevo.vdi.vlsi.server.resources.MachineUtil;
import com.solbevo.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.solbevo.vim25hic.VirtualHardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VmTemplateManager {
   private static final Logger   log = Logger.getLogger(VmTemplateManager.class);
   /**
    * Caller context for privilege checks and the source of the VDI context handed to the static
    * methods.
    */
   private final ViewAPIContext apiCtx;

   /**
    * Constructor
    *
    * @param apiCtx
    *           API Context
    */
   public VmTemplateManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public VmTemplate.VmTemplateInfo[] list(final VirtualCenterId vcId) {
      {
         // Unlike the folder lookup, this check is not scoped to an entity id; either view
         // privilege passes.
         PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx,
               Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
               "Insufficient permission to perform operation");
      }
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      // A null datacenter means templates from every datacenter of the VC are requested.
      List<VmTemplate.VmTemplateInfo> retVal = list(this.apiCtx.getVDIContext(), vcIdX, null);
      // The list is copied into an array of exactly its size for the binding's return type.
      return retVal.toArray(new VmTemplate.VmTemplateInfo[retVal.size()]);
   }

   public VmTemplate.VmTemplateInfo[] listByDatacenter(final DatacenterId dcId) {
      {
         PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx,
               Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
               "Insufficient permission to perform operation");
      }
      DatacenterIdX dcIdX = new DatacenterIdX(dcId);
      // The VC id is derived from the datacenter id, so both always refer to the same virtual
      // center.
      List<VmTemplate.VmTemplateInfo> retVal = list(this.apiCtx.getVDIContext(), dcIdX.getVirtualCenterId(), dcIdX);
      return retVal.toArray(new VmTemplate.VmTemplateInfo[retVal.size()]);
   }

   public static List<VmTemplate.VmTemplateInfo> list(final VDIContext vdiCtx, final VirtualCenterIdX vcId, final DatacenterIdX datacenterIdX) {
      return list(vdiCtx, vcId, datacenterIdX, null);
   }

   /**
    * The VC internal id is used as the directory key. Faults report the caller's vcId rather than
    * the rebuilt one. A null vmTemplateIdX keeps every template.
    */
   public static List<VmTemplate.VmTemplateInfo> list(final VDIContext vdiCtx, final VirtualCenterIdX vcId, final DatacenterIdX datacenterIdX, final VmTemplateIdX vmTemplateIdX) {
      VirtualCenterIdX serverEntityId = new VirtualCenterIdX(vcId);
      String vcInternalId = serverEntityId.getInternalId();
      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      } catch(ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcId, "Requested entity does not exist");
      }
      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcId, "Requested entity does not exist");
      }
      IVirtualCenter virtualCenter = new VirtualCenter();
      try {
         // The datacenter internal id narrows the query only when a datacenter was given. The
         // single-user-mode setting from RDSServerManagerUtil is passed through to the wrapper
         // unchanged.
         List<InventoryVMNode> inventoryVMTemplateNodes = virtualCenter.getVMTemplateList(vdiCtx,
               datacenterIdX == null ? null : datacenterIdX.getInternalId(), vcInternalId, vc,
               RDSServerManagerUtil.getEnableServerInSingleUserMode());
         List<VmTemplate.VmTemplateInfo> vmTemplateInfoList = extractVMTemplateInfo(serverEntityId, inventoryVMTemplateNodes, vmTemplateIdX);
         return vmTemplateInfoList;
      } catch(ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcId, "Requested entity does not exist");
      } catch(VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM templates from the virtual center.");
      } catch(VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /**
    * Keeps the order of the returned nodes. Each node's id is built from the VC id and the node
    * path before filtering, so the filter compares like-built ids.
    */
   private static List<VmTemplate.VmTemplateInfo> extractVMTemplateInfo(final VirtualCenterIdX vcIdX, final List<InventoryVMNode> inventoryVMTemplateNodes,
         final VmTemplateIdX vmTemplateIdX) {
      List<VmTemplate.VmTemplateInfo> vmTemplateList = new ArrayList<VmTemplate.VmTemplateInfo>();
      for (InventoryVMNode node : inventoryVMTemplateNodes) {
         VmTemplateIdX templateIdX = new VmTemplateIdX(vcIdX, node.getPath());

         // With a filter, only nodes whose built id string matches are kept; if none match, the
         // result is an empty list rather than a fault.
         if (vmTemplateIdX != null && !templateIdX.getId().equals(vmTemplateIdX.getId())) {
            continue;
         }

         VmTemplate.VmTemplateInfo item = new VmTemplate.VmTemplateInfo();
         item.setName(node.getName());
         item.setPath(node.getPath());
         item.setVirtualCenter(vcIdX);
         item.setOperatingSystem(MachineUtil.getVMOSString(node.getGuestId()));
         item.setOperatingSystemDisplayName(node.getGuestFullName());
         // The datacenter is derived from the node's path; when no datacenter path is found, the
         // item's datacenter stays null.
         String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), node.getPath());
         item.setDatacenter(datacenterPath == null ? null : new DatacenterIdX(vcIdX, datacenterPath));
         item.setId(templateIdX);

         // Set hardware version; a negative value is reported as null
         int versionInt = VCUtils.getVmVersionInt(node.getHardwareVersion());
         item.setHardwareVersion(versionInt < 0 ? null : Integer.valueOf(versionInt));
         item.setVGPUType(node.getGRIDvGPUType());

         VirtualHardware hardware = node.getVirtualHardware();
         // Memory and disk size are set only when hardware details are present; otherwise those
         // fields stay unset.
         if (hardware != null) {
            item.setMemoryMB(hardware.getMemoryMB());
            item.setDiskSizeInBytes(VCUtil.getTotalVirtualDiskSizeInBytes(hardware));
         }

         vmTemplateList.add(item);
         // The item is already in the list, but because the list holds the same object, the
         // reasons and refId set below still appear in the result.
         VmTemplate.VmTemplateIncompatibleReasons reasons = new VmTemplate.VmTemplateIncompatibleReasons();
         item.setIncompatibleReasons(reasons);

         // Only the unsupported-guest-OS flag is derived here; any other fields of the reasons
         // object keep their defaults.
         reasons.unsupportedOS = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_DESKTOP_GUEST_OS);
         item.setRefId(node.getMor().getValue());
      }

      return vmTemplateList;
   }
}

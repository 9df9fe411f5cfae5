/*
 * Lists the VM templates known to a virtual center, optionally narrowed to one datacenter or to
 * one template id. The two instance methods check view privileges, then call the static list
 * overloads with the caller's VDI context and turn the result into an array. The static path loads
 * the virtual center record, asks the virtual center for template nodes and converts each one into
 * a VmTemplateInfo in extractVMTemplateInfo. Missing records map to entity-not-found faults and
 * virtual center errors to unexpected faults.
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
import com.vmware.vdi.vcwrapper.util.VCUtil;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmTemplate;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.resources.MachineUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vim25.VirtualHardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VmTemplateManager {
   private static final Logger log = Logger.getLogger(VmTemplateManager.class);
   private final ViewAPIContext apiCtx;

   public VmTemplateManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public VmTemplate.VmTemplateInfo[] list(
         VirtualCenterId vcId) {
      //
      // Check for privilege under any resource.
      //
      PermissionUtil.enforceAtLeastOnePrivilege(
            this.apiCtx,
            Arrays.asList(
                  AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");
      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      // A null datacenter id means a null datacenter path is passed to the virtual center query.
      List<VmTemplate.VmTemplateInfo> retVal =
            list(this.apiCtx.getVDIContext(), vcIdX, null);
      return retVal.toArray(new VmTemplate.VmTemplateInfo[retVal.size()]);
   }

   public VmTemplate.VmTemplateInfo[] listByDatacenter(
         DatacenterId dcId) {
      //
      // Check for privileges under any resource.
      //
      PermissionUtil.enforceAtLeastOnePrivilege(
            this.apiCtx,
            Arrays.asList(
                  AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");
      final DatacenterIdX dcIdX = new DatacenterIdX(dcId);
      // The virtual center is taken from the datacenter id, so the caller supplies only one id.
      final List<VmTemplate.VmTemplateInfo> retVal =
            list(this.apiCtx.getVDIContext(), dcIdX.getVirtualCenterId(), dcIdX);
      return retVal.toArray(new VmTemplate.VmTemplateInfo[retVal.size()]);
   }

   public static List<VmTemplate.VmTemplateInfo> list(
         VDIContext vdiCtx,
         VirtualCenterIdX vcId,
         DatacenterIdX datacenterIdX) {
      // Passing a null template id keeps every returned template in the result.
      return list(vdiCtx, vcId, datacenterIdX, null);
   }

   public static List<VmTemplate.VmTemplateInfo> list(
         VDIContext vdiCtx,
         VirtualCenterIdX vcId,
         DatacenterIdX datacenterIdX,
         VmTemplateIdX vmTemplateIdX) {
      // The given id is wrapped in a new VirtualCenterIdX. Its internal id keys the directory
      // lookup, and the wrapper becomes the virtual center of every returned template and part of
      // each template id.
      VirtualCenterIdX serverEntityId = new VirtualCenterIdX(vcId);
      String vcInternalId = serverEntityId.getInternalId();
      VC vc = null;
      try {
         // A directory error and a missing record both produce the same entity-not-found fault.
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx,vcInternalId);
      } catch (ADAMServerException e) {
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
         // The datacenter path is null when no datacenter is given, and the last argument passes
         // the setting returned by RDSServerManagerUtil.
         List<InventoryVMNode> inventoryVMTemplateNodes =
            virtualCenter.getVMTemplateList(
                  vdiCtx,
                  datacenterIdX == null ? null : datacenterIdX.getInternalId(),
                  vcInternalId,
                  vc,
                  RDSServerManagerUtil.getEnableServerInSingleUserMode());
         List<VmTemplate.VmTemplateInfo> vmTemplateInfoList =
               extractVMTemplateInfo(
                     serverEntityId, inventoryVMTemplateNodes, vmTemplateIdX);
         return vmTemplateInfoList;
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcId, "Requested entity does not exist");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(
               e, "Unexpected exception while fetching VM templates from the virtual center.");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /*
    * NOTE: vmTemplateIdX can be null. If specified, the vm templates will be filtered by this id i.e.
    * we will return only one vm template info object in the list if an id is specified.
    */
   private static List<VmTemplate.VmTemplateInfo> extractVMTemplateInfo(VirtualCenterIdX vcIdX,
           List<InventoryVMNode> inventoryVMTemplateNodes,
           VmTemplateIdX vmTemplateIdX) {
      List<VmTemplate.VmTemplateInfo> vmTemplateList = new ArrayList<>();
      for (InventoryVMNode node : inventoryVMTemplateNodes) {
         VmTemplateIdX templateIdX = new VmTemplateIdX(vcIdX, node.getPath());
         if(vmTemplateIdX == null || templateIdX.getId().equals(vmTemplateIdX.getId())) {
            VmTemplate.VmTemplateInfo item = new VmTemplate.VmTemplateInfo();
            item.setName(node.getName());
            item.setPath(node.getPath());
            item.setVirtualCenter(vcIdX);
            item.setOperatingSystem(MachineUtil.getVMOSString(node.getGuestId()));
            item.setOperatingSystemDisplayName(node.getGuestFullName());
            // The datacenter is derived from the template's path within the virtual center; if no
            // datacenter path is found, the item has no datacenter.
            String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), node.getPath());
            item.setDatacenter( datacenterPath == null ? null : new DatacenterIdX(vcIdX, datacenterPath));
            item.setId(templateIdX);

            // A negative version number leaves the hardware version null instead of reporting a
            // negative value.
            int versionInt = VCUtils.getVmVersionInt(node.getHardwareVersion());
            item.setHardwareVersion(versionInt < 0 ? null : Integer.valueOf(versionInt));
            item.setVGPUType(node.getGRIDvGPUType());
            VirtualHardware hardware = node.getVirtualHardware();
            // Without virtual hardware data, memory and disk size stay unset.
            if (hardware != null) {
               item.setMemoryMB(hardware.getMemoryMB());
               item.setDiskSizeInBytes(VCUtil.getTotalVirtualDiskSizeInBytes(hardware));
            }

            // The item is added before its reasons and refId are set; because the list holds the
            // same object, the later setters still show in the result.
            vmTemplateList.add(item);

            VmTemplate.VmTemplateIncompatibleReasons reasons = new VmTemplate.VmTemplateIncompatibleReasons();
            item.setIncompatibleReasons(reasons);
            // Only the unsupported guest OS reason is mapped to the result.
            reasons.unsupportedOS = node.getIncompatibleReasons().contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_DESKTOP_GUEST_OS);

            item.setRefId(node.getMor().getValue());
         }
      }
      return vmTemplateList;
   }
}

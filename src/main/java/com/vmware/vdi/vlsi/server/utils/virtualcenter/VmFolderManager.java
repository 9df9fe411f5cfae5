/*
 * Builds the VM folder tree of one datacenter in a virtual center and returns it as nested
 * VmFolderInfo objects. The instance method checks view privileges on the datacenter, then hands
 * the caller's VDI context to the static method. The static method looks up the virtual center
 * record, fetches the inventory root from the virtual center and converts it recursively with
 * populateVmFolderInfo. Lookup failures become entity-not-found faults and virtual center errors
 * become unexpected faults.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventoryDatacenterNode;
import com.vmware.vdi.vcwrapper.InventoryFolderNode;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VCFilterUtils;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.entity.VmFolderIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

/**
 * Holds only the caller's API context; VmFolderServer creates a new instance for each call.
 */
public class VmFolderManager {
   private static final Logger log = Logger.getLogger(VmFolderManager.class);
   private final ViewAPIContext apiCtx;

   public VmFolderManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public VmFolder.VmFolderInfo getVmFolderTree(
         DatacenterId datacenterId) {
      //
      // Check for privilege on the datacenter.
      //
      PermissionUtil.enforceAtLeastOnePrivilege(
            apiCtx,
            datacenterId,
            Arrays.asList(
                  AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");
      final DatacenterIdX datacenterIdX = new DatacenterIdX(datacenterId);
      return getVmFolderTree(apiCtx.getVDIContext(), datacenterIdX);
   }

   /**
    * Returns the vm folder tree of the given datacenter, built recursively
    * from the inventory root node. Throws an entity-not-found fault if the
    * virtual center does not exist.
    *
    * @param vdiCtx - the VDI context to use
    * @param datacenterIdX - the id of the datacenter
    * @return the folder info of the root node, with its children
    */
   public static VmFolder.VmFolderInfo getVmFolderTree(
         VDIContext  vdiCtx,
         DatacenterIdX datacenterIdX) {
      // The datacenter's internal id is passed as the datacenter path, and the virtual center id
      // is taken from the datacenter id, so one argument identifies both.
      String datacenterPath = datacenterIdX.getInternalId();
      final VirtualCenterIdX vcIdX = datacenterIdX.getVirtualCenterId();
      String vcInternalId = vcIdX.getInternalId();
      VC vc = null;
      // A directory error and a missing record both end in the same entity-not-found fault for the
      // virtual center id.
      try {
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx,vcInternalId);
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      IVirtualCenter virtualCenter = new VirtualCenter();
      try {
         InventoryNode rootNode = virtualCenter.getVmFolderRoot(vdiCtx,vcInternalId, vc, datacenterPath, "VIEW_COMPOSER", false);
         if(rootNode == null) {
            throw FaultUtil.createUnexpectedFault("Could not get vm folder information from vc");
         }
         // The first child of the root is taken as the VM folder, and its reference is read here,
         // before the filter runs on the tree; its value later replaces the root's own refId.
         InventoryFolderNode vmFolder = (InventoryFolderNode) rootNode.getChildNodes()[0];
         // The filter is applied before conversion, so the returned tree is built from the
         // filtered nodes.
         VCFilterUtils.filterInvisibleNode(rootNode);
         VmFolder.VmFolderInfo info = populateVmFolderInfo(rootNode, vcIdX, datacenterIdX);
         // populateVmFolderInfo set the root's refId from the root's own reference; this
         // overwrites it with the captured VM folder's reference, while the id and path stay those
         // of the root.
         info.setRefId(vmFolder.getMor().getValue());
         return info;
      } catch (ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      } catch (VCServerException e) {
         throw FaultUtil.createUnexpectedFault(
               e, "Unexpected exception while fetching VM folder tree from the virtual center.");
      } catch (VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /**
    * Converts one inventory node and, depth first, every node below it. Each node's id combines
    * the virtual center id with the node's path, and every node in the tree carries the same
    * virtual center and datacenter ids passed in. For example, a root with two folder children
    * yields an info whose children array has two entries in the same order, each built by this
    * same call.
    */
   private static VmFolder.VmFolderInfo populateVmFolderInfo(InventoryNode node, VirtualCenterIdX vcIdX, DatacenterIdX dcIdX) {
      VmFolder.VmFolderInfo info = new VmFolder.VmFolderInfo();
      info.setId(new VmFolderIdX(vcIdX, node.getPath()));
      VmFolder.VmFolderData data = new VmFolder.VmFolderData();
      data.setName(node.getName());
      data.setPath(node.getPath());
      data.setVirtualCenter(vcIdX);
      data.setDatacenter(dcIdX);

      // Only folder nodes fill in the reasons; datacenter and other nodes get a reasons object
      // left at its default values.
      VmFolder.VmFolderIncompatibleReasons reasons = new VmFolder.VmFolderIncompatibleReasons();
      if( node instanceof InventoryFolderNode ) {
         data.setType("FOLDER");
         InventoryFolderNode folderNode = (InventoryFolderNode)node;
         reasons.inUse = folderNode.getIncompatibleReasons().contains(InventoryFolderNode.IncompatibleReason.IN_USE);
         reasons.viewComposerReplicaFolder = folderNode.getIncompatibleReasons().contains(InventoryFolderNode.IncompatibleReason.REPLICA_FOLDER);
      } else if ( node instanceof InventoryDatacenterNode ) {
         data.setType("DATACENTER");
      } else {
         data.setType("OTHER");
      }
      data.setIncompatibleReasons(reasons);
      info.setFolderData(data);

      InventoryNode[] children = node.getChildNodes();
      // A null child array leaves children unset, while an empty array gives an empty children
      // array.
      if (children != null) {
         VmFolder.VmFolderInfo[] childrenInfo = new VmFolder.VmFolderInfo[children.length];
         int index = 0;
         for (InventoryNode child: children) {
            VmFolder.VmFolderInfo childInfo =  populateVmFolderInfo(child, vcIdX, dcIdX);
            childrenInfo[index++] =  childInfo;
         }
         info.setChildren(childrenInfo);
      }
      info.setRefId(node.getMor().getValue());
      return info;
   }
}

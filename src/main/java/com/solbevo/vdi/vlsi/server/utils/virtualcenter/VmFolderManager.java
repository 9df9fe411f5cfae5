/*
 * Builds a tree describing the VM folders of one datacenter in a virtual center. The instance
 * method checks the caller's privileges and then hands off to the static method. The static method
 * looks up the VC record through AdamVCManager and asks a VirtualCenter wrapper for the inventory
 * root under the datacenter path. It then prunes invisible nodes and converts what is left,
 * recursively, into VmFolderInfo objects. Directory lookup failures surface as entity-not-found
 * faults on the VC id, and virtual center errors surface as unexpected faults.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.InventoryDatacenterNode;
import com.solbevo.vdi.vcwrapper.InventoryFolderNode;
import com.solbevo.vdi.vcwrapper.InventoryNode;
import com.solbevo.vdi.vcwrapper.VCFilterUtils;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.VmFolder;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DatacenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VmFolderIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

/**
 * Implementation of {@link VmFolder}
 */
public class VmFolderManager {
   private static final Logger                 log = Logger.getLogger(VmFolderManager.class);

   /**
    * Caller context, used both for the privilege check and as the source of the VDI context passed
    * to the static method.
    */
   private final          ViewAPIContext       apiCtx;

   public VmFolderManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public VmFolder.VmFolderInfo getVmFolderTree(final DatacenterId datacenterId) {
      {
         // The check is scoped to the requested datacenter and passes with either view privilege;
         // it runs before the id is wrapped or any virtual center is contacted.
         PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx,
               datacenterId,
               Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
               "Insufficient permission to perform operation");
      }
      DatacenterIdX datacenterIdX = new DatacenterIdX(datacenterId);
      return getVmFolderTree(this.apiCtx.getVDIContext(), datacenterIdX);
   }

   /**
    * Static so callers holding only a VDI context can use it. The datacenter's internal id doubles
    * as the datacenter path, and the VC id is taken from the datacenter id rather than passed
    * separately.
    */
   public static VmFolder.VmFolderInfo getVmFolderTree(final VDIContext vdiCtx, final DatacenterIdX datacenterIdX) {
      String datacenterPath = datacenterIdX.getInternalId();
      VirtualCenterIdX vcIdX = datacenterIdX.getVirtualCenterId();
      String vcInternalId = vcIdX.getInternalId();
      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      } catch(ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      // A new wrapper is created per call; nothing is cached between requests.
      IVirtualCenter virtualCenter = new VirtualCenter();
      try {
         InventoryNode rootNode = virtualCenter.getVmFolderRoot(vdiCtx, vcInternalId, vc, datacenterPath,
               "VIEW_COMPOSER", false);
         if (rootNode == null) {
            throw FaultUtil.createUnexpectedFault("Could not get vm folder information from vc");
         }

         // Assumes the root has at least one child and that the first is a folder node; it is read
         // before filtering, so its reference comes from the unfiltered tree.
         InventoryFolderNode vmFolder = (InventoryFolderNode) rootNode.getChildNodes()[0];

         // Create a Vm folder info tree corresponding to this tree.
         VCFilterUtils.filterInvisibleNode(rootNode);
         // populateVmFolderInfo sets the root info's refId to the root node's own reference; the
         // next statement replaces it with the VM folder's reference.
         VmFolder.VmFolderInfo info = populateVmFolderInfo(rootNode, vcIdX, datacenterIdX);

         // The returned root carries the reference of the datacenter's VM folder
         info.setRefId(vmFolder.getMor().getValue());
         return info;

      } catch(ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      } catch(VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM folder tree from the virtual center.");
      } catch(VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }

   }

   /**
    * Converts one node and, recursively, all its descendants, so recursion depth equals tree
    * depth. Every node in the result gets an id built from the VC id and its own path, and all of
    * them share the same VC and datacenter ids.
    */
   private static VmFolder.VmFolderInfo populateVmFolderInfo(final InventoryNode node, final VirtualCenterIdX vcIdX, final DatacenterIdX dcIdX) {
      VmFolder.VmFolderInfo info = new VmFolder.VmFolderInfo();
      VmFolderIdX folderId = new VmFolderIdX(vcIdX, node.getPath());
      info.setId(folderId);

      VmFolder.VmFolderData data = new VmFolder.VmFolderData();
      data.setName(node.getName());
      data.setPath(node.getPath());
      data.setVirtualCenter(vcIdX);
      data.setDatacenter(dcIdX);

      // A reasons object is attached to every node; for non-folder nodes both flags keep their
      // default values.
      VmFolder.VmFolderIncompatibleReasons reasons = new VmFolder.VmFolderIncompatibleReasons();
      // The type is chosen by runtime class: folder nodes get "FOLDER" plus the in-use and
      // replica-folder flags, datacenter nodes get "DATACENTER", and anything else gets "OTHER".
      if (node instanceof InventoryFolderNode) {
         data.setType("FOLDER");
         InventoryFolderNode n = (InventoryFolderNode) node;
         reasons.inUse = n.getIncompatibleReasons().contains(InventoryFolderNode.IncompatibleReason.IN_USE);
         reasons.viewComposerReplicaFolder = n.getIncompatibleReasons().contains(InventoryFolderNode.IncompatibleReason.REPLICA_FOLDER);
      } else if (node instanceof InventoryDatacenterNode) {
         data.setType("DATACENTER");
      } else {
         data.setType("OTHER");
      }

      data.setIncompatibleReasons(reasons);

      info.setFolderData(data);

      InventoryNode[] children = node.getChildNodes();
      // A null child array leaves children unset, while an empty array yields an empty children
      // array. Child order is preserved.
      if (children != null) {
         VmFolder.VmFolderInfo[] childrenInfo = new VmFolder.VmFolderInfo[children.length];
         int index = 0;
         for (InventoryNode child : children) {
             VmFolder.VmFolderInfo childInfo = populateVmFolderInfo(child, vcIdX, dcIdX);
             childrenInfo[index++] = childInfo;
         }
         info.setChildren(childrenInfo);
      }

      info.setRefId(node.getMor().getValue());
      return info;
   }

}

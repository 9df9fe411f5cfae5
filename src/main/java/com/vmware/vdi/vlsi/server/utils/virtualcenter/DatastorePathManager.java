/*
 * Lists and validates folder paths inside a datastore on a virtual center. Both operations fetch
 * the datastore's folder tree from the VC through the IVirtualCenter created with the manager.
 * They then flatten the tree with the recursive addDSPaths into a set of full paths, dropping leaf
 * entries that look like replicas, disposable disks or vmdk files. list checks privileges, the
 * datastore argument and the per-VC cache before turning each path into a DatastorePathInfo.
 * validate throws an entity-not-found fault when the requested path is not in the set. Because
 * paths are gathered in a HashSet, duplicates collapse and the order of the result is not fixed.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.vcwrapper.IDatastoreFolderContainer;
import com.vmware.vdi.vcwrapper.InventoryDatastoreNode;
import com.vmware.vdi.vcwrapper.VcCachingManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.DatastorePathIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DatastorePathManager {
   private final ViewAPIContext apiCtx;
   private final IVirtualCenter virtualCenter;

   public DatastorePathManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      this.virtualCenter = new VirtualCenter();
   }

   /**
    * Validates a given datastorePath. A valid datastorePathId is one which exists on the actual
    * virtual center.
    *
    * @param datastorePathId the datastore path id
    */
   public void validate(DatastorePathId datastorePathId) {
      // The path id carries the VC, the datastore moid and the path itself; the VC part selects
      // the ADAM VC record used for the query.
      DatastorePathIdX datastorePathIdX = new DatastorePathIdX(datastorePathId);
      VirtualCenterIdX vcIdX = datastorePathIdX.getVirtualCenterId();
      VC vc = VirtualCenterUtil.getAdamVC(this.apiCtx.getVDIContext(), vcIdX);
      InventoryDatastoreNode root;
      try {
         root = this.virtualCenter
            .getDatastorePaths(vc, datastorePathIdX.getDatastoreMoid());
      } catch (VCObjectNotFoundException e) {
         // A datastore that the VC does not know is reported as the requested path not existing;
         // every other failure becomes an unexpected fault.
         throw FaultUtil.createEntityNotFound(datastorePathId,
            "Requested entity does not exist");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
            "Could not validate datastore path against VC.");
      }
      Set<String> nodeInfo = new HashSet<String>();
      // Passing false keeps the root eligible, so the datastore's top folder can validate even on
      // VSAN or VVOL datastores, where list leaves it out.
      addDSPaths(nodeInfo, root, false);
      // The id's internal path is matched exactly against the collected full paths, so case and
      // separators must agree.
      if (!nodeInfo.contains(datastorePathIdX.getInternalId())) {
         throw FaultUtil.createEntityNotFound(datastorePathId,
            "Requested entity does not exist");
      }
      return;
   }

   /**
    * Returns the list of all the datastore paths on the specified datastore
    *
    * @param vcId the vcId
    * @param datastoreId the datastore id
    */
   public DatastorePath.DatastorePathInfo[] list(VirtualCenterId vcId,
         DatastoreId datastoreId) {
      // Holding either of the two view privileges is enough.
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx,
            Arrays.asList(new AdminPrivilege[]{AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW}),
            "Insufficient permission to perform operation");

      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);

      if (datastoreId == null) {
         // A null datastore is rejected as an invalid argument before any cache or VC lookup.
         throw FaultUtil.createInvalidArgument("datastore",
            "Datastore must be specified");
      }
      final DatastoreIdX datastoreIdX = new DatastoreIdX(datastoreId);
      List<DatastorePath.DatastorePathInfo> allDatastorePathList = new ArrayList<DatastorePath.DatastorePathInfo>();
      // The datastore id names its own VC, and that VC must equal the requested one, so a
      // datastore from another VC cannot be listed under this VC.
      if (!vcIdX.equals(datastoreIdX.getVirtualCenterId())) {
         throw FaultUtil.createInvalidRequest("Datastore does not belong to the VC");
      }

      VcCachingManager vcCacheManager = VcCachingManager
            .getInstance(vcIdX.getInternalId());
      // The per-VC cache is looked up by the datastore id's internal id, and a null result is
      // reported as entity not found before the VC is queried.
      CachedDatastore cachedDS = vcCacheManager
            .getDatastoreByPath(datastoreIdX.getInternalId());
      if (cachedDS == null) {
         throw FaultUtil.createEntityNotFound(datastoreIdX,
            "Requested entity does not exist");
      }
      allDatastorePathList = getDatastorePaths(vcIdX, cachedDS);

      return allDatastorePathList.toArray(new DatastorePath.DatastorePathInfo[allDatastorePathList
            .size()]);
   }

   private List<DatastorePath.DatastorePathInfo> getDatastorePaths(VirtualCenterIdX vcIdX, CachedDatastore datastore) {
      List<DatastorePath.DatastorePathInfo> datastorePathInfos = new ArrayList<DatastorePath.DatastorePathInfo>();
      VC vc = VirtualCenterUtil.getAdamVC(this.apiCtx.getVDIContext(), vcIdX);
      InventoryDatastoreNode root;
      try {
         // Unlike validate, any failure here, including a datastore missing on the VC, becomes an
         // unexpected fault.
         root = this.virtualCenter
            .getDatastorePaths(vc, datastore.getMoid());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
            "Could not get datastore paths from VC");
      }
      Set<String> nodeInfo = new HashSet<String>();
      // For VSAN and VVOL datastores, whose summary type is compared case-insensitively, the root
      // is marked invalid so its own path is left out while its children are still walked.
      addDSPaths(nodeInfo, root, "VSAN".equalsIgnoreCase(
         datastore.getSummaryType()) || "VVOL".equalsIgnoreCase(datastore.getSummaryType()));
      for (String pathInDatastore : nodeInfo) {
         DatastorePath.DatastorePathInfo datastorePathInfo = new DatastorePath.DatastorePathInfo();
         datastorePathInfo.path = pathInDatastore;
         datastorePathInfo.id = new DatastorePathIdX(vcIdX, datastore.getMoid(),
            pathInDatastore);
         // The ref id is built from the VC's object GUID, the datastore moid and the path.
         datastorePathInfo.setRefId(Util.generateUUIDString(vc.getObjectGUID(), datastore.getMoid(),
               pathInDatastore));
         datastorePathInfos.add(datastorePathInfo);
      }
      return datastorePathInfos;
   }

   /**
    * Recursively collects the usable folder paths below the given folder, skipping replica,
    * disposable and vmdk entries. The root itself is skipped when isInvalidRoot is set.
    */
   private static void addDSPaths(Set<String> datastorePaths,
         IDatastoreFolderContainer nodeFolder, boolean isInvalidRoot) {
      // Only the top call can skip its node, because each recursive call passes false.
      boolean compatible = !isInvalidRoot;
      if ((nodeFolder.getChildFolders() == null)
            || (nodeFolder.getChildFolders().length == 0)) {
         // A null child array and an empty one both count as a leaf. For example, a leaf
         // "vm1/vm1.vmdk" ends in "vmdk" and is dropped, while an empty folder "vm1/logs" is kept.
         if (nodeFolder.getFolderName().startsWith("replica-")) {
            compatible = false;
         } else if (nodeFolder.getFullPath().endsWith("-internal.vmdk")) {
            compatible = false;
         } else if (nodeFolder.getFullPath().contains("-vdm-disposable-")) {
            compatible = false;
         } else if (nodeFolder.getFullPath().endsWith("vmdk")) {
            compatible = false;
         }

         //If the node is not disqualified, add it to the datastore path list
         if (compatible) {
            datastorePaths.add(nodeFolder.getFullPath());
         }
      } else {
         //If the node is not disqualified, add it to the datastore path list
         if (compatible) {
            // Folders with children skip the name filters, so a folder named "replica-x" that has
            // subfolders is still added and walked.
            datastorePaths.add(nodeFolder.getFullPath());
         }

         for (IDatastoreFolderContainer childNodeFolder : nodeFolder.getChildFolders()) {
            addDSPaths(datastorePaths, childNodeFolder, false);
         }
      }
   }
}

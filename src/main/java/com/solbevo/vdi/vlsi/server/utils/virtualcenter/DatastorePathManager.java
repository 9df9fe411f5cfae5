package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.vcwrapper.IDatastoreFolderContainer;
import com.solbevo.vdi.vcwrapper.InventoryDatastoreNode;
import com.solbevo.vdi.vcwrapper.VcCachingManager;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.DatastorePath;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DatastoreIdX;
import com.solbevo.vdi.vlsi.server.entity.DatastorePathIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *         Manager class for Datastore paths
 */
public class DatastorePathManager {
   private final ViewAPIContext apiCtx;
   private final IVirtualCenter virtualCenter;

   public DatastorePathManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      this.virtualCenter = new VirtualCenter();
   }

   /**
    * This does not check privileges. It passes false for the root flag, so a VSAN or VVOL root
    * path still counts as valid here, unlike in list.
    */
   public void validate(final DatastorePathId datastorePathId) {
      final DatastorePathIdX datastorePathIdX = new DatastorePathIdX(datastorePathId);
      final VirtualCenterIdX vcIdX = datastorePathIdX.getVirtualCenterId();
      final VC vc = VirtualCenterUtil.getAdamVC(apiCtx.getVDIContext(), vcIdX);
      InventoryDatastoreNode root;

      try {
         // Only VCObjectNotFoundException becomes entity-not-found. Any other failure becomes an
         // unexpected fault.
         root = this.virtualCenter.getDatastorePaths(vc, datastorePathIdX.getDatastoreMoid());
      } catch (final VCObjectNotFoundException e) {
         throw FaultUtil.createEntityNotFound(datastorePathId, "Requested entity does not exist");
      } catch (final Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not validate datastore path against VC.");
      }

      final Set<String> nodeInfo = new HashSet<String>();
      addDSPaths(nodeInfo, root, false);

      // The internal id must exactly match one of the full path strings collected by addDSPaths.
      if (!nodeInfo.contains(datastorePathIdX.getInternalId())) {
         throw FaultUtil.createEntityNotFound(datastorePathId, "Requested entity does not exist");
      }
   }

   /**
    * @param vcId
    *           VirtualCenterId
    * @param datastoreId
    *           DatastoreId
    * @return listOfPaths
    *         DatastorePathInfo[] - list of storage paths
    */
   public DatastorePath.DatastorePathInfo[] list(final VirtualCenterId vcId, final DatastoreId datastoreId) {
      // Enforce permissions
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx,
         Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
         "Insufficient permission to perform operation");

      final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);

      // Null to be tested before calling the constructor with parameter
      if (datastoreId == null) {
         throw FaultUtil.createInvalidArgument("datastore", "Datastore must be specified");
      }

      final DatastoreIdX datastoreIdX = new DatastoreIdX(datastoreId);

      List<DatastorePath.DatastorePathInfo> allDatastorePathList = new ArrayList<DatastorePath.DatastorePathInfo>();

      // confirm if the given Datastore belongs to the VC provided
      if (!vcIdX.equals(datastoreIdX.getVirtualCenterId())) {
         throw FaultUtil.createInvalidRequest("Datastore does not belong to the VC");
      }

      final VcCachingManager vcCacheManager = VcCachingManager.getInstance(vcIdX.getInternalId());
      final CachedDatastore cachedDS = vcCacheManager.getDatastoreByPath(datastoreIdX.getInternalId());

      // A null from the cache means this virtual center's cache does not know the datastore.
      if (cachedDS == null) {
         throw FaultUtil.createEntityNotFound(datastoreIdX, "Requested entity does not exist");
      }

      allDatastorePathList = getDatastorePaths(vcIdX, cachedDS);

      return allDatastorePathList.toArray(new DatastorePath.DatastorePathInfo[allDatastorePathList.size()]);
   }

   /**
    * Method to get List of DatastorePathInfo
    *
    * @param vcIdX
    *           VirtualCenterIdX
    * @param datastore
    *           CachedDatastore
    * @return List of DatastorePathInfo : list of datastore path
    */
   private List<DatastorePath.DatastorePathInfo> getDatastorePaths(final VirtualCenterIdX vcIdX,
      final CachedDatastore datastore) {

      final List<DatastorePath.DatastorePathInfo> datastorePathInfos = new ArrayList<DatastorePath.DatastorePathInfo>();
      final VC vc = VirtualCenterUtil.getAdamVC(this.apiCtx.getVDIContext(), vcIdX);
      InventoryDatastoreNode root;

      try {
         root = this.virtualCenter.getDatastorePaths(vc, datastore.getMoid());
      } catch (final Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Could not get datastore paths from VC");
      }

      final Set<String> nodeInfo = new HashSet<String>();
      // For VSAN and VVOL datastores, the root folder itself is left out, but its subfolders are
      // still walked and added.
      addDSPaths(nodeInfo, root,
         "VSAN".equalsIgnoreCase(datastore.getSummaryType()) || "VVOL".equalsIgnoreCase(datastore.getSummaryType()));

      // Build the list of path infos
      for (final String pathInDatastore : nodeInfo) {
         final DatastorePath.DatastorePathInfo datastorePathInfo = new DatastorePath.DatastorePathInfo();
         datastorePathInfo.path = pathInDatastore;
         datastorePathInfo.id =
            new DatastorePathIdX(vcIdX, datastore.getMoid(), pathInDatastore);
         // The refId depends only on the virtual center GUID, datastore moid and path, so the same
         // path on the same datastore always gets the same refId.
         datastorePathInfo.setRefId(
            Util.generateUUIDString(vc.getObjectGUID(), datastore.getMoid(), pathInDatastore));

         datastorePathInfos.add(datastorePathInfo);
      }

      return datastorePathInfos;
   }

   /**
    *
    * @param datastorePaths
    *           Set of datastore paths
    * @param nodeFolder
    *           IDatastoreFolderContainer
    * @param isInvalidRoot
    *           boolean to find if the root folder is invalid such as VSAN/VVOL root
    */
   private static void addDSPaths(final Set<String> datastorePaths, final IDatastoreFolderContainer nodeFolder,
      final boolean isInvalidRoot) {
      // The root flag affects only the node passed in. Recursive calls pass false, so only the
      // top-level folder can ever be skipped.
      final boolean isCompatibleFlag = !isInvalidRoot;

      // A null child array and an empty one both mark a leaf. A folder with children is always
      // added when compatible, whatever its name.
      if ((nodeFolder.getChildFolders() != null) && (nodeFolder.getChildFolders().length != 0)) {

         if (isCompatibleFlag) {
            datastorePaths.add(nodeFolder.getFullPath());
         }

         for (final IDatastoreFolderContainer childNodeFolder : nodeFolder.getChildFolders()) {
            addDSPaths(datastorePaths, childNodeFolder, false);
         }

      } else {
         // A leaf is skipped if any of these tests matches. For example, a leaf named replica-x is
         // skipped, and so is any leaf path ending in vmdk. Only the remaining leaves are added,
         // and only when compatible.
         if (nodeFolder.getFolderName().startsWith("replica-")) {
            // Filter replica folders so we don't scan them explicitly.
         } else if (nodeFolder.getFullPath().endsWith("-internal.vmdk")) {
            // This is a linked clone's replica, no need to scan this folder
         } else if (nodeFolder.getFullPath().contains("-vdm-disposable-")) {
            // This is a linked clone's disposable disk, since its a self contained file, we do not include this in
            // desktop paths
         } else if (nodeFolder.getFullPath().endsWith("vmdk")) {
            // This is directly a vmdk file and not within a desktop, we do not include this in desktop paths
         } else if (isCompatibleFlag) {
            datastorePaths.add(nodeFolder.getFullPath());
         }
      }
   }
}

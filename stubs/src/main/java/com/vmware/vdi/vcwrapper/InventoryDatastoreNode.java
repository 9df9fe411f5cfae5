// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** A datastore. */
public class InventoryDatastoreNode extends InventoryNode implements IDatastoreFolderContainer {

   public enum IncompatibleReason {
      ESX51_TOO_MANY_HOSTS32, ESX65_TOO_MANY_HOSTS64, NOT_ACCESSIBLE_TO_HOSTS, NOT_NATIVE_SNAPSHOT_COMPATIBLE,
      NO_ESX51_TOO_MANY_HOSTS8, NO_VMFS5_TOO_MANY_HOSTS8, VMFS5_TOO_MANY_HOSTS32, VMFS6_TOO_MANY_HOSTS64;
   }

   private final Set<IncompatibleReason> incompatibleReasons = EnumSet.noneOf(IncompatibleReason.class);
   private long capacity;
   private long freeSpace;
   private String fileType;
   private String vmfsMajorVersion;
   private String vmfsSSDType;
   private boolean multiHostAccess;
   private final List<IDatastoreFolderContainer> childFolders = new ArrayList<>();

   public InventoryDatastoreNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public Set<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }

   public long getCapacity() {
      return capacity;
   }

   public long getFreeSpace() {
      return freeSpace;
   }

   public String getFileType() {
      return fileType;
   }

   public String getVmfsMajorVersion() {
      return vmfsMajorVersion;
   }

   public String getVmfsSSDType() {
      return vmfsSSDType;
   }

   public boolean isMultiHostAccess() {
      return multiHostAccess;
   }

   public IDatastoreFolderContainer[] getChildFolders() {
      return childFolders.toArray(new IDatastoreFolderContainer[0]);
   }

   public String getFolderName() {
      return getName();
   }

   /** The datastore's url, as the VC server names its volume: ds:///vmfs/volumes/<id>/. */
   public String getUrl() {
      return "ds:///vmfs/volumes/" + getId() + "/";
   }

   /** The datastore's root in the datastore browser, e.g. [ds1]. */
   public String getFullPath() {
      return "[" + getName() + "]";
   }

   void setSpace(String fileType, long capacity, long freeSpace, boolean multiHostAccess) {
      this.fileType = fileType;
      this.capacity = capacity;
      this.freeSpace = freeSpace;
      this.multiHostAccess = multiHostAccess;
      this.vmfsSSDType = "vsan".equalsIgnoreCase(fileType) ? "SSD" : "NON_SSD";
      this.vmfsMajorVersion = "VMFS".equalsIgnoreCase(fileType) ? "6" : null;
   }

   void addChildFolder(IDatastoreFolderContainer folder) {
      childFolders.add(folder);
   }
}

// Stand-in for the VC server's inventory (the VC server is a host that is not rebuilt): written from the wrapper's callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vim25.Description;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-memory inventory of one stand-in VC server, found by the server's name: a tree of
 * datacenters with their host folder (clusters and standalone hosts with their hosts and resource
 * pools), VM folder (folders, VMs and templates), datastores and networks, plus the VMs' snapshots
 * and network cards and the server's customization specifications. Paths are the VC server's
 * inventory paths, e.g. /dc/host/cluster, /dc/vm/folder/vm. The reads of VirtualCenter and
 * InventoryManager walk it; a test or a caller that plays the VC administrator adds to it.
 */
public class VcInventory {
   private static final Map<String, VcInventory> SERVERS = new ConcurrentHashMap<>();
   private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

   final InventoryFolderNode root = new InventoryFolderNode(mor("Folder", "group-d1"), "Datacenters", "");
   private final Map<String, InventoryNode> byPath = new ConcurrentHashMap<>();
   private final Map<String, InventoryNode> byMoid = new ConcurrentHashMap<>();
   final Map<InventoryNode, List<String>> mounts = new ConcurrentHashMap<>();
   final Map<InventoryNode, List<InventorySnapshotNode>> snapshots = new ConcurrentHashMap<>();
   final Map<InventoryNode, List<VirtualEthernetCard>> nics = new ConcurrentHashMap<>();
   final Map<InventoryNode, Boolean> templates = new ConcurrentHashMap<>();
   final List<InventoryCustomizationSpec> customizationSpecs = new ArrayList<>();

   /**
    * The inventory of the server with this name (compared without case). A new server holds a
    * datacenter "Datacenter" with a cluster "Cluster" (host "esx-01", pool "Resources"), a VM folder
    * "Gold", a datastore "datastore1" and a network "VM Network", a parent VM "parent-vm" with a
    * snapshot "base" and a template "template-vm".
    */
   public static VcInventory of(String serverName) {
      return SERVERS.computeIfAbsent(serverName.toLowerCase(), name -> new VcInventory().withDefaults());
   }

   private VcInventory withDefaults() {
      try {
         addDatacenter("Datacenter");
         addCluster("/Datacenter/host", "Cluster", true, "esx-01");
         addVmFolder("/Datacenter/vm", "Gold");
         addDatastore("/Datacenter", "datastore1", "VMFS", 1L << 40, 1L << 39, "/Datacenter/host/Cluster");
         addNetwork("/Datacenter", "VM Network", "/Datacenter/host/Cluster");
         addVm("/Datacenter/vm/Gold", "parent-vm", "windows9_64Guest", false, "datastore1", "VM Network");
         addSnapshot("/Datacenter/vm/Gold/parent-vm", "base", "parent image");
         addVm("/Datacenter/vm/Gold", "template-vm", "windows9_64Guest", true, "datastore1", "VM Network");
      } catch (VCObjectNotFoundException e) {
         throw new IllegalStateException(e);
      }
      return this;
   }

   /** A datacenter with its host, vm, datastore and network folders. */
   public synchronized InventoryDatacenterNode addDatacenter(String name) {
      InventoryDatacenterNode dc = put(root, new InventoryDatacenterNode(mor("Datacenter", "datacenter"), name,
            "/" + name));
      for (String folder : new String[] { "host", "vm", "datastore", "network" }) {
         put(dc, new InventoryFolderNode(mor("Folder", "group"), folder, dc.getPath() + "/" + folder));
      }
      return dc;
   }

   /** A cluster (or, when cluster is false, a standalone host) in the folder, with its hosts and root pool. */
   public synchronized InventoryClusterNode addCluster(String folderPath, String name, boolean cluster,
         String... hostNames) throws VCObjectNotFoundException {
      InventoryClusterNode node = new InventoryClusterNode(
            mor(cluster ? "ClusterComputeResource" : "ComputeResource", "domain-c"), name, folderPath + "/" + name);
      node.setClusterNode(cluster);
      put(find(folderPath), node);
      for (String host : hostNames) {
         put(node, new InventoryHostNode(mor("HostSystem", "host"), host, node.getPath() + "/" + host))
               .setHostVersion("7.0.3");
      }
      put(node, new InventoryResourcePoolNode(mor("ResourcePool", "resgroup"), "Resources",
            node.getPath() + "/Resources"));
      return node;
   }

   /** A resource pool under a pool, e.g. under /dc/host/cluster/Resources. */
   public synchronized InventoryResourcePoolNode addResourcePool(String parentPath, String name)
         throws VCObjectNotFoundException {
      return put(find(parentPath), new InventoryResourcePoolNode(mor("ResourcePool", "resgroup"), name,
            parentPath + "/" + name));
   }

   /** A VM folder under a folder, e.g. under /dc/vm. */
   public synchronized InventoryFolderNode addVmFolder(String parentPath, String name)
         throws VCObjectNotFoundException {
      return put(find(parentPath), new InventoryFolderNode(mor("Folder", "group-v"), name, parentPath + "/" + name));
   }

   /**
    * A datastore of the datacenter ("VMFS", "NFS" or "vsan"), mounted on the hosts or clusters: its
    * path there is the host's or cluster's path plus its name.
    */
   public synchronized InventoryDatastoreNode addDatastore(String datacenterPath, String name, String fileType,
         long capacity, long freeSpace, String... hostOrClusterPaths) throws VCObjectNotFoundException {
      InventoryDatastoreNode ds = put(find(datacenterPath + "/datastore"), new InventoryDatastoreNode(
            mor("Datastore", "datastore"), name, datacenterPath + "/datastore/" + name));
      ds.setSpace(fileType, capacity, freeSpace, hostOrClusterPaths.length > 1);
      for (String path : hostOrClusterPaths) {
         // as the VC server's tree shows it under each host or cluster that mounts it
         InventoryDatastoreNode mounted = put(find(path), new InventoryDatastoreNode(ds.getMor(), name,
               path + "/" + name));
         mounted.setSpace(fileType, capacity, freeSpace, hostOrClusterPaths.length > 1);
      }
      return ds;
   }

   /** A standard network of the datacenter, on the hosts or clusters. */
   public synchronized InventoryNetworkNode addNetwork(String datacenterPath, String name,
         String... hostOrClusterPaths) throws VCObjectNotFoundException {
      InventoryNetworkNode net = put(find(datacenterPath + "/network"), new InventoryNetworkNode(
            mor("Network", "network"), name, datacenterPath + "/network/" + name));
      net.setUnescapedName(name);
      NetworkSummary summary = new NetworkSummary();
      summary.setNetwork(net.getMor());
      net.setSummary(summary);
      mounts.put(net, List.of(hostOrClusterPaths));
      return net;
   }

   /** A VM (or template) in the folder with a network card on each network name, its files on the datastore. */
   public synchronized InventoryVMNode addVm(String folderPath, String name, String guestId, boolean template,
         String datastoreName, String... networks) throws VCObjectNotFoundException {
      InventoryVMNode vm = put(find(folderPath), new InventoryVMNode(mor("VirtualMachine", "vm"), name,
            folderPath + "/" + name));
      vm.setGuest(guestId, guestId, networks.length);
      templates.put(vm, template);
      snapshots.put(vm, new ArrayList<>());
      String dc = folderPath.substring(0, folderPath.indexOf('/', 1));
      List<VirtualEthernetCard> cards = new ArrayList<>();
      for (String network : networks) {
         VirtualEthernetCard card = new VirtualEthernetCard();
         int id = NEXT_ID.getAndIncrement();
         card.setMacAddress(String.format("00:50:56:00:%02x:%02x", id / 256 % 256, id % 256));
         Description description = new Description();
         description.setLabel("Network adapter " + (cards.size() + 1));
         card.setDeviceInfo(description);
         VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
         backing.setNetwork(find(dc + "/network/" + network).getMor());
         card.setBacking(backing);
         cards.add(card);
      }
      nics.put(vm, cards);
      for (InventoryNode node : find(dc + "/datastore")
            .getChildNodes()) {
         if (node.getName().equals(datastoreName)) {
            DatastoreFolder folder = new DatastoreFolder(name, "[" + datastoreName + "] " + name);
            folder.children.add(new DatastoreFolder(name + ".vmdk", folder.path + "/" + name + ".vmdk"));
            ((InventoryDatastoreNode) node).addChildFolder(folder);
         }
      }
      return vm;
   }

   /** A snapshot of the VM, after the VM's last one: its path is the names of the chain, e.g. /s1/s2. */
   public synchronized InventorySnapshotNode addSnapshot(String vmPath, String name, String description)
         throws VCObjectNotFoundException {
      InventoryNode vm = find(vmPath);
      List<InventorySnapshotNode> chain = snapshots.get(vm);
      String path = (chain.isEmpty() ? "" : chain.get(chain.size() - 1).getPath()) + "/" + name;
      int id = NEXT_ID.getAndIncrement();
      InventorySnapshotNode snapshot = new InventorySnapshotNode(mor("VirtualMachineSnapshot", "snapshot"), name,
            path);
      snapshot.setSnapshot(id, description, new Date());
      chain.add(snapshot);
      byMoid.put(snapshot.getId(), snapshot);
      return snapshot;
   }

   public synchronized void addCustomizationSpec(String name, String description, String guestOS) {
      customizationSpecs.add(new InventoryCustomizationSpec(name, description, guestOS));
   }

   /** Removes the object at the path with the objects under it; nothing when there is none. */
   public synchronized void remove(String path) {
      InventoryNode node = byPath.get(path);
      InventoryNode parent = path == null || path.lastIndexOf('/') < 0 ? null
            : path.lastIndexOf('/') == 0 ? root : byPath.get(path.substring(0, path.lastIndexOf('/')));
      if (node != null) {
         for (InventoryNode child : node.getChildNodes()) {
            remove(child.getPath());
         }
         if (parent != null) {
            parent.removeChild(node);
         }
         byPath.remove(path);
         byMoid.remove(node.getId(), node);
      }
   }

   /** The object at the inventory path. */
   public InventoryNode find(String path) throws VCObjectNotFoundException {
      InventoryNode node = path == null ? null : byPath.get(path);
      if (node == null) {
         throw new VCObjectNotFoundException("No inventory object at " + path, path);
      }
      return node;
   }

   /** The object with the managed object id. */
   public InventoryNode findById(String moid) throws VCObjectNotFoundException {
      InventoryNode node = moid == null ? null : byMoid.get(moid);
      if (node == null) {
         throw new VCObjectNotFoundException("No inventory object " + moid, moid);
      }
      return node;
   }

   /** The objects of the managed object type under the path (all of the server for null). */
   public List<InventoryNode> collect(String path, String type) throws VCObjectNotFoundException {
      List<InventoryNode> nodes = new ArrayList<>();
      InventoryNode.collectInventory(nodes, path == null ? root : find(path), type);
      return nodes;
   }

   /** The datastores or networks (by type) on the host or cluster at the path, in their order. */
   List<InventoryNode> mountedOn(String hostOrClusterPath, String type) throws VCObjectNotFoundException {
      List<InventoryNode> result = new ArrayList<>();
      for (InventoryNode node : find(hostOrClusterPath).getChildNodes()) {
         if (type.equals(node.getMor().getType())) {
            result.add(node);
         }
      }
      for (InventoryNode node : collect(null, type)) {
         if (mounts.getOrDefault(node, List.of()).contains(hostOrClusterPath)) {
            result.add(node);
         }
      }
      return result;
   }

   private <T extends InventoryNode> T put(InventoryNode parent, T child) {
      if (byPath.containsKey(child.getPath())) {
         throw new IllegalArgumentException("The inventory already holds " + child.getPath());
      }
      parent.addChild(child);
      byPath.put(child.getPath(), child);
      byMoid.putIfAbsent(child.getId(), child);
      return child;
   }

   private static ManagedObjectReference mor(String type, String prefix) {
      ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(type);
      mor.setValue(prefix.equals("group-d1") ? prefix : prefix + "-" + NEXT_ID.getAndIncrement());
      return mor;
   }

   /** A folder or file of a datastore. */
   private static class DatastoreFolder implements IDatastoreFolderContainer {
      private final String name;
      private final String path;
      private final List<IDatastoreFolderContainer> children = new ArrayList<>();

      DatastoreFolder(String name, String path) {
         this.name = name;
         this.path = path;
      }

      public IDatastoreFolderContainer[] getChildFolders() {
         return children.toArray(new IDatastoreFolderContainer[0]);
      }

      public String getFolderName() {
         return name;
      }

      public String getFullPath() {
         return path;
      }
   }
}

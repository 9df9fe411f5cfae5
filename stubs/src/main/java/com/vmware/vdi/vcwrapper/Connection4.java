// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A session with a VC server. The VC server is a host: this stand-in opens no network session; the
 * server's objects are the VcInventory of its name.
 */
public class Connection4 {
   private static final String VERSION = "7.0.3";

   private final String serverName;
   private final int port;
   private boolean connected = true;

   /** The server's description. */
   public static class ServiceContent {
      private final AboutInfo about = new AboutInfo();

      public AboutInfo getAbout() {
         return about;
      }
   }

   public static class AboutInfo {
      public String getVersion() {
         return VERSION;
      }
   }

   public Connection4(String serverName, int port) {
      this.serverName = serverName;
      this.port = port;
   }

   public String getServerName() {
      return serverName;
   }

   public String getVersion() {
      return VERSION;
   }

   public ServiceContent getServiceContent() {
      return new ServiceContent();
   }

   /** The server's advanced settings; "instance.id" identifies the server. A closed session cannot read them. */
   public Map<String, Object> getSettings() throws VCServerException {
      if (!connected) {
         throw new VCServerException("The session with " + serverName + " is closed");
      }
      Map<String, Object> settings = new HashMap<>();
      settings.put("instance.id", UUID.nameUUIDFromBytes((serverName + ":" + port).getBytes(StandardCharsets.UTF_8))
            .toString());
      return settings;
   }

   public ManagedObjectReference getRootFolder() {
      ManagedObjectReference root = new ManagedObjectReference();
      root.setType("Folder");
      root.setValue("group-d1");
      return root;
   }

   public ManagedObjectReference getPropertyCollector() {
      ManagedObjectReference collector = new ManagedObjectReference();
      collector.setType("PropertyCollector");
      collector.setValue("propertyCollector");
      return collector;
   }

   /**
    * The objects of each property spec's type under each object spec's object, once each, with the
    * spec's properties that the server's inventory holds: names, and datastores' url and free space.
    */
   public List<ObjectContent> retrieveProperties(ManagedObjectReference collector, PropertyFilterSpec[] filters)
         throws VCServerException {
      if (!connected) {
         throw new VCServerException("The session with " + serverName + " is closed");
      }
      VcInventory inventory = VcInventory.of(serverName);
      Map<String, ObjectContent> contents = new LinkedHashMap<>();
      for (PropertyFilterSpec filter : filters) {
         for (ObjectSpec start : filter.getObjectSet()) {
            String path = start.getObj().getValue().equals(inventory.root.getId()) ? null
                  : inventory.findById(start.getObj().getValue()).getPath();
            for (PropertySpec spec : filter.getPropSet()) {
               for (InventoryNode node : inventory.collect(path, spec.getType())) {
                  contents.computeIfAbsent(node.getId(), id -> content(node, spec.getPathSet()));
               }
            }
         }
      }
      return new ArrayList<>(contents.values());
   }

   private static ObjectContent content(InventoryNode node, List<String> paths) {
      Map<String, Object> values = new HashMap<>(Map.of("name", node.getName()));
      if (node instanceof InventoryDatastoreNode ds) {
         values.put("summary.url", ds.getUrl());
         values.put("summary.freeSpace", ds.getFreeSpace());
      }
      ObjectContent content = new ObjectContent();
      content.setObj(node.getMor());
      for (String path : paths) {
         if (values.containsKey(path)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(path);
            property.setVal(values.get(path));
            content.getPropSet().add(property);
         }
      }
      return content;
   }

   /** The free ports of the port group; the inventory has none, and a closed session cannot read them. */
   public int getFreePortCountForPortgroup(ManagedObjectReference dvs, String portgroupKey) throws VCServerException {
      if (!connected) {
         throw new VCServerException("The session with " + serverName + " is closed");
      }
      return 0;
   }

   /** Whether every host carries a desktop license; the inventory has no hosts. */
   public boolean areAllEsxWithVdiLicenses() {
      return true;
   }

   /** Turns off the license inventory alarm; the stand-in server raises no alarms. */
   public boolean disableVcAlarmLicenseInv() {
      return false;
   }

   /** Closes the session; closing it twice fails. */
   public void disconnect() throws VCConnectionFailedException {
      if (!connected) {
         throw new VCConnectionFailedException("The session with " + serverName + " is already closed");
      }
      connected = false;
   }
}

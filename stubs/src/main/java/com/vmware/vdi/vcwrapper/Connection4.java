// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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

   /** The properties the filters select; the stand-in server keeps no property collector, so none. */
   public List<ObjectContent> retrieveProperties(ManagedObjectReference collector, PropertyFilterSpec[] filters) {
      return new ArrayList<>();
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

/*
 * Wraps an administrator session with the assertions and spec builders the resource tests share.
 * Every request posts a JSON body to a path and must either succeed (call) or answer a named fault
 * (fault). The register, create and find helpers all go through call, so an unexpected fault fails
 * the test at the step that caused it. Ids travel as JSON text, quotes included, and are spliced
 * raw into bodies. vcObject derives inventory object ids from a VC id, and parentImage and
 * vcProvisioning build automated specs from them.
 */
package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Calls of the resource jobs' tests on the started server, and the inputs they share.
 */
class ResourcesJobs {
   /**
    * Each instance opens one administrator session, and each test makes its own instance.
    */
   final VlsiSession session;

   ResourcesJobs() throws Exception {
      session = VlsiSession.administrator();
   }

   /** The id of the root access group of the started server's pod. */
   static String rootAccessGroup() {
      // Unlike the other ids here, this one is returned without quotes, so callers wrap it in
      // quotes themselves.
      return new AccessGroupIdX(AccessGroupIdX.ROOT_DN).getId();
   }

   /** Posts a call and returns its body, failing on a fault unless one is expected. */
   String call(String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      // Status 200 alone is not enough: a faultType member anywhere in the body also fails the
      // call. The message shows both status and body.
      assertTrue(response.statusCode() == 200 && !response.body().contains("\"faultType\""),
                 path + " answered " + response.statusCode() + ": " + response.body());
      return response.body();
   }

   /** Posts a call that must answer the given fault. */
   void fault(String faultType, String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      // Only the body is checked, not the status, so any status passes as long as the fault type
      // matches.
      assertTrue(response.body().contains("\"faultType\":\"" + faultType + "\""),
                 path + " should answer " + faultType + " but answered: " + response.body());
   }

   /** Registers physical machines by DNS name; returns their ids as a JSON array. */
   JsonArray registerMachines(String... dnsNames) throws Exception {
      JsonArray ids = new JsonArray();
      for (String dnsName : dnsNames) {
         // The operating system and source are fixed. Each call registers one machine, and its id
         // member is kept as a JSON element, quotes included.
         String result = call("/RegisteredPhysicalMachine/register",
               "{\"dnsName\":\"" + dnsName + "\",\"operatingSystem\":\"Windows 10\",\"source\":\"OTHERS\"}");
         ids.add(JsonParser.parseString(result).getAsJsonObject().get("id"));
      }
      return ids;
   }

   /** Registers RDS servers of a multi-session OS by DNS name; returns their ids as a JSON array. */
   JsonArray registerRdsServers(String... dnsNames) throws Exception {
      JsonArray ids = new JsonArray();
      for (String dnsName : dnsNames) {
         // This is the same loop as registerMachines, but posted to RDSServer/register with a
         // server operating system.
         String result = call("/RDSServer/register", "{\"dnsName\":\"" + dnsName
               + "\",\"operatingSystem\":\"Windows Server 2016 or above\",\"source\":\"OTHERS\"}");
         ids.add(JsonParser.parseString(result).getAsJsonObject().get("id"));
      }
      return ids;
   }

   /** Creates a manual farm of RDS servers; returns its id as JSON. */
   String createManualFarm(String name, JsonArray rdsServers) throws Exception {
      // The create answers the new farm's id as its whole body, a quoted JSON string.
      return call("/Farm/create", "{\"type\":\"MANUAL\",\"data\":{\"name\":\"" + name + "\",\"accessGroup\":\""
            + rootAccessGroup() + "\"},\"manualFarmSpec\":{\"rdsServers\":" + rdsServers + "}}");
   }

   /** Creates a manual desktop of unmanaged machines; returns its id as JSON. */
   String createManualDesktop(String name, JsonArray machines) throws Exception {
      return call("/Desktop/create", manualDesktopSpec(name, machines));
   }

   static String manualDesktopSpec(String name, JsonArray machines) {
      // The literal fixes FLOATING and UNMANAGED, which callers replace as text to get dedicated
      // or VC-sourced desktops. The name is added through Gson so it is escaped as JSON.
      JsonObject spec = JsonParser.parseString("{\"type\":\"MANUAL\",\"manualDesktopSpec\":{\"source\":\"UNMANAGED\","
            + "\"userAssignment\":{\"userAssignment\":\"FLOATING\"}}}").getAsJsonObject();
      JsonObject base = new JsonObject();
      base.addProperty("name", name);
      base.addProperty("accessGroup", rootAccessGroup());
      spec.add("base", base);
      spec.getAsJsonObject("manualDesktopSpec").add("machines", machines);
      return spec.toString();
   }

   /** The ids of the entities of a type that a filter (JSON) of the query service finds. */
   JsonArray find(String queryEntityType, String filter) throws Exception {
      // The filter is spliced raw, so it must be JSON object text. The answer is read as a results
      // array of rows, each with an id member.
      String result = call("/QueryService/query", "{\"queryEntityType\":\"" + queryEntityType + "\",\"filter\":" + filter + "}");
      JsonArray ids = new JsonArray();
      for (JsonElement row : JsonParser.parseString(result).getAsJsonObject().getAsJsonArray("results")) {
         ids.add(row.getAsJsonObject().get("id"));
      }
      return ids;
   }

   /** The id (JSON) of a user of the domain by name. */
   String userId(String name) throws Exception {
      // Only the first match is taken. An unknown name fails with an index error, and with several
      // matches whichever comes first wins.
      return find("ADUserOrGroupSummaryView", "{\"type\":\"Equals\",\"memberName\":\"base.name\",\"value\":\""
            + name + "\"}").get(0).toString();
   }

   /** Adds a VC through the started server by its server name; returns its id as JSON. */
   String createVc(String serverName) throws Exception {
      // Port 443 and SSL are fixed, the password is sent as a utf8String member, and the display
      // name repeats the server name.
      return call("/VirtualCenter/create", "{\"serverSpec\":{\"serverName\":\"" + serverName + "\",\"port\":443,"
            + "\"useSSL\":true,\"userName\":\"resourcejobs@vsphere.local\",\"password\":{\"utf8String\":"
            + "\"VmMtUGFzczE=\"},\"serverType\":\"VIRTUAL_CENTER\"},\"displayName\":\"" + serverName + "\","
            + "\"disableVCInventoryLicenseAlarm\":false,\"seSparseReclamationEnabled\":false}");
   }

   /** The id (JSON) of an object of a type at an inventory path of the VC's server, as the VC's jobs list it. */
   static String vcObject(String vc, String type, String path) {
      // The quotes are stripped, the VirtualCenter/ prefix is swapped for the type, and the path
      // is appended as unpadded URL-safe base64. For example, "VirtualCenter/abc" with Datacenter
      // and /Datacenter gives "Datacenter/abc/" followed by the encoded path, quoted again.
      return "\"" + vc.replace("\"", "").replace("VirtualCenter/", type + "/") + "/"
            + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8)) + "\"";
   }

   /** The parent VM and its snapshot of the VC's default inventory as the VC's jobs list them, as JSON members. */
   String parentImage(String vc) throws Exception {
      // The first compatible VM of the default datacenter becomes the parent, then its first
      // snapshot is taken. An empty list at either step fails with an index error.
      String vm = JsonParser.parseString(call("/BaseImageVm/listByDatacenter", "{\"dcId\":" + vcObject(vc, "Datacenter",
            "/Datacenter") + ",\"filterIncompatibleVms\":true}")).getAsJsonArray().get(0).getAsJsonObject().get("id").toString();
      String snapshot = JsonParser.parseString(call("/BaseImageSnapshot/list", "{\"vmId\":" + vm + "}")).getAsJsonArray()
            .get(0).getAsJsonObject().get("id").toString();
      // Both members end with a comma because the result is spliced ahead of the datacenter member
      // in vcProvisioning.
      return "\"parentVm\":" + vm + ",\"snapshot\":" + snapshot + ",";
   }

   /**
    * The VC provisioning settings (JSON member) of an automated desktop or farm on the default inventory of the
    * VC: its datacenter, cluster, root pool, folder and datastore, the image given as members.
    */
   static String vcProvisioning(String vc, String image, boolean instantClone) {
      // The image members come first inside virtualCenterProvisioningData, so an empty image
      // simply leaves them out. The viewComposerStorageSettings, with its reclaimVmDiskSpace
      // member, are appended only for instant clone.
      return "\"virtualCenterProvisioningSettings\":{\"enableProvisioning\":true,\"stopProvisioningOnError\":true,"
            + "\"minReadyVMsOnVComposerMaintenance\":0,\"virtualCenterNetworkingSettings\":{},\"virtualCenterProvisioningData\":{" + image + "\"datacenter\":"
            + vcObject(vc, "Datacenter", "/Datacenter") + ",\"hostOrCluster\":"
            + vcObject(vc, "HostOrCluster", "/Datacenter/host/Cluster") + ",\"resourcePool\":"
            + vcObject(vc, "ResourcePool", "/Datacenter/host/Cluster/Resources") + ",\"vmFolder\":"
            + vcObject(vc, "VmFolder", "/Datacenter/vm/Gold") + "},\"virtualCenterStorageSettings\":{\"datastores\":"
            + "[{\"datastore\":" + vcObject(vc, "Datastore", "/Datacenter/host/Cluster/datastore1")
            + ",\"storageOvercommit\":\"UNBOUNDED\"}],\"useVSan\":false,\"viewStorageAcceleratorSettings\":"
            + "{\"useViewStorageAccelerator\":false}" + (instantClone ? ",\"viewComposerStorageSettings\":{\"useSeparateDatastoresReplicaAndOSDisks\":false,"
            + "\"useNativeSnapshots\":false,\"spaceReclamationSettings\":{\"reclaimVmDiskSpace\":false}}" : "") + "}}";
   }

   /** The ids the query service lists for an entity type. */
   String list(String queryEntityType) throws Exception {
      // Without a filter the query answers every entity of the type. The raw body is returned so
      // callers can search it as text for an id or a name.
      return call("/QueryService/query", "{\"queryEntityType\":\"" + queryEntityType + "\"}");
   }
}

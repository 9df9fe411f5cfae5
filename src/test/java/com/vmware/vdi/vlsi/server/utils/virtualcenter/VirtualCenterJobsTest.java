/*
 * Checks, over REST, the VC inventory jobs against one VC entry written to the directory and an
 * inventory built under the same server name, holding two identical datacenters, /dc1 and /dc2.
 * The @BeforeAll step signs in the shared administrator session, writes the VC entry and fills the
 * inventory once, before any test runs. Each test posts JSON bodies, checks the HTTP status, and
 * compares chosen members of the parsed answers. Because both datacenters get the same hosts,
 * datastores, VMs and snapshots, most expected lists and counts are twice what one datacenter
 * holds.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.vcwrapper.VcInventory;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.rest.VlsiSession;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The VC inventory jobs of utils/virtualcenter through the started server, on a VC stand-in with two datacenters. */
public class VirtualCenterJobsTest {
   private static final String SERVER = "vc-h8.utils.test";
   private static final String VC_ID = "vc-h8-utils";
   private static VlsiSession session;
   /**
    * The VC id as quoted JSON text, ready to splice into request bodies.
    */
   private static String vc;

   /** A VC in the directory as the code reads it, and its server's inventory. */
   @BeforeAll
   static void inventory() throws Exception {
      session = VlsiSession.administrator();
      vc = addVc(VC_ID, SERVER);
      // The inventory is looked up by the same server name that the directory entry holds, which
      // ties the two together.
      VcInventory inventory = VcInventory.of(SERVER);
      inventory.remove("/Datacenter"); // the default inventory of a new server: this test counts its own
      // Every step in this loop runs once for each datacenter, so each count below doubles: for
      // example, three hosts (esx1, esx2 and esx3) per datacenter give the six hosts that
      // featuresOfTheVirtualCenter expects.
      for (String dc : new String[] { "/dc1", "/dc2" }) {
         inventory.addDatacenter(dc.substring(1));
         inventory.addCluster(dc + "/host", "cluster1", true, "esx1", "esx2");
         inventory.addCluster(dc + "/host", "esx3", false, "esx3");
         inventory.addResourcePool(dc + "/host/cluster1/Resources", "pool1");
         inventory.addVmFolder(dc + "/vm", "gold");
         // The sizes are powers of two: 1L << 40 is 2^40 and 1L << 39 is half of that. The vsan
         // store on the next line uses 2^41 and 2^40.
         inventory.addDatastore(dc, "ds1", "VMFS", 1L << 40, 1L << 39, dc + "/host/cluster1");
         inventory.addDatastore(dc, "vsan1", "vsan", 1L << 41, 1L << 40, dc + "/host/cluster1");
         inventory.addNetwork(dc, "VM Network", dc + "/host/cluster1", dc + "/host/esx3");
         inventory.addVm(dc + "/vm/gold", "win10", "windows9_64Guest", false, "ds1", "VM Network");
         // win11 is given two network arguments, which gives it the two adapters that the NIC test
         // expects; win10 and tmpl get one each.
         inventory.addVm(dc + "/vm/gold", "win11", "windows9_64Guest", false, "ds1", "VM Network", "VM Network");
         inventory.addVm(dc + "/vm", "tmpl", "windows9_64Guest", true, "ds1", "VM Network");
         // Only win10 gets snapshots, so it is the only VM that passes the base-image filter
         // later; s2 is expected to show up nested under s1, as "/s1/s2".
         inventory.addSnapshot(dc + "/vm/gold/win10", "s1", "first");
         inventory.addSnapshot(dc + "/vm/gold/win10", "s2", "second");
      }
      // Customization specs are added once for the server, outside the loop, so they are not
      // doubled like the rest.
      inventory.addCustomizationSpec("spec1", "sysprep", "windows");
      inventory.addCustomizationSpec("spec2", "linux", "linux");
   }

   /** Adds a VC at the server to the directory as the code reads it; answers its id as JSON. */
   public static String addVc(String id, String server) throws Exception {
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         // The password is stored as a cipher string encrypted under the master secret spec, not
         // as plain bytes.
         AdamVCManager.getInstance().create(ctx, new VC(id, "", server, false,
               VC.getURLFromComponents(server, 443, true), "administrator@vsphere.local",
               SecurityManagerUtil.encryptPlainBytes("Vc-Pass1".getBytes(StandardCharsets.UTF_8),
                     SecurityManagerUtil.getMasterSecretSpec()).getCipherString(), 20, 50, 12, 20, null, null, null,
               null, null, null, false, 0, true, null, null, false, null, null, false, false, 0));
      }
      // The id is wrapped in quotes so that callers can place it directly into a JSON body as a
      // string value.
      return "\"" + new VirtualCenterIdX(id).getId() + "\"";
   }

   /** Calls the path; the answer must have the status. */
   public static JsonElement call(VlsiSession s, int status, String path, String body) throws Exception {
      HttpResponse<String> r = s.post(path, body);
      // The failure message carries the path, the request body and the answer, so a wrong status
      // shows what the server said.
      assertEquals(status, r.statusCode(), path + " " + body + " answered " + r.body());
      return JsonParser.parseString(r.body());
   }

   private static JsonElement ok(String path, String body) throws Exception {
      return call(session, 200, path, body);
   }

   /** The values of the member (a dotted path) of each item. */
   public static List<String> values(JsonElement items, String member) {
      List<String> values = new ArrayList<>();
      for (JsonElement item : items.getAsJsonArray()) {
         // Each dotted part steps one object deeper, so "info.name" reads item.info.name; every
         // item must hold every part, or the walk hits null.
         for (String part : member.split("\\.")) {
            item = item.getAsJsonObject().get(part);
         }
         // Primitives are turned into plain strings, so booleans compare as "true" or "false";
         // objects and arrays are kept as JSON text.
         values.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
      }
      return values;
   }

   public static String id(JsonElement items, int index) {
      // toString keeps the quotes of a string id, so the result can be used unchanged as a JSON
      // value.
      return items.getAsJsonArray().get(index).getAsJsonObject().get("id").toString();
   }

   @Test
   void treesOfDatacentersHostsPoolsAndFolders() throws Exception {
      JsonElement dcs = ok("/Datacenter/list", "{\"vcId\":" + vc + "}");
      assertEquals(List.of("/dc1", "/dc2"), values(dcs, "base.path"));
      // Index 0 is /dc1, the first datacenter in the list.
      String dc = id(dcs, 0);
      JsonArray hosts = ok("/HostOrCluster/getHostOrClusterTree", "{\"datacenterId\":" + dc + "}")
            .getAsJsonObject().getAsJsonObject("treeContainer").getAsJsonArray("children");
      // The children come in the order they were added; esx3 is a host that stands alone, not a
      // cluster, as the next line checks.
      assertEquals(List.of("cluster1", "esx3"), values(hosts, "info.name"));
      assertEquals(List.of("true", "false"), values(hosts, "info.cluster"));
      String cluster = hosts.get(0).getAsJsonObject().getAsJsonObject("info").get("id").toString();
      JsonObject pools = ok("/ResourcePool/getResourcePoolTree", "{\"clusterId\":" + cluster + "}").getAsJsonObject();
      assertEquals(List.of("/dc1/host/cluster1/Resources/pool1"), values(pools.get("children"), "resourcePoolData.path"));
      JsonObject folders = ok("/VmFolder/getVmFolderTree", "{\"datacenterId\":" + dc + "}").getAsJsonObject();
      // Only gold counts as a folder here; tmpl sits directly in /vm but is a VM, not a folder.
      assertEquals(List.of("/dc1/vm/gold"), values(folders.get("children"), "folderData.path"));
      // A well-formed id for a VC that has no directory entry must give 404.
      call(session, 404, "/Datacenter/list", "{\"vcId\":\"" + new VirtualCenterIdX("no-such-vc").getId() + "\"}");
   }

   @Test
   void datastoresPathsDisksAndNetworks() throws Exception {
      // The cluster id is built from the VC id and the path rather than taken from a listing, and
      // it points into /dc2.
      String cluster = "\"" + new com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX(new VirtualCenterIdX(VC_ID),
            "/dc2/host/cluster1").getId() + "\"";
      JsonElement stores = ok("/Datastore/listDatastoresByHostOrCluster", "{\"hostOrCluster\":" + cluster + "}");
      // The vsan store was added with a lower-case type, and the answer is expected to show it in
      // upper case.
      assertEquals(List.of("VMFS", "VSAN"), values(stores, "datastoreData.fileSystemType"));
      String ds = id(stores, 0);
      assertEquals(0, ok("/Datastore/getUsage", "{\"id\":" + ds + "}").getAsJsonArray().size());
      // This second session's login result is not checked; only the refusal with 403 that follows
      // is asserted.
      VlsiSession alice = new VlsiSession();
      alice.login("VDI", "alice", "Alice-Pass1");
      call(alice, 403, "/Datastore/getUsage", "{\"id\":" + ds + "}");
      JsonElement paths = ok("/DatastorePath/list", "{\"vcId\":" + vc + ",\"datastoreId\":" + ds + "}");
      // The order is sorted before comparing because the answer's order is not asserted. The list
      // holds the datastore root plus one folder for each of the three VMs.
      assertEquals(List.of("[ds1]", "[ds1] tmpl", "[ds1] win10", "[ds1] win11"), values(paths, "path").stream().sorted().toList());
      JsonElement disks = ok("/VirtualDisk/list", "{\"vcId\":" + vc + ",\"datastoreId\":" + ds + "}");
      assertEquals(List.of("tmpl.vmdk", "win10.vmdk", "win11.vmdk"), values(disks, "data.name").stream().sorted().toList());
      assertEquals(List.of("VM Network"), values(ok("/NetworkLabel/listByHostOrCluster", "{\"clusterId\":" + cluster
            + "}"), "data.name"));
      assertEquals("\"VSAN_VALIDATION_OK\"", ok("/VirtualSAN/isSupportedByHostOrCluster", "{\"id\":" + cluster + "}")
            .toString());
      for (String type : new String[] { "Network", "OpaqueNetwork" }) {
         // Only a standard network was added, so the Network type gives one label and
         // OpaqueNetwork gives none.
         assertEquals(type.equals("Network") ? 1 : 0, ok("/NetworkLabel/listByNetworkLabelSpec", "{\"spec\":"
               + "{\"hostOrClusterId\":" + cluster + ",\"networkType\":\"" + type + "\"}}").getAsJsonArray().size());
      }
      // A network type that is not known must be rejected with 400.
      call(session, 400, "/NetworkLabel/listByNetworkLabelSpec", "{\"spec\":{\"hostOrClusterId\":" + cluster
            + ",\"networkType\":\"h8\"}}");
      // The same call without a datastoreId must also give 400.
      call(session, 400, "/DatastorePath/list", "{\"vcId\":" + vc + "}");
   }

   @Test
   void vmsImagesSnapshotsTemplatesAndNics() throws Exception {
      // Templates are left out, so each datacenter adds only win10 and win11, /dc1 first.
      assertEquals(List.of("win10", "win11", "win10", "win11"), values(ok("/VirtualMachine/list", "{\"vcId\":" + vc
            + "}"), "name"));
      String dc = id(ok("/Datacenter/list", "{\"vcId\":" + vc + "}"), 0);
      JsonElement images = ok("/BaseImageVm/listByDatacenter", "{\"dcId\":" + dc + ",\"filterIncompatibleVms\":false}");
      // win10 has snapshots and win11 has none, so with the filter off the flags read false, then
      // true.
      assertEquals(List.of("false", "true"), values(images, "incompatibleReasons.noSnapshots"));
      assertEquals(List.of("win10"), values(ok("/BaseImageVm/listByDatacenter", "{\"dcId\":" + dc
            + ",\"filterIncompatibleVms\":true}"), "name"));
      // Index 0 is win10, the VM that holds the snapshots.
      JsonElement snapshots = ok("/BaseImageSnapshot/list", "{\"vmId\":" + id(images, 0) + "}");
      assertEquals(List.of("/s1", "/s1/s2"), values(snapshots, "path"));
      assertEquals(List.of("Network adapter 1", "Network adapter 2"), values(ok("/NetworkInterfaceCard/listByBaseImageVm",
            "{\"baseImageVmId\":" + id(images, 1) + "}"), "data.name"));
      // Index 1 is s2, a snapshot of win10, which has one adapter.
      assertEquals(1, ok("/NetworkInterfaceCard/listBySnapshot", "{\"baseSnapshotId\":" + id(snapshots, 1) + "}")
            .getAsJsonArray().size());
      JsonElement templates = ok("/VmTemplate/list", "{\"vcId\":" + vc + "}");
      assertEquals(List.of("/dc1/vm/tmpl", "/dc2/vm/tmpl"), values(templates, "path"));
      // Index 1 is the /dc2 template, which has one adapter.
      assertEquals(1, ok("/NetworkInterfaceCard/listByTemplate", "{\"vmTemplateId\":" + id(templates, 1) + "}")
            .getAsJsonArray().size());
      assertEquals(List.of("spec1", "spec2"), values(ok("/CustomizationSpec/list", "{\"virtualCenterId\":" + vc + "}"),
            "customizationSpecData.name"));
   }

   @Test
   void featuresOfTheVirtualCenter() throws Exception {
      // The server definition names the same server, port, SSL setting and user as the directory
      // entry; its password is given as a base64 utf8String.
      String def = "{\"serverSpec\":{\"serverName\":\"" + SERVER + "\",\"port\":443,\"useSSL\":true,"
            + "\"userName\":\"administrator@vsphere.local\",\"password\":{\"utf8String\":\"VmMtUGFzczE=\"}}}";
      // each job by the VC's id and by a server definition: name, parameter, answer
      String[][] jobs = { { "StorageAcceleratorHost", "entityId", "serverDef", "6" },
            { "StorageAccelerator", "vcId", "server", "\"SA_VALIDATION_OK\"" },
            { "SpaceReclamation", "entityId", "serverDef", "\"SR_VALIDATION_OK\"" } };
      for (String[] job : jobs) {
         // The Host job is the only list job and is compared by count; the other rows are
         // validation jobs compared by their JSON text, quotes included.
         String byVc = job[0].endsWith("Host") ? "listByVirtualCenter" : "isSupportedByVirtualCenter";
         String byDef = job[0].endsWith("Host") ? "listByServerDefinition" : "isSupportedByServerDefinition";
         // Both calls, one by VC id and one by server definition, must give the same answer.
         for (JsonElement answer : new JsonElement[] { ok("/" + job[0] + "/" + byVc, "{\"" + job[1] + "\":" + vc + "}"),
               ok("/" + job[0] + "/" + byDef, "{\"" + job[2] + "\":" + def + "}") }) {
            assertEquals(job[3], answer.isJsonArray() ? String.valueOf(answer.getAsJsonArray().size()) : answer.toString(),
                  job[0]);
         }
      }
      // With the user name taken out of the server definition, the call must fail with 500.
      call(session, 500, "/StorageAcceleratorHost/listByServerDefinition", "{\"serverDef\":"
            + def.replace("administrator@vsphere.local", "") + "}");
      assertEquals("\"VSAN_VALIDATION_OK\"", ok("/VirtualSAN/isSupportedByVirtualCenter", "{\"id\":" + vc + "}")
            .toString());
      assertEquals(1, ok("/VirtualSAN/getVsanDatastoreCostForFullClone", "{\"id\":" + vc + ",\"isPersistent\":true}")
            .getAsJsonObject().get("fullCloneFactor").getAsInt());
      // Three VMs in each of two datacenters give six paths ending in .vmdk; any other entries are
      // filtered out before counting.
      assertEquals(6, values(ok("/VirtualDisk/listAllDisks", "{\"spec\":{\"virtualCenter\":" + vc + "}}"), "data.path")
            .stream().filter(path -> path.endsWith(".vmdk")).count());
   }

   @Test
   void storageAcceleratorOfAnUnknownVirtualCenterIsNotFound() throws Exception {
      // This id was never added to the directory.
      String unknown = "\"" + new VirtualCenterIdX("vc-h8-none").getId() + "\"";
      assertTrue(call(session, 404, "/StorageAccelerator/isSupportedByVirtualCenter", "{\"vcId\":" + unknown + "}")
            .toString().contains("Requested Virtual Center does not exist"));
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         // The directory lookup finds nothing, so getAdamVC throws EntityNotFound itself rather
         // than wrapping it as an unexpected fault.
         assertThrows(EntityNotFound.class, () -> VirtualCenterUtil.getAdamVC(ctx, new VirtualCenterIdX("vc-h8-none")));
      }
   }
}

package com.vmware.daas.cloneprep.cpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.rest.server.ServerMain;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.xpe.lib.NutanixInterfaceFactory;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The provider jobs of the cpe/* and discovery/* resources, in order, against the provider stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CpeJobsTest {
   static final String URL = "localhost:9440";
   static final String CONN = "{\"providerType\":\"Nutanix_Prism\",\"password\":\"pw\","
         + "\"providerConnId\":{\"urlEndPoint\":\"" + URL + "\",\"userName\":\"admin\",\"uuid\":\"p1\"}}";
   static final String POOL = "\"templateSpec\":{\"id\":\"p1\",\"name\":\"pool\"}";
   static final String CLONES = "\"cloneNames\":[\"vm-1\",\"vm-2\"],\"cloneUUIDs\":[\"u1\",\"u2\"]";
   static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
   static HttpServer server;
   static URI base;
   static String itMoid;

   @BeforeAll
   static void start() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         base = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
      }
      server = GrizzlyHttpServerFactory.createHttpServer(base, ServerMain.createApp());
   }

   @AfterAll
   static void stop() {
      server.shutdownNow();
   }

   static HttpResponse<String> call(String method, String path, String json) throws Exception {
      HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json");
      b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
      return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
   }

   /** Starts a request and waits for its end; returns its last progress. */
   static String job(String path, String json) throws Exception {
      HttpResponse<String> r = call("PUT", path, json);
      assertEquals(200, r.statusCode(), r.body());
      String id = r.body().replace("\"", "");
      String progress = "";
      for (int i = 0; i < 450 && !progress.matches(".*\"state\":\"(SUCCEEDED|FAILED|CANCELLED)\".*"); i++) {
         Thread.sleep(100);
         progress = call("GET", "cpe/request/progress/" + id, null).body();
      }
      return progress;
   }

   static String vms() throws Exception {
      return call("GET", "discovery/service/vms?id=p1&name=pool", null).body();
   }

   static String power(String name) throws Exception {
      return vms().replaceAll(".*\"name\":\"" + name + "\".*?\"powerState\":\"([A-Z]+)\".*", "$1");
   }

   static String powerSpec() {
      return "{\"providerConnSpec\":" + CONN + "," + CLONES + "," + POOL + "}";
   }

   @Test
   @Order(1)
   void initializeChecksTheProviderAndDiscoveryLists() throws Exception {
      HttpResponse<String> bad = call("POST", "cpe/service", "{\"clientUUID\":\"c1\",\"providerConnSpecList\":["
            + CONN.replace("Nutanix_Prism", "Other_Cloud") + "]}");
      assertTrue(bad.statusCode() >= 400, bad.body());
      bad = call("POST", "cpe/service", "{\"clientUUID\":\"c1\",\"providerConnSpecList\":[" + CONN.replace("\"pw\"", "\"\"") + "]}");
      assertTrue(bad.body().contains("InitializationFault"), bad.body());
      assertEquals(204, call("POST", "cpe/service", "{\"clientUUID\":\"c1\",\"outOfBandAdOperation\":true,\"initMap\":{\"cloneprep.profiling.enable\":\"true\"},"
            + "\"providerConnSpecList\":[" + CONN + "]}").statusCode());
      NutanixInterfaceFactory provider = NutanixInterfaceFactory.getInstance(URL);
      for (int i = 1; i <= 2; i++) {
         ImageConfigNutanix image = new ImageConfigNutanix();
         image.setId("img" + i);
         image.setName("golden" + i);
         provider.addImage(image);
         ResourceContainerConfigNutanix cluster = new ResourceContainerConfigNutanix();
         cluster.setClusterReference("cl" + i);
         cluster.setName("cluster" + i);
         provider.addResourceContainer(cluster);
         SubnetConfigNutanix subnet = new SubnetConfigNutanix();
         subnet.setUuid("sn" + i);
         subnet.setName("net" + i);
         provider.addSubnet(subnet);
      }
      assertEquals(204, call("POST", "discovery/service", "{\"clientUUID\":\"c1\",\"providerConnSpec\":" + CONN + "}").statusCode());
      assertTrue(call("GET", "discovery/service/resources", null).body().matches(".*cluster1.*cluster2.*"));
      assertTrue(call("GET", "discovery/service/networks", null).body().matches(".*sn1.*sn2.*"));
      assertTrue(call("GET", "discovery/service/images", null).body().matches(".*golden1.*golden2.*"));
      assertTrue(call("GET", "discovery/service/vgpuprofiles", null).body().contains("clusterId cannot be blank"));
   }

   @Test
   @Order(2)
   void primeThenProvisionClonesTheInternalTemplate() throws Exception {
      String prime = "{\"providerConnSpec\":" + CONN + ",\"itMachineUUID\":\"it-1\",\"itMachineName\":\"it-vm1\","
            + "\"masterVmSpec\":{\"vmMoId\":\"img1\",\"versionId\":\"1\"},\"clusterSpec\":{\"clusterMoId\":\"cl1\"},"
            + "\"networkSpecs\":[{\"networkMoId\":\"sn1\"}],\"computeOrideSpecs\":[{\"numCPU\":2,\"memoryInMB\":1024}]," + POOL + "}";
      assertTrue(call("PUT", "cpe/resource/prime", prime.replace("\"itMachineUUID\":\"it-1\",", "")).body().contains("itMachineUUID"));
      HttpResponse<String> started = call("PUT", "cpe/resource/prime", prime);
      for (int i = 0; i < 50 && !power("it-vm1").equals("ON"); i++) {
         Thread.sleep(100);
      }
      // the internal template's guest shuts itself down once customized
      assertTrue(job("cpe/clone/poweroff", "{\"providerConnSpec\":" + CONN
            + ",\"cloneNames\":[\"it-vm1\"],\"cloneUUIDs\":[\"it-1\"]," + POOL + "}").contains("\"state\":\"SUCCEEDED\""));
      String progress = "";
      for (int i = 0; i < 450 && !progress.contains("\"state\":\"SUCCEEDED\""); i++) {
         Thread.sleep(100);
         progress = call("GET", "cpe/request/progress/" + started.body().replace("\"", ""), null).body();
      }
      itMoid = progress.replaceAll(".*\"internalTemplateMoid\":\"([^\"]+)\".*", "$1");
      assertTrue(vms().contains(itMoid), progress);
      String provision = "{\"providerConnSpec\":" + CONN + ",\"masterVmSpec\":{\"vmMoId\":\"" + itMoid + "\",\"vmUUID\":\"it-1\"},"
            + "\"clusterSpec\":{\"clusterMoId\":\"cl1\"},\"networkSpecs\":[{\"networkMoId\":\"sn1\"}],"
            + "\"computeOrideSpec\":{\"numCPU\":2,\"memoryInMB\":1024}," + POOL + ","
            + "\"singleCloneSpecs\":[{\"cloneName\":\"vm-1\",\"cloneUUID\":\"u1\"},{\"cloneName\":\"vm-2\",\"cloneUUID\":\"u2\"}]}";
      assertTrue(job("cpe/clone/provision", provision).contains("\"successCount\":2"));
      assertEquals("ON", power("vm-1"));
      assertEquals("ON", power("vm-2"));
   }

   @Test
   @Order(3)
   void finalizeSnapshotsTheClones() throws Exception {
      String progress = job("cpe/clone/finalize", "{\"providerConnSpec\":" + CONN + "," + POOL
            + ",\"singleCloneSpecs\":[{\"cloneName\":\"vm-1\",\"cloneUUID\":\"u1\"},{\"cloneName\":\"vm-2\",\"cloneUUID\":\"u2\"}]}");
      assertTrue(progress.contains("\"successCount\":2"), progress);
      assertEquals("ON", power("vm-1"));
   }

   @Test
   @Order(4)
   void powerOperationsChangeTheClones() throws Exception {
      assertTrue(job("cpe/clone/poweroff", powerSpec()).contains("\"successCount\":2"));
      assertEquals("OFF", power("vm-1"));
      assertTrue(job("cpe/clone/poweron", powerSpec()).contains("\"successCount\":2"));
      assertEquals("ON", power("vm-2"));
      assertTrue(job("cpe/clone/restart", powerSpec()).contains("\"successCount\":2"));
      assertTrue(job("cpe/clone/reset", powerSpec()).contains("\"successCount\":2"));
      assertTrue(job("cpe/clone/shutdown", powerSpec()).contains("\"successCount\":2"));
      assertEquals("OFF", power("vm-1"));
      assertTrue(call("PUT", "cpe/clone/poweron", powerSpec().replace("\"vm-2\"", "\"\"")).body().contains("cloneName"));
   }

   @Test
   @Order(5)
   void requestsAreListedProfiledAndCancelled() throws Exception {
      String all = call("GET", "cpe/request/progress", null).body();
      assertTrue(all.contains("PRIME") && all.contains("PROVISION") && all.contains("SHUTDOWN"), all);
      String id = all.replaceAll(".*\"requestId\":\"([^\"]+)\",\"requestType\":\"PROVISION\".*", "$1");
      HttpResponse<String> profile = call("GET", "cpe/request/profiling/" + id, null);
      assertTrue(profile.body().contains("provisionClones"), profile.body());
      HttpResponse<String> cancelled = call("DELETE", "cpe/request/" + id, null);
      assertTrue(cancelled.body().contains(id), cancelled.body());
   }

   @Test
   @Order(6)
   void deleteAndUnprimeRemoveTheVms() throws Exception {
      assertTrue(job("cpe/clone/delete", "{\"providerConnSpec\":" + CONN + ",\"preserveAdAccount\":true,"
            + CLONES + "," + POOL + "}").contains("\"successCount\":2"));
      assertTrue(!vms().contains("vm-1") && !vms().contains("vm-2"));
      assertTrue(job("cpe/resource/unprime", "{\"providerConnSpec\":" + CONN
            + ",\"itMachineUUID\":\"it-1\",\"itMachineName\":\"it-vm1\"," + POOL + "}").contains("\"state\":\"SUCCEEDED\""));
      assertEquals("[]", vms());
   }

   @Test
   @Order(7)
   void shutdownAndTeardownDropTheProvider() throws Exception {
      assertTrue(call("PUT", "cpe/provider/shutdown", "{\"providerConnId\":{\"urlEndPoint\":\"x\"}}").statusCode() >= 400);
      assertEquals(204, call("PUT", "cpe/provider/shutdown", CONN).statusCode());
      assertEquals(204, call("DELETE", "cpe/service", null).statusCode());
      assertTrue(call("PUT", "cpe/clone/poweron", powerSpec()).body().contains("not initialized"));
   }
}

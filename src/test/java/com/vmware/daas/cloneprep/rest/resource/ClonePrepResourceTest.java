package com.vmware.daas.cloneprep.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.rest.server.ServerMain;
import com.vmware.vim25hic.InMemoryVimPort;
import com.vmware.vim25hic.ManagedObjectReference;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The clone jobs of cloneprep/* through the started app, down to the in-memory VC server. */
class ClonePrepResourceTest {

   static final String URL = "https://vc.test/sdk";
   static final String VC = "{\"vcConnId\":{\"urlEndPoint\":\"" + URL + "\",\"userName\":\"admin\"},\"password\":\"pw\"}";
   static final String VC_SPEC = "\"vcConnSpec\":" + VC;
   static URI base;
   static HttpServer server;

   @BeforeAll
   static void start() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         base = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
      }
      server = GrizzlyHttpServerFactory.createHttpServer(base, ServerMain.createApp());
      HttpResponse<String> init = call("POST", "cloneprep/service", "{\"clientUUID\":\"c1\","
            + "\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + VC + "]}");
      assertEquals(204, init.statusCode(), init.body());
   }

   @AfterAll
   static void stop() throws Exception {
      call("DELETE", "cloneprep/service", null);
      server.shutdownNow();
   }

   static HttpResponse<String> call(String method, String path, String json) throws Exception {
      HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json");
      b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
      return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), HttpResponse.BodyHandlers.ofString());
   }

   /** Waits for the request's progress to leave RUNNING and returns its body. */
   static String finish(String requestId) throws Exception {
      String id = requestId.replace("\"", "");
      for (int i = 0; i < 300; i++) {
         String body = call("GET", "cloneprep/request/progress/" + id, null).body();
         if (!body.contains("\"RUNNING\"")) {
            return body;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("request " + id + " still running");
   }

   static final String SPEC = VC_SPEC + ",\"masterVmSpec\":{\"vmMoId\":\"vm-111\",\"snapshotId\":\"112\"},"
         + "\"storageSpec\":{\"cloneDatastoreMoIds\":[\"datastore-108\"]},\"computeSpec\":{\"resourcePoolMoId\":\"resgroup-107\"},"
         + "\"cloneDiskSpecs\":[{\"diskType\":\"OS_PERSISTENT\",\"deltaDiskFormat\":{\"deltaDiskFormat\":\"SeSparse\"}}],"
         + "\"parentDjoinInfo\":{\"fqdn\":\"corp.test\",\"computerName\":\"IT-1\",\"machinePassword\":\"pw\"}";

   static final String TEMPLATE = ",\"templateSpec\":{\"id\":\"t1\",\"name\":\"t1\"}";

   static String clone(int i) {
      return "{\"cloneName\":\"clone-" + i + "\",\"cloneUUID\":\"uuid-" + i + "\",\"guestComputerName\":\"PC-" + i
            + "\",\"machinePassword\":\"pw\"}";
   }

   @Test
   void primeProvisionListDelete() throws Exception {
      String prime = finish(call("PUT", "cloneprep/resource/prime", "{" + SPEC + TEMPLATE + "}").body());
      assertTrue(prime.contains("\"SUCCEEDED\""), prime);
      String provision = finish(call("PUT", "cloneprep/clone/provision", "{" + SPEC + TEMPLATE
            + ",\"advancedConfig\":{\"configMap\":{\"guestinfo.clone.template.id\":\"t1\"}}"
            + ",\"folderName\":\"clones\",\"singleCloneSpecs\":[" + clone(1) + "," + clone(2) + "]}").body());
      assertTrue(provision.contains("\"successCount\":2"), provision);
      String listSpec = "{" + VC_SPEC + ",\"templateId\":\"t1\"}";
      String list = "";
      for (int i = 0; i < 100 && !(list.contains("\"uuid-1\"") && list.contains("\"uuid-2\"")); i++) {
         Thread.sleep(100); // the service's inventory cache follows the VC server
         list = call("PUT", "cloneprep/clone/list", listSpec).body();
      }
      assertTrue(list.contains("\"uuid-1\"") && list.contains("\"uuid-2\""), list);
      List<ManagedObjectReference> vms = vms(list);
      assertEquals(2, vms.size());
      assertFalse(vms.contains(null));
      String clones = "{" + VC_SPEC + ",\"cloneUUIDs\":[\"uuid-1\",\"uuid-2\"]}";
      for (String job : new String[] { "poweroff", "activate", "restart", "shutdown" }) {
         String power = finish(call("PUT", "cloneprep/clone/" + job, clones).body());
         assertTrue(power.contains("\"successCount\":2"), job + " " + power);
      }
      assertTrue(call("GET", "cloneprep/request/progress", null).body().contains("\"PROVISION\""));

      String delete = finish(call("PUT", "cloneprep/clone/delete", "{" + VC_SPEC
            + ",\"cloneUUIDs\":[\"uuid-1\",\"uuid-2\"]}").body());
      assertTrue(delete.contains("\"SUCCEEDED\""), delete);
      String after = list;
      for (int i = 0; i < 100 && !after.equals("[]"); i++) {
         Thread.sleep(100);
         after = call("PUT", "cloneprep/clone/list", listSpec).body();
      }
      assertEquals("[]", after);
      assertEquals(Arrays.asList(null, null), vms(list));
      String unprime = finish(call("PUT", "cloneprep/resource/unprime", "{" + SPEC + TEMPLATE + "}").body());
      assertTrue(unprime.contains("\"SUCCEEDED\""), unprime);
      String cleanup = finish(call("PUT", "cloneprep/resource/cleanupParents", VC).body());
      assertTrue(cleanup.contains("\"SUCCEEDED\""), cleanup);
   }

   @Test
   void provisionLimits() throws Exception {
      String limits = call("POST", "cloneprep/request/provisionLimits", "{\"vcConnectionSpec\":" + VC
            + ",\"maxVCProvLimit\":20,\"minClusterProvLimit\":2}").body();
      assertEquals("{\"domain-c-105\":20}", limits);
   }

   @Test
   void mistakesAreRefused() throws Exception {
      HttpResponse<String> noClones = call("PUT", "cloneprep/clone/delete", "{" + VC_SPEC + "}");
      assertTrue(noClones.body().contains("\"ClonePrepInvalidParamFault\"") && noClones.body().contains("cloneUUIDs"),
            noClones.body());
      HttpResponse<String> noSnapshot = call("PUT", "cloneprep/resource/prime",
            "{" + SPEC.replace("\"snapshotId\":\"112\"", "\"snapshotId\":\" \"") + TEMPLATE + "}");
      assertTrue(noSnapshot.body().contains("SourceTemplateSpec.snapshotId"), noSnapshot.body());
      HttpResponse<String> unknown = call("GET", "cloneprep/request/progress/no-such-request", null);
      assertTrue(unknown.statusCode() >= 400, unknown.body());
   }

   /** The VMs of the in-memory VC server that hold the instance uuids named in a clone list. */
   static List<ManagedObjectReference> vms(String cloneList) {
      List<ManagedObjectReference> found = new ArrayList<>();
      Matcher m = Pattern.compile("\"instanceUUID\":\"([^\"]+)\"").matcher(cloneList);
      while (m.find()) {
         found.add(InMemoryVimPort.forServer(URL).findByUuid(null, null, m.group(1), true, true));
      }
      return found;
   }
}

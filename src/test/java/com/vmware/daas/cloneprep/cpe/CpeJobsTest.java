/*
 * Walks two clones, vm-1 and vm-2, through a full life cycle on the app's cpe and discovery
 * endpoints: initialize, discover, prime, provision, finalize, power operations, refresh, resync,
 * then delete and unprime. The tests must run in @Order sequence, because each reads static fields
 * filled by earlier tests and relies on the power states and accounts they leave behind. Jobs run
 * asynchronously: begin() starts one and answers its id, end() polls until the job leaves RUNNING,
 * and job() checks the success count. Accounts live in the domain that AdResourceTest starts,
 * reached through the spec held in ad.
 */
package com.vmware.daas.cloneprep.cpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.daas.cloneprep.ad.AdResourceTest;
import com.vmware.daas.cloneprep.rest.server.ServerMain;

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

/**
 * The provider jobs of the cpe/* and discovery/* resources, in order, against the provider stand-in and, for the
 * computer accounts, the in-memory domain of AdResourceTest. A Nutanix shutdown of a running VM waits 30 s before it
 * checks the power state, and so does prime before it first looks for the internal template's shutdown: the jobs
 * below run on clones that are already off wherever the job allows it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CpeJobsTest {
   /**
    * Endpoint of the first provider. CONN2 is the same provider spec at port 9441, a second
    * provider that Order 8 shuts down.
    */
   static final String URL = "localhost:9440";
   /**
    * Its uuid p1 matches the templateSpec id in POOL and the id that vm() queries.
    */
   static final String CONN = "{\"providerType\":\"Nutanix_Prism\",\"password\":\"pw\","
         + "\"providerConnId\":{\"urlEndPoint\":\"" + URL + "\",\"userName\":\"admin\",\"uuid\":\"p1\"}}";
   static final String CONN2 = CONN.replace("9440", "9441");
   static final String POOL = "\"templateSpec\":{\"id\":\"p1\",\"name\":\"pool\"}";
   /**
    * Parallel lists: the name and the UUID at the same index describe one clone.
    */
   static final String CLONES = "\"cloneNames\":[\"vm-1\",\"vm-2\"],\"cloneUUIDs\":[\"u1\",\"u2\"]";
   static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
   static final ObjectMapper JSON = new ObjectMapper();
   static HttpServer server;
   static URI base;
   /**
    * Set in start() to the domain's connection spec, and used in the adSpec and adConnSpec fields
    * and by account().
    */
   static String ad;
   /**
    * Filled by ordered tests and read by later ones: image, cl and sn by Order 1, itMoid by Order
    * 2, and snapshot (clone u1's) by Order 3. A test run alone finds them null.
    */
   static String itMoid;
   static String snapshot;
   static String image;
   static String cl;
   static String sn;

   @BeforeAll
   static void start() throws Exception {
      // Starts the in-memory domain first, which also runs AdResourceTest's own app on another
      // port; this class then starts its own app for its calls.
      ad = AdResourceTest.startDomain();
      // Learns a free port from a throwaway socket that is closed before the app binds it.
      try (ServerSocket socket = new ServerSocket(0)) {
         base = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
      }
      server = GrizzlyHttpServerFactory.createHttpServer(base, ServerMain.createApp());
   }

   @AfterAll
   static void stop() {
      server.shutdownNow();
      // Stops this class's app first, then the domain together with the app that was started
      // alongside it.
      AdResourceTest.stopDomain();
   }

   /**
    * Unlike AdResourceTest.call, this uses the shared CLIENT and lets failures propagate as
    * checked exceptions.
    */
   static HttpResponse<String> call(String method, String path, String json) throws Exception {
      HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json");
      b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
      return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
   }

   /** Starts a request and answers its id. */
   static String begin(String path, String json) throws Exception {
      // The start is always a PUT that must answer 200. Its body is the id as a JSON string, so
      // stripping the quotes turns "abc" into abc.
      HttpResponse<String> r = call("PUT", path, json);
      assertEquals(200, r.statusCode(), path + ": " + r.body());
      return r.body().replace("\"", "");
   }

   /** Waits for the end of a request and answers its last progress. */
   static JsonNode end(String id) throws Exception {
      JsonNode progress = null;
      // Polls every 100 ms, at most 1200 times (about 2 minutes), until the state is anything but
      // RUNNING; a missing state counts as finished. If the limit is reached, the last progress is
      // answered while still RUNNING, and the caller's assertions fail on it.
      for (int i = 0; i < 1200 && (progress == null || progress.path("state").asText().equals("RUNNING")); i++) {
         Thread.sleep(100);
         progress = JSON.readTree(call("GET", "cpe/request/progress/" + id, null).body());
      }
      return progress;
   }

   /** Runs a request to its end and checks how many clones it served. */
   static JsonNode job(String path, String json, int successes) throws Exception {
      JsonNode progress = end(begin(path, json));
      // A missing successCount reads as 0, so a job that never ended fails the check.
      assertEquals(successes, progress.path("successCount").asInt(), path + ": " + progress);
      return progress;
   }

   /** The spec of a job on the pool's clones: the provider, the pool and the given fields. */
   static String spec(String fields) {
      // For example, spec(CLONES) gives
      // {"providerConnSpec":CONN,"templateSpec":{"id":"p1","name":"pool"},"cloneNames":[…],"cloneUUIDs":[…]}.
      // fields is pasted raw and must be valid JSON members.
      return "{\"providerConnSpec\":" + CONN + "," + POOL + "," + fields + "}";
   }

   static String singleClones(String extra) {
      // Replaces every # in extra with the clone's number. With extra ,"guestComputerName":"pc-#",
      // vm-1 gets pc-1 and vm-2 gets pc-2; a MAC ending :0# becomes :01 and :02.
      return "\"singleCloneSpecs\":[{\"cloneName\":\"vm-1\",\"cloneUUID\":\"u1\"" + extra.replace("#", "1")
            + "},{\"cloneName\":\"vm-2\",\"cloneUUID\":\"u2\"" + extra.replace("#", "2") + "}]";
   }

   /** The context of a clone in a request's progress. */
   static JsonNode clone(JsonNode clones, String uuid) {
      for (JsonNode clone : clones) {
         if (clone.path("cloneUUID").asText().equals(uuid)) {
            return clone.path("cloneContext");
         }
      }
      // Answers a missing node when no clone has that UUID, so chained path() calls give empty
      // text instead of throwing.
      return JSON.missingNode();
   }

   static JsonNode vm(String name) throws Exception {
      // Finds a VM by name in provider p1's pool listing. A missing VM gives a missing node, whose
      // powerState and moid read as empty text.
      for (JsonNode vm : JSON.readTree(call("GET", "discovery/service/vms?id=p1&name=pool", null).body())) {
         if (vm.path("name").asText().equals(name)) {
            return vm;
         }
      }
      return JSON.missingNode();
   }

   static void assertPower(String state, String... names) throws Exception {
      for (String name : names) {
         assertEquals(state, vm(name).path("powerState").asText(), name);
      }
   }

   static boolean account(String name) throws Exception {
      // True only when the body is exactly true. The ad spec names OU=Desktops, so only that
      // container is checked.
      return call("PUT", "ad/computerAccount/exists", "{\"adConnSpec\":" + ad
            + ",\"accountIdentitySpec\":{\"accountName\":\"" + name + "\"}}").body().equals("true");
   }

   @Test
   @Order(1)
   void initializeChecksTheProviderAndDiscoveryLists() throws Exception {
      // An unknown provider type is refused with an error status, and an empty provider password
      // is refused with InitializationFault in the body.
      HttpResponse<String> bad = call("POST", "cpe/service", "{\"clientUUID\":\"c1\",\"providerConnSpecList\":["
            + CONN.replace("Nutanix_Prism", "Other_Cloud") + "]}");
      assertTrue(bad.statusCode() >= 400, bad.body());
      bad = call("POST", "cpe/service", "{\"clientUUID\":\"c1\",\"providerConnSpecList\":[" + CONN.replace("\"pw\"", "\"\"") + "]}");
      assertTrue(bad.body().contains("InitializationFault"), bad.body());
      // The real initialization registers both providers and switches on profiling, which Order 5
      // reads back.
      assertEquals(204, call("POST", "cpe/service", "{\"clientUUID\":\"c1\",\"outOfBandAdOperation\":true,\"initMap\":{\"cloneprep.profiling.enable\":\"true\"},"
            + "\"providerConnSpecList\":[" + CONN + "," + CONN2 + "]}").statusCode());
      String discovery = "{\"clientUUID\":\"c1\",\"providerConnSpec\":" + CONN + "}";
      // Discovery needs its own initialization; without clientUUID the body names ClientUUID.
      bad = call("POST", "discovery/service", discovery.replace("\"clientUUID\":\"c1\",", ""));
      assertTrue(bad.body().contains("ClientUUID"), bad.body());
      assertEquals(204, call("POST", "discovery/service", discovery).statusCode());
      // the provider starts with an inventory of its own, read here as a user reads it before priming
      JsonNode cluster = discover("resources").path("resourceContainers").path(0);
      cl = cluster.path("clusterReference").asText();
      sn = discover("networks").path("networks").path(0).path("subnets").path(0).path("uuid").asText();
      JsonNode images = discover("images").path("images");
      image = images.path(0).path("id").asText();
      assertTrue(!cl.isEmpty() && !sn.isEmpty() && images.size() == 2, images.toString());
      // The GPU profile lists need a clusterId: without one the body is an error text, and an
      // unknown one (cl9) gets an error status with Cluster not found.
      assertTrue(call("GET", "discovery/service/vgpuprofiles", null).body().contains("clusterId cannot be blank"));
      assertEquals(2, discover("hosts").path("hosts").size());
      assertEquals(2, discover("storages").path("storageContainers").size());
      assertTrue(discover("vgpuprofiles?clusterId=" + cl).toString().matches(".*grid_t4-2q.*grid_t4-4q.*"));
      assertEquals(1, discover("pgpuprofiles?clusterId=" + cl).path("physicalGpuProfiles").size());
      HttpResponse<String> unknown = call("GET", "discovery/service/pgpuprofiles?clusterId=cl9", null);
      assertTrue(unknown.statusCode() >= 400 && unknown.body().contains("Cluster not found"), unknown.body());
   }

   static JsonNode discover(String what) throws Exception {
      return JSON.readTree(call("GET", "discovery/service/" + what, null).body());
   }

   static String place() {
      // Cluster and network fields for prime, provision and resync, taken from the ids found in
      // Order 1. If that test did not run, they hold the text null.
      return "\"clusterSpec\":{\"clusterMoId\":\"" + cl + "\"},\"networkSpecs\":[{\"networkMoId\":\"" + sn + "\"}]";
   }

   @Test
   @Order(2)
   void primeThenProvisionClonesTheInternalTemplate() throws Exception {
      // The internal template is named it-vm1 with UUID it-1 and is built from the discovered
      // image, with 2 CPUs and 1024 MB.
      String prime = spec("\"itMachineUUID\":\"it-1\",\"itMachineName\":\"it-vm1\",\"masterVmSpec\":{\"vmMoId\":\"" + image + "\","
            + "\"versionId\":\"1\"}," + place() + ",\"computeOrideSpecs\":[{\"numCPU\":2,\"memoryInMB\":1024}]");
      // Without itMachineUUID the request is refused at once, and the body names the field.
      assertTrue(call("PUT", "cpe/resource/prime", prime.replace("\"itMachineUUID\":\"it-1\",", "")).body().contains("itMachineUUID"));
      JsonNode progress = end(begin("cpe/resource/prime", prime));
      // The internal template's moid in the prime progress must equal the moid of the pool VM
      // named it-vm1.
      itMoid = progress.path("primeResourcesProgress").path("resourceContext").path("internalTemplateMoid").asText();
      assertEquals(vm("it-vm1").path("moid").asText(), itMoid, progress.toString());
      // Provision clones the internal template into vm-1 and vm-2; both count as successes and
      // come up powered on.
      job("cpe/clone/provision", spec("\"masterVmSpec\":{\"vmMoId\":\"" + itMoid + "\",\"vmUUID\":\"it-1\"}," + place()
            + ",\"computeOrideSpec\":{\"numCPU\":2,\"memoryInMB\":1024}," + singleClones("")), 2);
      assertPower("ON", "vm-1", "vm-2");
   }

   @Test
   @Order(3)
   void finalizeSnapshotsTheClones() throws Exception {
      // Without templateSpec the request is refused, and the body names TemplateSpec.
      assertTrue(call("PUT", "cpe/clone/finalize", spec(singleClones("")).replace(POOL + ",", "")).body().contains("TemplateSpec"));
      // clones that are off are snapshotted without a shutdown
      job("cpe/clone/poweroff", spec(CLONES), 2);
      assertPower("OFF", "vm-1", "vm-2");
      JsonNode clones = job("cpe/clone/finalize", spec(singleClones("")), 2).path("cloneProgress");
      // Each clone gets its own snapshot id. u1's id is kept in snapshot for the refresh tests,
      // and both clones are on again afterwards.
      snapshot = clone(clones, "u1").path("finalizeCloneCxt").path("snapshotId").asText();
      String second = clone(clones, "u2").path("finalizeCloneCxt").path("snapshotId").asText();
      assertTrue(!snapshot.isEmpty() && !second.isEmpty() && !snapshot.equals(second), clones.toString());
      assertPower("ON", "vm-1", "vm-2");
   }

   @Test
   @Order(4)
   void powerOperationsChangeTheClones() throws Exception {
      // Restart keeps both clones on; vm-2 alone is then powered off for the reset that follows.
      job("cpe/clone/restart", spec(CLONES), 2);
      assertPower("ON", "vm-1", "vm-2");
      job("cpe/clone/poweroff", spec("\"cloneNames\":[\"vm-2\"],\"cloneUUIDs\":[\"u2\"]"), 1);
      // a powered-off clone is not reset
      JsonNode reset = job("cpe/clone/reset", spec(CLONES), 1);
      assertEquals(1, reset.path("failureCount").asInt(), reset.toString());
      // Power-on counts both clones as successes, even though vm-1 is already on.
      job("cpe/clone/poweron", spec(CLONES), 2);
      assertPower("ON", "vm-1", "vm-2");
      // A blank clone name is refused, and the body names cloneName.
      assertTrue(call("PUT", "cpe/clone/poweron", spec(CLONES.replace("\"vm-2\"", "\"\""))).body().contains("cloneName"));
   }

   @Test
   @Order(5)
   void shutdownOutlastsACancelledRequestQueuedBehindIt() throws Exception {
      // The shutdown starts first and a refresh of the same clones is queued behind it; the
      // refresh is then cancelled at once, with 200, while the shutdown is still running.
      String shutdown = begin("cpe/clone/shutdown", spec(CLONES));
      String refresh = begin("cpe/clone/refresh", spec(CLONES + ",\"snapshotId\":\"" + snapshot + "\",\"adSpec\":" + ad));
      HttpResponse<String> cancelled = call("DELETE", "cpe/request/" + refresh, null);
      assertEquals(200, cancelled.statusCode(), cancelled.body());
      assertEquals(2, end(shutdown).path("successCount").asInt());
      // the refresh of each clone waited for the shutdown and was then cancelled: the clones stay off
      String clones = end(refresh).path("cloneProgress").toString();
      // Counts the CANCELLED statuses: splitting on the token gives one more piece than there are
      // matches, so 3 pieces mean 2 cancelled clones.
      assertEquals(2, clones.split("\"status\":\"CANCELLED\"").length - 1, clones);
      assertPower("OFF", "vm-1", "vm-2");
      // Cancelling a request that has finished is refused, with already completed in the body.
      assertTrue(call("DELETE", "cpe/request/" + shutdown, null).body().contains("already completed"));

      // The full progress list still holds earlier tests' requests, found by their types PRIME,
      // PROVISION and SHUTDOWN.
      String all = call("GET", "cpe/request/progress", null).body();
      assertTrue(all.contains("PRIME") && all.contains("PROVISION") && all.contains("SHUTDOWN"), all);
      // With profiling on since initialization, the shutdown's profile has entries for both clones
      // and names ShutdownVmAction.
      String profile = call("GET", "cpe/request/profiling/" + shutdown, null).body();
      assertTrue(profile.contains("\"CLONE_UUID\":\"u1\"") && profile.contains("\"CLONE_UUID\":\"u2\"")
            && profile.contains("ShutdownVmAction"), profile);
   }

   @Test
   @Order(6)
   void refreshRevertsTheClonesAndResetsTheirAccounts() throws Exception {
      // vm-2 is powered on again so that the refresh has to shut it down; vm-1 stays off.
      job("cpe/clone/poweron", spec("\"cloneNames\":[\"vm-2\"],\"cloneUUIDs\":[\"u2\"]"), 1);
      String refresh = spec(CLONES + ",\"snapshotId\":\"" + snapshot + "\",\"adSpec\":" + ad);
      // Removing the snapshot id leaves the field empty, which is refused with snapshotId named in
      // the body.
      assertTrue(call("PUT", "cpe/clone/refresh", refresh.replace(snapshot, "")).body().contains("snapshotId"));
      // the first clone is off and goes back to its snapshot; the second is shut down, and has no such snapshot
      JsonNode progress = job("cpe/clone/refresh", refresh, 1);
      assertEquals(1, progress.path("failureCount").asInt(), progress.toString());
      // The clone that succeeded reports a machine password in its AD context, and afterwards only
      // its account, vm-1, exists in the domain.
      assertNotEquals("", clone(progress.path("cloneProgress"), "u1").path("refreshCloneContext").path("adContext")
            .path("machinePassword").asText(), progress.toString());
      assertTrue(account("vm-1") && !account("vm-2"));
      // Refresh leaves vm-1 on and the failed vm-2 off.
      assertPower("ON", "vm-1");
      assertPower("OFF", "vm-2");
   }

   @Test
   @Order(7)
   void resyncReplacesTheClones() throws Exception {
      // Both clones are off before the resync, and vm-1's moid is kept to show that it gets
      // replaced.
      job("cpe/clone/poweroff", spec(CLONES), 2);
      String old = vm("vm-1").path("moid").asText();
      String resync = spec("\"newMasterVmSpec\":{\"vmMoId\":\"" + itMoid + "\",\"vmUUID\":\"it-1\"}," + place()
            + ",\"computeOrideSpec\":{\"numCPU\":2,\"memoryInMB\":1024},\"guestCustSpec\":{\"custType\":\"CLONEPREP\"},"
            + "\"adConnSpec\":" + ad + "," + singleClones(",\"guestComputerName\":\"pc-#\",\"networkSpecs\":"
            + "[{\"nwMoid\":\"" + sn + "\",\"macAddress\":\"50:6b:8d:00:00:0#\"}]"));
      // Blanking the second clone's guest computer name is refused, with guestComputerName in the
      // body.
      assertTrue(call("PUT", "cpe/clone/resync", resync.replace("\"pc-2\"", "\"\"")).body().contains("guestComputerName"));
      // Both clones are resynced from the internal template: vm-1 gets a new moid that appears in
      // the progress, and the accounts pc-1 and pc-2 now exist.
      JsonNode clones = job("cpe/clone/resync", resync, 2).path("cloneProgress");
      String moid = vm("vm-1").path("moid").asText();
      assertNotEquals(old, moid);
      assertTrue(clones.toString().contains(moid), clones.toString());
      assertTrue(account("pc-1") && account("pc-2"));
   }

   @Test
   @Order(8)
   void deleteUnprimeShutdownAndTeardownDropWhatTheyName() throws Exception {
      // Shutting down an unknown provider endpoint is refused, while CONN2 is shut down with 204.
      assertTrue(call("PUT", "cpe/provider/shutdown", "{\"providerConnId\":{\"urlEndPoint\":\"x\"}}").statusCode() >= 400);
      assertEquals(204, call("PUT", "cpe/provider/shutdown", CONN2).statusCode());
      String delete = spec(CLONES + ",\"adConnSpec\":" + ad + ",\"guestComputerNames\":[\"pc-1\",\"pc-2\"]");
      // A delete that names the shut-down CONN2 is refused. The same delete with CONN removes both
      // VMs and the accounts pc-1 and pc-2.
      HttpResponse<String> gone = call("PUT", "cpe/clone/delete", delete.replace(CONN, CONN2));
      assertTrue(gone.statusCode() >= 400, gone.body());
      job("cpe/clone/delete", delete, 2);
      assertTrue(vm("vm-1").isMissingNode() && vm("vm-2").isMissingNode());
      assertTrue(!account("pc-1") && !account("pc-2"));
      // Unprime of it-vm1 must end SUCCEEDED and leave the pool listing empty, so the internal
      // template is gone too.
      JsonNode unprime = end(begin("cpe/resource/unprime", spec("\"itMachineUUID\":\"it-1\",\"itMachineName\":\"it-vm1\"")));
      assertEquals("SUCCEEDED", unprime.path("state").asText(), unprime.toString());
      assertEquals("[]", call("GET", "discovery/service/vms?id=p1&name=pool", null).body());
      // Once the cpe service is deleted, a job is refused with not initialized in the body.
      assertEquals(204, call("DELETE", "cpe/service", null).statusCode());
      assertTrue(call("PUT", "cpe/clone/poweron", spec(CLONES)).body().contains("not initialized"));
   }
}

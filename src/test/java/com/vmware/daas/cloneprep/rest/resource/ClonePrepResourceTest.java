/*
 * Drives the linked-clone REST endpoints end to end. A Grizzly server is started once on a free
 * local port with the app from ServerMain, the service is initialized with one VC connection and
 * profiling turned on, and every test then sends JSON over HTTP/1.1 through call. A job answers a
 * PUT with a quoted request id; run and finish poll the progress endpoint until the state leaves
 * RUNNING and then look for a success marker in the final body. The static base, VC and call are
 * shared with the other test classes in this package, which overwrite base with their own server's
 * address. The fragments SPEC, CONFIG and TEMPLATE are concatenated into request bodies, so each
 * one starts with a key or a comma to suit its place inside an object.
 */
package com.vmware.daas.cloneprep.rest.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;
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
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The clone jobs of cloneprep/* through the started app, down to the in-memory VC server. */
class ClonePrepResourceTest {

   /**
    * The endpoint of the in-memory VC server; vms looks VMs up on the server registered for this
    * same URL, so the two must stay equal.
    */
   static final String URL = "https://vc.test/sdk";
   /**
    * A complete connection spec object: it is used bare as a list element for init and
    * cleanupParents, and wrapped under vcConnSpec or vcSpec in the other bodies.
    */
   static final String VC = "{\"vcConnId\":{\"urlEndPoint\":\"" + URL + "\",\"userName\":\"admin\"},\"password\":\"pw\"}";
   static final String VC_SPEC = "\"vcConnSpec\":" + VC;
   /**
    * Not final, because ClonePrepServiceTest and FullClonePrepResourceTest reassign it; from then
    * on call sends to their server.
    */
   static URI base;
   static HttpServer server;

   @BeforeAll
   static void start() throws Exception {
      // Binding port 0 makes the OS pick a free port. The socket is closed before the server binds
      // that port.
      try (ServerSocket socket = new ServerSocket(0)) {
         base = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
      }
      // Every other endpoint needs this POST to cloneprep/service first; without it, progress
      // answers 500 "not initialized" (see ClonePrepServiceTest). Profiling is enabled here, and
      // the profiling checks in primeProvisionListDelete depend on that.
      server = GrizzlyHttpServerFactory.createHttpServer(base, ServerMain.createApp());
      HttpResponse<String> init = call("POST", "cloneprep/service", "{\"clientUUID\":\"c1\","
            + "\"outOfBandAdOperation\":true,\"initMap\":{\"cloneprep.profiling.enable\":\"true\"},\"vcConnectionSpecList\":[" + VC + "]}");
      // Initialization answers 204 with no content. The body is passed as the failure message.
      assertEquals(204, init.statusCode(), init.body());
   }

   @AfterAll
   static void stop() throws Exception {
      // Tears the service down before the HTTP server stops. Its status is not checked.
      call("DELETE", "cloneprep/service", null);
      server.shutdownNow();
   }

   /**
    * base.resolve keeps base's path for a relative path, so when base ends in fullcloneprep/,
    * "service" reaches /fullcloneprep/service. A null json sends no body. Content-Type is always
    * application/json, even for the plain comma-separated task lists.
    */
   static HttpResponse<String> call(String method, String path, String json) throws Exception {
      HttpRequest.Builder b = HttpRequest.newBuilder(base.resolve(path)).header("Content-Type", "application/json");
      b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
      // A new client is built for each call. Pinning HTTP/1.1 stops the JDK client from attempting
      // its default HTTP/2 upgrade against the plain-HTTP Grizzly listener.
      return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), HttpResponse.BodyHandlers.ofString());
   }

   /** Waits (up to 120 s: CI is slow) for the job's request to leave RUNNING and returns its progress body. */
   static String finish(String job, String requestId) throws Exception {
      // Job endpoints return the id as a JSON string, so its quotes are stripped before it goes
      // into the path.
      String id = requestId.replace("\"", "");
      String body = "";
      // The sleep sits in the update clause, so the first check runs at once and later checks come
      // 100 ms apart. Any body without the RUNNING state counts as finished, including an error
      // body.
      for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
         body = call("GET", "cloneprep/request/progress/" + id, null).body();
         if (!body.contains("\"state\":\"RUNNING\"")) {
            return body;
         }
      }
      // After 120 s the last body seen is put in the failure message.
      throw new AssertionError(job + " request " + id + " still running: " + body);
   }

   /**
    * A full linked-clone spec built from inventory ids of the in-memory VC server. It is left open
    * at both ends so the tests can add TEMPLATE, CONFIG and clone lists, or rename keys for
    * resync.
    */
   static final String SPEC = VC_SPEC + ",\"masterVmSpec\":{\"vmMoId\":\"vm-111\",\"snapshotId\":\"112\"},"
         + "\"storageSpec\":{\"cloneDatastoreMoIds\":[\"datastore-108\"]},\"computeSpec\":{\"resourcePoolMoId\":\"resgroup-107\"},"
         + "\"cloneDiskSpecs\":[{\"diskType\":\"OS_PERSISTENT\",\"deltaDiskFormat\":{\"deltaDiskFormat\":\"SeSparse\"}}],"
         + "\"parentDjoinInfo\":{\"fqdn\":\"corp.test\",\"computerName\":\"IT-1\",\"machinePassword\":\"pw\"}";

   /**
    * Uses the same template id t1 as TEMPLATE and the templateId filter of listSpec.
    */
   static final String CONFIG = ",\"advancedConfig\":{\"configMap\":{\"guestinfo.clone.template.id\":\"t1\"}}";

   static final String TEMPLATE = ",\"templateSpec\":{\"id\":\"t1\",\"name\":\"t1\"}";

   /**
    * For example, clone(2) names clone-2, with cloneUUID uuid-2 and guest name PC-2.
    */
   static String clone(int i) {
      return "{\"cloneName\":\"clone-" + i + "\",\"cloneUUID\":\"uuid-" + i + "\",\"guestComputerName\":\"PC-" + i
            + "\",\"machinePassword\":\"pw\"}";
   }

   /** Polls the clone list (the service's inventory cache follows the VC server) until it matches. */
   static String list(String listSpec, Predicate<String> done) throws Exception {
      // list starts empty, so done is first tested on ""; with "[]"::equals that fails, and at
      // least one call is always made.
      String list = "";
      // If the deadline passes, the last body is returned unmatched, and the caller's assertion
      // reports it.
      for (long end = System.currentTimeMillis() + 120_000; !done.test(list) && System.currentTimeMillis() < end;
            Thread.sleep(100)) {
         list = call("PUT", "cloneprep/clone/list", listSpec).body();
      }
      return list;
   }

   /** Runs a cloneprep job, checks that its final progress shows the success wanted, and returns its request id. */
   static String run(String job, String path, String json, String success) throws Exception {
      // The job path is appended to cloneprep/, for example clone/provision.
      HttpResponse<String> started = call("PUT", "cloneprep/" + path, json);
      assertEquals(200, started.statusCode(), job + " " + started.body());
      String progress = finish(job, started.body());
      assertTrue(progress.contains(success), job + " " + progress);
      // The request id is returned without quotes so it can be placed in a path such as
      // request/profiling/.
      return started.body().replace("\"", "");
   }

   @Test
   void primeProvisionListDelete() throws Exception {
      // Prime of template t1 comes before provision, which uses the same SPEC and TEMPLATE and
      // must create both clones: successCount 2.
      run("prime", "resource/prime", "{" + SPEC + TEMPLATE + "}", "\"SUCCEEDED\"");
      run("provision", "clone/provision", "{" + SPEC + TEMPLATE
            + CONFIG + ",\"folderName\":\"clones\",\"singleCloneSpecs\":[" + clone(1) + "," + clone(2) + "]}", "\"successCount\":2");
      String listSpec = "{" + VC_SPEC + ",\"templateId\":\"t1\"}";
      // The list is polled because the service's inventory lags behind the VC server.
      String list = list(listSpec, l -> l.contains("\"uuid-1\"") && l.contains("\"uuid-2\""));
      assertTrue(list.contains("\"uuid-1\"") && list.contains("\"uuid-2\""), list);
      // Two non-null references show that both listed instance uuids exist as VMs on the in-memory
      // server.
      List<ManagedObjectReference> vms = vms(list);
      assertEquals(2, vms.size());
      assertFalse(vms.contains(null));
      String clones = "{" + VC_SPEC + ",\"cloneUUIDs\":[\"uuid-1\",\"uuid-2\"]}";
      // The power jobs run in this order, and each must succeed for both clones.
      for (String job : new String[] { "poweroff", "activate", "restart", "shutdown" }) {
         run(job, "clone/" + job, clones, "\"successCount\":2");
      }
      // The progress list without an id still holds the earlier provision request.
      assertTrue(call("GET", "cloneprep/request/progress", null).body().contains("\"PROVISION\""));

      String tags = "{\"vcSpec\":" + VC + ",\"cloneUuids\":[\"uuid-1\",\"uuid-2\"],\"catSpec\":{\"categoryName\":\"pool\"},"
            + "\"tagSpec\":{\"tagName\":\"pool-1\"}}";
      // Each row holds a job name, a request body and a success marker. resync renames
      // masterVmSpec to newMasterVmSpec and cloneDiskSpecs to diskSpecs. It adds cloneArchiveSpec
      // inside clone(1) by replacing that object's closing brace. The snapshot and tag jobs spell
      // their keys vcSpec and cloneUuid(s).
      String[][] jobs = {
         { "finalize", "{" + VC_SPEC + ",\"masterVmSpec\":{\"vmMoId\":\"vm-111\",\"snapshotId\":\"112\",\"customizationType\":"
               + "\"sysprep\",\"customizationSpecName\":\"win\"}" + TEMPLATE + ",\"activate\":true,\"singleCloneSpecs\":"
               + "[{\"cloneUUID\":\"uuid-1\"},{\"cloneUUID\":\"uuid-2\"}]}", "\"successCount\":2" },
         // the new clone is made in another folder and moved into the old one's place; only the first is archived
         { "resync", "{" + SPEC.replace("masterVmSpec", "newMasterVmSpec").replace("cloneDiskSpecs", "diskSpecs") + TEMPLATE
               + CONFIG + ",\"folderMoid\":\"group-v101\",\"singleCloneSpecs\":[" + clone(1).replace("}",
               ",\"cloneArchiveSpec\":{\"archiveDS\":\"datastore-108\",\"userName\":\"bob\"}}") + "," + clone(2) + "]}",
               "\"successCount\":2" },
         { "snapshot", "{\"vcSpec\":" + VC + ",\"cloneUuid\":\"uuid-1\",\"activate\":true}", "\"SUCCEEDED\"" },
         { "tagresources", tags, "\"SUCCEEDED\"" },
         { "untagresources", tags, "\"SUCCEEDED\"" } };
      // After each job, the profiling endpoint must return a record carrying that REQUEST_ID; this
      // works only because initialization enabled profiling.
      for (String[] job : jobs) {
         String id = run(job[0], "clone/" + job[0], job[1], job[2]);
         String profile = call("GET", "cloneprep/request/profiling/" + id, null).body();
         assertTrue(profile.contains("\"REQUEST_ID\":\"" + id + "\""), job[0] + " profile " + profile);
      }
      // Waits until the list differs from the one taken before resync but still holds both uuids,
      // which shows the inventory has picked up the resynced clones.
      String resynced = list(listSpec, l -> !l.equals(list) && l.contains("\"uuid-1\"") && l.contains("\"uuid-2\""));
      assertEquals(2, vms(resynced).size(), resynced);
      // removeAll returns false only if no old reference is in the new list, so neither original
      // VM survived resync.
      assertFalse(vms(resynced).removeAll(vms), "resync gives new VMs: " + resynced);

      run("delete", "clone/delete", clones, "\"successCount\":2");
      // Deleting both clones must eventually empty the filtered list.
      assertEquals("[]", list(listSpec, "[]"::equals));
      // The instance uuids taken from resynced are no longer found on the server, so vms maps each
      // one to null.
      assertEquals(Arrays.asList(null, null), vms(resynced));
      run("unprime", "resource/unprime", "{" + SPEC + TEMPLATE + "}", "\"SUCCEEDED\"");
      // cleanupParents takes the bare VC spec as its body.
      run("cleanupParents", "resource/cleanupParents", VC, "\"SUCCEEDED\"");
   }

   @Test
   void provisionWithAVgpuProfile() throws Exception {
      // the host offers the profile and the graphic profiles know how many VMs a GPU takes with it
      String vgpu = ("{" + SPEC + TEMPLATE + CONFIG.replace("}}", ",\"cloneprep.vgpu.enabled\":\"true\","
            + "\"cloneprep.vgpu.profile.id\":\"grid_t4-2q\"}}")).replace("\"t1\"", "\"t3\"");
      run("prime", "resource/prime", vgpu + "}", "\"SUCCEEDED\"");
      String clones = ",\"folderName\":\"clones\",\"singleCloneSpecs\":[";
      // With this profile id, one clone is provisioned.
      run("provision", "clone/provision", vgpu + clones + clone(3) + "]}", "\"successCount\":1");
      // The same job with a different profile id must end with progress containing "No full
      // links".
      run("provision", "clone/provision", vgpu.replace("grid_t4-2q", "grid_t4-3q") + clones + clone(4) + "]}", "No full links");
   }

   @Test
   void cancelAndBackgroundTasks() throws Exception {
      // Starts a prime of template t2 without waiting for it, so the cancel can reach it while it
      // is under way.
      String id = call("PUT", "cloneprep/resource/prime", "{" + SPEC + TEMPLATE.replace("t1", "t2") + "}").body().replace("\"", "");
      HttpResponse<String> cancel = call("DELETE", "cloneprep/request/" + id, null);
      assertEquals(200, cancel.statusCode(), cancel.body());
      // The cancel answer names the request id and its PRIME type.
      assertTrue(cancel.body().contains("\"requestId\":\"" + id + "\"") && cancel.body().contains("\"PRIME\""), cancel.body());
      // Only waits for the cancelled request to leave RUNNING; its outcome is not checked.
      finish("canceled prime", id);
      HttpResponse<String> again = call("DELETE", "cloneprep/request/" + id, null);
      // A second cancel of a finished request is answered with "already completed".
      assertTrue(again.body().contains("already completed"), again.body());

      // BackgroundJobsConfig is a singleton in the same JVM as the server, so the test reads the
      // server-side task state directly.
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      // Names may be separated by a comma and spaces, and an unknown name does not stop the known
      // ones from being disabled. HostMaintenanceEnabler, which is not named, stays enabled.
      call("PUT", "cloneprep/request/disableTasks", "InternalVmSweeper, ParentVmRecoverer,no-such-task");
      assertTrue(config.isTaskDisabled(InternalVmSweeper.class) && config.isTaskDisabled(ParentVmRecoverer.class));
      assertFalse(config.isTaskDisabled(HostMaintenanceEnabler.class));
      // The lower-case name still matches InternalVmSweeper, and only that task is enabled again.
      call("PUT", "cloneprep/request/enableTasks", "internalvmsweeper");
      assertFalse(config.isTaskDisabled(InternalVmSweeper.class));
      assertTrue(config.isTaskDisabled(ParentVmRecoverer.class));
      // An empty body enables the remaining disabled task as well.
      call("PUT", "cloneprep/request/enableTasks", "");
      assertFalse(config.isTaskDisabled(ParentVmRecoverer.class));
   }

   @Test
   void provisionLimits() throws Exception {
      String limits = call("POST", "cloneprep/request/provisionLimits", "{\"vcConnectionSpec\":" + VC
            + ",\"maxVCProvLimit\":20,\"minClusterProvLimit\":2}").body();
      // One cluster entry is expected, carrying the maxVCProvLimit of 20.
      assertEquals("{\"domain-c-105\":20}", limits);
   }

   @Test
   void mistakesAreRefused() throws Exception {
      // A tag name of a single space must be refused as blank.
      String tags = "{\"vcSpec\":" + VC + ",\"cloneUuids\":[\"uuid-1\"],\"catSpec\":{\"categoryName\":\"pool\"},\"tagSpec\":{\"tagName\":\" \"}}";
      String[][] mistakes = { // method, path, body, status, text the answer names
         { "PUT", "clone/delete", "{" + VC_SPEC + "}", "400", "cloneUUIDs" },
         { "PUT", "resource/prime", "{" + SPEC.replace("\"snapshotId\":\"112\"", "\"snapshotId\":\" \"") + TEMPLATE + "}", "400",
               "SourceTemplateSpec.snapshotId" },
         { "PUT", "clone/finalize", "{" + VC_SPEC + ",\"masterVmSpec\":{\"vmMoId\":\"vm-111\",\"snapshotId\":\"112\","
               + "\"customizationType\":\"sysprep\"},\"singleCloneSpecs\":[{\"cloneUUID\":\"uuid-1\"}]}", "400", "CustomizationSpec" },
         { "PUT", "clone/resync", "{" + SPEC.replace("masterVmSpec", "newMasterVmSpec").replace("\"vmMoId\":\"vm-111\",", "")
               .replace("cloneDiskSpecs", "diskSpecs") + ",\"singleCloneSpecs\":[" + clone(1) + "]}", "400", "vmMoId" },
         { "PUT", "clone/tagresources", tags, "400", "TagSpec.tagName" },
         { "GET", "request/progress/no-such-request", null, "500", "no-such-request" },
         { "GET", "request/profiling/no-such-request", null, "500", "no-such-request" },
         { "GET", "no-such-path", null, "404", "" } };
      // The status must match exactly and the body must contain the text; the 404 row's empty text
      // matches any body.
      for (String[] m : mistakes) {
         HttpResponse<String> answer = call(m[0], "cloneprep/" + m[1], m[2]);
         assertTrue(answer.statusCode() == Integer.parseInt(m[3]) && answer.body().contains(m[4]),
               m[1] + " " + answer.statusCode() + " " + answer.body());
      }
   }

   /** The VMs of the in-memory VC server that hold the instance uuids named in a clone list. */
   static List<ManagedObjectReference> vms(String cloneList) {
      // Keeps the order of the list. A uuid that is not on the server adds a null entry, so the
      // size counts listed uuids, not VMs found.
      List<ManagedObjectReference> found = new ArrayList<>();
      Matcher m = Pattern.compile("\"instanceUUID\":\"([^\"]+)\"").matcher(cloneList);
      while (m.find()) {
         found.add(InMemoryVimPort.forServer(URL).findByUuid(null, null, m.group(1), true, true));
      }
      return found;
   }
}

/*
 * Drives the fullcloneprep endpoints end to end. The server starts on port 0, the actual port is
 * read from its first listener, and ClonePrepResourceTest.base is set to that port's
 * /fullcloneprep/ so relative paths reach this resource through the shared call. Jobs go through
 * run, which polls progress with poll. Some results are checked directly on the VC connection from
 * VcConnectionFactory, which lives in the same JVM. All tests share one initialized service and
 * one in-memory VC server, so each test uses its own clone uuids and folder names.
 * serviceLifecycle tears down and re-initializes the service, leaving it ready for the other
 * tests.
 */
package com.vmware.daas.cloneprep.rest.resource;

import static com.vmware.daas.cloneprep.rest.resource.ClonePrepResourceTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;
import com.vmware.daas.cloneprep.rest.server.ServerMain;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vim25hic.InMemoryVimPort;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.function.Predicate;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of fullcloneprep/* through the started app, down to the in-memory VC server. */
class FullClonePrepResourceTest {

   /**
    * Differs from ClonePrepResourceTest's URL; vc() and InMemoryVimPort.forServer are addressed by
    * this same value.
    */
   static final String URL = "https://fullclone.test/sdk";
   static final String VC = "{\"vcConnId\":{\"urlEndPoint\":\"" + URL + "\",\"userName\":\"admin\"},\"password\":\"pw\"}";
   static final String VC_SPEC = "\"vcConnSpec\":" + VC;
   /**
    * Initialization without profiling, so the profiling endpoint answers "Profiling is not
    * enabled".
    */
   static final String INIT = "{\"clientUUID\":\"c1\",\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + VC + "]}";
   static final String CLONES = "{" + VC_SPEC + ",\"cloneUUIDs\":[\"fc-1\",\"fc-2\"]}";
   /**
    * substring(1) drops CLONES' opening brace so an empty templateId can lead the object:
    * {"templateId":"","vcConnSpec":...,"cloneUUIDs":["fc-1","fc-2"]}.
    */
   static final String LIST = "{\"templateId\":\"\"," + CLONES.substring(1);
   static HttpServer server;

   /** Starts the app on a free port; ClonePrepResourceTest's call then addresses fullcloneprep/ on it. */
   @BeforeAll
   static void start() throws Exception {
      // The server binds port 0 itself, and the port it got is then read back from the listener.
      server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"), ServerMain.createApp());
      ClonePrepResourceTest.base = URI.create("http://127.0.0.1:" + server.getListeners().iterator().next().getPort()
            + "/fullcloneprep/");
      // "service" resolves against base to /fullcloneprep/service.
      assertEquals(204, call("POST", "service", INIT).statusCode());
   }

   @AfterAll
   static void stop() throws Exception {
      call("DELETE", "service", null);
      server.shutdownNow();
   }

   /** Starts a job and returns its request's progress once it has left RUNNING, or the refusal. */
   static String run(String job, String json) throws Exception {
      HttpResponse<String> started = call("PUT", job, json);
      // The body is the quoted request id; its quotes are stripped to build the progress path.
      String progress = "request/progress/" + started.body().replace("\"", "");
      // The result is prefixed with the job path so assertion messages name the job. A non-200
      // answer returns the refusal body without polling.
      return job + " " + (started.statusCode() != 200 ? started.body()
            : poll("GET", progress, null, body -> !body.contains("\"state\":\"RUNNING\"")));
   }

   /** Repeats a call (up to 120 s: CI is slow) until its body is done, and returns the last body. */
   static String poll(String method, String path, String json, Predicate<String> done) throws Exception {
      // The first call is made at once, then up to 1200 retries follow, 100 ms apart. The last
      // body is returned even if it never matched.
      String body = call(method, path, json).body();
      for (int i = 0; i < 1200 && !done.test(body); i++) {
         Thread.sleep(100);
         body = call(method, path, json).body();
      }
      return body;
   }

   /**
    * A VC connection for the in-memory server, used to inspect its inventory directly.
    */
   static IVcConnection vc() throws Exception {
      return VcConnectionFactory.getInstance().getVcConnection(
            new VimClientConfig(URL, "admin", "pw", true, null, null, null, null, false));
   }

   /**
    * For example, clone(3) names full-3, with cloneUUID fc-3 and guest name FC-3.
    */
   static String clone(int i) {
      return "{\"cloneName\":\"full-" + i + "\",\"cloneUUID\":\"fc-" + i + "\",\"guestComputerName\":\"FC-" + i
            + "\",\"machinePassword\":\"pw\"}";
   }

   /**
    * The masterVmSpec is added by each test. Folder "full" is renamed by the other tests, and
    * advancedConfig comes last so provisionWithoutAdvancedConfig can cut it off.
    */
   static final String PROVISION = VC_SPEC + ",\"storageSpec\":{\"cloneDatastoreMoIds\":[\"datastore-108\"]},"
         + "\"computeSpec\":{\"resourcePoolMoId\":\"resgroup-107\"},\"parentDjoinInfo\":{\"fqdn\":\"corp.test\"},"
         + "\"folderName\":\"full\",\"cloneDiskSpecs\":[],"
         + "\"adConnSpec\":{\"adConnId\":{\"fqdn\":\"corp.test\",\"userName\":\"admin\"},\"password\":\"pw\"},"
         + "\"advancedConfig\":{\"configMap\":{\"guestinfo.clone.ves.vmhubconfig\":\"hub\"}}";

   @Test
   void provisionPowerListDeleteAndCleanUp() throws Exception {
      // The master VM is named by its instance uuid, read from the in-memory server, not by its
      // moid.
      String master = vc().getVirtualMachineByMoid("vm-111").getInstanceUuid();
      String provision = run("clone/provision", "{" + PROVISION + ",\"masterVmSpec\":{\"vmInstanceUuid\":\"" + master
            + "\"},\"singleCloneSpecs\":[" + clone(1) + "," + clone(2) + "]}");
      assertTrue(provision.contains("\"successCount\":2"), provision);
      assertEquals("[datastore1] full-1/full-1.vmdk", vc().getVirtualMachineByCloneUUID("fc-1").getSystemBaseDiskPath());
      String list = call("PUT", "clone/list", LIST).body();
      assertTrue(list.contains("\"name\":\"full-1\"") && list.contains("\"name\":\"full-2\""), list);
      for (String job : new String[] { "poweroff", "activate", "restart", "shutdown" }) {
         String power = run("clone/" + job, CLONES);
         assertTrue(power.contains("\"successCount\":2"), power);
      }
      // Adds requestExtendedInfo as the first key by dropping LIST's opening brace.
      String off = call("PUT", "clone/list", "{\"requestExtendedInfo\":true," + LIST.substring(1)).body();
      // Both clones must show POWERED_OFF, since shutdown was the last power job.
      assertTrue(off.matches(".*(\"powerState\":\"POWERED_OFF\".*){2}"), off);
      // Takes the requestId value out of the progress body.
      String id = provision.replaceAll(".*\"requestId\":\"([^\"]+)\".*", "$1");
      String profiling = call("GET", "request/profiling/" + id, null).body();
      assertTrue(profiling.contains("Profiling is not enabled"), profiling);
      // A cancel after the request has completed is answered with "already completed".
      String late = call("DELETE", "request/" + id, null).body();
      assertTrue(late.contains("already completed"), late);
      assertTrue(call("GET", "request/progress", null).body().contains(id));

      String delete = run("clone/delete", CLONES);
      assertTrue(delete.contains("\"successCount\":2"), delete);
      assertEquals("[]", poll("PUT", "clone/list", LIST, "[]"::equals)); // the service's cache follows the VC server
      // unprime with unprimeCleanup is refused with UnsupportedOperationFault, yet the test
      // expects folder "full" to be gone afterwards, so it polls for up to 10 s.
      String unprime = call("PUT", "resource/unprime", "{" + VC_SPEC + ",\"computeSpec\":{\"resourcePoolMoId\":\"resgroup-107\"},"
            + "\"templateSpec\":{\"unprimeCleanup\":true,\"folderName\":\"full\"}}").body();
      assertTrue(unprime.contains("UnsupportedOperationFault"), unprime);
      for (int i = 0; i < 100 && vc().getFolderForRPByName("full", "resgroup-107") != null; i++) {
         Thread.sleep(100);
      }
      assertNull(vc().getFolderForRPByName("full", "resgroup-107"));
   }

   @Test
   void provisionWithoutAdvancedConfig() throws Exception {
      String master = vc().getVirtualMachineByMoid("vm-111").getInstanceUuid();
      // Cuts PROVISION off before advancedConfig and renames the folder to "plain".
      String plain = PROVISION.substring(0, PROVISION.indexOf(",\"advancedConfig\"")).replace("\"full\"", "\"plain\"");
      String provision = run("clone/provision", "{" + plain + ",\"masterVmSpec\":{\"vmInstanceUuid\":\"" + master
            + "\"},\"singleCloneSpecs\":[" + clone(5) + "]}");
      assertTrue(provision.contains("\"successCount\":1"), provision);
   }

   @Test
   void jobsOfLinkedClonesAreUnsupported() throws Exception {
      // Each linked-clone job is refused with UnsupportedOperationFault even for an empty body.
      for (String job : new String[] { "resource/prime", "clone/finalize", "clone/resync", "resource/cleanupParents",
            "clone/snapshot", "clone/tagresources", "clone/untagresources" }) {
         String body = call("PUT", job, "{}").body();
         assertTrue(body.contains("\"UnsupportedOperationFault\""), job + " " + body);
      }
   }

   @Test
   void cancelStopsARunningProvision() throws Exception {
      String master = vc().getVirtualMachineByMoid("vm-111").getInstanceUuid();
      String id = call("PUT", "clone/provision", "{" + PROVISION.replace("\"full\"", "\"cancel\"") + ",\"masterVmSpec\":"
            + "{\"vmInstanceUuid\":\"" + master + "\"},\"singleCloneSpecs\":[" + clone(3) + "," + clone(4) + "]}").body();
      String cancel;
      // Holding the in-memory server's monitor blocks the job's next step on the server, so the
      // cancel arrives while the request is still RUNNING.
      synchronized (InMemoryVimPort.forServer(URL)) { // the VC server holds the request's next step
         cancel = call("DELETE", "request/" + id.replace("\"", ""), null).body();
      }
      assertTrue(cancel.contains("\"state\":\"RUNNING\""), cancel);
      // Waits until CANCELLED appears twice, once for each clone.
      String progress = poll("GET", "request/progress/" + id.replace("\"", ""), null, b -> b.matches(".*(CANCELLED.*){2}"));
      assertTrue(progress.matches(".*(\"status\":\"CANCELLED\".*){2}"), progress);
   }

   @Test
   void serviceLifecycle() throws Exception {
      assertEquals("1.0", call("GET", "service", null).body());
      // shutdownvc removes this URL's connection from the factory.
      assertEquals(204, call("PUT", "shutdownvc", VC).statusCode());
      assertFalse(VcConnectionFactory.getAllVcConnections().stream().anyMatch(c -> URL.equals(c.getServiceUrl())));
      assertEquals(204, call("DELETE", "service", null).statusCode());
      String refused = call("GET", "request/progress", null).body();
      assertTrue(refused.contains("not initialized"), refused);
      // Re-initializing restores the connection and leaves the service ready for the other tests.
      assertEquals(204, call("POST", "service", INIT).statusCode());
      assertEquals(200, call("GET", "request/progress", null).statusCode());
      assertTrue(VcConnectionFactory.getAllVcConnections().stream().anyMatch(c -> URL.equals(c.getServiceUrl())));
   }

   @Test
   void provisionLimitsAndBackgroundTasks() throws Exception {
      String limits = "{\"vcConnectionSpec\":" + VC + ",\"maxVCProvLimit\":20,\"minClusterProvLimit\":2}";
      assertEquals("{\"domain-c-105\":20}", call("POST", "request/provisionLimits", limits).body());
      // Without a vcConnectionSpec, the limits map is empty.
      assertEquals("{}", call("POST", "request/provisionLimits", "{\"maxVCProvLimit\":20}").body());
      assertEquals(204, call("PUT", "request/disableTasks", "InternalVmSweeper, ParentVmRecoverer").statusCode());
      assertTrue(BackgroundJobsConfig.getInstance().isTaskDisabled(InternalVmSweeper.class));
      assertTrue(BackgroundJobsConfig.getInstance().isTaskDisabled(ParentVmRecoverer.class));
      assertEquals(204, call("PUT", "request/enableTasks", "InternalVmSweeper,ParentVmRecoverer").statusCode());
      assertFalse(BackgroundJobsConfig.getInstance().isTaskDisabled(InternalVmSweeper.class));
      assertFalse(BackgroundJobsConfig.getInstance().isTaskDisabled(ParentVmRecoverer.class));
   }

   @Test
   void mistakesAreRefused() throws Exception {
      // A provision without singleCloneSpecs is refused with a message naming the
      // SingleCloneCreationSpec array.
      String noClones = call("PUT", "clone/provision", "{" + PROVISION + ",\"masterVmSpec\":{\"vmMoId\":\"vm-111\"}}").body();
      assertTrue(noClones.contains("SingleCloneCreationSpec array"), noClones);
      HttpResponse<String> unknown = call("GET", "request/progress/no-such-request", null);
      // Only an error status of 400 or above is required here, not a particular code.
      assertTrue(unknown.statusCode() >= 400 && unknown.body().contains("no-such-request"), unknown.body());
   }
}

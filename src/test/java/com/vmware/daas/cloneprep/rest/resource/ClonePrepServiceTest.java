/*
 * Checks the service lifecycle on a server of its own, pointing ClonePrepResourceTest.base at it
 * so the shared call helper reaches this app. After initializing with two VCs and
 * teardown.on.last.vc set, each shutdownvc leaves the service up until the last VC is gone;
 * progress then reports not initialized, and a further shutdownvc still answers 204. The service
 * is then initialized again and torn down twice, showing that teardown can be repeated.
 */
package com.vmware.daas.cloneprep.rest.resource;

import static com.vmware.daas.cloneprep.rest.resource.ClonePrepResourceTest.VC;
import static com.vmware.daas.cloneprep.rest.resource.ClonePrepResourceTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.rest.server.ServerMain;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.Test;

/** The service's lifecycle jobs: shutdownvc of each VC (the last one tears the service down) and teardown. */
class ClonePrepServiceTest {

   /**
    * An uninitialized service answers progress with 500 and a "not initialized" message.
    */
   static void assertDown(String job) throws Exception {
      HttpResponse<String> progress = call("GET", "cloneprep/request/progress", null);
      assertTrue(progress.statusCode() == 500 && progress.body().contains("not initialized"), job + " " + progress.body());
   }

   @Test
   void shutdownVcAndTeardown() throws Exception {
      try (ServerSocket socket = new ServerSocket(0)) {
         // From here on call, which is shared with the other classes, sends to this test's server.
         ClonePrepResourceTest.base = URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/");
      }
      HttpServer server = GrizzlyHttpServerFactory.createHttpServer(ClonePrepResourceTest.base, ServerMain.createApp());
      try {
         // A second VC that differs from the first only in its host.
         String vc2 = VC.replace("vc.test", "vc2.test");
         String init = "{\"clientUUID\":\"c2\",\"outOfBandAdOperation\":true,\"initMap\":{\"teardown.on.last.vc\":\"true\"},"
               + "\"vcConnectionSpecList\":[" + VC + "," + vc2 + "]}";
         assertEquals(204, call("POST", "cloneprep/service", init).statusCode());
         for (String vc : new String[] { vc2, VC }) {
            // Before each shutdownvc the service must still be initialized.
            assertEquals(200, call("GET", "cloneprep/request/progress", null).statusCode(), "before shutdownvc " + vc);
            assertEquals(204, call("PUT", "cloneprep/shutdownvc", vc).statusCode());
         }
         assertDown("shutdownvc of the last VC");
         // shutdownvc on a torn-down service still answers 204.
         assertEquals(204, call("PUT", "cloneprep/shutdownvc", VC).statusCode());

         assertEquals(204, call("POST", "cloneprep/service", init).statusCode());
         assertEquals(200, call("GET", "cloneprep/request/progress", null).statusCode());
         // A second DELETE answers 204 and leaves the service down.
         for (int i = 0; i < 2; i++) {
            assertEquals(204, call("DELETE", "cloneprep/service", null).statusCode());
            assertDown("teardown");
         }
      } finally {
         // Stops the server even when an assertion fails, which frees its port.
         server.shutdownNow();
      }
   }
}

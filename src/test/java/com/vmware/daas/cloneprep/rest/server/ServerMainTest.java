/*
 * Starts the clone-prep REST application on a local Grizzly server and checks that a GET of
 * cloneprep/service answers status 200 with the body "1.0".
 */
package com.vmware.daas.cloneprep.rest.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.jupiter.api.Test;

class ServerMainTest {

   @Test
   void serviceAnswersItsVersion() throws Exception {
      int port;
      // Binding port 0 lets the operating system pick a free port; the socket closes at once so
      // the server can bind that port itself.
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      URI base = URI.create("http://127.0.0.1:" + port + "/");
      HttpServer server = GrizzlyHttpServerFactory.createHttpServer(base, ServerMain.createApp());
      try {
         HttpResponse<String> response = HttpClient.newHttpClient().send(
               HttpRequest.newBuilder(base.resolve("cloneprep/service")).GET().build(),
               HttpResponse.BodyHandlers.ofString());
         assertEquals(200, response.statusCode());
         assertEquals("1.0", response.body());
      } finally {
         // shutdownNow in finally releases the port even when the request or an assertion throws.
         server.shutdownNow();
      }
   }
}

package com.vmware.vdi.vlsi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Starts the server as its main does and drives the REST front: login, a manager's call, logout.
 */
public class VlsiServerMainTest {
   private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
   private String base;
   private String token = "";

   private HttpResponse<String> post(String path, String body) throws Exception {
      HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
            .header("Content-Type", "application/json").header("CSRFToken", token)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build();
      return client.send(request, HttpResponse.BodyHandlers.ofString());
   }

   private HttpResponse<String> login(String passwd) throws Exception {
      return post("/login", "{\"domain\":\"VDI\",\"name\":\"administrator\",\"passwd\":\"" + passwd + "\"}");
   }

   @Test
   public void servesRestCallsInALoggedInSession() throws Exception {
      int port;
      try (ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }
      base = "http://127.0.0.1:" + port + "/view-vlsi/rest/v1";
      Thread server = new Thread(() -> {
         try {
            VlsiServerMain.main(new String[] { "127.0.0.1", String.valueOf(port) });
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
      server.setDaemon(true);
      server.start();

      HttpResponse<String> response = null;
      for (int i = 0; i < 300 && response == null; i++) {
         try {
            response = login("wrong");
         } catch (java.io.IOException e) {
            Thread.sleep(100);
         }
      }
      assertEquals(401, response.statusCode());
      assertEquals(401, post("/GlobalSettings/get", "{}").statusCode());

      response = login("Admin-Pass1");
      assertEquals(200, response.statusCode());
      token = response.headers().firstValue("CSRFToken").orElseThrow();

      response = post("/GlobalSettings/get", "{}");
      assertEquals(200, response.statusCode(), response.body());
      assertTrue(response.body().contains("\"dataRecoveryPasswordData\":{"), response.body());
      assertTrue(response.body().contains("\"generalData\":{"), response.body());

      post("/logout", "{}");
      assertEquals(401, post("/GlobalSettings/get", "{}").statusCode());
   }
}

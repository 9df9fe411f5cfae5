package com.vmware.vdi.vlsi.rest;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * A REST session on the VLSI server of the tests, which its main starts once for all test classes.
 */
public class VlsiSession {
   private static String base;

   private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
   private String token = "";

   /** The REST base address of the started server (/view-vlsi/rest/v1). */
   static synchronized String base() throws Exception {
      if (base == null) {
         int port;
         try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
         }
         Thread server = new Thread(() -> {
            try {
               VlsiServerMain.main(new String[] { "127.0.0.1", String.valueOf(port) });
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         });
         server.setDaemon(true);
         server.start();
         String url = "http://127.0.0.1:" + port + "/view-vlsi/rest/v1";
         for (int i = 0; i < 1200; i++) {
            try {
               HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/logout")).build(),
                     HttpResponse.BodyHandlers.discarding());
               base = url;
               break;
            } catch (java.io.IOException e) {
               Thread.sleep(100);
            }
         }
      }
      return base;
   }

   /** A session signed in as the administrator of the users file. */
   public static VlsiSession administrator() throws Exception {
      VlsiSession session = new VlsiSession();
      HttpResponse<String> response = session.login("VDI", "administrator", "Admin-Pass1");
      if (response.statusCode() != 200) {
         throw new AssertionError("login refused: " + response.body());
      }
      return session;
   }

   /** Signs in; the session keeps the cookie and CSRF token that later calls send. */
   public HttpResponse<String> login(String domain, String name, String passwd) throws Exception {
      HttpResponse<String> response = post("/login",
            "{\"domain\":\"" + domain + "\",\"name\":\"" + name + "\",\"passwd\":\"" + passwd + "\"}");
      token = response.headers().firstValue("CSRFToken").orElse(token);
      return response;
   }

   /** Calls a REST path, e.g. "/GlobalSettings/get", with a JSON body. */
   public HttpResponse<String> post(String path, String body) throws Exception {
      HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path))
            .header("Content-Type", "application/json").header("CSRFToken", token)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build();
      return client.send(request, HttpResponse.BodyHandlers.ofString());
   }
}

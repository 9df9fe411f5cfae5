/*
 * Drives the SAML authenticator endpoints of the running server with hand-built JSON bodies. It
 * checks that authenticators are created, listed, updated, read and deleted, which refusals the
 * server gives, what health it reports, and that a connection server naming an authenticator
 * blocks its deletion. Each identity provider's metadata is filled from one resource template,
 * using an entity ID built from a number, a key use and a sign-on prefix. The administrator
 * session and the template are loaded once before any test. call asserts a 200 answer and parses
 * its body, while answer keeps failures as text so that refusals can be matched.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SAML authenticators with static metadata of an identity provider (read by OpenSAML) through the
 * started server; no identity provider is called.
 */
class SAMLAuthenticatorJobsTest {
   /**
    * Entity ID pattern: two calls to metadata with the same number give the same entity ID, so
    * reusing a number is what makes an ID conflict or stay unchanged.
    */
   private static final String IDP = "https://idp%d.saml-jobs.test/md";

   /**
    * Shared by both tests and set once in login.
    */
   private static VlsiSession session;
   private static String template;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
      template = new String(SAMLAuthenticatorJobsTest.class.getResourceAsStream("idp-metadata.xml").readAllBytes(),
            StandardCharsets.UTF_8);
   }

   /**
    * Puts path, status and body into one string so that an assertion message shows the whole
    * reply. It never fails itself, which lets refused calls be checked by their text.
    */
   private static String answer(String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      return path + " answered " + response.statusCode() + " " + response.body();
   }

   private static JsonElement call(String path, String body) throws Exception {
      String answer = answer(path, body);
      // The prefix " answered 200 " is 14 characters (space, eight letters, space, three digits,
      // space), so cutting path length plus 14 leaves only the JSON body. Any other status fails
      // here with the whole answer as the message.
      assertTrue(answer.startsWith(path + " answered 200 "), answer);
      return JsonParser.parseString(answer.substring(path.length() + 14));
   }

   /** The metadata of identity provider n: its key used as given ("signing", "encryption"), its sign-on at sso/sso. */
   private static String metadata(int n, String use, String sso) {
      // The filled XML is wrapped as a JSON string primitive so that its quotes and line breaks
      // are escaped and it can be pasted as a value into the request bodies.
      return new JsonPrimitive(String.format(template, String.format(IDP, n), use, sso)).toString();
   }

   private static String create(String label, String metadata) {
      // The body ends with three closing braces, which the connection-server test relies on when
      // it splices in an extra member.
      return "{\"samlAuthenticatorSpec\":{\"general\":{\"label\":\"" + label + "\",\"description\":\"saml jobs\"},"
            + "\"server\":{\"authenticatorType\":\"STATIC\",\"staticMetadata\":" + metadata + "}}}";
   }

   @Test
   void staticAuthenticatorsCreatedListedUpdatedDeleted() throws Exception {
      // Create answers with the new authenticator's ID as a bare JSON string.
      String first = call("/SAMLAuthenticator/create", create("saml-jobs-one", metadata(1, "signing", "a")))
            .getAsString();
      String second = call("/SAMLAuthenticator/create", create("saml-jobs-two", metadata(2, "signing", "a")))
            .getAsString();
      String listed = call("/SAMLAuthenticator/list", "{}").toString();
      assertTrue(listed.contains(first) && listed.contains(second) && listed.contains("saml-jobs-two"), listed);

      // Keeps entity ID 1 but changes the sign-on prefix from a to b, so the update is accepted
      // and the read-back below finds b/sso.
      call("/SAMLAuthenticator/update", "{\"authId\":\"" + first + "\",\"updateMap\":["
            + "{\"key\":\"general.label\",\"value\":\"saml-jobs-renamed\"},"
            + "{\"key\":\"server.staticMetadata\",\"value\":" + metadata(1, "signing", "b") + "}]}");
      JsonObject read = call("/SAMLAuthenticator/get", "\"" + first + "\"").getAsJsonObject();
      assertEquals("saml-jobs-renamed", read.getAsJsonObject("general").get("label").getAsString(), read.toString());
      JsonObject server = read.getAsJsonObject("server");
      assertEquals("STATIC", server.get("authenticatorType").getAsString(), read.toString());
      assertTrue(server.get("staticMetadata").getAsString().contains("b/sso"), read.toString());

      // the code's own refusals: new metadata with no signing key (the stored one keeps its entity ID
      // taken), a taken entity ID, a changed entity ID, no signing key, a taken label
      String[][] refused = {
            { "/SAMLAuthenticator/update", "{\"authId\":\"" + second + "\",\"updateMap\":[{\"key\":"
                  + "\"server.staticMetadata\",\"value\":" + metadata(2, "encryption", "a") + "}]}",
                  "INVALID_STATIC_METADATA" },
            { "/SAMLAuthenticator/create", create("saml-jobs-three", metadata(2, "signing", "c")),
                  "StaticMetadata with this entityID already in use" },
            { "/SAMLAuthenticator/update", "{\"authId\":\"" + second + "\",\"updateMap\":[{\"key\":"
                  + "\"server.staticMetadata\",\"value\":" + metadata(3, "signing", "a") + "}]}",
                  "EntityId of static metadata can" },
            { "/SAMLAuthenticator/create", create("saml-jobs-three", metadata(3, "encryption", "a")),
                  "INVALID_STATIC_METADATA" },
            { "/SAMLAuthenticator/create", create("saml-jobs-two", metadata(3, "signing", "a")),
                  "LABEL_ALREADY_IN_USE" } };
      // Each entry holds a path, a body and a fragment expected in the reply; only the text is
      // checked, not the status code.
      for (String[] call : refused) {
         String answer = answer(call[0], call[1]);
         assertTrue(answer.contains(call[2]), answer);
      }

      // their health, read from the directory
      String health = call("/SAMLAuthenticatorHealth/list", "{}").toString();
      assertTrue(health.contains(first) && health.contains("\"label\":\"saml-jobs-renamed\""), health);
      JsonObject secondHealth = call("/SAMLAuthenticatorHealth/get", "\"" + second + "\"").getAsJsonObject();
      assertEquals("saml-jobs-two", secondHealth.getAsJsonObject("data").get("label").getAsString(),
            secondHealth.toString());
      // this server's monitor of it: its signing certificate's dates and validity; a health counter
      JsonObject cs = secondHealth.getAsJsonArray("connectionServerData").get(0).getAsJsonObject();
      assertEquals("OK", cs.get("status").getAsString(), cs.toString());
      JsonObject cert = cs.getAsJsonObject("certificateHealth");
      // The expiration time is compared in epoch milliseconds with the certificate carried by the
      // resource template.
      assertTrue(cert.get("valid").getAsBoolean() && cert.get("expirationTime").getAsLong() == 4950869676000L,
            cs.toString());
      String counters = call("/Monitoring/getHealthCounters", "{}").toString();
      assertTrue(counters.contains("\"category\":\"SAML_AUTHENTICATOR\""), counters);
      call("/SAMLAuthenticator/delete", "\"" + first + "\"");
      call("/SAMLAuthenticator/delete", "\"" + second + "\"");
      listed = call("/SAMLAuthenticator/list", "{}").toString();
      assertTrue(!listed.contains(first) && !listed.contains(second), listed);
      // deleting let go of the entity ID
      call("/SAMLAuthenticator/delete", call("/SAMLAuthenticator/create",
            create("saml-jobs-again", metadata(1, "signing", "a"))).toString());
   }

   /** The connection servers of a new authenticator name it, and it is not deleted while they do. */
   @Test
   void authenticatorOfAConnectionServerKeptUntilReleased() throws Exception {
      // Takes the first connection server the list returns; an empty list would fail at get(0).
      String cs = call("/ConnectionServer/list", "{}").getAsJsonArray().get(0).getAsJsonObject().get("id")
            .getAsString();
      String csUpdate = "{\"csId\":\"" + cs + "\",\"updateMap\":[";
      call("/ConnectionServer/update", csUpdate
            + "{\"key\":\"general.externalURL\",\"value\":\"https://cs.saml.test:443\"},"
            + "{\"key\":\"general.externalPCoIPURL\",\"value\":\"cs.saml.test:4172\"},"
            + "{\"key\":\"general.externalAppblastURL\",\"value\":\"https://cs.saml.test:8443\"}]}");
      // Replacing the final three braces closes server early and adds connectionServers inside
      // samlAuthenticatorSpec, so the new authenticator names cs from creation. Entity ID 4 is not
      // used by the other test.
      String id = call("/SAMLAuthenticator/create", create("saml-jobs-cs", metadata(4, "signing", "a"))
            .replace("}}}", "},\"connectionServers\":[\"" + cs + "\"]}}")).getAsString();
      JsonObject saml = call("/ConnectionServer/get", "\"" + cs + "\"").getAsJsonObject()
            .getAsJsonObject("authentication").getAsJsonObject("samlConfig");
      assertTrue(saml.get("samlAuthenticators").toString().contains(id), saml.toString());
      // Uses answer rather than call because this delete is expected to be refused while cs still
      // lists the ID.
      String answer = answer("/SAMLAuthenticator/delete", "\"" + id + "\"");
      assertTrue(answer.contains("in use by at least one connection server"), answer);
      // Emptying the connection server's list releases the authenticator, after which the same
      // delete must succeed.
      call("/ConnectionServer/update", csUpdate + "{\"key\":\"authentication.samlConfig.samlAuthenticators\","
            + "\"value\":[]}]}");
      call("/SAMLAuthenticator/delete", "\"" + id + "\"");
   }
}

/*
 * Exercises the certificate SSO enrollment-server, connector and connector-health endpoints
 * against tracker reports that the tests publish themselves. Before any test runs,
 * enrollmentServersReport opens the session and reads the first AD domain. For each of two
 * enrollment servers it then reports the server, that domain, the certificate servers ca1 and ca2
 * and a TrueSSO template, and finally a global list naming both servers. Connectors are created
 * with the two server ids and are deleted in finally blocks. Every call must answer HTTP 200; a
 * test that expects a refusal posts directly.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.certssoutil.CertSsoDefs;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject.NVP;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The certificate SSO jobs through the started server, on what two enrollment servers report to
 * the tracker (played here, as the enrollment servers are hosts that do not run beside the tests).
 */
class CertificateSSOJobsTest {
   /**
    * The order matters: serverIds returns ids in this order, and the first becomes the primary
    * enrollment server in every connector spec.
    */
   private static final String[] SERVERS = { "es1.certsso-jobs.test", "es2.certsso-jobs.test" };

   private static VlsiSession session;
   /**
    * The raw JSON form of the domain id, from toString, so it can be placed into request bodies
    * without further quoting.
    */
   private static String domainId;

   @BeforeAll
   static void enrollmentServersReport() throws Exception {
      session = VlsiSession.administrator();
      // Only the first domain listed is used, and its dnsName keys the domain, CA and template
      // reports below.
      JsonObject domain = call("/ADDomain/list", "{}").getAsJsonArray().get(0).getAsJsonObject();
      domainId = domain.get("id").toString();
      String dns = domain.get("dnsName").getAsString();
      TrackerManager trackers = TrackerManager.getInstance();
      for (String es : SERVERS) {
         // Each enrollment server gets its own topology tracker, and all of that server's reports
         // below go to it.
         TrackerInstance topology =
               trackers.getTrackerInstance(CertSsoDefs.createEnrollmentServerTopologyTrackerKey(es));
         // The domains list ties this server to the domain reported next.
         topology.report(CertSsoDefs.createEnrollmentServerTrackerKey(es), Map.of("name", es, "networkaddress",
               es + ":32111", "version", "8.0", "connectionstate", "Connected", "domains", List.of(dns)));
         // caservernamelist names the two CAs reported below; the connector test shows that a
         // connector naming ca3, which is not reported, is refused.
         topology.report(CertSsoDefs.createDomainTrackerKey(dns), Map.of("dnsname", dns, "forestname", dns,
               "status", "Ready", "directorystate", "OK", "enrollcertstatus", "Valid",
               "caservernamelist", List.of("ca1", "ca2")));
         for (String ca : List.of("ca1", "ca2")) {
            // Each CA is keyed by domain and name and lists the TrueSSO template that it serves.
            topology.report(CertSsoDefs.createCaServerTrackerKey(dns, ca), Map.of("name", ca, "networkaddress",
                  ca + ".certsso-jobs.test", "connectionstate", "Connected", "castatus", "OK", "status", "Valid",
                  "templatenames", List.of("TrueSSO")));
         }
         topology.report(CertSsoDefs.createTemplateTrackerKey(dns, "TrueSSO"), Map.of("name", "TrueSSO",
               "minimumkeylength", "2048", "hashalgorithm", "SHA256", "expiryperiod", "3600", "status", "SsoOptimal"));
      }
      // Reported once, after both topologies, and names both servers.
      trackers.getTrackerInstance(CertSsoDefs.createGlobalEnrollmentServerListTrackerKey())
            .report("enrollserverfqdnlist", Map.of("fqdnlist", List.of(SERVERS)));
   }

   private static JsonElement call(String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      // Any status other than 200 fails the test and puts the reply body in the message.
      assertEquals(200, response.statusCode(), path + " answered " + response.body());
      return JsonParser.parseString(response.body());
   }

   /** The ids of the enrollment servers, in the order of SERVERS. */
   private static String[] serverIds() throws Exception {
      JsonArray listed = call("/CertificateSSOEnrollmentServer/list", "{}").getAsJsonArray();
      // Exactly two servers must be listed, or the index lookup below would have no free slot for
      // the extra ones.
      assertEquals(2, listed.size(), listed.toString());
      String[] ids = new String[2];
      for (JsonElement server : listed) {
         JsonObject info = server.getAsJsonObject();
         // Each id goes to the index of its server name in SERVERS, so ids[0] belongs to es1
         // whatever order the list answers in. An unknown name gives index -1 and an
         // ArrayIndexOutOfBoundsException. The ids are kept as raw JSON.
         ids[List.of(SERVERS).indexOf(info.getAsJsonObject("data").get("name").getAsString())] =
               info.get("id").toString();
      }
      return ids;
   }

   private static String connectorSpec(String name, String[] es, String... cas) {
      // es[0] is the primary and es[1] the secondary enrollment server. The CA names are joined
      // into a quoted JSON array, so ca1 and ca2 give ["ca1","ca2"].
      return "{\"connectorSpec\":{\"data\":{\"displayName\":\"" + name + "\",\"enabled\":true,\"domain\":" + domainId
            + ",\"templateName\":\"truesso\",\"certificateServerNames\":[\"" + String.join("\",\"", cas) + "\"],"
            + "\"primaryEnrollmentServer\":" + es[0] + ",\"secondaryEnrollmentServer\":" + es[1] + "}}}";
   }

   @Test
   void enrollmentServersListedAndRead() throws Exception {
      String[] ids = serverIds();
      // Reads the second server; the body is an object whose serverId is the raw id.
      JsonObject data = call("/CertificateSSOEnrollmentServer/get", "{\"serverId\":" + ids[1] + "}").getAsJsonObject()
            .getAsJsonObject("data");
      assertEquals("ONLINE", data.get("status").getAsString(), data.toString());
      JsonObject domain = data.getAsJsonArray("domains").get(0).getAsJsonObject();
      String text = domain.toString();
      // The reported values are read back in their enum forms: Ready becomes READY, Connected
      // becomes CONNECTED and the template's SsoOptimal becomes SUPPORTED_OPTIMAL.
      assertTrue(text.contains("\"domain\":" + domainId) && text.contains("\"domainStatus\":\"READY\"")
            && text.contains("\"connectionStatus\":\"CONNECTED\"") && text.contains("\"status\":\"SUPPORTED_OPTIMAL\""),
            text);
      // Both reported CAs must appear under the domain.
      assertEquals(2, domain.getAsJsonArray("certificateServers").size(), text);
   }

   @Test
   void connectorCreateUpdateListDelete() throws Exception {
      String[] es = serverIds();
      // a certificate server the enrollment servers do not report
      String refused = session.post("/CertificateSSOConnector/create", connectorSpec("certsso-jobs", es, "ca1", "ca3"))
            .body();
      assertTrue(refused.contains("[ca3] are not present on the primary enrollment server"), refused);

      // The created connector id is kept as raw JSON, so later answers can be searched for it and
      // bodies can include it directly.
      String id = call("/CertificateSSOConnector/create", connectorSpec("certsso-jobs", es, "ca1", "ca2")).toString();
      try {
         String used = call("/CertificateSSOEnrollmentServer/get", "{\"serverId\":" + es[0] + "}").toString();
         // The primary server's connectors must be exactly this one connector.
         assertTrue(used.contains("\"connectors\":[" + id + "]"), used);
         // One update renames the connector and narrows its CAs to ca2, which both servers report.
         call("/CertificateSSOConnector/update", "{\"connectorId\":" + id + ",\"updateMap\":["
               + "{\"key\":\"data.displayName\",\"value\":\"certsso-jobs-renamed\"},"
               + "{\"key\":\"data.certificateServerNames\",\"value\":[\"ca2\"]}]}");
         JsonObject read = call("/CertificateSSOConnector/get", "{\"connectorId\":" + id + "}").getAsJsonObject();
         assertEquals("certsso-jobs-renamed", read.getAsJsonObject("data").get("displayName").getAsString(),
               read.toString());
         assertEquals("[\"ca2\"]", read.getAsJsonObject("data").get("certificateServerNames").toString(),
               read.toString());
         String listed = call("/CertificateSSOConnector/list", "{}").toString();
         assertTrue(listed.contains(id), listed);
      } finally {
         // The connector is deleted even when an assertion fails, so the list check after this
         // block expects it to be gone.
         call("/CertificateSSOConnector/delete", "{\"connectorId\":" + id + "}");
      }
      String listed = call("/CertificateSSOConnector/list", "{}").toString();
      assertTrue(!listed.contains(id), listed);
   }

   /** This broker reaches the primary enrollment server only: one side in error makes the connector WARN. */
   @Test
   void connectorHealthFromBothEnrollmentServers() throws Exception {
      // Reports under this computer's NetBIOS name that the local broker reaches the first server
      // but not the second; the connector health below is read against this report.
      TrackerManager.getInstance().getTrackerInstance("certificatessohealth").report(
            WinAuthUtils.getNetBIOSComputerName(), Map.of("enrollserverconnection",
                  List.of(new NVP(SERVERS[0], "Connected"), new NVP(SERVERS[1], "Disconnected"))));
      String id = call("/CertificateSSOConnector/create", connectorSpec("certsso-health", serverIds(), "ca1", "ca2"))
            .toString();
      try {
         // The body is the raw connector id on its own.
         JsonObject health = call("/CertificateSSOConnectorHealth/get", id).getAsJsonObject();
         JsonObject data = health.getAsJsonObject("data");
         // With the primary OK and the secondary unreachable, the overall state is WARN and the
         // reason appears only on the secondary.
         assertEquals("WARN", data.get("overallState").getAsString(), health.toString());
         assertEquals("OK", data.getAsJsonObject("primaryEnrollmentServerHealth").get("state").getAsString(),
               health.toString());
         assertEquals("[\"UNREACHABLE_ON_LOCAL_BROKER\"]", data.getAsJsonObject("secondaryEnrollmentServerHealth")
               .get("stateReasons").toString(), health.toString());
         String listed = call("/CertificateSSOConnectorHealth/list", "{}").toString();
         assertTrue(listed.contains("\"overallState\":\"WARN\"") && listed.contains(id), listed);
      } finally {
         call("/CertificateSSOConnector/delete", "{\"connectorId\":" + id + "}");
      }
   }
}

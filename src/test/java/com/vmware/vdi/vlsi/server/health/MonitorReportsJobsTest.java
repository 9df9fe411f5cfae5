/*
 * Drives the health and monitoring endpoints of a running server through one administrator session
 * and checks what they report for VCs, the AD domain and the event database. Each test posts JSON
 * bodies through call, which fails on any answer that carries a faultType and parses the rest with
 * Gson. The shared session is opened once, before any test runs. The tests create and remove their
 * own VCs and event-database settings, so health counts are compared before and after a change
 * rather than as fixed values.
 */
package com.vmware.vdi.vlsi.server.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.common.winauth.WinAuthUtils;
import com.vmware.vdi.vcwrapper.VcInventory;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The health jobs that read what this connection server's VC cache and its VC, domain and database
 * monitors publish in the cluster tracker, as the started server publishes it.
 */
class MonitorReportsJobsTest {
   /**
    * Shared by every test and set once in login; call relies on it being set before any test
    * method runs.
    */
   private static VlsiSession session;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
   }

   private static JsonElement call(String path, String body) throws Exception {
      // The body is posted as given, so a bare id must already be wrapped in quotes to be a JSON
      // string.
      String answer = session.post(path, body).body();
      // The check looks for faultType anywhere in the reply text, so a fault answer never reaches
      // the parser, and the failure message carries the path and the whole reply.
      assertTrue(!answer.contains("faultType"), path + " answered " + answer);
      return JsonParser.parseString(answer);
   }

   private static String vcSpec(int i) {
      // The index goes into the server name, user and display name, so vcSpec(1) names the host
      // mr-vc1.test, which the VC test later opens through VcInventory; the password field is
      // passed through as written.
      return "{\"serverSpec\":{\"serverName\":\"mr-vc" + i + ".test\",\"port\":443,\"useSSL\":true,\"userName\":\"mr"
            + i + "@vsphere.local\",\"password\":{\"utf8String\":\"VmMtUGFzczE=\"},\"serverType\":\"VIRTUAL_CENTER\"},"
            + "\"displayName\":\"mr-vc" + i + "\",\"disableVCInventoryLicenseAlarm\":false,"
            + "\"seSparseReclamationEnabled\":false}";
   }

   /** The healthy counts of the health counters by category. */
   private static Map<String, Integer> healthy() throws Exception {
      // Maps each counter's category string to its healthyCount; if a category appeared twice in
      // the reply, the later count would overwrite the earlier one.
      Map<String, Integer> counts = new HashMap<>();
      for (JsonElement counter : call("/Monitoring/getHealthCounters", "{}").getAsJsonArray()) {
         counts.put(counter.getAsJsonObject().get("category").getAsString(),
               counter.getAsJsonObject().get("healthyCount").getAsInt());
      }
      return counts;
   }

   /**
    * Two VCs as their servers' inventories hold them, one with a host added, each counted healthy with its hosts
    * and datastores; a VC removed is gone.
    */
   @Test
   void virtualCenterHealthAndStatisticsOfTwoVcs() throws Exception {
      // Both VCs are created first, so that the host added next is added to the second VC's
      // inventory, found by its host name.
      String[] ids = { call("/VirtualCenter/create", vcSpec(0)).getAsString(),
            call("/VirtualCenter/create", vcSpec(1)).getAsString() };
      // Adds the standalone host esx-02; together with esx-01, which the assertions below expect
      // under Cluster, the second VC reports two hosts.
      VcInventory.of("mr-vc1.test").addCluster("/Datacenter/host", "Standalone", false, "esx-02");
      String listed = call("/VirtualCenterHealth/list", "{}").toString();
      assertTrue(listed.contains(ids[0]) && listed.contains(ids[1]), listed);

      JsonObject health = call("/VirtualCenterHealth/get", "\"" + ids[1] + "\"").getAsJsonObject();
      String text = health.toString();
      assertEquals("7.0.3", health.getAsJsonObject("data").get("version").getAsString(), text);
      JsonArray servers = health.getAsJsonArray("connectionServerData");
      assertEquals(1, servers.size(), text);
      // Name and status are joined into one string so that a single assertion shows both on
      // failure; only this connection server may report on the VC.
      assertEquals(WinAuthUtils.getNetBIOSComputerName() + " STATUS_UP", servers.get(0).getAsJsonObject().get("name")
            .getAsString() + " " + servers.get(0).getAsJsonObject().get("status").getAsString(), text);
      JsonArray hosts = health.getAsJsonArray("hostData");
      assertEquals(2, hosts.size(), text);
      for (JsonElement host : hosts) {
         JsonObject data = host.getAsJsonObject();
         // each host with the cluster or standalone host it belongs to
         assertEquals(data.get("name").getAsString().equals("esx-01") ? "Cluster" : "Standalone",
               data.get("clusterName").getAsString(), text);
         assertEquals("CONNECTED", data.get("status").getAsString(), text);
      }
      JsonObject datastore = health.getAsJsonArray("datastoreData").get(0).getAsJsonObject();
      // Capacity and free space are appended as raw JSON numbers, so they must serialise as
      // 1048576 and 524288, with no quotes or decimals.
      assertEquals("datastore1 /Datacenter/datastore1 1048576 524288", datastore.get("name").getAsString() + " "
            + datastore.get("path").getAsString() + " " + datastore.get("capacityMB") + " "
            + datastore.get("freeSpaceMB"), text);
      assertTrue(datastore.has("id"), text);

      JsonObject stats = call("/VirtualCenterStatistics/getSummaryStatistics", "\"" + ids[1] + "\"").getAsJsonObject();
      // The summary statistics must carry the same instanceUuid as the health data, which ties
      // both endpoints to the same VC.
      assertEquals(health.getAsJsonObject("data").get("instanceUuid"), stats.get("instanceUuid"), stats.toString());
      assertEquals(2, stats.getAsJsonArray("hostSummaryStatistics").size(), stats.toString());
      String summaries = call("/VirtualCenterStatistics/listSummaryStatistics", "{}").toString();
      // the datastores' free space as the VC servers' property collectors answer it
      assertTrue(summaries.contains(ids[0]) && summaries.contains(ids[1])
            && summaries.contains("\"freeSpaceMB\":524288"), summaries);

      // Counts are taken with both VCs present and again after the first is deleted, and each of
      // the three categories must drop by exactly one: a VIRTUAL_CENTER count of 2 must become 1.
      // So the first VC has to contribute exactly one host and one datastore.
      Map<String, Integer> two = healthy();
      call("/VirtualCenter/delete", "\"" + ids[0] + "\"");
      Map<String, Integer> one = healthy();
      for (String category : List.of("VIRTUAL_CENTER", "DATASTORE", "ESX_HOST")) {
         assertEquals(two.get(category) - 1, one.get(category), category + ": " + two + " then " + one);
      }
      // Posted directly instead of through call, because the answer expected here is an
      // EntityNotFound fault, which call would reject.
      String answer = session.post("/VirtualCenterHealth/get", "\"" + ids[0] + "\"").body();
      assertTrue(answer.contains("EntityNotFound"), answer);
      // Removes the second VC so that later counts do not include it; this runs only if every
      // assertion above passed.
      call("/VirtualCenter/delete", "\"" + ids[1] + "\"");
   }

   /** The domain of the users file, as this connection server sees it. */
   @Test
   void adDomainHealthOfTheUsersFilesDomain() throws Exception {
      JsonArray listed = call("/ADDomainHealth/list", "{}").getAsJsonArray();
      String text = listed.toString();
      // The domain is chosen among all those listed by its dnsName VDI; if it is missing,
      // orElseThrow fails the test with NoSuchElementException.
      JsonObject info = listed.asList().stream().map(JsonElement::getAsJsonObject)
            .filter(domain -> domain.get("dnsName").getAsString().equals("VDI")).findFirst().orElseThrow();
      // nt4Domain is appended in its raw JSON form, so it must be present and be the boolean
      // false.
      assertEquals("VDI CONNECTION_SERVER_DOMAIN false", info.get("netBiosName").getAsString() + " "
            + info.get("domainType").getAsString() + " " + info.get("nt4Domain"), text);
      // Only the first connection-server entry is read, and it must be this server's.
      JsonObject server = info.getAsJsonArray("connectionServerState").get(0).getAsJsonObject();
      // the two-way forest trust is answered by its type
      assertEquals(WinAuthUtils.getNetBIOSComputerName() + " OK Two-way forest", server.get("connectionServerName")
            .getAsString() + " " + server.get("status").getAsString() + " "
            + server.get("trustRelationship").getAsString(), text);
   }

   /** The event database configured: the monitor's connection finds it; cleared, it is no longer reported. */
   @Test
   void eventDatabaseHealthAndCounters() throws Exception {
      // Configures the event database with six keys in one update; the finally block clears it so
      // that later tests see no database even when an assertion fails.
      call("/EventDatabase/update", "{\"changes\":[{\"key\":\"database.server\",\"value\":\"localhost\"},"
            + "{\"key\":\"database.type\",\"value\":\"SQLSERVER\"},{\"key\":\"database.port\",\"value\":1433},"
            + "{\"key\":\"database.name\",\"value\":\"mrEvents\"},{\"key\":\"database.userName\",\"value\":\"sa\"},"
            + "{\"key\":\"database.tablePrefix\",\"value\":\"mr_\"}]}");
      try {
         JsonObject health = call("/EventDatabaseHealth/get", "false").getAsJsonObject();
         JsonObject data = health.getAsJsonObject("data");
         assertEquals("localhost CONNECTED", data.get("serverName").getAsString() + " "
               + data.get("state").getAsString(), health.toString());
         // Only a positive total is required, so any events already in the database satisfy it.
         assertTrue(health.getAsJsonObject("eventStatistics").get("numTotalEvents").getAsInt() > 0, health.toString());
         String counters = call("/Monitoring/getHealthCounters", "{}").toString();
         // The counter is matched by its exact serialised prefix, so the field order category,
         // errorCount, healthyCount is part of the check, along with zero errors and one healthy
         // database.
         assertTrue(counters.contains("{\"category\":\"EVENT_DATABASE\",\"errorCount\":0,\"healthyCount\":1"),
               counters);
         JsonObject counter = call("/Monitoring/getSystemStatusCounter", "{}").getAsJsonObject();
         assertTrue(counter.has("eventSeverityCounter"), counter.toString());
      } finally {
         call("/EventDatabase/clear", "{}");
      }
      // After clearing, configured is compared as JSON text, so it must be present and be the
      // boolean false.
      assertEquals("false", call("/EventDatabaseHealth/get", "false").getAsJsonObject().get("configured").toString());
   }
}

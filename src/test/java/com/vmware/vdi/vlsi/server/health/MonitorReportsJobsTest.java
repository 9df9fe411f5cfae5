package com.vmware.vdi.vlsi.server.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.coreadmin.monitor.DBMonitor;
import com.vmware.vdi.coreadmin.monitor.DomainMonitor;
import com.vmware.vdi.coreadmin.monitor.VCMonitor;
import com.vmware.vdi.tracker.TrackerInstance;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject.NVP;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The health jobs that read what the broker's monitor services publish in the cluster tracker, on
 * the reports of two connection servers played here (the monitors run on the pod's servers, not
 * beside the tests).
 */
class MonitorReportsJobsTest {
   private static final String[] SERVERS = { "cs-mr1", "cs-mr2" };

   private static VlsiSession session;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
   }

   private static JsonElement call(String path, String body) throws Exception {
      String answer = session.post(path, body).body();
      assertTrue(!answer.contains("faultType"), path + " answered " + answer);
      return JsonParser.parseString(answer);
   }

   private static TrackerInstance tracker(String name) {
      return TrackerManager.getInstance().getTrackerInstance(name);
   }

   private static String vcSpec(int i) {
      return "{\"serverSpec\":{\"serverName\":\"localhost\",\"port\":443,\"useSSL\":true,\"userName\":\"mr" + i
            + "@vsphere.local\",\"password\":{\"utf8String\":\"VmMtUGFzczE=\"},\"serverType\":\"VIRTUAL_CENTER\"},"
            + "\"displayName\":\"mr-vc" + i + "\",\"disableVCInventoryLicenseAlarm\":false,"
            + "\"seSparseReclamationEnabled\":false}";
   }

   /** What the monitor of each server and the VC cache publish of a VC, its host and its datastore. */
   private static void reportVc(int i, String guid) {
      tracker("VcCacheTrackedVCs").report(guid, Map.of("url", "https://vc" + i + ".mr.test/sdk", "version", "7.0." + i,
            "build", "100" + i, "apiVersion", "7.0", "instanceUuid", "uuid-" + i, "objectGUID", guid));
      for (String cs : SERVERS) {
         tracker("VcHealth").report(cs + "|" + guid, Map.of(VCMonitor.TrackerAttributes.ATTR_VC_STATUS.toString(),
               cs.equals(SERVERS[0]) ? "STATUS_UP" : "STATUS_DOWN",
               VCMonitor.TrackerAttributes.ATTR_VC_CERTTHUMBPRINTMATCHED.toString(), "true",
               VCMonitor.TrackerAttributes.ATTR_VC_CERTVALID.toString(), "true",
               VCMonitor.TrackerAttributes.ATTR_VC_CERTSTARTS.toString(), "1600000000000",
               VCMonitor.TrackerAttributes.ATTR_VC_CERTEXPIRES.toString(), "ERROR",
               VCMonitor.TrackerAttributes.ATTR_VC_CSGUID.toString(), cs + "-guid"));
      }
      tracker("VcCacheHostSystems-" + guid).report("host-" + i, Map.of("name", "esx" + i + ".mr.test",
            "configProductVersion", "7.0.3", "runtimeConnectionState", List.of(new NVP("CONNECTED", "")),
            "parentTypeMoid", List.of(new NVP("ClusterComputeResource", "domain-c" + i)),
            "hardwareNumCpuCores", "8", "hardwareMemorySize", "34359738368"));
      tracker("VcCacheComputeResources-" + guid).report("domain-c" + i, Map.of("name", "cluster" + i));
      tracker("VcCacheDatastores-" + guid).report("datastore-" + i, Map.of("summaryName", "ds" + i,
            "summaryAccessible", "1", "summaryType", "VMFS", "summaryCapacity", "10737418240",
            "summaryFreeSpace", "5368709120", "summaryUrl", "ds:///vmfs/volumes/ds" + i));
   }

   /** Two VCs, each with a host and a datastore, as two connection servers that differ see them. */
   @Test
   void virtualCenterHealthAndStatisticsOfTwoVcs() throws Exception {
      String[] ids = new String[2];
      for (int i = 0; i < 2; i++) {
         ids[i] = call("/VirtualCenter/create", vcSpec(i)).getAsString();
         reportVc(i, new String(Base64.getUrlDecoder().decode(ids[i].substring(ids[i].lastIndexOf('/') + 1))));
      }
      String listed = call("/VirtualCenterHealth/list", "{}").toString();
      assertTrue(listed.contains("vc0.mr.test") && listed.contains("vc1.mr.test"), listed);
      JsonObject health = call("/VirtualCenterHealth/get", "\"" + ids[1] + "\"").getAsJsonObject();
      String text = health.toString();
      assertEquals("7.0.1", health.getAsJsonObject("data").get("version").getAsString(), text);
      JsonArray servers = health.getAsJsonArray("connectionServerData");
      assertEquals(2, servers.size(), text);
      for (JsonElement server : servers) {
         JsonObject data = server.getAsJsonObject();
         // the expiry the monitor could not read ("ERROR") is left out
         assertEquals(data.get("name").getAsString().equals(SERVERS[0]) ? "STATUS_UP" : "STATUS_DOWN",
               data.get("status").getAsString(), text);
         assertEquals("{\"startTime\":1600000000000,\"valid\":true}", data.get("certificateHealth").toString(), text);
      }
      JsonObject host = health.getAsJsonArray("hostData").get(0).getAsJsonObject();
      assertEquals("esx1.mr.test cluster1 CONNECTED", host.get("name").getAsString() + " "
            + host.get("clusterName").getAsString() + " " + host.get("status").getAsString(), text);
      JsonObject datastore = health.getAsJsonArray("datastoreData").get(0).getAsJsonObject();
      assertEquals("10240 5120", datastore.get("capacityMB") + " " + datastore.get("freeSpaceMB"), text);

      JsonObject stats = call("/VirtualCenterStatistics/getSummaryStatistics", "\"" + ids[1] + "\"").getAsJsonObject();
      assertEquals("uuid-1", stats.get("instanceUuid").getAsString(), stats.toString());
      assertEquals(8, stats.getAsJsonArray("hostSummaryStatistics").get(0).getAsJsonObject().get("numCpuCores")
            .getAsInt(), stats.toString());
      assertEquals(2, call("/VirtualCenterStatistics/listSummaryStatistics", "{}").getAsJsonArray().size());
   }

   /** Two domains seen by two connection servers each: one entry a domain, a state a server. */
   @Test
   void adDomainHealthOfTwoDomains() throws Exception {
      String[][] domains = { { "MRTWO", "mrtwo.test", "NOTRUST" }, { "MRONE", "mrone.test", "TWOWAYFOREST" } };
      for (String[] domain : domains) {
         for (String cs : SERVERS) {
            tracker("DomainHealth").report(cs + "|" + domain[1], Map.of(
                  DomainMonitor.TrackerAttributes.ATTR_DOMAIN_NAME.toString(), domain[0],
                  DomainMonitor.TrackerAttributes.ATTR_DOMAIN_DNS.toString(), domain[1],
                  DomainMonitor.TrackerAttributes.ATTR_DOMAIN_STATE.toString(), cs.equals(SERVERS[0]) ? "OK" : "ERROR",
                  DomainMonitor.TrackerAttributes.ATTR_DOMAIN_TRUSTTYPE.toString(), domain[2],
                  DomainMonitor.TrackerAttributes.ATTR_DOMAIN_ISNT4.toString(), "false"));
         }
      }
      JsonArray listed = call("/ADDomainHealth/list", "{}").getAsJsonArray();
      String text = listed.toString();
      assertEquals(2, listed.size(), text);
      // ordered by NetBIOS name; the two-way forest trust is answered by its type
      String[][] expected = { { "MRONE", "CONNECTION_SERVER_DOMAIN", "Two-way forest" },
            { "MRTWO", "NO_TRUST_DOMAIN", "NOTRUST" } };
      for (int i = 0; i < 2; i++) {
         JsonObject info = listed.get(i).getAsJsonObject();
         assertEquals(expected[i][0] + " " + expected[i][1] + " false", info.get("netBiosName").getAsString() + " "
               + info.get("domainType").getAsString() + " " + info.get("nt4Domain"), text);
         for (JsonElement server : info.getAsJsonArray("connectionServerState")) {
            JsonObject data = server.getAsJsonObject();
            assertEquals(expected[i][2], data.get("trustRelationship").getAsString(), text);
            assertEquals(data.get("connectionServerName").getAsString().equals(SERVERS[0]) ? "OK" : "ERROR",
                  data.get("status").getAsString(), text);
         }
      }
   }

   /** The event database configured, and its monitor's entry reporting it connected. */
   @Test
   void eventDatabaseHealthFromTheMonitorsEntry() throws Exception {
      call("/EventDatabase/update", "{\"changes\":[{\"key\":\"database.server\",\"value\":\"localhost\"},"
            + "{\"key\":\"database.type\",\"value\":\"SQLSERVER\"},{\"key\":\"database.port\",\"value\":1433},"
            + "{\"key\":\"database.name\",\"value\":\"mrEvents\"},{\"key\":\"database.userName\",\"value\":\"sa\"},"
            + "{\"key\":\"database.tablePrefix\",\"value\":\"mr_\"}]}");
      tracker("DBHealth").report(DBMonitor.TrackerObjects.EVENTS_DATABASE.name(), Map.of(
            DBMonitor.TrackerAttributes.ATTR_STATE.toString(), "CONNECTED",
            DBMonitor.TrackerAttributes.ATTR_SERVER.toString(), "reported.mr.test"));
      JsonObject health = call("/EventDatabaseHealth/get", "false").getAsJsonObject();
      JsonObject data = health.getAsJsonObject("data");
      // the configured server stands over the reported one; a connected database is counted
      assertEquals("localhost CONNECTED", data.get("serverName").getAsString() + " " + data.get("state").getAsString(),
            health.toString());
      assertTrue(health.getAsJsonObject("eventStatistics").get("numTotalEvents").getAsInt() > 0, health.toString());
   }
}

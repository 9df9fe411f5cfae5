/*
 * Calls the health and monitoring REST jobs through one administrator session, checking each
 * answer as text or as parsed JSON. A parameterized test posts each path and body and looks for a
 * fragment in the answer, whatever its status. The other tests create farms, registered machines
 * and desktops, read their health, counters and query views, and walk the references that Health
 * hands out. The call helper fails a test on any answer naming a faultType, so only the
 * parameterized cases expect faults.
 */
package com.vmware.vdi.vlsi.server.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The health jobs through the started server, on farms and desktops of this class. Here only this
 * connection server's own monitors fill the health trackers (no VC, gateway or authenticator is
 * added) and the pod is in no federation, so the other jobs answer empty lists or the code's own fault.
 */
class HealthJobsTest {
   /**
    * Logged in once before all tests and shared by them.
    */
   private static VlsiSession session;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
   }

   /** Each health job answers what it computes: a list (empty here), a counter or the code's own fault. */
   @ParameterizedTest(name = "{0}")
   @CsvSource(delimiter = '|', value = {
         "/VirtualCenterHealth/list | {} | [",
         "/VirtualCenterHealth/get | \"VirtualCenter/eHg\" | EntityNotFound",
         "/EventDatabaseHealth/get | false | \"configured\":false",
         "/SAMLAuthenticatorHealth/list | {} | [",
         "/CertificateSSOConnectorHealth/list | {} | [",
         "/GatewayHealth/list | {} | [",
         "/SAMLAuthenticatorHealth/get | \"SAMLAuthenticator/eHg\" | EntityNotFound",
         "/CertificateSSOConnectorHealth/get | \"CertificateSSOConnector/eHg\" | EntityNotFound",
         "/GatewayHealth/get | \"Gateway/eHg\" | EntityNotFound",
         "/PodHealth/list | {} | PodFederation is not in ENABLED state",
         "/PodHealth/get | \"Pod/eHg\" | PodFederation is not in ENABLED state",
         "/SecurityServerHealth/list | {} | UnexpectedFault",
         "/SecurityServerHealth/get | \"SecurityServer/eHg\" | UnexpectedFault",
         "/ViewComposerHealth/list | {} | UnexpectedFault",
         "/ViewComposerHealth/get | \"VirtualCenter/eHg\" | UnexpectedFault",
         "/ConnectionServerHealth/get | \"ConnectionServer/eHg\" | EntityNotFound",
         "/DesktopHealth/get | \"Desktop/eHg\" | EntityNotFound",
         "/FarmHealth/get | \"Farm/eHg\" | EntityNotFound",
         "/Monitoring/getSystemStatusCounter | {} | \"category\":\"ALL\"",
         "/Monitoring/getAPIMetrics | {} | \"serviceName\":\"VirtualCenterHealth\"",
         "/Monitoring/getGECounter | \"GlobalEntitlement/eHg\" | PodFederation has not been initialized",
         "/Monitoring/listPodSessionCounters | {} | PodFederation is not in ENABLED state" })
   void answersWhatItComputes(String path, String body, String expected) throws Exception {
      // The status is not checked. List answers start with "[" and fault answers carry the fault
      // name in their body, so one substring test covers both kinds.
      String answer = session.post(path, body).body();
      assertTrue(answer.contains(expected), path + " answered " + answer);
   }

   private static JsonElement call(String path, String body) throws Exception {
      String answer = session.post(path, body).body();
      // Any answer whose text contains faultType fails the test, with the path and the answer in
      // the message.
      assertTrue(!answer.contains("faultType"), path + " answered " + answer);
      return JsonParser.parseString(answer);
   }

   private static String accessGroup() throws Exception {
      // The first access group listed receives the farms and desktops created here.
      return call("/AccessGroup/list", "{}").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
   }

   @Test
   void farmHealthOfTwoFarms() throws Exception {
      String accessGroup = accessGroup();
      for (String name : new String[] { "h7h-1", "h7h-2" }) {
         // Each manual farm is created with an empty spec and no RDS servers, yet its health reads
         // OK under its own name.
         String id = call("/Farm/create", "{\"type\":\"MANUAL\",\"manualFarmSpec\":{},\"data\":{\"name\":\"" + name
               + "\",\"accessGroup\":\"" + accessGroup + "\",\"enabled\":true}}").getAsString();
         JsonObject health = call("/FarmHealth/get", "\"" + id + "\"").getAsJsonObject();
         // Name and health are joined into one string, so a single assertion reports both.
         assertEquals(name + " OK", health.get("name").getAsString() + " " + health.get("health").getAsString());
      }
      JsonObject query = call("/QueryService/create", "{\"queryEntityType\":\"FarmHealthInfo\"}").getAsJsonObject();
      // The query is deleted before its results are checked, so it is released even when the
      // assertion fails.
      session.post("/QueryService/delete", "\"" + query.get("id").getAsString() + "\"");
      assertTrue(query.get("results").toString().contains("\"name\":\"h7h-2\""), query.toString());
      int farms = 0;
      // The loop keeps the healthyCount of the last FARM counter. The test only requires at least
      // two, since other farms on the shared server may count as well.
      for (JsonElement counter : call("/Monitoring/getHealthCounters", "{}").getAsJsonArray()) {
         if (counter.getAsJsonObject().get("category").getAsString().equals("FARM")) {
            farms = counter.getAsJsonObject().get("healthyCount").getAsInt();
         }
      }
      assertTrue(farms >= 2, "healthy farms counted: " + farms);
   }

   /** Two manual desktops of two registered machines each: their health and their counters. */
   @Test
   void desktopHealthOfTwoDesktops() throws Exception {
      JsonArray desktops = new JsonArray();
      for (String name : new String[] { "h7hd-1", "h7hd-2" }) {
         JsonArray machines = new JsonArray();
         for (String machine : new String[] { "-a", "-b" }) {
            // Each desktop gets two newly registered physical machines; their ids are kept as JSON
            // elements, so the array serializes straight into the desktop body.
            machines.add(call("/RegisteredPhysicalMachine/register", "{\"dnsName\":\"" + name + machine
                  + ".health.test\",\"operatingSystem\":\"Windows 10\",\"source\":\"OTHERS\"}").getAsJsonObject()
                  .get("id"));
         }
         String id = call("/Desktop/create", "{\"type\":\"MANUAL\",\"base\":{\"name\":\"" + name
               + "\",\"accessGroup\":\"" + accessGroup() + "\"},\"manualDesktopSpec\":{\"source\":\"UNMANAGED\","
               + "\"userAssignment\":{\"userAssignment\":\"FLOATING\"},\"machines\":" + machines + "}}").getAsString();
         JsonObject health = call("/DesktopHealth/get", "\"" + id + "\"").getAsJsonObject();
         assertEquals(name + " OK", health.get("name").getAsString() + " " + health.get("health").getAsString());
         desktops.add(id);
      }
      // The counters requested for the two desktop ids come back one per desktop, each counting
      // its two machines.
      JsonArray counters = call("/Monitoring/getDesktopCounters", "{\"ids\":" + desktops + "}").getAsJsonArray();
      assertEquals(2, counters.size(), counters.toString());
      for (JsonElement counter : counters) {
         assertEquals(2, counter.getAsJsonObject().get("numMachines").getAsInt(), counters.toString());
      }
   }

   /**
    * This server's entry names its version; its broker monitor reports it OK with its connection data and
    * counts it healthy; its health is listed, and got again by the listed id.
    */
   @Test
   void connectionServerHealthOfThisServer() throws Exception {
      JsonObject listed = null;
      for (JsonElement server : call("/ConnectionServerHealth/list", "{}").getAsJsonArray()) {
         // This server's entry is the one whose version and build read 8.0.0 1.
         if ("8.0.0 1".equals(server.getAsJsonObject().get("version").getAsString() + " "
               + server.getAsJsonObject().get("build").getAsString())) {
            listed = server.getAsJsonObject();
         }
      }
      assertTrue(listed != null, "this server is not listed");
      assertEquals("OK", listed.get("status").getAsString(), listed.toString());
      assertTrue(listed.getAsJsonObject("connectionData").has("numConnections"), listed.toString());
      // The counter text is matched with its fields in this exact order; a totalCount of 1 means
      // this is the only connection server counted.
      assertTrue(call("/Monitoring/getHealthCounters", "{}").toString().contains("{\"category\":\"CONNECTION_SERVER\","
            + "\"errorCount\":0,\"healthyCount\":1,\"totalCount\":1"), "counted healthy");
      JsonObject got = call("/ConnectionServerHealth/get", "\"" + listed.get("id").getAsString() + "\"")
            .getAsJsonObject();
      // The entry got by the listed id names the same server.
      assertEquals(listed.get("name"), got.get("name"));
   }

   /** Health hands on each of its managed objects by reference; the reference's id serves calls. */
   @Test
   void handsOnItsManagedObjects() throws Exception {
      for (String type : new String[] { "AdDomainHealth", "CertificateSSOConnectorHealth", "ConnectionServerHealth",
            "DesktopHealth", "EventDatabaseHealth", "FarmHealth", "GatewayHealth", "Monitoring", "PodHealth",
            "SamlAuthenticatorHealth", "SecurityServerHealth", "ViewComposerHealth", "VirtualCenterHealth" }) {
         JsonObject ref = call("/Health/get" + type, "{}").getAsJsonObject();
         // The reference's type must match the method's type name, ignoring letter case.
         assertTrue(ref.get("type").getAsString().equalsIgnoreCase(type), type + " handed on " + ref);
      }
      // The reference's value is an id that serves as the path prefix of a further call, and that
      // call's list must not be empty.
      String id = call("/Health/getConnectionServerHealth", "{}").getAsJsonObject().get("value").getAsString();
      assertTrue(call("/" + id + "/list", "{}").getAsJsonArray().size() > 0, id);
   }
}

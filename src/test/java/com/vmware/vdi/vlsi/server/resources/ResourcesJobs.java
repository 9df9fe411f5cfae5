package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;

import java.net.http.HttpResponse;

/**
 * Calls of the resource jobs' tests on the started server, and the inputs they share.
 */
class ResourcesJobs {
   final VlsiSession session;

   ResourcesJobs() throws Exception {
      session = VlsiSession.administrator();
   }

   /** The id of the root access group of the started server's pod. */
   static String rootAccessGroup() {
      return new AccessGroupIdX(AccessGroupIdX.ROOT_DN).getId();
   }

   /** Posts a call and returns its body, failing on a fault unless one is expected. */
   String call(String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      assertTrue(response.statusCode() == 200 && !response.body().contains("\"faultType\""),
                 path + " answered " + response.statusCode() + ": " + response.body());
      return response.body();
   }

   /** Posts a call that must answer the given fault. */
   void fault(String faultType, String path, String body) throws Exception {
      HttpResponse<String> response = session.post(path, body);
      assertTrue(response.body().contains("\"faultType\":\"" + faultType + "\""),
                 path + " should answer " + faultType + " but answered: " + response.body());
   }

   /** Registers physical machines by DNS name; returns their ids as a JSON array. */
   JsonArray registerMachines(String... dnsNames) throws Exception {
      JsonArray ids = new JsonArray();
      for (String dnsName : dnsNames) {
         String result = call("/RegisteredPhysicalMachine/register",
               "{\"dnsName\":\"" + dnsName + "\",\"operatingSystem\":\"Windows 10\",\"source\":\"OTHERS\"}");
         ids.add(JsonParser.parseString(result).getAsJsonObject().get("id"));
      }
      return ids;
   }

   /** Registers RDS servers of a multi-session OS by DNS name; returns their ids as a JSON array. */
   JsonArray registerRdsServers(String... dnsNames) throws Exception {
      JsonArray ids = new JsonArray();
      for (String dnsName : dnsNames) {
         String result = call("/RDSServer/register", "{\"dnsName\":\"" + dnsName
               + "\",\"operatingSystem\":\"Windows Server 2016 or above\",\"source\":\"OTHERS\"}");
         ids.add(JsonParser.parseString(result).getAsJsonObject().get("id"));
      }
      return ids;
   }

   /** Creates a manual farm of RDS servers; returns its id as JSON. */
   String createManualFarm(String name, JsonArray rdsServers) throws Exception {
      return call("/Farm/create", "{\"type\":\"MANUAL\",\"data\":{\"name\":\"" + name + "\",\"accessGroup\":\""
            + rootAccessGroup() + "\"},\"manualFarmSpec\":{\"rdsServers\":" + rdsServers + "}}");
   }

   /** Creates a manual desktop of unmanaged machines; returns its id as JSON. */
   String createManualDesktop(String name, JsonArray machines) throws Exception {
      return call("/Desktop/create", manualDesktopSpec(name, machines));
   }

   static String manualDesktopSpec(String name, JsonArray machines) {
      JsonObject spec = JsonParser.parseString("{\"type\":\"MANUAL\",\"manualDesktopSpec\":{\"source\":\"UNMANAGED\","
            + "\"userAssignment\":{\"userAssignment\":\"FLOATING\"}}}").getAsJsonObject();
      JsonObject base = new JsonObject();
      base.addProperty("name", name);
      base.addProperty("accessGroup", rootAccessGroup());
      spec.add("base", base);
      spec.getAsJsonObject("manualDesktopSpec").add("machines", machines);
      return spec.toString();
   }

   /** The ids of the entities of a type that a filter (JSON) of the query service finds. */
   JsonArray find(String queryEntityType, String filter) throws Exception {
      String result = call("/QueryService/query", "{\"queryEntityType\":\"" + queryEntityType + "\",\"filter\":" + filter + "}");
      JsonArray ids = new JsonArray();
      for (JsonElement row : JsonParser.parseString(result).getAsJsonObject().getAsJsonArray("results")) {
         ids.add(row.getAsJsonObject().get("id"));
      }
      return ids;
   }

   /** The id (JSON) of a user of the domain by name. */
   String userId(String name) throws Exception {
      return find("ADUserOrGroupSummaryView", "{\"type\":\"Equals\",\"memberName\":\"base.name\",\"value\":\""
            + name + "\"}").get(0).toString();
   }

   /** The ids the query service lists for an entity type. */
   String list(String queryEntityType) throws Exception {
      return call("/QueryService/query", "{\"queryEntityType\":\"" + queryEntityType + "\"}");
   }
}

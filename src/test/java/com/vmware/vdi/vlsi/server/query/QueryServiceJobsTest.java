/*
 * Checks the query service of the running server against three physical machines, h7q-a, h7q-b and
 * h7q-c under query.test, registered once before the tests. One shared definition filters them
 * down to a and c and returns them in descending name order, one per page. This makes counts,
 * first pages, paging through a stored query and deletion predictable. Calls that must succeed go
 * through call, which parses the body and fails on a fault; expected refusals and bare-number
 * replies are posted directly and matched as text.
 */
package com.vmware.vdi.vlsi.server.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The query service through the started server, over three registered machines of this class. */
class QueryServiceJobsTest {
   /**
    * StartsWith h7q- keeps only this class's machines, and NotEquals drops b, leaving a and c.
    */
   private static final String FILTER = "{\"type\":\"And\",\"filters\":["
         + "{\"type\":\"StartsWith\",\"memberName\":\"machineBase.dnsName\",\"value\":\"h7q-\"},"
         + "{\"type\":\"NotEquals\",\"memberName\":\"machineBase.dnsName\",\"value\":\"h7q-b.query.test\"}]}";
   /**
    * Sorted descending with a page size of 1, the first page holds c and the second holds a.
    */
   private static final String DEFINITION = "{\"queryEntityType\":\"RegisteredPhysicalMachineInfo\",\"filter\":"
         + FILTER + ",\"sortBy\":\"machineBase.dnsName\",\"sortDescending\":true,\"maxPageSize\":1}";
   private static VlsiSession session;

   @BeforeAll
   static void machines() throws Exception {
      session = VlsiSession.administrator();
      for (String name : new String[] { "h7q-a", "h7q-b", "h7q-c" }) {
         call("/RegisteredPhysicalMachine/register", "{\"dnsName\":\"" + name
               + ".query.test\",\"operatingSystem\":\"Windows 10\",\"source\":\"OTHERS\"}");
      }
   }

   /**
    * Success is judged by the body rather than the status: it must be a JSON object with no
    * faultType member.
    */
   private static JsonObject call(String path, String body) throws Exception {
      String answer = session.post(path, body).body();
      JsonElement json = JsonParser.parseString(answer);
      assertTrue(json.isJsonObject() && !json.getAsJsonObject().has("faultType"), path + " answered " + answer);
      return json.getAsJsonObject();
   }

   private static List<String> names(JsonObject results) {
      List<String> names = new ArrayList<String>();
      // Strips the domain so results compare with the short names, keeping the server's order.
      results.getAsJsonArray("results").forEach(r -> names.add(r.getAsJsonObject().getAsJsonObject("machineBase")
            .get("dnsName").getAsString().replace(".query.test", "")));
      return names;
   }

   @Test
   void pagesThroughAFilteredSortedQueryAndDestroysIt() throws Exception {
      // getCount answers with a bare number, so its body is compared as text instead of going
      // through call.
      assertEquals("2", session.post("/QueryService/getCount", DEFINITION).body());
      assertEquals(List.of("h7q-c"), names(call("/QueryService/query", DEFINITION)));

      JsonObject first = call("/QueryService/create", DEFINITION);
      assertEquals(List.of("h7q-c"), names(first), first.toString());
      // remainingCount 1 means one of the two matches is waiting for getNext.
      assertEquals(1, first.get("remainingCount").getAsInt(), first.toString());
      String id = "\"" + first.get("id").getAsString() + "\"";
      JsonObject next = call("/QueryService/getNext", id);
      assertEquals(List.of("h7q-a"), names(next), next.toString());
      assertEquals(0, next.get("remainingCount").getAsInt(), next.toString());

      // Once deleted, the stored query is gone, so getNext on the same ID must fault.
      session.post("/QueryService/delete", id);
      String gone = session.post("/QueryService/getNext", id).body();
      assertTrue(gone.contains("EntityNotFound") && gone.contains("QueryID not found"), gone);
   }

   @Test
   void deletesQueriesByIdsUpToFive() throws Exception {
      String first = "\"" + call("/QueryService/create", DEFINITION).get("id").getAsString() + "\"";
      String second = "\"" + call("/QueryService/create", DEFINITION).get("id").getAsString() + "\"";
      String pair = first + "," + second;
      // The pair joined three times gives six IDs, one over the limit of five.
      String refused = session.post("/QueryService/deleteByIds", "{\"ids\":[" + String.join(",", pair, pair, pair)
            + "]}").body();
      assertTrue(refused.contains("InvalidQuery") && refused.contains("maximum limit of 5"), refused);
      // The refused request deleted nothing: first still pages, and its next page is a because
      // create already returned c.
      assertEquals(List.of("h7q-a"), names(call("/QueryService/getNext", first)));

      session.post("/QueryService/deleteByIds", "{\"ids\":[" + pair + "]}");
      for (String id : new String[] { first, second }) {
         String gone = session.post("/QueryService/getNext", id).body();
         assertTrue(gone.contains("QueryID not found"), gone);
      }
   }

   @Test
   void refusesUnknownTypesAndFilters() throws Exception {
      String type = session.post("/QueryService/create", "{\"queryEntityType\":\"NoSuchView\"}").body();
      assertTrue(type.contains("InvalidRequest") && type.contains("No query handler found for NoSuchView"), type);
      // Only the filter type name changes, so the refusal is caused by Near alone.
      String filter = session.post("/QueryService/create", DEFINITION.replace("\"StartsWith\"", "\"Near\"")).body();
      assertTrue(filter.contains("InvalidQuery") && filter.contains("Invalid filter type"), filter);
   }
}

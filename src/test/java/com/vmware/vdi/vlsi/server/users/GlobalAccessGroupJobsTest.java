/*
 * Runs the global access group jobs with a pod federation that the class initializes before all
 * tests and uninitializes after them. Both steps go through federation, which calls the operation
 * only when the status differs and then polls PodFederation/get. call posts as the administrator,
 * asserts the HTTP status and returns the body, so ids returned by create calls are spliced
 * straight into later request bodies. The single test creates two groups and grants a role on one
 * of them to two domain users. It expects deletion to be refused while the grant exists, then
 * removes the grant and deletes both groups.
 */
package com.vmware.vdi.vlsi.server.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The global access group jobs through the started server, in an initialized pod federation: create,
 * list, get, delete, and a permission granted on one that keeps it in use until it is deleted. The federation
 * is uninitialized again at the end.
 */
public class GlobalAccessGroupJobsTest {
   private static VlsiSession admin;

   @BeforeAll
   static void initializeTheFederation() throws Exception {
      admin = VlsiSession.administrator();
      federation("ENABLED");
   }

   /** Calls the REST path as the administrator and checks the status; the body comes back. */
   private static String call(int status, String path, String body) throws Exception {
      HttpResponse<String> r = admin.post(path, body);
      assertEquals(status, r.statusCode(), path + " " + body + " answered " + r.body());
      return r.body();
   }

   /**
    * Reads localPodStatus.status, the value that federation compares with ENABLED or DISABLED.
    */
   private static String status() throws Exception {
      return JsonParser.parseString(call(200, "/PodFederation/get", "{}")).getAsJsonObject().getAsJsonObject("localPodStatus")
            .get("status").getAsString();
   }

   /** Initializes or uninitializes the pod federation unless it is in the state, and waits (up to 120 s) for it. */
   private static void federation(String state) throws Exception {
      if (!status().equals(state)) {
         // Any state other than ENABLED selects uninitialize.
         call(200, state.equals("ENABLED") ? "/PodFederation/initialize" : "/PodFederation/uninitialize", "{}");
      }
      String status = status();
      // Up to 1200 polls 100 ms apart; the assertion after the loop fails if the status never
      // arrives.
      for (int i = 0; i < 1200 && !status.equals(state); i++) {
         Thread.sleep(100);
         status = status();
      }
      assertEquals(state, status, "pod federation status");
   }

   @AfterAll
   static void uninitializeTheFederation() throws Exception {
      federation("DISABLED");
   }

   /** The id of a domain user (domain-users.properties), as JSON. */
   private static String user(String name) throws Exception {
      // Fetches and scans the whole summary view on every call. The id comes back through
      // toString, so it keeps its JSON quotes.
      String body = call(200, "/queryService/ADUserOrGroupSummaryView", "{}");
      for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("results")) {
         if (e.getAsJsonObject().getAsJsonObject("base").get("name").getAsString().equals(name)) {
            return e.getAsJsonObject().get("id").toString();
         }
      }
      throw new AssertionError(name + " not in " + body);
   }

   @Test
   public void globalAccessGroupsAreCreatedListedAndDeleted() throws Exception {
      JsonElement list = JsonParser.parseString(call(200, "/GlobalAccessGroup/list", "{}"));
      // The first listed group serves as the parent. Its id keeps its quotes so it can be spliced
      // into the create bodies.
      String root = list.getAsJsonArray().get(0).getAsJsonObject().get("id").toString();
      String[] groups = new String[2];
      for (int i = 0; i < groups.length; i++) {
         // create answers with the new group's id as JSON, which is stored unchanged for the get
         // and delete bodies.
         groups[i] = call(200, "/GlobalAccessGroup/create", "{\"base\":{\"name\":\"gagjobstest" + i
               + "\",\"description\":\"group " + i + "\",\"parent\":" + root + "}}");
      }
      // A second create that reuses an existing name under the same parent is refused with 409.
      assertTrue(call(409, "/GlobalAccessGroup/create", "{\"base\":{\"name\":\"gagjobstest1\",\"parent\":" + root + "}}")
            .contains("NAME_IN_USE"));
      String all = call(200, "/GlobalAccessGroup/list", "{}");
      assertTrue(all.contains("\"name\":\"gagjobstest0\"") && all.contains("\"name\":\"gagjobstest1\""), all);
      String group = call(200, "/GlobalAccessGroup/get", "{\"entityId\":" + groups[0] + "}");
      assertTrue(group.contains("\"description\":\"group 0\"") && group.contains("\"isDeletable\":true"), group);

      // A role of a federated privilege granted to two users on the first group keeps it from being deleted.
      String role = call(200, "/Role/create", "{\"base\":{\"name\":\"GlobalAccessGroupJobsTest\",\"privileges\":[\"FEDERATED_SESSIONS_VIEW\"]}}");
      String grant = "{\"role\":" + role + ",\"globalAccessGroup\":" + groups[0] + ",\"userOrGroup\":";
      String[] principals = {user("alice"), user("bob")};
      call(200, "/Permission/createPermissions", "{\"bases\":[" + grant + principals[0] + "}," + grant + principals[1] + "}]}");
      group = call(200, "/GlobalAccessGroup/get", "{\"entityId\":" + groups[0] + "}");
      assertTrue(group.contains("\"isDeletable\":false"), group);
      // The permission ids read back from the group are passed whole as the JSON array entityIds,
      // both to getInfos and to the delete below.
      JsonArray permissions = JsonParser.parseString(group).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("permissions");
      String infos = call(200, "/Permission/getInfos", "{\"entityIds\":" + permissions + "}");
      for (String principal : principals) {
         assertTrue(infos.contains("\"userOrGroup\":" + principal), infos);
      }
      assertTrue(call(400, "/GlobalAccessGroup/delete", "{\"entityId\":" + groups[0] + "}").contains("GLOBAL_ACCESS_GROUP_IN_USE"));

      // Once the grant is removed, the group can be deleted.
      call(200, "/Permission/deletePermissions", "{\"entityIds\":" + permissions + "}");
      // After the delete, the same ids are no longer found, so getInfos answers 404.
      assertEquals(404, admin.post("/Permission/getInfos", "{\"entityIds\":" + permissions + "}").statusCode());
      for (String g : groups) {
         call(200, "/GlobalAccessGroup/delete", "{\"entityId\":" + g + "}");
      }
      all = call(200, "/GlobalAccessGroup/list", "{}");
      assertTrue(!all.contains("gagjobstest0") && !all.contains("gagjobstest1"), all);
   }
}

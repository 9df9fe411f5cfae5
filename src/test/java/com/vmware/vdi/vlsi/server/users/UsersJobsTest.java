/*
 * Exercises user-related REST jobs as the administrator. The domain's users and groups are looked
 * up once before all tests into two name-keyed maps: IDS holds entity ids and SIDS holds security
 * ids. call asserts the HTTP status and returns the body. Ids returned by the server are JSON
 * strings and are spliced unchanged into later bodies, while id wraps a looked-up id in quotes for
 * the same use. Each test creates what it needs under names that begin with usersjobstest or
 * UsersJobsTest.
 */
package com.vmware.vdi.vlsi.server.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user jobs through the started server: the domain's users and groups (domain-users.properties),
 * roles, access groups, permissions and admins, policies, gateway and unauthenticated access users,
 * entitlements, secondary credentials and sessions.
 */
public class UsersJobsTest {
   /**
    * A UserOrGroup id that the domain does not hold. The lookup, permission and entitlement tests
    * expect requests that name it to be refused with 404.
    */
   private static final String UNKNOWN_USER = "UserOrGroup/Uy0xLTUtMjEtMS0y";
   /**
    * Filled by the before-all method, keyed by each entry's base name. A name missing from the map
    * makes id produce the quoted text null.
    */
   private static final Map<String, String> IDS = new HashMap<>();
   /**
    * Security ids under the same names, for requests that name a user or group by sid.
    */
   private static final Map<String, String> SIDS = new HashMap<>();
   private static VlsiSession admin;

   @BeforeAll
   static void listTheDomainsUsersAndGroups() throws Exception {
      admin = VlsiSession.administrator();
      String body = call(200, "/queryService/ADUserOrGroupSummaryView", "{}");
      for (JsonElement e : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("results")) {
         String name = e.getAsJsonObject().getAsJsonObject("base").get("name").getAsString();
         IDS.put(name, e.getAsJsonObject().get("id").getAsString());
         SIDS.put(name, e.getAsJsonObject().getAsJsonObject("base").get("sid").getAsString());
      }
      // Later tests rely on these four names; other entries may also be present.
      assertTrue(IDS.keySet().containsAll(List.of("alice", "bob", "staff", "operators")), body);
   }

   /** Calls the REST path as the administrator and checks the status; the body comes back. */
   private static String call(int status, String path, String body) throws Exception {
      return call(admin, status, path, body);
   }

   private static String call(VlsiSession session, int status, String path, String body) throws Exception {
      HttpResponse<String> r = session.post(path, body);
      assertEquals(status, r.statusCode(), path + " " + body + " answered " + r.body());
      return r.body();
   }

   /**
    * Quotes the stored id so it can go into a JSON body as a string.
    */
   private static String id(String name) {
      return "\"" + IDS.get(name) + "\"";
   }

   /** The id of the root access group, as a JSON string. */
   private static String rootAccessGroup() throws Exception {
      // Takes the first listed access group as the root and calls the list on every use; toString
      // keeps the id's quotes.
      return JsonParser.parseString(call(200, "/AccessGroup/list", "{}")).getAsJsonArray().get(0).getAsJsonObject()
            .get("id").toString();
   }

   @Test
   public void adUsersAndGroupsAreLookedUp() throws Exception {
      String views = call(200, "/ADUserOrGroup/getSummaryViews", "{\"entityIds\":[" + id("alice") + "," + id("staff") + "]}");
      assertTrue(views.contains("\"loginName\":\"alice\"") && views.contains("\"group\":true"), views);
      String staff = call(200, "/ADUserOrGroup/get", "{\"entityId\":" + id("staff") + "}");
      // The staff answer must report two users and contain the id of operators.
      assertTrue(staff.contains("\"userCount\":2") && staff.contains(IDS.get("operators")), staff);
      assertTrue(call(404, "/ADUserOrGroup/get", "{\"entityId\":\"" + UNKNOWN_USER + "\"}")
            .contains("Could not find user or group in AD"));
   }

   @Test
   public void adGroupsAreQueriedByDomain() throws Exception {
      // A template with one %s for the domain, filled by String.format. The And filter keeps
      // groups only.
      String groups = "{\"queryEntityType\":\"ADUserOrGroupSummaryView\",\"filter\":{\"type\":\"And\",\"filters\":["
            + "{\"type\":\"Equals\",\"memberName\":\"base.domain\",\"value\":\"%s\"},"
            + "{\"type\":\"Equals\",\"memberName\":\"base.group\",\"value\":true}]}}";
      // domain, the groups found: the known domain by another case, a domain the server does not know
      String[][] queries = {{"vdi", "[operators, staff]"}, {"usersjobstest", "[]"}};
      for (String[] query : queries) {
         String body = call(200, "/QueryService/create", String.format(groups, query[0]));
         List<String> names = new ArrayList<>();
         JsonElement results = JsonParser.parseString(body).getAsJsonObject().get("results");
         // A body with no results member counts as an empty list, which matches the expected [].
         for (JsonElement e : results == null ? new JsonArray() : results.getAsJsonArray()) {
            names.add(e.getAsJsonObject().getAsJsonObject("base").get("name").getAsString());
         }
         // Names are sorted so the comparison does not depend on the server's order. For example,
         // the vdi query collects staff and operators and prints [operators, staff].
         assertEquals(query[1], names.stream().sorted().toList().toString(), body);
      }
   }

   @Test
   public void credentialsAreValidatedAgainstTheDomain() throws Exception {
      // Each row holds a user, a password and the expected status. The third row pairs alice with
      // bob's password and expects 401.
      String[][] users = {{"alice", "Alice-Pass1", "200"}, {"bob", "Bob-Pass1", "200"}, {"alice", "Bob-Pass1", "401"}};
      for (String[] user : users) {
         // The password is sent as the Base64 encoding of its UTF-8 bytes, in utf8String.
         String password = Base64.getEncoder().encodeToString(user[1].getBytes(StandardCharsets.UTF_8));
         call(Integer.parseInt(user[2]), "/ADUserOrGroup/validateCredentials", "{\"userCredential\":{\"domain\":\"VDI\",\"username\":\""
               + user[0] + "\",\"password\":{\"utf8String\":\"" + password + "\"}}}");
      }
   }

   @Test
   public void rolesAreCreatedUpdatedAndDeleted() throws Exception {
      assertTrue(call(200, "/Privilege/listSelectablePrivileges", "{}").contains("\"MACHINE_MANAGEMENT\""));
      String[] roles = new String[2];
      for (int i = 0; i < roles.length; i++) {
         roles[i] = call(200, "/Role/create", "{\"base\":{\"name\":\"UsersJobsTest role " + i
               + "\",\"privileges\":[\"MACHINE_MANAGEMENT\",\"FOLDER_VIEW\"]}}");
      }
      assertTrue(call(409, "/Role/create", "{\"base\":{\"name\":\"UsersJobsTest role 1\",\"privileges\":[\"FOLDER_VIEW\"]}}")
            .contains("already exists"));
      call(200, "/Role/update", "{\"entityId\":" + roles[0] + ",\"updates\":[{\"key\":\"base.description\",\"value\":\"updated\"}]}");
      String role = call(200, "/Role/get", "{\"entityId\":" + roles[0] + "}");
      // The role was created without MACHINE_VIEW, yet the assertion requires the answer to
      // contain it.
      assertTrue(role.contains("\"description\":\"updated\"") && role.contains("\"MACHINE_VIEW\""), role);
      call(200, "/Role/delete", "{\"entityId\":" + roles[1] + "}");
      String list = call(200, "/Role/list", "{}");
      assertTrue(list.contains("UsersJobsTest role 0") && !list.contains("UsersJobsTest role 1"), list);
   }

   @Test
   public void theBuiltInAdministratorsRoleHasItsType() throws Exception {
      Map<String, String> types = new HashMap<>();
      for (JsonElement role : JsonParser.parseString(call(200, "/Role/list", "{}")).getAsJsonArray()) {
         types.put(role.getAsJsonObject().getAsJsonObject("base").get("name").getAsString(),
               String.valueOf(role.getAsJsonObject().getAsJsonObject("data").get("type")));
      }
      assertEquals("\"ADMINISTRATOR\"", types.get("Administrators"), types.toString());
   }

   @Test
   public void permissionsOnAnAccessGroupMakeAdmins() throws Exception {
      String root = rootAccessGroup();
      String group = call(200, "/AccessGroup/create", "{\"accessGroupBase\":{\"name\":\"usersjobstest\",\"parent\":" + root + "}}");
      assertTrue(call(409, "/AccessGroup/create", "{\"accessGroupBase\":{\"name\":\"usersjobstest\",\"parent\":" + root + "}}")
            .contains("NAME_IN_USE"));
      String role = call(200, "/Role/create", "{\"base\":{\"name\":\"UsersJobsTest machines\",\"privileges\":[\"MACHINE_MANAGEMENT\"]}}");
      String grant = "{\"role\":" + role + ",\"accessGroup\":" + group + ",\"userOrGroup\":";
      // Creates two permissions in one call, for the group staff and the user alice. The answer is
      // passed whole as entityIds to the delete below.
      String permissions = call(200, "/Permission/createPermissions", "{\"bases\":[" + grant + id("staff") + "}," + grant + id("alice") + "}]}");
      // A single create that names the unknown id as principal must fail with 404.
      assertTrue(call(404, "/Permission/create", "{\"base\":" + grant + "\"" + UNKNOWN_USER + "\"}}").contains("Could not find"));
      String admins = call(200, "/AdminUserOrGroup/list", "{}");
      assertTrue(admins.contains("\"loginName\":\"staff\"") && admins.contains(IDS.get("alice")), admins);

      // bob is an admin through the group staff.
      VlsiSession bob = new VlsiSession();
      // bob's login must succeed before his own session reads the login view.
      assertEquals(200, bob.login("VDI", "bob", "Bob-Pass1").statusCode());
      String login = call(bob, 200, "/AdminUserOrGroup/getLoginView", "{}");
      assertTrue(login.contains("\"accessGroupName\":\"usersjobstest\",\"privileges\":[") && login.contains("MACHINE_MANAGEMENT"), login);

      // Permissions are removed before the access group they are granted on is deleted.
      call(200, "/Permission/deletePermissions", "{\"entityIds\":" + permissions + "}");
      assertFalse(call(200, "/Permission/list", "{}").contains(IDS.get("alice")));
      call(200, "/AccessGroup/delete", "{\"entityId\":" + group + "}");
      assertFalse(call(200, "/AccessGroup/list", "{}").contains("usersjobstest"));
   }

   @Test
   public void globalAccessGroupsNeedAnEnabledPodFederation() throws Exception {
      // Both jobs are expected to fail with 500, because this class never initializes the pod
      // federation.
      String[][] jobs = {{"list", "{}"},
         {"create", "{\"base\":{\"name\":\"usersjobstest\",\"parent\":\"GlobalAccessGroup/Um9vdA\"}}"}};
      for (String[] job : jobs) {
         assertTrue(call(500, "/GlobalAccessGroup/" + job[0], job[1]).contains("POD_FED_NOT_IN_ENABLED_STATE"));
      }
   }

   /** A manual desktop of floating machines, created through the resources' REST call; its id as JSON. */
   private static String desktop(String name) throws Exception {
      // Places the desktop under the root access group with no machines, which costs an extra list
      // call. The create answer, the desktop id as JSON, is returned.
      return call(200, "/Desktop/create", "{\"type\":\"MANUAL\",\"base\":{\"name\":\"" + name + "\",\"displayName\":\"" + name
            + "\",\"accessGroup\":" + rootAccessGroup() + "},\"manualDesktopSpec\":{\"userAssignment\":{\"userAssignment\":"
            + "\"FLOATING\"},\"source\":\"UNMANAGED\",\"machines\":[]}}");
   }

   /**
    * Builds only a policiesSettings member, not a whole object, so callers wrap it in braces. Only
    * the multimedia and USB values vary.
    */
   private static String policies(String mmr, String usb) {
      return "\"policiesSettings\":{\"allowMultimediaRedirection\":\"" + mmr + "\",\"allowUSBAccess\":\"" + usb
            + "\",\"allowRemoteMode\":\"Allow\",\"allowPCoIPHardwareAcceleration\":\"Allow\",\"pcoipHardwareAccelerationPriority\":\"Higher\"}";
   }

   @Test
   public void globalPoolAndUserPoliciesAreSetReadAndCleared() throws Exception {
      // Setting Deny and then Allow shows that each read follows the last write. The loop leaves
      // the global multimedia policy at Allow.
      for (String mmr : new String[] {"Deny", "Allow"}) {
         call(200, "/Policies/set", "{" + policies(mmr, "Allow") + "}");
         String global = call(200, "/Policies/get", "{}");
         assertTrue(global.contains("\"effectivePolicies\":{\"allowMultimediaRedirection\":\"" + mmr + "\"")
               && global.contains("\"pcoipHardwareAccelerationPriority\":\"Higher\""), global);
      }
      // A user's policies are read only together with a pool; a request without one is refused
      // with 400.
      assertTrue(call(400, "/Policies/get", "{\"userId\":" + id("alice") + "}").contains("without a pool"));

      // pool is an unclosed JSON prefix. Each use appends more members and the closing brace.
      String pool = "{\"resourceId\":" + desktop("usersjobstest-policies");
      call(200, "/Policies/set", pool + "," + policies("Deny", "Inherit") + "}");
      call(200, "/Policies/set", pool + ",\"userId\":" + id("alice") + "," + policies("Allow", "Deny") + "}");
      // Rows hold a user, the expected multimedia value and the expected USB value. alice gets her
      // own Allow and Deny. bob has no user policies, so he sees the pool's Deny for multimedia
      // and Allow for USB, because the pool sets USB to Inherit and the global value is Allow.
      String[][] effective = {{"alice", "Allow", "Deny"}, {"bob", "Deny", "Allow"}};
      for (String[] user : effective) {
         String policies = call(200, "/Policies/get", pool + ",\"userId\":" + id(user[0]) + "}");
         assertTrue(policies.contains("\"effectivePolicies\":{\"allowMultimediaRedirection\":\"" + user[1] + "\"")
               && policies.contains("\"allowUSBAccess\":\"" + user[2] + "\",\"pcoip"), policies);
      }
      call(200, "/Policies/clear", pool + ",\"userId\":" + id("alice") + "}");
      String cleared = call(200, "/Policies/get", pool + ",\"userId\":" + id("alice") + "}");
      assertTrue(cleared.contains("\"effectivePolicies\":{\"allowMultimediaRedirection\":\"Deny\"") && !cleared.contains("userPolicies"), cleared);
   }

   @Test
   public void gatewayAccessUsersAndGroupsAreAddedAndRemoved() throws Exception {
      String[] names = {"alice", "operators"};
      for (String name : names) {
         // Gateway access entries are created by sid but deleted below by entity id.
         call(200, "/GatewayAccessUserOrGroup/create", "{\"data\":{\"sid\":\"" + SIDS.get(name) + "\"}}");
      }
      String list = call(200, "/GatewayAccessUserOrGroup/list", "{}");
      assertTrue(list.contains("\"name\":\"alice\"") && list.contains("\"name\":\"operators\",\"sid\""), list);
      // A sid that the domain does not hold is refused with 400.
      assertTrue(call(400, "/GatewayAccessUserOrGroup/create", "{\"data\":{\"sid\":\"S-1-5-21-1-2\"}}").contains("Invalid user or group sid"));
      for (String name : names) {
         call(200, "/GatewayAccessUserOrGroup/delete", "{\"id\":" + id(name) + "}");
      }
      // A second delete of alice, after both removals, answers 404.
      assertTrue(call(404, "/GatewayAccessUserOrGroup/delete", "{\"id\":" + id("alice") + "}").contains("does not exist"));
   }

   @Test
   public void unauthenticatedAccessUsersAreCreatedAndDeleted() throws Exception {
      String[] names = {"alice", "bob"};
      for (String name : names) {
         // Each user gets the login alias usersjobstest- followed by the user's name.
         call(200, "/UnauthenticatedAccessUser/create", "{\"userData\":{\"userId\":" + id(name) + ",\"loginName\":\"usersjobstest-"
               + name + "\"}}");
      }
      // helpdesk is given bob's alias, which is already taken, so the create is refused with 400
      // ALIAS_EXISTS.
      assertTrue(call(400, "/UnauthenticatedAccessUser/create", "{\"userData\":{\"userId\":" + id("helpdesk")
            + ",\"loginName\":\"usersjobstest-bob\"}}").contains("ALIAS_EXISTS"));
      String list = call(200, "/UnauthenticatedAccessUser/list", "{}");
      assertTrue(list.contains("usersjobstest-alice") && list.contains("usersjobstest-bob"), list);
      for (String name : names) {
         call(200, "/UnauthenticatedAccessUser/delete", "{\"userId\":" + id(name) + "}");
      }
      // The body is the bare JSON literal false once bob's entry has been deleted.
      assertEquals("false", call(200, "/UnauthenticatedAccessUser/isUnauthenticatedAccessUser", "{\"userId\":" + id("bob") + "}"));
   }

   @Test
   public void usersAndGroupsAreEntitledToADesktop() throws Exception {
      String desktop = desktop("usersjobstest-entitled");
      String entitle = "{\"resource\":" + desktop + ",\"userOrGroup\":";
      // Entitles the user alice and the group staff in one call. The answer of entitlement ids is
      // reused whole for the delete.
      String entitlements = call(200, "/UserEntitlement/createUserEntitlements", "{\"bases\":[" + entitle + id("alice") + "},"
            + entitle + id("staff") + "}]}");
      assertTrue(call(404, "/UserEntitlement/create", "{\"base\":" + entitle + "\"" + UNKNOWN_USER + "\"}}")
            .contains("Could not find user or group in AD"));
      String ids = "{\"entityIds\":[" + id("alice") + "," + id("staff") + "]}";
      String views = call(200, "/EntitledUserOrGroup/getLocalSummaryViews", ids);
      // Splitting on a desktops array that begins with this desktop id, then subtracting one,
      // counts how often that array occurs. Both principals must show it, giving 2.
      assertEquals(2, views.split("\"desktops\":\\[" + desktop).length - 1, views);
      call(200, "/UserEntitlement/deleteUserEntitlements", "{\"entityIds\":" + entitlements + "}");
      views = call(200, "/EntitledUserOrGroup/getLocalSummaryViews", ids);
      // Two empty desktops arrays split the body into three pieces: before, between and after. So
      // 3 means both principals now show no desktops.
      assertEquals(3, views.split("\"desktops\":\\[\\]").length, views);
   }

   @Test
   public void secondaryCredentialsAreListedByOwner() throws Exception {
      for (String name : new String[] {"alice", "bob"}) {
         // The answer is compared whole: neither user owns any secondary credentials.
         assertEquals("[]", call(200, "/SecondaryCredentials/list", "{\"ownerId\":" + id(name) + "}"));
      }
      assertTrue(call(404, "/SecondaryCredentials/get", "{\"id\":\"SecondaryCredentials/dXNlcnM/am9icw\"}").contains("Unable to find"));
   }

   @Test
   public void sessionOperationsFindNoUnknownSession() throws Exception {
      // The second slash-separated piece of the root access group id becomes the middle segment of
      // two session ids that the server does not hold.
      String cluster = rootAccessGroup().split("/")[1];
      String[] sessions = {"\"Session/" + cluster + "/dXNlcnM\"", "\"Session/" + cluster + "/am9icw\""};
      String[][] ops = {{"disconnect", "disconnectSessions"}, {"logoff", "logoffSessions"},
         {"logoffForced", "logoffSessionsForced"}, {"reset", "resetSessions"}, {"restart", "restartSessions"}};
      for (String[] op : ops) {
         // A single-session operation on an unknown id answers 404, while its batch form over both
         // ids answers 500 with a partial failure fault.
         assertTrue(call(404, "/Session/" + op[0], "{\"sessionId\":" + sessions[0] + "}").contains("Unable to find entity"));
         assertTrue(call(500, "/Session/" + op[1], "{\"sessionIds\":[" + String.join(",", sessions) + "]}")
               .contains("PartialFailureFault"));
      }
      assertTrue(call(500, "/Session/sendMessages", "{\"sessionIds\":[" + String.join(",", sessions)
            + "],\"messageType\":\"INFO\",\"message\":\"users\"}").contains("Not all messages sent"));
   }
}

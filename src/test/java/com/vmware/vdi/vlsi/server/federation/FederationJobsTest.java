/*
 * Drives pod federation and related REST managers through one administrator session, checking
 * status codes and fragments of the JSON answers. Federation state lives in the shared server, so
 * every test first brings it to the state it needs with federation. That helper waits out a
 * PENDING status, calls initialize or uninitialize only when needed and polls until the target is
 * reached. Long operations such as join and unjoin come back as tasks, which task polls through
 * Task/get, and joined also waits for the global permissions that follow a join. Ids returned by
 * one call are spliced as JSON strings into the bodies of the next.
 */
package com.vmware.vdi.vlsi.server.federation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The federation jobs through the started server: pod federation initialize, get and uninitialize,
 * joining another pod's federation (played by the pod federation stand-in), its pod health, unjoining
 * and ejecting it, sites, pods and their endpoints, global (application) entitlements and user home
 * sites. Each test initializes or joins the federation it needs; the last one leaves the shared server
 * not federated.
 */
public class FederationJobsTest {
   /**
    * Leading fields shared by every global (application) entitlement body. It ends with a comma so
    * callers can append displayName and the rest. The home-site test swaps fromHome to true by a
    * text replace, which works only while this fragment keeps the exact text "fromHome":false.
    */
   private static final String GE_BASE = "\"scope\":\"ANY\",\"categoryFolderName\":\"federationjobstest\","
         + "\"multipleSessionAutoClean\":false,\"displayAssignedMachineName\":false,\"requireHomeSite\":false,"
         + "\"fromHome\":false,\"enabled\":true,";
   /**
    * Set once before all tests; every helper and test uses this one administrator session.
    */
   private static VlsiSession admin;

   @BeforeAll
   static void signIn() throws Exception {
      admin = VlsiSession.administrator();
   }

   @AfterAll
   static void leaveTheServerNotFederated() throws Exception {
      // Leaves the server uninitialized, after any pending federation operation ends, so that
      // other classes sharing the server do not find it federated.
      federation("DISABLED");
   }

   /** Calls the REST path as the administrator and checks the status; the body comes back. */
   private static String call(int status, String path, String body) throws Exception {
      // The body is returned for error statuses too, so tests can look for fault text in it; the
      // failure message carries the path, the request body and the answer.
      HttpResponse<String> r = admin.post(path, body);
      assertEquals(status, r.statusCode(), path + " " + body + " answered " + r.body());
      return r.body();
   }

   private static JsonElement json(String path, String body) throws Exception {
      // Only a 200 answer reaches the parser; any other status fails the test first.
      return JsonParser.parseString(call(200, path, body));
   }

   private static String status() throws Exception {
      // Each call is a fresh PodFederation/get, so the polling loops see the status change as the
      // server moves between states.
      return json("/PodFederation/get", "{}").getAsJsonObject().getAsJsonObject("localPodStatus").get("status").getAsString();
   }

   /**
    * Initializes or uninitializes the pod federation unless it is in the state already (once an
    * operation under way has ended), and waits for it.
    */
   private static void federation(String state) throws Exception {
      // Without first waiting for PENDING to end, a status still reading PENDING would never equal
      // the target, and an initialize or uninitialize would be issued while another operation is
      // under way.
      await("PENDING", false);
      if (!status().equals(state)) {
         // Any state other than ENABLED selects uninitialize. For example, federation("DISABLED")
         // on an ENABLED pod calls /PodFederation/uninitialize, while on a DISABLED pod it calls
         // nothing and only the final await runs.
         call(200, state.equals("ENABLED") ? "/PodFederation/initialize" : "/PodFederation/uninitialize", "{}");
      }
      await(state, true);
   }

   /** Waits (up to 120 s) until the status is the state, or is not when reached is false. */
   private static void await(String state, boolean reached) throws Exception {
      String status = status();
      // 1200 polls of 100 ms give the 120 s limit. The loop runs while the match differs from
      // reached, so await("PENDING", false) returns at once when the status is DISABLED and keeps
      // waiting while it reads PENDING.
      for (int i = 0; i < 1200 && status.equals(state) != reached; i++) {
         Thread.sleep(100);
         status = status();
      }
      // On timeout the last status read is asserted, so the failure message shows where the
      // federation stuck.
      assertEquals(reached, status.equals(state), "pod federation status " + status);
   }

   /** Starts a pod federation task and waits (up to 120 s) until it has completed; the task comes back. */
   private static JsonObject task(String path, String body) throws Exception {
      // Task/get takes a JSON string body, so the task id from the start call is wrapped in
      // quotes.
      String id = "\"" + json(path, body).getAsJsonObject().get("id").getAsString() + "\"";
      JsonObject task = json("/Task/get", id).getAsJsonObject();
      // Polls for up to 120 s. The last task read comes back even if it never reached COMPLETED,
      // and callers judge it by its result field.
      for (int i = 0; i < 1200 && !task.get("state").getAsString().equals("COMPLETED"); i++) {
         Thread.sleep(100);
         task = json("/Task/get", id).getAsJsonObject();
      }
      return task;
   }

   /** The body of a join of the pod at the address. */
   private static String join(String address, String user, String password) {
      // The password travels as Base64 of its UTF-8 bytes in password.utf8String. Address and user
      // are pasted in unescaped, so the Java source text VDI\\\\administrator is the string
      // VDI\\administrator in the body and VDI\administrator once the JSON is read.
      return "{\"remotePodAddress\":\"" + address + "\",\"userName\":\"" + user + "\",\"password\":{\"utf8String\":\""
            + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + "\"}}";
   }

   /** Joins the pod at the address and waits until the work after the join has given the root global permissions. */
   private static void joined(String address, String user, String password) throws Exception {
      JsonObject joined = task("/PodFederation/join", join(address, user, password));
      // The result element is checked as text, so SUCCESS is found wherever it appears inside it.
      assertTrue(joined.get("result").toString().contains("SUCCESS"), joined.toString());
      // After a successful task the status reaches ENABLED, and only later does a
      // globalAccessGroup show in the permission list; both are awaited before callers use the
      // federation.
      await("ENABLED", true);
      String permissions = call(200, "/Permission/list", "{}");
      for (int i = 0; i < 1200 && !permissions.contains("\"globalAccessGroup\""); i++) {
         Thread.sleep(100);
         permissions = call(200, "/Permission/list", "{}");
      }
      assertTrue(permissions.contains("\"globalAccessGroup\""), permissions);
   }

   private static String id(String path, String body) throws Exception {
      // Create calls answer the new id as a bare JSON string, and getAsString drops its quotes.
      return json(path, body).getAsString();
   }

   private static String rootAccessGroup() throws Exception {
      // Takes the first access group listed and uses it as the root one.
      return json("/AccessGroup/list", "{}").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
   }

   private static String localPod() throws Exception {
      for (JsonElement pod : json("/Pod/list", "{}").getAsJsonArray()) {
         if (pod.getAsJsonObject().get("localPod").getAsBoolean()) {
            return pod.getAsJsonObject().get("id").getAsString();
         }
      }
      // Fails the test, rather than returning null, when no listed pod is flagged local.
      throw new AssertionError("no local pod");
   }

   @Test
   public void podFederationIsInitializedAndUninitialized() throws Exception {
      // With the federation DISABLED, site calls are refused with a 500 that names the required
      // state.
      federation("DISABLED");
      assertTrue(call(500, "/Site/list", "{}").contains("POD_FED_NOT_IN_ENABLED_STATE"));
      // Initialize answers with a task at once; await then polls the status until it reads
      // ENABLED.
      assertTrue(call(200, "/PodFederation/initialize", "{}").contains("\"taskType\":\"POD_FEDERATION_INITIALIZING\""));
      await("ENABLED", true);
      JsonObject data = json("/PodFederation/get", "{}").getAsJsonObject().getAsJsonObject("data");
      // A newly initialized federation holds exactly one site.
      assertEquals(1, data.getAsJsonArray("sites").size(), data.toString());
      // A second initialize while ENABLED is refused.
      assertTrue(call(500, "/PodFederation/initialize", "{}").contains("POD_FED_NOT_IN_DISABLED_STATE"));
      // Update takes a list of key and value changes, where each key is a dotted path into the
      // federation's data.
      call(200, "/PodFederation/update", "{\"changes\":[{\"key\":\"data.displayName\",\"value\":\"FederationJobsTest\"}]}");
      assertTrue(call(200, "/PodFederation/get", "{}").contains("\"displayName\":\"FederationJobsTest\""));
      assertTrue(call(200, "/PodFederation/uninitialize", "{}").contains("\"taskType\":\"POD_FEDERATION_UNINITIALIZING\""));
      await("DISABLED", true);
      // After uninitialize the pod calls are refused again, as they were before initialize.
      assertTrue(call(500, "/Pod/list", "{}").contains("POD_FED_NOT_IN_ENABLED_STATE"));
   }

   @Test
   public void podJoinsAnotherPodsFederationAndLeavesIt() throws Exception {
      federation("DISABLED");
      joined("cs-north.example.org", "VDI\\\\administrator", "Admin-Pass1");
      String pods = call(200, "/Pod/list", "{}");
      // After the join the pod list holds the other pod, under its cluster display name, as well
      // as the local pod.
      assertTrue(pods.contains("\"displayName\":\"Cluster-CS-NORTH\",") && pods.contains("\"localPod\":true"), pods);
      // Unjoin is a task too, and its success is followed by the status returning to DISABLED.
      assertTrue(task("/PodFederation/unjoin", "{}").get("result").toString().contains("SUCCESS"));
      await("DISABLED", true);
      assertTrue(call(500, "/Pod/list", "{}").contains("POD_FED_NOT_IN_ENABLED_STATE"));
   }

   /** The start's pod monitor reports the joined pod's endpoint; the local pod is not listed. */
   @Test
   public void podHealthListsTheJoinedPodsEndpoints() throws Exception {
      federation("DISABLED");
      joined("cs-west.example.org", "VDI\\\\administrator", "Admin-Pass1");
      JsonElement pods = json("/PodHealth/list", "{}");
      // The local pod is not listed, so the first entry is the joined pod.
      JsonObject pod = pods.getAsJsonArray().get(0).getAsJsonObject();
      assertEquals("Cluster-CS-WEST", pod.get("displayName").getAsString(), pods.toString());
      JsonObject endpoint = pod.getAsJsonObject("data").getAsJsonArray("endpointHealth").get(0).getAsJsonObject();
      assertTrue(endpoint.get("state").getAsString().equals("ONLINE") && endpoint.has("roundTripTime"), endpoint.toString());
      // The unjoin result is not checked here; the next test's federation call settles the state
      // it needs.
      task("/PodFederation/unjoin", "{}");
   }

   @Test
   public void joinIsRefusedForBadCredentialsOrAddresses() throws Exception {
      federation("DISABLED");
      // The first join has a wrong password; the second gives an address with an https prefix
      // together with another user's credentials.
      for (String join : new String[] {join("cs-north.example.org", "VDI\\\\administrator", "wrong"),
            join("https://cs-north.example.org", "alice@VDI", "Alice-Pass1")}) {
         JsonObject refused = task("/PodFederation/join", join);
         // A refused join still completes as a task, with the failure in its result rather than as
         // an error status.
         assertTrue(refused.get("result").toString().contains("POD_FEDERATION_JOIN_FAILURE"), refused.toString());
      }
      // Refused joins leave the pod DISABLED.
      assertEquals("DISABLED", status());
   }

   @Test
   public void ejectRemovesTheOtherPod() throws Exception {
      federation("DISABLED");
      joined("cs-south.example.org", "alice@VDI", "Alice-Pass1");
      // Every pod other than the local one is ejected; the id element keeps its own quotes in
      // toString, so it splices in as a JSON string.
      String local = localPod();
      for (JsonElement pod : json("/Pod/list", "{}").getAsJsonArray()) {
         if (!pod.getAsJsonObject().get("id").getAsString().equals(local)) {
            call(200, "/PodFederation/eject", "{\"podId\":" + pod.getAsJsonObject().get("id") + "}");
         }
      }
      JsonElement pods = json("/Pod/list", "{}");
      // After the ejects, only the local pod is listed.
      assertEquals(1, pods.getAsJsonArray().size(), pods.toString());
   }

   @Test
   public void sitesAreCreatedUpdatedAndDeleted() throws Exception {
      // Site calls need ENABLED, so federation initializes the pod if it is DISABLED.
      federation("ENABLED");
      String[] sites = new String[2];
      for (int i = 0; i < sites.length; i++) {
         sites[i] = id("/Site/create", "{\"base\":{\"displayName\":\"FederationJobsTest site " + i + "\"}}");
      }
      // Display names must be unique: creating a site under site 1's name again answers 409.
      assertTrue(call(409, "/Site/create", "{\"base\":{\"displayName\":\"FederationJobsTest site 1\"}}").contains("already exists"));
      // Site updates take a map of key and value pairs with dotted keys such as base.description.
      call(200, "/Site/update", "{\"siteId\":\"" + sites[0] + "\",\"map\":[{\"key\":\"base.description\",\"value\":\"east\"}]}");
      assertTrue(call(200, "/Site/get", "{\"siteId\":\"" + sites[0] + "\"}").contains("\"description\":\"east\""));
      String list = call(200, "/Site/list", "{}");
      assertTrue(list.contains(sites[0]) && list.contains(sites[1]), list);
      // Pod/get gives the site that holds the local pod, so a deletion of it can be tried.
      String local = json("/Pod/get", "{\"podId\":\"" + localPod() + "\"}").getAsJsonObject().get("site").getAsString();
      // Deleting the site that still holds the pod is refused with 400, and the message states the
      // rule that the site must have no pods in it.
      assertTrue(call(400, "/Site/delete", "{\"siteId\":\"" + local + "\"}").contains("no pods in it"));
      for (String site : sites) {
         // The created sites hold no pods, so both deletions succeed.
         call(200, "/Site/delete", "{\"siteId\":\"" + site + "\"}");
      }
      assertFalse(call(200, "/Site/list", "{}").contains(sites[1]));
   }

   @Test
   public void podsMoveBetweenSitesAndListTheirEndpoints() throws Exception {
      federation("ENABLED");
      String pod = localPod();
      String site = id("/Site/create", "{\"base\":{\"displayName\":\"FederationJobsTest pods\"}}");
      // One update both moves the pod to the new site and sets its description.
      call(200, "/Pod/update", "{\"podId\":\"" + pod + "\",\"map\":[{\"key\":\"site\",\"value\":\"" + site
            + "\"},{\"key\":\"description\",\"value\":\"moved\"}]}");
      JsonObject info = json("/Pod/get", "{\"podId\":\"" + pod + "\"}").getAsJsonObject();
      assertEquals(site, info.get("site").getAsString(), info.toString());
      // a rename that changes only the letter case is no duplicate of the pod's own name
      String name = info.get("displayName").getAsString();
      for (String rename : new String[] {name.toUpperCase(), name}) {
         call(200, "/Pod/update", "{\"podId\":\"" + pod + "\",\"map\":[{\"key\":\"displayName\",\"value\":\"" + rename + "\"}]}");
      }
      // The site now lists the moved pod.
      assertTrue(call(200, "/Site/get", "{\"siteId\":\"" + site + "\"}").contains(pod));
      JsonElement endpoints = json("/PodEndpoint/list", "{\"podId\":\"" + pod + "\"}");
      String endpoint = endpoints.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
      // The endpoint listed for the pod is the first one named in its Pod/get answer.
      assertEquals(info.getAsJsonArray("endpoints").get(0).getAsString(), endpoint);
      assertTrue(call(200, "/PodEndpoint/get", "{\"podEndpointId\":\"" + endpoint + "\"}").contains("\"enabled\":true"));
      // Ejecting the local pod is refused with 400.
      assertTrue(call(400, "/PodFederation/eject", "{\"podId\":\"" + pod + "\"}").contains("against the local pod"));
      // Keeping everything up to the last slash of the local pod id and appending a fixed segment
      // gives an id that names no pod, so the call answers 404.
      assertTrue(call(404, "/Pod/get", "{\"podId\":\"" + pod.substring(0, pod.lastIndexOf('/')) + "/eA\"}")
            .contains("does not exist"));
   }

   @Test
   public void globalEntitlementsTakeDesktopsAndShowSummaries() throws Exception {
      federation("ENABLED");
      String root = rootAccessGroup();
      String[] desktops = new String[2];
      String[] ges = new String[2];
      for (int i = 0; i < 2; i++) {
         // System.nanoTime keeps the desktop names distinct across loop passes and across runs on
         // the shared server.
         String name = "federationjobstest" + System.nanoTime();
         desktops[i] = id("/Desktop/create", "{\"type\":\"MANUAL\",\"base\":{\"name\":\"" + name + "\",\"displayName\":\""
               + name + "\",\"accessGroup\":\"" + root + "\"},\"manualDesktopSpec\":{\"userAssignment\":{\"userAssignment\":"
               + "\"FLOATING\"},\"source\":\"UNMANAGED\",\"machines\":[]}}");
         // Only the second GE (i == 1) is dedicated, so the summary views later show both values
         // of dedicated.
         ges[i] = id("/GlobalEntitlement/create", "{\"baseData\":{" + GE_BASE + "\"displayName\":\"FederationJobsTest GE " + i
               + "\",\"dedicated\":" + (i == 1) + ",\"supportedDisplayProtocols\":[\"PCOIP\",\"BLAST\"],\"defaultDisplayProtocol\":\"PCOIP\"}}");
      }
      // Creating another GE with an existing display name answers 409.
      assertTrue(call(409, "/GlobalEntitlement/create", "{\"baseData\":{" + GE_BASE + "\"displayName\":\"FederationJobsTest GE 1\"}}")
            .contains("exists"));
      String ge = "{\"geId\":\"" + ges[0] + "\"}";
      call(200, "/GlobalEntitlement/update", "{\"geId\":\"" + ges[0] + "\",\"map\":[{\"key\":\"base.description\",\"value\":\"two\"}]}");
      // Both desktops go into the first GE, and its localDesktopCount follows each add and remove.
      call(200, "/GlobalEntitlement/addDesktopsToGE", "{\"id\":\"" + ges[0] + "\",\"desktops\":[\"" + desktops[0] + "\",\"" + desktops[1] + "\"]}");
      assertTrue(call(200, "/GlobalEntitlement/get", ge).contains("\"localDesktopCount\":2"));
      call(200, "/GlobalEntitlement/removeDesktopsFromGE", "{\"id\":\"" + ges[0] + "\",\"desktops\":[\"" + desktops[0] + "\"]}");
      assertTrue(call(200, "/GlobalEntitlement/get", ge).contains("\"localDesktopCount\":1"));
      assertTrue(call(200, "/GlobalEntitlement/getSummaryView", ge).contains("\"description\":\"two\""));
      String backups = call(200, "/GlobalEntitlement/listCompatibleBackupGEs", "{\"id\":\"" + ges[0] + "\"}");
      // The first GE's backup list offers neither the GE itself nor the dedicated second GE.
      assertFalse(backups.contains(ges[1]) || backups.contains(ges[0]), backups);
      String query = call(200, "/queryService/GlobalEntitlementSummaryView", "{}");
      // The summary-view query lists both GEs.
      assertTrue(query.contains(ges[0]) && query.contains(ges[1]), query);
      String views = call(200, "/GlobalEntitlement/getSummaryViews", "{\"geIds\":[\"" + ges[0] + "\",\"" + ges[1] + "\"]}");
      assertTrue(views.contains("\"dedicated\":true") && views.contains("\"dedicated\":false"), views);
      for (String g : ges) {
         call(200, "/GlobalEntitlement/delete", "{\"geId\":\"" + g + "\"}");
      }
      // Deleting the already deleted GE answers 404.
      assertTrue(call(404, "/GlobalEntitlement/delete", ge).contains("find entity"));
   }

   @Test
   public void globalApplicationEntitlementsAreCreatedUpdatedAndDeleted() throws Exception {
      federation("ENABLED");
      String[] gaes = new String[2];
      for (int i = 0; i < gaes.length; i++) {
         gaes[i] = id("/GlobalApplicationEntitlement/create", "{\"baseData\":{" + GE_BASE + "\"displayName\":\"FederationJobsTest GAE "
               + i + "\",\"supportedDisplayProtocols\":[\"RDP\"],\"defaultDisplayProtocol\":\"RDP\"}}");
      }
      String gae = "{\"geId\":\"" + gaes[1] + "\"}";
      String backups = call(200, "/GlobalApplicationEntitlement/listCompatibleBackupGAEs", "{\"id\":\"" + gaes[0] + "\"}");
      // The first GAE's backup list holds the second GAE but not the first one itself.
      assertTrue(backups.contains(gaes[1]) && !backups.contains(gaes[0]), backups);
      call(200, "/GlobalApplicationEntitlement/update", "{\"geId\":\"" + gaes[1] + "\",\"map\":[{\"key\":\"base.description\",\"value\":\"apps\"}]}");
      assertTrue(call(200, "/GlobalApplicationEntitlement/get", gae).contains("\"description\":\"apps\""));
      // Adding an application id that names no application answers 500 with a message starting Not
      // all applications.
      assertTrue(call(500, "/GlobalApplicationEntitlement/addApplicationsToGAE", "{\"id\":\"" + gaes[1]
            + "\",\"applications\":[\"Application/eA/eA\"]}").contains("Not all applications"));
      String name = "fjt" + System.nanoTime();
      // The RDS server id keeps its JSON quotes (toString rather than getAsString), so it goes
      // straight into the farm's rdsServers array.
      String rds = json("/RDSServer/register", "{\"dnsName\":\"" + name + ".vdi\",\"operatingSystem\":"
            + "\"Windows Server 2016 or above\",\"source\":\"OTHERS\"}").getAsJsonObject().get("id").toString();
      // The applications are created on a manual farm, and the farm holds the RDS server
      // registered above.
      String farm = id("/Farm/create", "{\"type\":\"MANUAL\",\"data\":{\"name\":\"" + name + "\",\"accessGroup\":\""
            + rootAccessGroup() + "\"},\"manualFarmSpec\":{\"rdsServers\":[" + rds + "]}}");
      String[] apps = new String[2];
      for (int i = 0; i < apps.length; i++) {
         // The executable path is written with doubled backslashes in the JSON text, which read as
         // single ones, as in C:\Apps\ followed by the name and .exe.
         apps[i] = id("/Application/create", "{\"data\":{\"name\":\"" + name + i + "\",\"displayName\":\"" + name + i
               + "\",\"enabled\":true,\"categoryFolderName\":\"fjt\"},\"executionData\":{\"farm\":\"" + farm
               + "\",\"executablePath\":\"C:\\\\Apps\\\\" + name + i + ".exe\"}}");
      }
      call(200, "/GlobalApplicationEntitlement/addApplicationsToGAE", "{\"id\":\"" + gaes[1] + "\",\"applications\":[\""
            + apps[0] + "\",\"" + apps[1] + "\"]}");
      // Both applications are counted on the second GAE.
      assertTrue(call(200, "/GlobalApplicationEntitlement/get", gae).contains("\"localApplicationCount\":2"));
      // a GAE serving as another's backup names its primary and is not deleted
      call(200, "/GlobalApplicationEntitlement/update", "{\"geId\":\"" + gaes[0] + "\",\"map\":[{\"key\":\"base.backupGAE\",\"value\":\""
            + gaes[1] + "\"}]}");
      // Setting the first GAE's backupGAE to the second makes the second report the first as its
      // primaryGAE.
      assertTrue(call(200, "/GlobalApplicationEntitlement/get", gae).contains("\"primaryGAE\":\"" + gaes[0] + "\""));
      // While it backs another GAE, the second GAE cannot be deleted and the call answers 409.
      assertTrue(call(409, "/GlobalApplicationEntitlement/delete", gae).contains("in use as backup GAE"));
      // The first GAE is deleted first, which ends the backup link so the second can then be
      // deleted.
      for (String g : gaes) {
         call(200, "/GlobalApplicationEntitlement/delete", "{\"geId\":\"" + g + "\"}");
      }
      // The deleted GAE is no longer found.
      call(404, "/GlobalApplicationEntitlement/get", gae);
   }

   /** Nothing here assigns users to pods (a broker does, at sign-in): unknown assignments are not found. */
   @Test
   public void podAssignmentsThatDoNotExistAreNotFound() throws Exception {
      federation("ENABLED");
      // The assignment id reuses the local pod id after its Pod/ prefix; for example, Pod/abc
      // gives PodAssignment/abc.
      String assignment = "PodAssignment/" + localPod().substring("Pod/".length());
      assertTrue(call(404, "/PodAssignment/get", "{\"entityId\":\"" + assignment + "\"}").contains("not found"));
      // Deleting ids that do not exist answers 500 with a message starting Not all pod
      // assignments; the second id is the first with a suffix added.
      assertTrue(call(500, "/PodAssignment/deletePodAssignments", "{\"entityIds\":[\"" + assignment + "\",\"" + assignment
            + "eA\"]}").contains("Not all pod assignments"));
   }

   @Test
   public void userHomeSitesAreCreatedResolvedAndDeleted() throws Exception {
      federation("ENABLED");
      // The user and group summary view is searched below by base.name for alice and staff.
      String users = call(200, "/queryService/ADUserOrGroupSummaryView", "{}");
      String site = json("/Site/list", "{}").getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
      // The GE is created from the shared base fields with fromHome set to true instead of false.
      String ge = id("/GlobalEntitlement/create", "{\"baseData\":{" + GE_BASE.replace("\"fromHome\":false", "\"fromHome\":true")
            + "\"displayName\":\"FederationJobsTest home\",\"dedicated\":false,\"supportedDisplayProtocols\":[\"PCOIP\"],"
            + "\"defaultDisplayProtocol\":\"PCOIP\"}}");
      // homes holds alice's and staff's plain home sites, then staff's home site for the GE; ids
      // holds alice's id, then staff's.
      String[] homes = new String[3];
      String[] ids = new String[2];
      for (int i = 0; i < ids.length; i++) {
         for (JsonElement u : JsonParser.parseString(users).getAsJsonObject().getAsJsonArray("results")) {
            if (u.getAsJsonObject().getAsJsonObject("base").get("name").getAsString().equals(i == 0 ? "alice" : "staff")) {
               ids[i] = u.getAsJsonObject().get("id").getAsString();
            }
         }
         // Each user or group gets a home site on the first listed site, with no GE given.
         homes[i] = id("/UserHomeSite/create", "{\"spec\":{\"userOrGroup\":\"" + ids[i] + "\",\"site\":\"" + site + "\"}}");
      }
      String override = "{\"spec\":{\"userOrGroup\":\"" + ids[1] + "\",\"site\":\"" + site + "\",\"globalEntitlement\":\"" + ge + "\"}}";
      // A home site tied to the GE is refused with 400 UNENTITLED_USER while staff holds no
      // entitlement to that GE.
      assertTrue(call(400, "/UserHomeSite/create", override).contains("UNENTITLED_USER"));
      assertTrue(call(200, "/UserHomeSite/list", "{\"userOrGroupId\":\"" + ids[0] + "\"}").contains(homes[0]));
      // alice is in staff: both home sites apply to her, until staff gets one for the entitlement
      String resolve = "{\"userOrGroupId\":\"" + ids[0] + "\",\"geId\":\"" + ge + "\"}";
      String resolved = call(200, "/UserHomeSite/resolve", resolve);
      assertTrue(resolved.contains(homes[0]) && resolved.contains(homes[1]), resolved);
      // Once staff is entitled to the GE, the same override body succeeds.
      call(200, "/UserEntitlement/create", "{\"base\":{\"userOrGroup\":\"" + ids[1] + "\",\"resource\":\"" + ge + "\"}}");
      homes[2] = id("/UserHomeSite/create", override);
      // resolveHomeSites takes alice's id as a bare JSON string, and its answer includes the home
      // site staff has for the GE.
      assertTrue(call(200, "/UserHomeSite/resolveHomeSites", "\"" + ids[0] + "\"").contains(homes[2]));
      resolved = call(200, "/UserHomeSite/resolve", resolve);
      // Now that staff has a home site for the GE, resolving for alice and the GE gives that site
      // and no longer her plain one.
      assertTrue(resolved.contains(homes[2]) && !resolved.contains(homes[0]), resolved);
      String infos = call(200, "/UserHomeSite/getInfos", "{\"userHomeSiteIds\":[\"" + homes[0] + "\",\"" + homes[2] + "\"]}");
      assertTrue(infos.contains(ids[0]) && infos.contains(ge), infos);
      // String.join builds the JSON array; for example, ids h0, h1 and h2 give ["h0","h1","h2"].
      call(200, "/UserHomeSite/deleteUserHomeSites", "{\"userHomeSiteIds\":[\"" + String.join("\",\"", homes) + "\"]}");
      // With all three deleted, staff has no home sites left, and the answer is an empty array.
      assertEquals("[]", call(200, "/UserHomeSite/list", "{\"userOrGroupId\":\"" + ids[1] + "\"}"));
      call(200, "/GlobalEntitlement/delete", "{\"geId\":\"" + ge + "\"}");
   }
}

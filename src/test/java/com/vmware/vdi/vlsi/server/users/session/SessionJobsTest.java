/*
 * Before all tests, writes a machine entry and a pool entry that holds it straight into the LDAP
 * store. It then reports two desktop sessions on that machine to the desktop tracker, alice
 * connected and bob disconnected, using sids read from the domain summary view. The tests read the
 * sessions through the session summary query, which also records each session id by user in IDS,
 * and send session operations to those ids. listStates must run before any code that reads IDS, so
 * the operations test calls it first.
 */
package com.vmware.vdi.vlsi.server.users.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.SessionEventData.SessionState;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.sessionclientapi.SessionType;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The session jobs on two sessions that the agent of a pool's machine reports to the tracker. */
public class SessionJobsTest {
   /**
    * The machine name, used both for the LDAP entry and to pick this class's sessions out of the
    * session list.
    */
   private static final String MACHINE = "sessionjobs-m1";
   /**
    * Session ids keyed by the user name as the list reports it, such as VDI\alice. Only listStates
    * fills it.
    */
   private static final Map<String, String> IDS = new HashMap<>();
   private static VlsiSession admin;

   @BeforeAll
   static void reportTwoSessions() throws Exception {
      admin = VlsiSession.administrator();
      Map<String, String> sids = new HashMap<>();
      for (JsonElement e : results(call(200, "/queryService/ADUserOrGroupSummaryView", "{}"))) {
         JsonObject base = e.getAsJsonObject().getAsJsonObject("base");
         sids.put(base.get("name").getAsString(), base.get("sid").getAsString());
      }
      String machineDn = LocalLDAPObjectStoreFactories.MACHINE.getDN(MACHINE);
      // The machine entry carries only its display name; the pool entry below points at it through
      // pae-MemberDN.
      LDAPObjectStore.writeEntry(machineDn, null, Map.of("pae-DisplayName", List.of(MACHINE)), false);
      LDAPObjectStore.writeEntry(LocalLDAPObjectStoreFactories.POOL.getDN("sessionjobs-pool"), "POOL",
            Map.of("pae-ServerPoolType", List.of("1"), "pae-DisplayName", List.of("sessionjobs pool"),
                  "pae-MemberDN", List.of(machineDn)), false);
      List<SessionInformation> sessions = new ArrayList<>();
      for (String user : new String[] {"alice", "bob"}) {
         // Joins the domain, the user name with its sid, the machine DN and a BLAST part. For
         // alice the string begins VDI\alice( followed by her sid, the same prefix that the
         // failure texts in the operations test quote.
         String sca = "VDI\\" + user + "(" + sids.get(user) + ")/" + user + "@" + machineDn + ".vdi:BLAST:1";
         sessions.add(new SessionInformation(sca, user + "-guid", sids.get(user), user, "VDI", SessionType.DESKTOP,
               user.equals("alice") ? SessionState.TYPE_CONNECT : SessionState.TYPE_DISCONNECT));
      }
      // Reports both sessions as the machine's current state together with an agent version, as if
      // the machine's agent had sent them.
      DesktopTracker.getInstance().reportMachineState(machineDn, Map.of("AGENTVERSION", "8.0"), sessions);
   }

   /**
    * Parses a query answer and returns its results member; the body must be an object that holds a
    * results array.
    */
   private static JsonArrayView results(String body) {
      return new JsonArrayView(JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("results"));
   }

   private static String call(int status, String path, String body) throws Exception {
      HttpResponse<String> r = admin.post(path, body);
      assertEquals(status, r.statusCode(), path + " " + body + " answered " + r.body());
      return r.body();
   }

   /** The state of each session of this class's machine by user, as the session list answers. */
   private static Map<String, String> listStates() throws Exception {
      String body = call(200, "/queryService/SessionLocalSummaryView", "{}");
      Map<String, String> states = new HashMap<>();
      for (JsonElement e : results(body)) {
         JsonObject view = e.getAsJsonObject();
         JsonObject names = view.getAsJsonObject("namesData");
         // Sessions of other machines are skipped, so the map holds only this class's two users.
         if (MACHINE.equals(names.get("machineOrRDSServerName").getAsString())) {
            String user = names.get("userName").getAsString();
            // Records the id as a side effect, so later calls can address each session.
            IDS.put(user, view.get("id").getAsString());
            states.put(user, view.getAsJsonObject("sessionData").get("sessionState").getAsString());
         }
      }
      return states;
   }

   @Test
   public void listShowsTheReportedSessions() throws Exception {
      // User names come back with the domain prefix, and the reported connect and disconnect
      // states read as CONNECTED and DISCONNECTED.
      assertEquals(Map.of("VDI\\alice", "CONNECTED", "VDI\\bob", "DISCONNECTED"), listStates());
   }

   /**
    * Each operation is handed to the session's agent, which no stand-in reaches: the code's fault
    * for that is its answer; a disconnected session and an unknown message type are refused first.
    */
   @Test
   public void operationsAreHandedToTheAgentOrRefused() throws Exception {
      // Called only for its effect on IDS; the returned states are not needed.
      listStates();
      // Rows hold the operation, the user, extra body members, the expected status and the
      // expected text. The four backslashes stand for the two that a JSON answer uses to escape
      // the single backslash in VDI\alice.
      String[][] cases = {
         {"disconnect", "alice", "", "500", "Failed to disconnect Session VDI\\\\alice("},
         {"disconnect", "bob", "", "500", "Session is already disconnected"},
         {"logoff", "alice", "", "500", "Failed to log off Session VDI\\\\alice("},
         {"logoffForced", "bob", "", "500", "Failed to log off Session VDI\\\\bob("},
         {"reset", "alice", "", "500", "Failed to RESET Session VDI\\\\alice("},
         {"restart", "bob", "", "500", "Failed to RESTART Session VDI\\\\bob("},
         {"sendMessage", "alice", ",\"messageType\":\"INFO\",\"message\":\"hi\"", "500",
            "Failed to send message to Session VDI\\\\alice("},
         {"sendMessage", "bob", ",\"messageType\":\"LOUD\",\"message\":\"hi\"", "400", "Invalid message type"},
      };
      for (String[] c : cases) {
         // c[2] appends members after sessionId and is empty for every operation except
         // sendMessage.
         String body = "{\"sessionId\":\"" + IDS.get("VDI\\" + c[1]) + "\"" + c[2] + "}";
         String answer = call(Integer.parseInt(c[3]), "/Session/" + c[0], body);
         assertTrue(answer.contains(c[4]), c[0] + " of " + c[1] + " answered " + answer);
      }
   }

   /** Iterable view of a JSON array. */
   private record JsonArrayView(JsonArray array) implements Iterable<JsonElement> {
      @Override
      public Iterator<JsonElement> iterator() {
         return array.iterator();
      }
   }
}

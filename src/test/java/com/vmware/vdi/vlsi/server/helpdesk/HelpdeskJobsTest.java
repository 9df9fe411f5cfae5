/*
 * Calls the helpdesk endpoints with session ids that are well formed but name no session, and
 * checks that each answer contains the expected lookup or validation message. The ids are built
 * once before the tests from this pod's cluster GUID, taken from the first access group id.
 * assertAnswer then puts them in place of the S0 and S1 placeholders in each request body. The
 * logon-segment test configures an event database and clears it again in a finally block.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The helpdesk jobs through the started server. No desktop session exists here (no agent connects),
 * so each job is asked about two well-formed ids of sessions that are not there and answers with
 * the code's own check.
 */
class HelpdeskJobsTest {
   private static VlsiSession session;
   /**
    * Filled by sessionIds; index 0 replaces S0 and index 1 replaces S1 in request bodies.
    */
   private static String[] sessions = new String[2];

   /** Session ids of this pod (its cluster GUID comes from an id it hands out) that name no session. */
   @BeforeAll
   static void sessionIds() throws Exception {
      session = VlsiSession.administrator();
      // An access group id is split on slashes and its second part is taken as the cluster GUID;
      // the access group list must not be empty.
      String cluster = JsonParser.parseString(session.post("/AccessGroup/list", "{}").body()).getAsJsonArray().get(0)
            .getAsJsonObject().get("id").getAsString().split("/")[1];
      for (int i = 0; i < sessions.length; i++) {
         // Each id has the form Session/cluster/encoded pod/encoded session; for index 1, the last
         // part is the encoding of the text h7-session-1.
         sessions[i] = "Session/" + cluster + "/" + encode("pod") + "/" + encode("h7-session-" + i);
      }
   }

   private static String encode(String part) {
      // The URL-safe alphabet without padding keeps slashes and equals signs out of each part, so
      // an encoded part cannot add another slash-separated segment to the id.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(part.getBytes(StandardCharsets.UTF_8));
   }

   private static void assertAnswer(String path, String body, String expected) throws Exception {
      // Every S0 and S1 in the body is replaced, so no other text in a body may contain those
      // pairs. The expected text is matched as a substring, so it may sit inside a fault answer.
      String answer = session.post(path, body.replace("S0", sessions[0]).replace("S1", sessions[1])).body();
      assertTrue(answer.contains(expected), path + " answered " + answer);
   }

   @Test
   void jobsOnOneSessionLookItUp() throws Exception {
      // Each of these jobs takes the bare session id as a JSON string body.
      for (String job : new String[] { "LogonTiming/getClientLogonTimingData", "ViewClient/get",
            "WS1Assist/getWS1AssistAgentStatus", "Performance/getDisplayProtocolPerformanceData",
            "Performance/getHistoricalPerformanceData", "Performance/getRemoteApplicationPerformanceData",
            "Performance/getRemoteApplicationStatistics", "RemoteApplication/getS4BPairingMode" }) {
         assertAnswer("/" + job, "\"S0\"", "Could not look up the given session");
      }
      assertAnswer("/Performance/get", "{\"sessionId\":\"S1\",\"timestamp\":0}", "Could not look up the given session");
      assertAnswer("/Performance/getProcessPerformanceData", "{\"sessionId\":\"S0\"}",
            "Could not look up the given session");
      // These two jobs report a missing session with a different message from the lookup jobs
      // above.
      assertAnswer("/RemoteAssistantTicket/get", "\"S1\"", "Failed to find session");
      assertAnswer("/RemoteApplication/endApplication", "{\"id\":\"S1\",\"applicationId\":\"app\"}",
            "Failed to find session");
   }

   @Test
   void bulkPerformanceJobsAreNotSupported() throws Exception {
      for (String job : new String[] { "getBulkHistoricalPerformanceData", "getBulkRemoteApplicationStatistics" }) {
         // Both bulk jobs answer that they are not supported, even when given two ids.
         assertAnswer("/Performance/" + job, "{\"sessionIds\":[\"S0\",\"S1\"]}", "This API is not supported");
      }
   }

   /** The logon segment is read from the event database, which holds none for a session not there. */
   @Test
   void logonSegmentFromTheEventDatabase() throws Exception {
      // The reply to this configuration is not checked, so a refused configuration shows up only
      // as a different answer below.
      session.post("/EventDatabase/update", "{\"changes\":[{\"key\":\"database.server\",\"value\":\"localhost\"},"
            + "{\"key\":\"database.type\",\"value\":\"SQLSERVER\"},{\"key\":\"database.port\",\"value\":1433},"
            + "{\"key\":\"database.name\",\"value\":\"h7Events\"},{\"key\":\"database.userName\",\"value\":\"sa\"},"
            + "{\"key\":\"database.tablePrefix\",\"value\":\"h7_\"}]}");
      try {
         assertAnswer("/LogonTiming/getLogonSegment", "\"S1\"", "Failed to retrieve logon segment data by session id");
      } finally {
         session.post("/EventDatabase/clear", "{}");
      }
   }

   /** Ending a process checks its parameters before it looks up the session. */
   @Test
   void endProcess() throws Exception {
      // The body is left open, so each call appends its createTime and the closing braces.
      String process = "{\"sessionId\":\"S0\",\"process\":{\"processId\":4,\"name\":\"a.exe\",\"createTime\":";
      // A createTime of 9 passes the parameter check and reaches the session lookup, while 0 is
      // stopped first and answers false instead of a fault.
      assertAnswer("/RemoteProcess/endProcess", process + "9}}", "Failed to find session");
      assertAnswer("/RemoteProcess/endProcess", process + "0}}", "false");
   }

   /** The agent id needs the whole spec; a spec without its tenant and server answers nothing. */
   @Test
   void ws1AssistAgentId() throws Exception {
      String spec = "{\"sessionId\":\"S0\",\"customerId\":\"c\"";
      // Without tenantId and ws1AssistServerUrl the reply is null; with them, the job goes further
      // and answers an UnexpectedFault.
      assertAnswer("/WS1Assist/getWS1AssistAgentId", spec + "}", "null");
      String whole = spec + ",\"tenantId\":\"t\",\"ws1AssistServerUrl\":\"https://ws1.test\"}";
      assertAnswer("/WS1Assist/getWS1AssistAgentId", whole, "UnexpectedFault");
   }

   /** Helpdesk hands on each of its managed objects by reference; the reference's id serves calls. */
   @Test
   void handsOnItsManagedObjects() throws Exception {
      // After the loop, id holds the reference value of the last type, ViewClient.
      String id = null;
      for (String type : new String[] { "LogonTiming", "Performance", "RemoteApplication", "RemoteAssistantTicket",
            "RemoteProcess", "ViewClient" }) {
         JsonObject ref = JsonParser.parseString(session.post("/Helpdesk/get" + type, "{}").body()).getAsJsonObject();
         assertEquals(type, ref.get("type").getAsString(), ref.toString());
         id = ref.get("value").getAsString();
      }
      // The managed object's id serves as the path prefix, so this call reaches that object's get
      // with the second session id and gets the same lookup message.
      String answer = session.post("/" + id + "/get", "\"" + sessions[1] + "\"").body();
      assertTrue(answer.contains("Could not look up the given session"), answer);
   }
}

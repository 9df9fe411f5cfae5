/*
 * Runs pod federation initialize and uninitialize as tasks and polls Task/get until each one
 * completes. It then checks that a completed task cannot be cancelled, that a task query returns
 * both tasks in order, and that unknown task and desktop task ids are refused. Every call goes
 * through assertAnswer, which fails when the expected substring is missing and otherwise returns
 * the body so it can be parsed.
 */
package com.vmware.vdi.vlsi.server.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The task jobs through the started server: the tasks are those that initialize the pod federation
 * and uninitialize it again; no desktop of this class has desktop tasks.
 */
class TaskJobsTest {
   private static VlsiSession session;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
   }

   private static String assertAnswer(String path, String body, String expected) throws Exception {
      String answer = session.post(path, body).body();
      assertTrue(answer.contains(expected), path + " answered " + answer);
      return answer;
   }

   /** Starts a pod federation operation and waits (up to 120 s) until Task/get reads its task completed. */
   private static String runToCompletion(String operation) throws Exception {
      // The id is kept wrapped in quotes, so it can be posted as a JSON string body without
      // change.
      String id = "\"" + JsonParser.parseString(assertAnswer("/PodFederation/" + operation, "{}", "\"id\""))
            .getAsJsonObject().get("id").getAsString() + "\"";
      JsonObject task = null;
      // 1200 polls 100 ms apart make up the 120 s limit. The first poll always runs because task
      // starts as null. If the limit passes, the loop ends without failing on its own, and the
      // result check below decides.
      for (int i = 0; i < 1200 && (task == null || !task.get("state").getAsString().equals("COMPLETED")); i++) {
         Thread.sleep(100);
         task = JsonParser.parseString(assertAnswer("/Task/get", id, "\"state\"")).getAsJsonObject();
      }
      assertTrue(task.get("result").toString().contains("\"resultCode\":\"SUCCESS\""), task.toString());
      return id;
   }

   @Test
   void tasksAreReadQueriedAndRefusedACancel() throws Exception {
      String first = runToCompletion("initialize");
      String second;
      try {
         assertAnswer("/Task/cancel", first, "Task cannot be cancelled");
      } finally {
         // Uninitialize runs in finally, so the federation is taken down even when the cancel
         // check fails.
         second = runToCompletion("uninitialize");
      }
      String tasks = assertAnswer("/QueryService/query", "{\"queryEntityType\":\"TaskInfo\",\"filter\":{\"type\":"
            + "\"Equals\",\"memberName\":\"taskCategory\",\"value\":\"POD_FEDERATION_CATEGORY\"},\"sortBy\":\"taskType\"}",
            first);
      // The query sorts by taskType, and the test expects the initialize task to come before the
      // uninitialize task.
      assertTrue(tasks.indexOf(first) < tasks.indexOf(second), tasks);
      // Keeps the id up to its last slash and replaces the final segment, so the prefix stays
      // valid but no task matches.
      assertAnswer("/Task/get", first.substring(0, first.lastIndexOf('/')) + "/bm9uZQ\"", "Cannot find specified task");
   }

   @Test
   void desktopTasksOfNoDesktop() throws Exception {
      String task = "\"DesktopTask/eA/ZGVzaw/dGFzaw\"";
      assertAnswer("/DesktopTask/list", "\"Desktop/eA/ZGVzaw\"", "EntityNotFound");
      assertAnswer("/DesktopTask/resume", "{\"taskId\":" + task + ",\"spec\":{}}", "EntityNotFound");
      for (String job : new String[] { "get", "cancel", "pause" }) {
         assertAnswer("/DesktopTask/" + job, task, "EntityNotFound");
      }
   }
}

package com.vmware.vdi.vlsi.server.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.vlsi.rest.VlsiSession;

import org.junit.jupiter.api.Test;

/**
 * The task jobs through the started server. Tasks need global privileges, which no one holds while
 * the pod is in no federation, and no desktop of this class has tasks, so each job answers with the
 * code's own check.
 */
class TaskJobsTest {
   private static void assertAnswer(VlsiSession session, String path, String body, String expected) throws Exception {
      String answer = session.post(path, body).body();
      assertTrue(answer.contains(expected), path + " answered " + answer);
   }

   @Test
   void tasksNeedGlobalPrivileges() throws Exception {
      VlsiSession session = VlsiSession.administrator();
      assertAnswer(session, "/Task/get", "\"Task/dGFzay0x\"", "Insufficient permissions to get a task");
      assertAnswer(session, "/Task/cancel", "\"Task/dGFzay0y\"", "Insufficient permissions to cancel a task");
      assertAnswer(session, "/QueryService/create", "{\"queryEntityType\":\"TaskInfo\"}",
            "Insufficient Privileges to query tasks");
   }

   @Test
   void desktopTasksOfNoDesktop() throws Exception {
      VlsiSession session = VlsiSession.administrator();
      String task = "\"DesktopTask/eA/ZGVzaw/dGFzaw\"";
      assertAnswer(session, "/DesktopTask/list", "\"Desktop/eA/ZGVzaw\"", "EntityNotFound");
      assertAnswer(session, "/DesktopTask/resume", "{\"taskId\":" + task + ",\"spec\":{}}", "EntityNotFound");
      for (String job : new String[] { "get", "cancel", "pause" }) {
         assertAnswer(session, "/DesktopTask/" + job, task, "EntityNotFound");
      }
   }
}

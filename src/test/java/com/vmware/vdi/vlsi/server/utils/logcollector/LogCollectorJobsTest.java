/*
 * Starts a log bundle collection of the first connection server through the started server, checks
 * that a second request for it is refused while the first is pending, waits for the task to reach
 * the collect step, cleans it, and waits until it is gone from the task list. Because the
 * collection runs asynchronously, waitFor polls an endpoint until its answer does or does not
 * contain a given text.
 */
package com.vmware.vdi.vlsi.server.utils.logcollector;

import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.call;
import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import org.junit.jupiter.api.Test;

/**
 * Log bundle collection of this connection server through the started server, whose log collector
 * service takes part in the collections: the request is taken up, and the task is gone once cleaned.
 */
class LogCollectorJobsTest {

   @Test
   void collectionOfThisServerIsStartedAndCleaned() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      // The spec targets the first connection server the list returns, by its id as JSON text.
      String spec = "{\"logCollectorSpecArray\":[{\"logCollectorComponentId\":{\"csId\":"
            + id(call(s, 200, "/ConnectionServer/list", "{}"), 0) + ",\"logCollectorComponentType\":\"CONNECTION_SERVER\"}}]}";
      JsonElement task = call(s, 200, "/LogCollector/collect", spec).getAsJsonArray().get(0);
      // The new task starts IDLE; the task itself is the failure message.
      assertEquals("IDLE", task.getAsJsonObject().get("logCollectorTaskState").getAsString(), task.toString());
      String ids = "{\"taskIdentifiers\":[" + task.getAsJsonObject().get("id") + "]}";
      // a second request for the same server while its bundle is pending is refused
      String again = call(s, 500, "/LogCollector/collect", spec).toString();
      assertTrue(again.contains("PartialFailure"), again);
      // The quotes around COLLECT match only a whole JSON string value, not a longer word that
      // contains it.
      assertTrue(waitFor(s, "/LogCollector/getTaskInfoById", ids, "\"COLLECT\"", true), "collection started");
      call(s, 200, "/LogCollector/clean", ids);
      // The task id is searched for as quoted JSON text; waiting for it to be absent shows that
      // the clean removed the task.
      assertTrue(waitFor(s, "/LogCollector/getTaskInfo", "{}", task.getAsJsonObject().get("id").toString(), false),
            "task removed");
   }

   /** Whether the answer of the call comes to contain (or no longer contain) the text within ten seconds. */
   private static boolean waitFor(VlsiSession s, String path, String body, String text, boolean contains)
         throws Exception {
      // 100 tries with a 100 ms sleep make about ten seconds, plus the time of each call; each
      // call must still answer 200, and running out of tries returns false so that the caller's
      // assertion fails.
      for (int i = 0; i < 100; i++) {
         if (call(s, 200, path, body).toString().contains(text) == contains) {
            return true;
         }
         Thread.sleep(100);
      }
      return false;
   }

   @Test
   void tasksOfAnUnreadableUserIdAreAFault() throws Exception {
      VlsiSession s = VlsiSession.administrator();
      // A user id the code cannot read ends in a 500 whose body is a PartialFailureFault.
      assertTrue(call(s, 500, "/LogCollector/list", "{\"userId\":\"UserOrGroup/eA/eQ\"}").toString()
            .contains("PartialFailureFault"));
   }
}

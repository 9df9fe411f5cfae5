package com.vmware.vdi.vlsi.server.utils.logcollector;

import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.call;
import static com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterJobsTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.vlsi.rest.VlsiSession;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Log bundle collection through the started server, once the log collector services of two
 * servers have reported themselves as collection participants (played here: those services run on
 * the pod's servers, not beside the tests).
 */
class LogCollectorJobsTest {

   @Test
   void collectOnceTwoParticipantsReported() throws Exception {
      for (String server : new String[] { "lc-cs1", "lc-cs2" }) {
         TrackerManager.getInstance().getTrackerInstance("LOG_COLLECTOR_PARTICIPATORS_TRACKER")
               .report(server, Map.of("name", server));
      }
      VlsiSession s = VlsiSession.administrator();
      String spec = "{\"logCollectorSpecArray\":[{\"logCollectorComponentId\":{\"csId\":"
            + id(call(s, 200, "/ConnectionServer/list", "{}"), 0) + ",\"logCollectorComponentType\":\"CONNECTION_SERVER\"}}]}";
      JsonElement task = call(s, 200, "/LogCollector/collect", spec).getAsJsonArray().get(0);
      assertEquals("IDLE", task.getAsJsonObject().get("logCollectorTaskState").getAsString(), task.toString());
      String listed = call(s, 200, "/LogCollector/list", "{\"userId\":null}").toString();
      assertTrue(listed.contains(task.getAsJsonObject().get("id").toString()), listed);
      // a second request for the same server while its bundle is pending is refused
      String again = call(s, 500, "/LogCollector/collect", spec).toString();
      assertTrue(again.contains("PartialFailure"), again);
   }
}

package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

/**
 * The machine jobs through the started server, on the machines of a dedicated manual desktop:
 * listed and read, users assigned and unassigned, the operations kept for managed machines
 * refused, a machine deleted.
 */
public class MachineJobsTest {
   @Test
   public void machinesOfADedicatedDesktopAreAssignedUnassignedAndDeleted() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String spec = ResourcesJobs.manualDesktopSpec("machinejobs-a",
            jobs.registerMachines("machinejobs-1.vdi.example", "machinejobs-2.vdi.example")).replace("FLOATING", "DEDICATED");
      String desktop = jobs.call("/Desktop/create", spec);
      JsonArray machines = jobs.find("MachineSummaryView",
            "{\"type\":\"Equals\",\"memberName\":\"base.desktop\",\"value\":" + desktop + "}");
      assertEquals(2, machines.size(), "machines of the desktop");
      String views = jobs.call("/Machine/getSummaryViews", "[" + machines + "]");
      assertTrue(views.contains("machinejobs-1.vdi.example") && views.contains("machinejobs-2.vdi.example"), views);
      assertTrue(jobs.call("/Machine/getInfos", "[" + machines + "]").contains("\"desktopName\":\"machinejobs-a\""), "infos");
      assertTrue(jobs.call("/Machine/getMachineStateCounts", "{}").contains("\"unManagedMachineCounts\""), "state counts");

      String machine = machines.get(0).toString();
      String alice = jobs.userId("alice");
      String users = "{\"id\":" + machine + ",\"userIds\":[" + alice + "]}";
      jobs.call("/Machine/assignUsers", users);
      assertTrue(jobs.call("/Machine/get", machine).contains("\"user\":" + alice), "assign users");
      jobs.call("/Machine/unassignUsers", users);
      assertTrue(jobs.call("/Machine/get", machine).contains("\"users\":[]"), "unassign users");
      jobs.fault("PartialFailureFault", "/Machine/unassignUsers", users);

      jobs.fault("InvalidRequest", "/Machine/enterMaintenanceMode", machine);
      jobs.fault("InvalidRequest", "/Machine/recover", machine);

      jobs.call("/Machine/delete", "{\"id\":" + machine + ",\"spec\":{}}");
      jobs.fault("EntityNotFound", "/Machine/get", machine);
      assertTrue(jobs.call("/Desktop/getSummaryView", desktop).contains("\"numMachines\":1"), "desktop after delete");
   }
}

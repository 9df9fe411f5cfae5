/*
 * Exercises the machine calls over an administrator session. Machines are never created directly:
 * a manual desktop is built, and its machines are found by querying machine summary views filtered
 * on the desktop id. One test uses registered physical machines under a dedicated desktop for user
 * assignment and deletion. The other uses VMs added to a VC's inventory under a VC-sourced desktop
 * for the operations only such machines accept.
 */
package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vmware.vdi.vcwrapper.VcInventory;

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
      // The shared manual spec becomes dedicated by a text replace of FLOATING, which it holds
      // only in its user assignment.
      String spec = ResourcesJobs.manualDesktopSpec("machinejobs-a",
            jobs.registerMachines("machinejobs-1.vdi.example", "machinejobs-2.vdi.example")).replace("FLOATING", "DEDICATED");
      String desktop = jobs.call("/Desktop/create", spec);
      // The filter matches machines whose base.desktop equals the new desktop's id.
      JsonArray machines = jobs.find("MachineSummaryView",
            "{\"type\":\"Equals\",\"memberName\":\"base.desktop\",\"value\":" + desktop + "}");
      assertEquals(2, machines.size(), "machines of the desktop");
      // The bulk machine calls take the id array as their only argument, so it is wrapped in one
      // more array.
      String views = jobs.call("/Machine/getSummaryViews", "[" + machines + "]");
      assertTrue(views.contains("machinejobs-1.vdi.example") && views.contains("machinejobs-2.vdi.example"), views);
      assertTrue(jobs.call("/Machine/getInfos", "[" + machines + "]").contains("\"desktopName\":\"machinejobs-a\""), "infos");
      // The counts call takes an empty object and must answer a member for unmanaged machines.
      assertTrue(jobs.call("/Machine/getMachineStateCounts", "{}").contains("\"unManagedMachineCounts\""), "state counts");

      String machine = machines.get(0).toString();
      String alice = jobs.userId("alice");
      // One body serves both assign and unassign, for one user on the first machine.
      String users = "{\"id\":" + machine + ",\"userIds\":[" + alice + "]}";
      jobs.call("/Machine/assignUsers", users);
      assertTrue(jobs.call("/Machine/get", machine).contains("\"user\":" + alice), "assign users");
      jobs.call("/Machine/unassignUsers", users);
      assertFalse(jobs.call("/Machine/get", machine).contains(alice), "unassign users");
      // Unassigning the user a second time, once no longer assigned, answers a partial failure.
      jobs.fault("PartialFailureFault", "/Machine/unassignUsers", users);

      // Maintenance mode and recover are refused for these machines.
      jobs.fault("InvalidRequest", "/Machine/enterMaintenanceMode", machine);
      jobs.fault("InvalidRequest", "/Machine/recover", machine);

      // Delete takes an empty spec. Afterwards the machine is gone and the desktop count drops
      // from 2 to 1.
      jobs.call("/Machine/delete", "{\"id\":" + machine + ",\"spec\":{}}");
      jobs.fault("EntityNotFound", "/Machine/get", machine);
      assertTrue(jobs.call("/Desktop/getSummaryView", desktop).contains("\"numMachines\":1"), "desktop after delete");
   }

   /**
    * The machines of a manual desktop of two VMs of a VC added through the started server: a rebuild
    * is refused as the desktop is no full clone desktop, a recover as it is no instant clone desktop;
    * maintenance, reset and restart are handed on.
    */
   @Test
   public void managedMachinesRunTheirOperations() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String vc = jobs.createVc("machinejobs-vc.vdi.example");
      for (String vm : new String[] { "machinejobs-vm1", "machinejobs-vm2" }) {
         // The VMs are added to the inventory VcInventory keeps under the same server name
         // createVc used, so the VC's VM list below includes them.
         VcInventory.of("machinejobs-vc.vdi.example").addVm("/Datacenter/vm", vm, "windows9_64Guest", false, "datastore1",
               "VM Network");
      }
      JsonArray vms = new JsonArray();
      // The VC lists every VM it has, and only the two added here are kept, matched by name
      // prefix.
      for (JsonElement vm : JsonParser.parseString(jobs.call("/VirtualMachine/list", "{\"vcId\":" + vc + "}")).getAsJsonArray()) {
         if (vm.getAsJsonObject().get("name").getAsString().startsWith("machinejobs-vm")) {
            vms.add(vm.getAsJsonObject().get("id"));
         }
      }
      // The replace takes the closing quote too, so the JSON stays well formed:
      // "source":"UNMANAGED" becomes "source":"VIRTUAL_CENTER","virtualCenter":<id>.
      String desktop = jobs.call("/Desktop/create", ResourcesJobs.manualDesktopSpec("machinejobs-m", vms)
            .replace("UNMANAGED\"", "VIRTUAL_CENTER\",\"virtualCenter\":" + vc));
      JsonArray machines = jobs.find("MachineSummaryView",
            "{\"type\":\"Equals\",\"memberName\":\"base.desktop\",\"value\":" + desktop + "}");
      assertEquals(2, machines.size(), "machines of the desktop");
      // the managed machines pass to the desktop's checks: job, fault
      String[][] jobsAndFaults = { { "rebuildMachines", "PartialFailureFault" }, { "recoverMachines", "InvalidRequest" } };
      for (String[] job : jobsAndFaults) {
         jobs.fault(job[1], "/Machine/" + job[0], "[" + machines + "]");
      }
      // The summary views report the machines as managed virtual machines.
      assertTrue(jobs.call("/Machine/getSummaryViews", "[" + machines + "]").contains("MANAGED_VIRTUAL_MACHINE"), "views");
      // the desktop controller moves the machine into maintenance mode and out of it
      for (String job : new String[] { "enterMaintenanceMode", "exitMaintenanceMode" }) {
         jobs.call("/Machine/" + job, machines.get(0).toString());
         String machine = jobs.call("/Machine/get", machines.get(0).toString());
         // The expected inMaintenanceMode value comes from the job name: true after enter, false
         // after exit.
         assertTrue(machine.contains("\"inMaintenanceMode\":" + job.startsWith("enter")), job + ": " + machine);
      }
      // Reset and restart must succeed for both machines.
      for (String job : new String[] { "resetMachines", "restartMachines" }) {
         jobs.call("/Machine/" + job, "[" + machines + "]");
      }
   }
}

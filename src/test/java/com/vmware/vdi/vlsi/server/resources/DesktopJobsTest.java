package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

/**
 * The desktop jobs through the started server: a manual desktop of registered physical machines
 * is created, listed, read in its views, updated, entitled, grown, shrunk and deleted; automated
 * desktops meet the code's checks.
 */
public class DesktopJobsTest {
   @Test
   public void manualDesktopIsListedUpdatedGrownAndGoneAfterDelete() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      JsonArray machines = jobs.registerMachines("desktopjobs-1.vdi.example", "desktopjobs-2.vdi.example");
      String id = jobs.createManualDesktop("desktopjobs-a", machines);
      assertTrue(jobs.list("DesktopSummaryView").contains(id.replace("\"", "")), "created desktop not listed");
      assertTrue(jobs.call("/Desktop/get", id).contains("\"name\":\"desktopjobs-a\""), "get");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":2"), "summary view");
      assertTrue(jobs.call("/Desktop/getDetailView", id).contains("\"numMachines\":2"), "detail view");
      jobs.fault("EntityAlreadyExists", "/Desktop/create", ResourcesJobs.manualDesktopSpec("desktopjobs-a", machines));

      jobs.call("/Desktop/update", "{\"desktopId\":" + id + ",\"map\":[{\"key\":\"base.description\",\"value\":\"Sales\"}]}");
      assertTrue(jobs.call("/Desktop/get", id).contains("\"description\":\"Sales\""), "update");
      jobs.call("/UserEntitlement/create", "{\"base\":{\"resource\":" + id + ",\"userOrGroup\":" + jobs.userId("bob") + "}}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"userGroupCount\":1"), "entitle");

      JsonArray more = jobs.registerMachines("desktopjobs-3.vdi.example", "desktopjobs-4.vdi.example");
      jobs.call("/Desktop/addMachinesToManualDesktop", "{\"desktopId\":" + id + ",\"machines\":" + more + "}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":4"), "add machines");
      jobs.call("/Desktop/removeMachinesFromManualDesktop", "{\"desktopId\":" + id + ",\"machines\":" + more + "}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":2"), "remove machines");
      assertTrue(jobs.call("/RegisteredPhysicalMachine/get", more.get(0).toString()).contains("desktopjobs-3"), "removed");

      jobs.call("/Desktop/delete", "{\"desktopId\":" + id + "}");
      jobs.fault("EntityNotFound", "/Desktop/get", id);
      assertFalse(jobs.list("DesktopSummaryView").contains(id.replace("\"", "")), "deleted desktop still listed");
   }

   /**
    * Automated desktops against a registered VC: an instant clone desktop meets the licence check
    * (the licence stand-in refuses), a full clone desktop without its template the template check.
    */
   @Test
   public void automatedDesktopsAnswerTheirChecks() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String vc = jobs.call("/VirtualCenter/create", "{\"serverSpec\":{\"serverName\":\"desktopjobs-vc.vdi.example\","
            + "\"port\":443,\"useSSL\":true,\"userName\":\"desktopjobs@vsphere.local\",\"password\":{\"utf8String\":"
            + "\"VmMtUGFzczE=\"},\"serverType\":\"VIRTUAL_CENTER\"},\"displayName\":\"desktopjobs-vc\","
            + "\"disableVCInventoryLicenseAlarm\":false,\"seSparseReclamationEnabled\":false}");
      String[][] cases = { { "INSTANT_CLONE_ENGINE", "InvalidLicense" }, { "VIRTUAL_CENTER", "InvalidArgument" } };
      for (String[] c : cases) {
         jobs.fault(c[1], "/Desktop/create", "{\"type\":\"AUTOMATED\",\"base\":{\"name\":\"desktopjobs-" + c[0].charAt(0)
               + "\",\"accessGroup\":\"" + ResourcesJobs.rootAccessGroup() + "\"},\"automatedDesktopSpec\":{"
               + "\"provisioningType\":\"" + c[0] + "\",\"virtualCenter\":" + vc + ",\"userAssignment\":{\"userAssignment\":"
               + "\"FLOATING\"},\"vmNamingSpec\":{\"namingMethod\":\"PATTERN\",\"patternNamingSettings\":{\"namingPattern\":"
               + "\"dj-{n}\",\"maxNumberOfMachines\":2}},\"virtualCenterProvisioningSettings\":{\"enableProvisioning\":true,"
               + "\"stopProvisioningOnError\":true,\"minReadyVMsOnVComposerMaintenance\":0,\"virtualCenterProvisioningData\":{},"
               + "\"virtualCenterStorageSettings\":{\"datastores\":[],\"viewComposerStorageSettings\":{}}}}}");
      }
   }
}

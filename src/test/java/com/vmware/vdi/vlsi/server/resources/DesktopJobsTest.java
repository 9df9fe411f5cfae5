package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

/**
 * The desktop jobs through the started server: a manual desktop of registered physical machines
 * is created, listed, read in its views, updated, grown and deleted; an instant clone desktop
 * meets the licence check.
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

      JsonArray more = jobs.registerMachines("desktopjobs-3.vdi.example", "desktopjobs-4.vdi.example");
      jobs.call("/Desktop/addMachinesToManualDesktop", "{\"desktopId\":" + id + ",\"machines\":" + more + "}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":4"), "add machines");

      jobs.call("/Desktop/delete", "{\"desktopId\":" + id + "}");
      jobs.fault("EntityNotFound", "/Desktop/get", id);
      assertFalse(jobs.list("DesktopSummaryView").contains(id.replace("\"", "")), "deleted desktop still listed");
   }

   @Test
   public void instantCloneDesktopAnswersTheLicenceFault() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      jobs.fault("InvalidLicense", "/Desktop/create", "{\"type\":\"AUTOMATED\",\"base\":{\"name\":\"desktopjobs-ic\","
            + "\"accessGroup\":\"" + ResourcesJobs.rootAccessGroup() + "\"},\"automatedDesktopSpec\":{"
            + "\"provisioningType\":\"INSTANT_CLONE_ENGINE\",\"userAssignment\":{\"userAssignment\":\"FLOATING\"},"
            + "\"vmNamingSpec\":{\"namingMethod\":\"PATTERN\",\"patternNamingSettings\":{\"namingPattern\":\"ic-{n}\","
            + "\"maxNumberOfMachines\":2}},\"virtualCenterProvisioningSettings\":{\"virtualCenterStorageSettings\":"
            + "{\"viewComposerStorageSettings\":{}}}}}");
   }
}

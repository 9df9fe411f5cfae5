/*
 * Exercises the desktop calls over an administrator session. A manual desktop built from
 * registered physical machines is followed from creation to deletion, a bulk machine call is
 * checked for partial failure, and automated desktops are checked against a VC added in the test.
 * The numMachines count in the summary view is the main evidence that adds, removes and deletes
 * took effect. Ids are quoted JSON strings spliced raw into bodies.
 */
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
      // Two machines are registered above, so both views below must report numMachines 2.
      String id = jobs.createManualDesktop("desktopjobs-a", machines);
      assertTrue(jobs.list("DesktopSummaryView").contains(id.replace("\"", "")), "created desktop not listed");
      assertTrue(jobs.call("/Desktop/get", id).contains("\"name\":\"desktopjobs-a\""), "get");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":2"), "summary view");
      assertTrue(jobs.call("/Desktop/getDetailView", id).contains("\"numMachines\":2"), "detail view");
      // The same spec sent again fails because the name is taken.
      jobs.fault("EntityAlreadyExists", "/Desktop/create", ResourcesJobs.manualDesktopSpec("desktopjobs-a", machines));

      // The update map names its member by dotted path under base.
      jobs.call("/Desktop/update", "{\"desktopId\":" + id + ",\"map\":[{\"key\":\"base.description\",\"value\":\"Sales\"}]}");
      assertTrue(jobs.call("/Desktop/get", id).contains("\"description\":\"Sales\""), "update");
      // Entitling one user raises userGroupCount to 1. userId looks the user up by name through
      // the query service.
      jobs.call("/UserEntitlement/create", "{\"base\":{\"resource\":" + id + ",\"userOrGroup\":" + jobs.userId("bob") + "}}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"userGroupCount\":1"), "entitle");

      JsonArray more = jobs.registerMachines("desktopjobs-3.vdi.example", "desktopjobs-4.vdi.example");
      // A JsonArray prints as a JSON array of quoted ids, so it drops into the body unchanged.
      jobs.call("/Desktop/addMachinesToManualDesktop", "{\"desktopId\":" + id + ",\"machines\":" + more + "}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":4"), "add machines");
      // Removing the same two machines takes the count back from 4 to 2.
      jobs.call("/Desktop/removeMachinesFromManualDesktop", "{\"desktopId\":" + id + ",\"machines\":" + more + "}");
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":2"), "remove machines");
      // A machine taken out of the desktop stays registered and can still be read.
      assertTrue(jobs.call("/RegisteredPhysicalMachine/get", more.get(0).toString()).contains("desktopjobs-3"), "removed");

      // Desktop delete takes a wrapper object, unlike the farm and application deletes, which take
      // the bare id.
      jobs.call("/Desktop/delete", "{\"desktopId\":" + id + "}");
      jobs.fault("EntityNotFound", "/Desktop/get", id);
      assertFalse(jobs.list("DesktopSummaryView").contains(id.replace("\"", "")), "deleted desktop still listed");
   }

   /** A machine id that names no machine fails alone: the others are added or removed and the bulk call answers its partial failure. */
   @Test
   public void unknownMachineIdFailsAloneInBulkAddAndRemove() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      JsonArray machines = jobs.registerMachines("desktopjobs-5.vdi.example");
      // Starting with no machines lets the counts below show exactly what each bulk call did.
      String id = jobs.createManualDesktop("desktopjobs-p", new JsonArray());
      // The list now holds two ids: the registered machine and one that names no machine.
      machines.add("Machine/unknown");
      String request = "{\"desktopId\":" + id + ",\"machines\":" + machines + "}";
      jobs.fault("PartialFailureFault", "/Desktop/addMachinesToManualDesktop", request);
      // Despite the fault, the real machine was added, taking the count from 0 to 1.
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":1"), "add machines");
      // The same list removes the real machine and fails again on the unknown one, leaving 0.
      jobs.fault("PartialFailureFault", "/Desktop/removeMachinesFromManualDesktop", request);
      assertTrue(jobs.call("/Desktop/getSummaryView", id).contains("\"numMachines\":0"), "remove machines");
   }

   /**
    * An automated full clone desktop from the default inventory's template of a VC added through the
    * started server is created, listed, read and deleted; an instant clone desktop meets the licence
    * check (the licence stand-in refuses) and a full clone desktop without its template the template check.
    */
   @Test
   public void automatedDesktopsAreCreatedOrAnswerTheirChecks() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String vc = jobs.createVc("desktopjobs-vc.vdi.example");
      // The template member ends with a comma because vcProvisioning places it ahead of the
      // datacenter member in the provisioning data.
      String fullClone = automatedSpec(vc, "desktopjobs-f", "VIRTUAL_CENTER", "\"template\":"
            + ResourcesJobs.vcObject(vc, "VmTemplate", "/Datacenter/vm/Gold/template-vm") + ",");
      String id = jobs.call("/Desktop/create", fullClone);
      assertTrue(jobs.list("DesktopSummaryView").contains(id.replace("\"", "")), "created desktop not listed");
      assertTrue(jobs.call("/Desktop/get", id).contains("\"name\":\"desktopjobs-f\""), "get");
      jobs.call("/Desktop/delete", "{\"desktopId\":" + id + "}");
      jobs.fault("EntityNotFound", "/Desktop/get", id);

      // The instant clone spec carries a parent VM and snapshot instead of a template, and must
      // answer InvalidLicense.
      jobs.fault("InvalidLicense", "/Desktop/create", automatedSpec(vc, "desktopjobs-i", "INSTANT_CLONE_ENGINE",
            jobs.parentImage(vc)));
      // With an empty image string the full clone spec has no template and is refused with
      // InvalidArgument.
      jobs.fault("InvalidArgument", "/Desktop/create", automatedSpec(vc, "desktopjobs-t", "VIRTUAL_CENTER", ""));
   }

   /** An automated desktop on the default inventory of the VC: its datacenter, cluster, pool, folder and datastore. */
   private static String automatedSpec(String vc, String name, String provisioningType, String image) {
      // The naming pattern allows at most 2 machines, 1 of them spare, built up front. The instant
      // clone storage settings are added only when the provisioning type starts with INSTANT.
      return "{\"type\":\"AUTOMATED\",\"base\":{\"name\":\"" + name + "\",\"accessGroup\":\""
            + ResourcesJobs.rootAccessGroup() + "\"},\"automatedDesktopSpec\":{\"provisioningType\":\"" + provisioningType
            + "\",\"virtualCenter\":" + vc + ",\"userAssignment\":{\"userAssignment\":\"FLOATING\"},\"vmNamingSpec\":"
            + "{\"namingMethod\":\"PATTERN\",\"patternNamingSettings\":{\"namingPattern\":\"" + name + "-{n}\","
            + "\"maxNumberOfMachines\":2,\"numberOfSpareMachines\":1,\"provisioningTime\":\"UP_FRONT\"}},"
            + "\"customizationSettings\":{\"customizationType\":\"NONE\",\"noCustomizationSettings\":"
            + "{\"doNotPowerOnVMsAfterCreation\":false}},"
            + ResourcesJobs.vcProvisioning(vc, image, provisioningType.startsWith("INSTANT")) + "}}";
   }
}

/*
 * Exercises the farm and RDS server calls over an administrator session. RDS servers registered by
 * DNS name are read, updated and deleted. A manual farm built from them has its server count
 * followed through removal and re-addition, and an RDS desktop on it blocks its deletion until
 * that desktop is gone. Automated instant clone farms on a VC added in the test are checked for
 * the faults their specs must raise.
 */
package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/**
 * The farm and RDS server jobs through the started server: RDS servers are registered, read,
 * updated and deleted; a manual farm of them is created, listed, updated, shrunk, grown, given an
 * RDS desktop (which keeps it from deletion) and deleted.
 */
public class FarmJobsTest {
   @Test
   public void manualFarmIsListedUpdatedShrunkGrownAndGoneAfterDelete() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      JsonArray servers = jobs.registerRdsServers("farmjobs-1.vdi.example", "farmjobs-2.vdi.example");
      String id = jobs.createManualFarm("farmjobs-a", servers);
      assertTrue(jobs.list("FarmSummaryView").contains(id.replace("\"", "")), "created farm not listed");
      assertTrue(jobs.call("/Farm/get", id).contains("\"name\":\"farmjobs-a\""), "get");
      assertTrue(jobs.call("/Farm/getSummaryView", id).contains("\"rdsServerCount\":2"), "summary view");
      // The server's own record points back at the farm it joined.
      assertTrue(jobs.call("/RDSServer/get", servers.get(0).toString()).contains("\"farm\":" + id), "server's farm");

      jobs.call("/Farm/update", "{\"farmId\":" + id + ",\"updateMap\":[{\"key\":\"data.description\",\"value\":\"Sales\"}]}");
      assertTrue(jobs.call("/Farm/get", id).contains("\"description\":\"Sales\""), "update");
      // One body serves both calls, so the add puts back exactly the server the remove took out:
      // the count goes 2, then 1, then 2.
      String one = "{\"farmId\":" + id + ",\"rdsServerIds\":[" + servers.get(0) + "]}";
      jobs.call("/Farm/removeRDSServers", one);
      assertTrue(jobs.call("/Farm/getSummaryView", id).contains("\"rdsServerCount\":1"), "remove RDS servers");
      jobs.call("/Farm/addRDSServers", one);
      assertTrue(jobs.call("/Farm/getSummaryView", id).contains("\"rdsServerCount\":2"), "add RDS servers");

      // The RDS desktop needs only its farm; its name then shows in the farm's summary view.
      String desktop = jobs.call("/Desktop/create", "{\"type\":\"RDS\",\"base\":{\"name\":\"farmjobs-desktop\","
            + "\"accessGroup\":\"" + ResourcesJobs.rootAccessGroup() + "\"},\"rdsDesktopSpec\":{\"farm\":" + id + "}}");
      assertTrue(jobs.call("/Farm/getSummaryView", id).contains("\"desktopName\":\"farmjobs-desktop\""), "RDS desktop");
      // While the desktop exists the farm cannot be deleted, so the desktop is deleted first.
      jobs.fault("EntityInUse", "/Farm/delete", id);
      jobs.call("/Desktop/delete", "{\"desktopId\":" + desktop + "}");

      jobs.call("/Farm/delete", id);
      jobs.fault("EntityNotFound", "/Farm/get", id);
      assertFalse(jobs.list("FarmSummaryView").contains(id.replace("\"", "")), "deleted farm still listed");
   }

   @Test
   public void rdsServersAreReadUpdatedAndDeleted() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      JsonArray servers = jobs.registerRdsServers("rdsjobs-1.vdi.example", "rdsjobs-2.vdi.example");
      // Ids are returned in registration order, so index i matches the name rdsjobs-(i+1).
      for (int i = 0; i < servers.size(); i++) {
         assertTrue(jobs.call("/RDSServer/getSummaryView", servers.get(i).toString())
               .contains("\"dnsName\":\"rdsjobs-" + (i + 1) + ".vdi.example\""), "summary view " + i);
      }
      // The update names settings.enabled by dotted path and sends false as a JSON boolean.
      jobs.call("/RDSServer/update", "{\"rdsServerId\":" + servers.get(0)
            + ",\"updates\":[{\"key\":\"settings.enabled\",\"value\":false}]}");
      assertTrue(jobs.call("/RDSServer/get", servers.get(0).toString()).contains("\"enabled\":false"), "update");
      jobs.call("/RDSServer/delete", servers.get(0).toString());
      jobs.fault("EntityNotFound", "/RDSServer/get", servers.get(0).toString());
      // Deleting the first server leaves the second still listed.
      assertTrue(jobs.list("RDSServerSummaryView").contains("rdsjobs-2.vdi.example"), "other server not listed");
   }

   /** An instant clone farm on the default inventory of a VC meets the licence check: the licence stand-in refuses. */
   @Test
   public void instantCloneFarmAnswersTheLicenceCheck() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String vc = jobs.createVc("farmjobs-vc.vdi.example");
      // The first AD domain the server lists is the domain of the administrator that the
      // CLONE_PREP customization names.
      String domain = JsonParser.parseString(jobs.call("/ADDomain/list", "{}")).getAsJsonArray().get(0).getAsJsonObject()
            .get("id").toString();
      // The administrator is created first and its quoted id is spliced into the farm spec. The
      // password is sent as a utf8String member.
      String admin = jobs.call("/InstantCloneEngineDomainAdministrator/create", "{\"domainAdministratorSpec\":{\"base\":"
            + "{\"domain\":" + domain + ",\"userName\":\"bob\",\"password\":{\"utf8String\":\"Qm9iLVBhc3Mx\"}}}}");
      jobs.fault("InvalidLicense", "/Farm/create", "{\"type\":\"AUTOMATED\",\"data\":{\"name\":\"farmjobs-i\","
            + "\"accessGroup\":\"" + ResourcesJobs.rootAccessGroup() + "\"},\"automatedFarmSpec\":{\"provisioningType\":"
            + "\"INSTANT_CLONE_ENGINE\",\"virtualCenter\":" + vc + ",\"rdsServerNamingSpec\":{\"namingMethod\":"
            + "\"PATTERN\",\"patternNamingSettings\":{\"namingPattern\":\"farmjobs-{n}\",\"maxNumberOfRDSServers\":2}},"
            + "\"customizationSettings\":{\"customizationType\":\"CLONE_PREP\",\"reusePreExistingAccounts\":false,"
            + "\"instantCloneEngineDomainAdministrator\":"
            + admin + "}," + ResourcesJobs.vcProvisioning(vc, jobs.parentImage(vc), true) + "}}");
      // The administrator is removed once the create has answered the expected fault.
      jobs.call("/InstantCloneEngineDomainAdministrator/delete", "{\"domainAdministratorId\":" + admin + "}");
   }

   /** A space reclamation blackout that ends before it starts is refused. */
   @Test
   public void blackoutEndingBeforeItsStartIsRefused() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      String vc = jobs.createVc("farmjobs-blackout.vdi.example");
      // The blackout is inserted by replacing the reclaimVmDiskSpace member, which vcProvisioning
      // emits only when instantClone is true. Its end at 09:30 falls before its start at 10:00.
      String provisioning = ResourcesJobs.vcProvisioning(vc, jobs.parentImage(vc), true).replace("\"reclaimVmDiskSpace\":false",
            "\"reclaimVmDiskSpace\":false,\"blackoutTimes\":[{\"days\":[\"MONDAY\"],\"startTime\":\"10:00\",\"endTime\":\"09:30\"}]");
      // The create must answer InvalidRequest.
      jobs.fault("InvalidRequest", "/Farm/create", "{\"type\":\"AUTOMATED\",\"data\":{\"name\":\"farmjobs-b\","
            + "\"accessGroup\":\"" + ResourcesJobs.rootAccessGroup() + "\"},\"automatedFarmSpec\":{\"provisioningType\":"
            + "\"INSTANT_CLONE_ENGINE\",\"virtualCenter\":" + vc + ",\"rdsServerNamingSpec\":{\"namingMethod\":"
            + "\"PATTERN\",\"patternNamingSettings\":{\"namingPattern\":\"farmjobs-b{n}\",\"maxNumberOfRDSServers\":2}},"
            + provisioning + "}}");
   }
}

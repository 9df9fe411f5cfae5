/*
 * Registers two physical machines by DNS name, reads each back, and checks that deleting one
 * leaves the other readable.
 */
package com.vmware.vdi.vlsi.server.resources;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.Test;

/**
 * Registered physical machines through the started server: register, get, delete.
 */
public class RegisteredPhysicalMachineJobsTest {
   @Test
   public void registeredMachinesAreReadAndDeleted() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      JsonArray ids = jobs.registerMachines("rpmjobs-1.vdi.example", "rpmjobs-2.vdi.example");
      // Ids are returned in the order of the names, so index i matches rpmjobs-(i+1).
      for (int i = 0; i < ids.size(); i++) {
         assertTrue(jobs.call("/RegisteredPhysicalMachine/get", ids.get(i).toString())
               .contains("\"dnsName\":\"rpmjobs-" + (i + 1) + ".vdi.example\""), "get " + i);
      }
      // The id is passed bare, unlike desktop delete's wrapper object.
      jobs.call("/RegisteredPhysicalMachine/delete", ids.get(0).toString());
      jobs.fault("EntityNotFound", "/RegisteredPhysicalMachine/get", ids.get(0).toString());
      assertTrue(jobs.call("/RegisteredPhysicalMachine/get", ids.get(1).toString()).contains("rpmjobs-2"), "other kept");
   }
}

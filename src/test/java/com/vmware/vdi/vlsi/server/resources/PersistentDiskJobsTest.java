/*
 * Checks that create, get and delete of persistent disks each answer UnexpectedFault over an
 * administrator session.
 */
package com.vmware.vdi.vlsi.server.resources;

import org.junit.jupiter.api.Test;

/**
 * The persistent disk jobs through the started server: the code refuses each of them, as its disks
 * are no longer supported.
 */
public class PersistentDiskJobsTest {
   @Test
   public void persistentDiskJobsAreRefused() throws Exception {
      ResourcesJobs jobs = new ResourcesJobs();
      // Create takes an empty body, while get and delete take an id in PersistentDisk form; all
      // three must answer the same fault.
      String disk = "\"PersistentDisk/ZGlzaw/ZGlzay0x\"";
      String[][] calls = { { "/PersistentDisk/create", "{}" }, { "/PersistentDisk/get", disk },
                           { "/PersistentDisk/delete", "{\"persistentDiskId\":" + disk + ",\"deleteSpec\":{}}" } };
      for (String[] call : calls) {
         jobs.fault("UnexpectedFault", call[0], call[1]);
      }
   }
}

/*
 * Posts statistics requests as the administrator through one session opened before all tests, and
 * checks each JSON answer by substring: local session counters, licensing counters and their
 * resets, and virtual center summaries. The reset test also logs in a domain user and expects the
 * same resets to be refused.
 */
package com.vmware.vdi.vlsi.server.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vdi.vlsi.rest.VlsiSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statistics jobs through the started server. No desktop session exists here, so the counters
 * are zero; a VC that the directory does not hold has no statistics.
 */
class StatisticsJobsTest {
   /**
    * Shared by all tests of the class and set once in login, before any test runs.
    */
   private static VlsiSession session;

   @BeforeAll
   static void login() throws Exception {
      session = VlsiSession.administrator();
   }

   @Test
   void localSessionStatistics() throws Exception {
      String answer = session.post("/SessionStatistics/getLocalSessionStatistics", "{}").body();
      for (String kind : new String[] { "desktopSessionStatistics", "applicationSessionStatistics" }) {
         // The match needs numActiveSessions to be the first member of each statistics object, so
         // a zero count placed later in the object would not satisfy it.
         assertTrue(answer.contains("\"" + kind + "\":{\"numActiveSessions\":0"), answer);
      }
   }

   /** Counters read and reset by an administrator; a user who holds no role may not reset them. */
   @Test
   void usageCountersAndTheirResets() throws Exception {
      String counters = session.post("/UsageStatistics/getLicensingCounters", "{}").body();
      assertTrue(counters.contains("\"currentUsage\":{") && counters.contains("\"highestUsage\":{"), counters);
      VlsiSession alice = new VlsiSession();
      alice.login("VDI", "alice", "Alice-Pass1");
      for (String reset : new String[] { "resetHighestUsageCount", "resetNamedUsersCount" }) {
         // A reset answers the bare JSON literal null, so the whole body is compared rather than
         // searched.
         assertEquals("null", session.post("/UsageStatistics/" + reset, "{}").body(), reset);
         String refused = alice.post("/UsageStatistics/" + reset, "{}").body();
         assertTrue(refused.contains("InsufficientPermission"), reset + " answered " + refused);
      }
   }

   @Test
   void virtualCenterStatistics() throws Exception {
      for (String vc : new String[] { "\"VirtualCenter/eDE\"", "\"VirtualCenter/eDI\"" }) {
         String answer = session.post("/VirtualCenterStatistics/getSummaryStatistics", vc).body();
         assertTrue(answer.contains("Failed to query Vc instances"), answer);
      }
   }
}

/*
 * Reads and resets the license-related session counters kept in memory by the DesktopTracker
 * singleton. Each public method first enforces an admin privilege against the caller's context.
 * getLicensingCounters then copies one SessionCounters object into a pair of current and highest
 * LicensingCounters. The two reset methods read the value they are about to clear, ask the tracker
 * to reset it, and log and emit an event that records the discarded value.
 */
package com.vmware.vdi.vlsi.server.statistics;

import com.vmware.vdi.adamwrapper.objects.SessionCounters;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.statistics.UsageStatistics.LicensingCounters;
import com.vmware.vdi.vlsi.binding.vdi.statistics.UsageStatistics.LicensingCountersInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

/**
 * Manages the fetching of the in-memory desktrack counters
 */
public class UsageStatisticsManager {

   private static final Logger log = Logger.getLogger(UsageStatisticsManager.class);

   /**
    * Used for the privilege checks and passed when creating the reset events, so they are tied to
    * the calling admin.
    */
   private ViewAPIContext ctx;

   /**
    * Static, so one event logger is shared by every manager instance.
    */
   private final static ViewAPIEventLogger events = new ViewAPIEventLogger();

   public UsageStatisticsManager(final ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * Gets the current and highest historical usage of licensing related counters (e.g. Concurrent
    * Connections, Named Users and Concurrent Sessions).
    *
    * @return The current and highest historical usage of these counters.
    */
   public LicensingCountersInfo getLicensingCounters() {
      // Viewing needs only the global view privilege, while both reset methods need the management
      // privilege.
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient privilege to view licensing counters");

      DesktopTracker tracker = DesktopTracker.getInstance();
      // All values below are read from this one counters object, so current and highest figures
      // come from the same read.
      SessionCounters count = tracker.getSessionCounters();
      int activeSessions = count.getNumSessions();
      int activeSessionsHigh = count.getNumSessionsHigh();
      int sviSessions = count.getNumSviSessions();
      int sviSessionsHigh = count.getNumSviSessionsHigh();
      int fullVmSessions = count.getNumFullVmSessions();
      int fullVmSessionsHigh = count.getNumFullVmSessionsHigh();
      int unmanagedSessions = count.getNumUnmanagedSessions();
      int unmanagedSessionsHigh = count.getNumUnmanagedSessionsHigh();
      int applicationSessions = count.getNumApplicationSessions();
      int applicationSessionsHigh = count.getNumApplicationSessionsHigh();
      int collabSessions = count.getNumCollabSessions();
      int collabSessionsHigh = count.getNumCollabSessionsHigh();
      int collabConnectedSessions = count.getNumCollabConnectedSessions();
      int collabConnectedSessionsHigh = count.getNumCollabConnectedSessionsHigh();
      int ccuCount = count.getNumCCUCount();
      int ccuCountHigh = count.getNumCCUCountHigh();
      int nuCount = count.getNumNUCount();

      // The two LicensingCounters objects are attached before they are filled, so the setters
      // below update the returned info through those references.
      LicensingCountersInfo info = new LicensingCountersInfo();

      LicensingCounters currentUsage = new LicensingCounters();
      LicensingCounters highestUsage = new LicensingCounters();
      info.setCurrentUsage(currentUsage);
      info.setHighestUsage(highestUsage);

      // The names differ between the two sides. SVI counts feed the linked-clone fields, CCU
      // counts feed total concurrent connections, and collaborative connected sessions feed total
      // collaborators.
      currentUsage.setTotalConcurrentConnections(ccuCount);
      highestUsage.setTotalConcurrentConnections(ccuCountHigh);

      currentUsage.setTotalNamedUsers(nuCount);
      // The highest historically recorded named users count is not reported
      highestUsage.setTotalNamedUsers(null);
      currentUsage.setTotalConcurrentSessions(activeSessions);
      highestUsage.setTotalConcurrentSessions(activeSessionsHigh);
      currentUsage.setConcurrentFullVmSessions(fullVmSessions);
      highestUsage.setConcurrentFullVmSessions(fullVmSessionsHigh);
      currentUsage.setConcurrentLinkedCloneSessions(sviSessions);
      highestUsage.setConcurrentLinkedCloneSessions(sviSessionsHigh);
      currentUsage.setConcurrentUnmanagedVmSessions(unmanagedSessions);
      highestUsage.setConcurrentUnmanagedVmSessions(unmanagedSessionsHigh);
      currentUsage.setConcurrentApplicationSessions(applicationSessions);
      highestUsage.setConcurrentApplicationSessions(applicationSessionsHigh);
      currentUsage.setConcurrentCollaborativeSessions(collabSessions);
      highestUsage.setConcurrentCollaborativeSessions(collabSessionsHigh);
      currentUsage.setTotalCollaborators(collabConnectedSessions);
      highestUsage.setTotalCollaborators(collabConnectedSessionsHigh);

      return info;
   }

   /**
    * Resets the highest count of historical concurrent connections count.
    */
   public void resetHighestUsageCount() {
      // Resetting changes server state, so it needs the management privilege rather than the view
      // privilege.
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to reset highest usage count");

      DesktopTracker tracker = DesktopTracker.getInstance();
      int ccuHigh = 0;

      // When no tracker instance exists, nothing is reset, logged or sent as an event.
      if (tracker != null) {
         // The high mark is read before the reset so the event keeps the value being discarded.
         // For example, a high of 40 is sent as 40 even though the tracker no longer holds it.
         ccuHigh = tracker.getSessionCounters().getNumCCUCountHigh();
         tracker.resetSessionCounters();

         log.info(
               "The highest historical number of concurrent connections ({}) is reset to the current number",
               ccuHigh);

         // Event logging
         Event event = events.create(EventType.VLSI_CCU_RESET, ctx);
         // The event carries the pre-reset high mark, not the value after the reset.
         event.put(EventAttribute.PROP_CCUCOUNT, ccuHigh);
         events.send(event);
      }
   }

   /**
    * Resets the count of named users to zero.
    */
   public void resetNamedUsersCount() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient privilege to reset named users count");

      DesktopTracker tracker = DesktopTracker.getInstance();
      int nuCount = 0;

      if (tracker != null) {
         // The count is read before resetNUList for the same reason, so the log and the event show
         // the number of named users that were cleared.
         nuCount = tracker.getSessionCounters().getNumNUCount();
         tracker.resetNUList();

         log.info("The highest historical number of named users ({}) will be reset to zero.",
               nuCount);

         // Event logging
         Event event = events.create(EventType.VLSI_NU_RESET, ctx);
         event.put(EventAttribute.PROP_NUCOUNT, nuCount);
         events.send(event);
      }
   }

}

/*
 * Reads and resets the licensing usage counters kept by the process-wide desktop tracker after
 * checking the caller's admin privileges. getLicensingCounters copies each current value and its
 * high-water value from one SessionCounters object into a current/highest pair. Each reset method
 * captures the value it is about to clear, performs the reset through the tracker, then logs the
 * old value and sends an event that carries it. Reading requires the global config view privilege
 * and resetting requires global config management.
 */
package com.solbevo.vdi.vlsi.server.statistics;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionCounters;
import com.solbevo.vdi.vlsi.binding.vdi.statistics.UsageStatistics;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

public class UsageStatisticsManager {
   private static final Logger log = Logger
      .getLogger(UsageStatisticsManager.class);

   private ViewAPIContext ctx;

   /**
    * A single static event sender is shared by all instances for the reset events.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   public UsageStatisticsManager(ViewAPIContext context) {
      this.ctx = context;
   }

   public UsageStatistics.LicensingCountersInfo getLicensingCounters() {
      // The privilege check comes before the tracker is touched, so a caller without view rights
      // never reaches the counters.
      PermissionUtil.enforcePrivilege(ctx,
                                      AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                      "Insufficient privilege to view licensing counters");
      DesktopTracker tracker = DesktopTracker.getInstance();

      // Every value below, current and highest, is taken from this one counters object.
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

      UsageStatistics.LicensingCountersInfo info = new UsageStatistics.LicensingCountersInfo();
      UsageStatistics.LicensingCounters currentUsage = new UsageStatistics.LicensingCounters();
      UsageStatistics.LicensingCounters highestUsage = new UsageStatistics.LicensingCounters();
      // info keeps references to both counter objects, so the setters called below are visible in
      // the returned result.
      info.setCurrentUsage(currentUsage);
      info.setHighestUsage(highestUsage);

      // The CCU counters feed total concurrent connections, while getNumSessions separately feeds
      // total concurrent sessions.
      currentUsage.setTotalConcurrentConnections(ccuCount);
      highestUsage.setTotalConcurrentConnections(ccuCountHigh);

      // No highest value is reported for total named users
      currentUsage.setTotalNamedUsers(nuCount);
      highestUsage.setTotalNamedUsers(null);

      currentUsage.setTotalConcurrentSessions(activeSessions);
      highestUsage.setTotalConcurrentSessions(activeSessionsHigh);
      currentUsage.setConcurrentFullVmSessions(fullVmSessions);
      highestUsage.setConcurrentFullVmSessions(fullVmSessionsHigh);
      // The SVI counters are reported under the linked-clone field.
      currentUsage.setConcurrentLinkedCloneSessions(sviSessions);
      highestUsage.setConcurrentLinkedCloneSessions(sviSessionsHigh);

      currentUsage.setConcurrentUnmanagedVmSessions(unmanagedSessions);
      highestUsage.setConcurrentUnmanagedVmSessions(unmanagedSessionsHigh);
      currentUsage.setConcurrentApplicationSessions(applicationSessions);
      highestUsage.setConcurrentApplicationSessions(applicationSessionsHigh);

      currentUsage.setConcurrentCollaborativeSessions(collabSessions);
      highestUsage.setConcurrentCollaborativeSessions(collabSessionsHigh);
      // The collaborative connected-session counts are reported as total collaborators.
      currentUsage.setTotalCollaborators(collabConnectedSessions);
      highestUsage.setTotalCollaborators(collabConnectedSessionsHigh);

      return info;
   }

   public void resetHighestUsageCount() {
      PermissionUtil.enforcePrivilege(ctx,
                                      AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                      "Insufficient privilege to reset highest usage count");

      DesktopTracker tracker = DesktopTracker.getInstance();
      // When no tracker instance exists the reset does nothing at all, with no log and no event.
      if (tracker != null) {
         // Read before the reset so that the log line and the event record the high value being
         // discarded rather than its replacement.
         int ccuHigh = tracker.getSessionCounters().getNumCCUCountHigh();
         tracker.resetSessionCounters();
         log.info("The highest historical number of concurrent connections ({}) is reset to the current number", ccuHigh);
         Event event = events.create(EventType.VLSI_CCU_RESET, ctx);
         event.put(EventAttribute.PROP_CCUCOUNT, ccuHigh);
         events.send(event);
      }
   }

   public void resetNamedUsersCount() {
      PermissionUtil.enforcePrivilege(ctx,
                                      AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                                      "Insufficient privilege to reset named users count");

      DesktopTracker tracker = DesktopTracker.getInstance();
      if (tracker != null) {
         // The named-user count is captured before the list is reset, so the event carries the
         // count that existed before the reset.
         int nuCount = tracker.getSessionCounters().getNumNUCount();
         tracker.resetNUList();
         log.info("The highest historical number of named users ({}) will be reset to zero.", nuCount);
         Event event = events.create(EventType.VLSI_NU_RESET, ctx);
         event.put(EventAttribute.PROP_NUCOUNT, nuCount);
         events.send(event);
      }
   }
}

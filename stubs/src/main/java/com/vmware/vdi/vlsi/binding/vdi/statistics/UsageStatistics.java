// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.statistics;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface UsageStatistics extends ManagedObject {
   void getLicensingCounters(Future<LicensingCountersInfo> f);

   void resetHighestUsageCount(Future<Void> f);

   void resetNamedUsersCount(Future<Void> f);

   public static class LicensingCounters extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer concurrentApplicationSessions;
      public Integer concurrentCollaborativeSessions;
      public Integer concurrentFullVmSessions;
      public Integer concurrentLinkedCloneSessions;
      public Integer concurrentUnmanagedVmSessions;
      public Integer totalCollaborators;
      public Integer totalConcurrentConnections;
      public Integer totalConcurrentSessions;
      public Integer totalNamedUsers;

      public void setConcurrentApplicationSessions(Integer concurrentApplicationSessions) {
         this.concurrentApplicationSessions = concurrentApplicationSessions;
      }

      public void setConcurrentCollaborativeSessions(Integer concurrentCollaborativeSessions) {
         this.concurrentCollaborativeSessions = concurrentCollaborativeSessions;
      }

      public void setConcurrentFullVmSessions(Integer concurrentFullVmSessions) {
         this.concurrentFullVmSessions = concurrentFullVmSessions;
      }

      public void setConcurrentLinkedCloneSessions(Integer concurrentLinkedCloneSessions) {
         this.concurrentLinkedCloneSessions = concurrentLinkedCloneSessions;
      }

      public void setConcurrentUnmanagedVmSessions(Integer concurrentUnmanagedVmSessions) {
         this.concurrentUnmanagedVmSessions = concurrentUnmanagedVmSessions;
      }

      public void setTotalCollaborators(Integer totalCollaborators) {
         this.totalCollaborators = totalCollaborators;
      }

      public void setTotalConcurrentConnections(Integer totalConcurrentConnections) {
         this.totalConcurrentConnections = totalConcurrentConnections;
      }

      public void setTotalConcurrentSessions(Integer totalConcurrentSessions) {
         this.totalConcurrentSessions = totalConcurrentSessions;
      }

      public void setTotalNamedUsers(Integer totalNamedUsers) {
         this.totalNamedUsers = totalNamedUsers;
      }
   }

   public static class LicensingCountersInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LicensingCounters currentUsage;
      public LicensingCounters highestUsage;

      public void setCurrentUsage(LicensingCounters currentUsage) {
         this.currentUsage = currentUsage;
      }

      public void setHighestUsage(LicensingCounters highestUsage) {
         this.highestUsage = highestUsage;
      }
   }
}

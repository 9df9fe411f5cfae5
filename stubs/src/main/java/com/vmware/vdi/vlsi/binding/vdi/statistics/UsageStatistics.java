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

      public int concurrentApplicationSessions;
      public int concurrentCollaborativeSessions;
      public int concurrentFullVmSessions;
      public int concurrentLinkedCloneSessions;
      public int concurrentUnmanagedVmSessions;
      public int totalCollaborators;
      public int totalConcurrentConnections;
      public int totalConcurrentSessions;
      public int totalNamedUsers;

      public int getConcurrentApplicationSessions() {
         return concurrentApplicationSessions;
      }

      public void setConcurrentApplicationSessions(int concurrentApplicationSessions) {
         this.concurrentApplicationSessions = concurrentApplicationSessions;
      }

      public int getConcurrentCollaborativeSessions() {
         return concurrentCollaborativeSessions;
      }

      public void setConcurrentCollaborativeSessions(int concurrentCollaborativeSessions) {
         this.concurrentCollaborativeSessions = concurrentCollaborativeSessions;
      }

      public int getConcurrentFullVmSessions() {
         return concurrentFullVmSessions;
      }

      public void setConcurrentFullVmSessions(int concurrentFullVmSessions) {
         this.concurrentFullVmSessions = concurrentFullVmSessions;
      }

      public int getConcurrentLinkedCloneSessions() {
         return concurrentLinkedCloneSessions;
      }

      public void setConcurrentLinkedCloneSessions(int concurrentLinkedCloneSessions) {
         this.concurrentLinkedCloneSessions = concurrentLinkedCloneSessions;
      }

      public int getConcurrentUnmanagedVmSessions() {
         return concurrentUnmanagedVmSessions;
      }

      public void setConcurrentUnmanagedVmSessions(int concurrentUnmanagedVmSessions) {
         this.concurrentUnmanagedVmSessions = concurrentUnmanagedVmSessions;
      }

      public int getTotalCollaborators() {
         return totalCollaborators;
      }

      public void setTotalCollaborators(int totalCollaborators) {
         this.totalCollaborators = totalCollaborators;
      }

      public int getTotalConcurrentConnections() {
         return totalConcurrentConnections;
      }

      public void setTotalConcurrentConnections(int totalConcurrentConnections) {
         this.totalConcurrentConnections = totalConcurrentConnections;
      }

      public int getTotalConcurrentSessions() {
         return totalConcurrentSessions;
      }

      public void setTotalConcurrentSessions(int totalConcurrentSessions) {
         this.totalConcurrentSessions = totalConcurrentSessions;
      }

      public int getTotalNamedUsers() {
         return totalNamedUsers;
      }

      public void setTotalNamedUsers(int totalNamedUsers) {
         this.totalNamedUsers = totalNamedUsers;
      }
   }

   public static class LicensingCountersInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LicensingCounters currentUsage;
      public LicensingCounters highestUsage;

      public LicensingCounters getCurrentUsage() {
         return currentUsage;
      }

      public void setCurrentUsage(LicensingCounters currentUsage) {
         this.currentUsage = currentUsage;
      }

      public LicensingCounters getHighestUsage() {
         return highestUsage;
      }

      public void setHighestUsage(LicensingCounters highestUsage) {
         this.highestUsage = highestUsage;
      }
   }
}

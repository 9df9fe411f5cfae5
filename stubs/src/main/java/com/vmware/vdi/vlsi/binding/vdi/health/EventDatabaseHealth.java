// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares get, which takes a skipEventStatistics flag and passes an EventDatabaseHealthInfo to
 * its Future. That record bundles a configured flag, connection details with state and error, and
 * event counts.
 */
public interface EventDatabaseHealth extends ManagedObject {
   void get(Boolean skipEventStatistics, Future<EventDatabaseHealthInfo> f);

   public static class EventDatabaseHealthData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String databaseName;
      public String databaseType;
      public String error;
      public Integer port;
      public String serverName;
      public String state;
      public String tablePrefix;
      public String userName;
   }

   public static class EventDatabaseHealthInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean configured;
      public EventDatabaseHealthData data;
      public EventStatistics eventStatistics;

      public EventDatabaseHealthInfo() {
      }

      public EventDatabaseHealthInfo(Boolean configured, EventDatabaseHealthData data, EventStatistics eventStatistics) {
         this.configured = configured;
         this.data = data;
         this.eventStatistics = eventStatistics;
      }
   }

   public static class EventStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numEventsForConsole;
      public Integer numTotalEvents;
   }
}

// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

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

      public String getDatabaseName() {
         return databaseName;
      }

      public void setDatabaseName(String databaseName) {
         this.databaseName = databaseName;
      }

      public String getDatabaseType() {
         return databaseType;
      }

      public void setDatabaseType(String databaseType) {
         this.databaseType = databaseType;
      }

      public String getError() {
         return error;
      }

      public void setError(String error) {
         this.error = error;
      }

      public Integer getPort() {
         return port;
      }

      public void setPort(Integer port) {
         this.port = port;
      }

      public String getServerName() {
         return serverName;
      }

      public void setServerName(String serverName) {
         this.serverName = serverName;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }

      public String getTablePrefix() {
         return tablePrefix;
      }

      public void setTablePrefix(String tablePrefix) {
         this.tablePrefix = tablePrefix;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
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

      public Boolean getConfigured() {
         return configured;
      }

      public void setConfigured(Boolean configured) {
         this.configured = configured;
      }

      public EventDatabaseHealthData getData() {
         return data;
      }

      public void setData(EventDatabaseHealthData data) {
         this.data = data;
      }

      public EventStatistics getEventStatistics() {
         return eventStatistics;
      }

      public void setEventStatistics(EventStatistics eventStatistics) {
         this.eventStatistics = eventStatistics;
      }
   }

   public static class EventStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numEventsForConsole;
      public Integer numTotalEvents;

      public Integer getNumEventsForConsole() {
         return numEventsForConsole;
      }

      public void setNumEventsForConsole(Integer numEventsForConsole) {
         this.numEventsForConsole = numEventsForConsole;
      }

      public Integer getNumTotalEvents() {
         return numTotalEvents;
      }

      public void setNumTotalEvents(Integer numTotalEvents) {
         this.numTotalEvents = numTotalEvents;
      }
   }
}

// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.vmware.vdi.vlsi.cname.CName;

public class EventDatabaseHealthCName {
   public static class EventDatabaseHealthDataCName extends CName<EventDatabaseHealth.EventDatabaseHealthData> {
      public final CName<String> databaseName;
      public final CName<String> databaseType;
      public final CName<String> error;
      public final CName<Integer> port;
      public final CName<String> serverName;
      public final CName<String> state;
      public final CName<String> tablePrefix;
      public final CName<String> userName;

      public EventDatabaseHealthDataCName() {
         this("");
      }

      public EventDatabaseHealthDataCName(String prefix) {
         super(prefix);
         this.databaseName = new CName<>(child("databaseName"));
         this.databaseType = new CName<>(child("databaseType"));
         this.error = new CName<>(child("error"));
         this.port = new CName<>(child("port"));
         this.serverName = new CName<>(child("serverName"));
         this.state = new CName<>(child("state"));
         this.tablePrefix = new CName<>(child("tablePrefix"));
         this.userName = new CName<>(child("userName"));
      }
   }

   public static class EventDatabaseHealthInfoCName extends CName<EventDatabaseHealth.EventDatabaseHealthInfo> {
      public final EventDatabaseHealthDataCName data;

      public EventDatabaseHealthInfoCName() {
         this("");
      }

      public EventDatabaseHealthInfoCName(String prefix) {
         super(prefix);
         this.data = new EventDatabaseHealthDataCName(child("data"));
      }
   }
}

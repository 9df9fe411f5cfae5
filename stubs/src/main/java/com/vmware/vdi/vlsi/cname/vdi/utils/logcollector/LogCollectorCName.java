// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils.logcollector;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.utils.logcollector.LogCollector;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class LogCollectorCName {
   public static class LogCollectorComponentIdentifierCName extends CName<LogCollector.LogCollectorComponentIdentifier> {
      public final CName<ConnectionServerId> csId;
      public final CName<String> logCollectorComponentType;
      public final CName<MachineId> machineId;
      public final CName<RDSServerId> rdsServerId;

      public LogCollectorComponentIdentifierCName() {
         this("");
      }

      public LogCollectorComponentIdentifierCName(String prefix) {
         super(prefix);
         this.csId = new CName<>(child("csId"));
         this.logCollectorComponentType = new CName<>(child("logCollectorComponentType"));
         this.machineId = new CName<>(child("machineId"));
         this.rdsServerId = new CName<>(child("rdsServerId"));
      }
   }

   public static class LogCollectorFilterCName extends CName<LogCollector.LogCollectorFilter> {
      public final CName<String[]> logCollectorFilterType;

      public LogCollectorFilterCName() {
         this("");
      }

      public LogCollectorFilterCName(String prefix) {
         super(prefix);
         this.logCollectorFilterType = new CName<>(child("logCollectorFilterType"));
      }
   }

   public static class LogCollectorSpecCName extends CName<LogCollector.LogCollectorSpec> {
      public final LogCollectorFilterCName logCollectorFilter;

      public LogCollectorSpecCName() {
         this("");
      }

      public LogCollectorSpecCName(String prefix) {
         super(prefix);
         this.logCollectorFilter = new LogCollectorFilterCName(child("logCollectorFilter"));
      }
   }

   public static class LogCollectorTaskInfoCName extends CName<LogCollector.LogCollectorTaskInfo> {
      public final CName<Calendar> endTime;
      public final CName<LogCollectorTaskId> id;
      public final CName<UserOrGroupId> initiatedBy;
      public final LogCollectorComponentIdentifierCName logCollectorComponentId;
      public final CName<String> logCollectorTaskState;
      public final CName<Calendar> startTime;

      public LogCollectorTaskInfoCName() {
         this("");
      }

      public LogCollectorTaskInfoCName(String prefix) {
         super(prefix);
         this.endTime = new CName<>(child("endTime"));
         this.id = new CName<>(child("id"));
         this.initiatedBy = new CName<>(child("initiatedBy"));
         this.logCollectorComponentId = new LogCollectorComponentIdentifierCName(child("logCollectorComponentId"));
         this.logCollectorTaskState = new CName<>(child("logCollectorTaskState"));
         this.startTime = new CName<>(child("startTime"));
      }
   }
}

// Stand-in for the VLSI bindings' fault (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.fault;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.LogCollectorTaskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;

public class LogCollectorFault extends ViewRuntimeFault {
   private static final long serialVersionUID = 1L;

   private String errorMessage;
   private String logCollectorFaultCode;
   private LogCollectorTaskId logCollectorTaskId;
   private String logCollectorTaskState;
   private EntityId logComponentIdentifier;
   private UserOrGroupId userId;

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public void setLogCollectorFaultCode(String logCollectorFaultCode) {
      this.logCollectorFaultCode = logCollectorFaultCode;
   }

   public void setLogCollectorTaskId(LogCollectorTaskId logCollectorTaskId) {
      this.logCollectorTaskId = logCollectorTaskId;
   }

   public void setLogCollectorTaskState(String logCollectorTaskState) {
      this.logCollectorTaskState = logCollectorTaskState;
   }

   public void setLogComponentIdentifier(EntityId logComponentIdentifier) {
      this.logComponentIdentifier = logComponentIdentifier;
   }

   public void setUserId(UserOrGroupId userId) {
      this.userId = userId;
   }
}

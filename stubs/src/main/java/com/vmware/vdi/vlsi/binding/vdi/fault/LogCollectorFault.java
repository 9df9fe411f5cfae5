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

   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public String getLogCollectorFaultCode() {
      return logCollectorFaultCode;
   }

   public void setLogCollectorFaultCode(String logCollectorFaultCode) {
      this.logCollectorFaultCode = logCollectorFaultCode;
   }

   public LogCollectorTaskId getLogCollectorTaskId() {
      return logCollectorTaskId;
   }

   public void setLogCollectorTaskId(LogCollectorTaskId logCollectorTaskId) {
      this.logCollectorTaskId = logCollectorTaskId;
   }

   public String getLogCollectorTaskState() {
      return logCollectorTaskState;
   }

   public void setLogCollectorTaskState(String logCollectorTaskState) {
      this.logCollectorTaskState = logCollectorTaskState;
   }

   public EntityId getLogComponentIdentifier() {
      return logComponentIdentifier;
   }

   public void setLogComponentIdentifier(EntityId logComponentIdentifier) {
      this.logComponentIdentifier = logComponentIdentifier;
   }

   public UserOrGroupId getUserId() {
      return userId;
   }

   public void setUserId(UserOrGroupId userId) {
      this.userId = userId;
   }
}

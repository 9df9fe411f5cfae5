// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface WS1Assist extends ManagedObject {
   void getWS1AssistAgentId(WS1AssistSessionSpec sessionInfo, Future<WS1AssistAgentId> f);

   void getWS1AssistAgentStatus(SessionId id, Future<WS1AssistAgentStatus> f);

   public static class WS1AssistAgentId extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentId;
      public Integer errorCode;

      public void setAgentId(String agentId) {
         this.agentId = agentId;
      }

      public Integer getErrorCode() {
         return errorCode;
      }

      public void setErrorCode(Integer errorCode) {
         this.errorCode = errorCode;
      }
   }

   public static class WS1AssistAgentStatus extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer statusCode;

      public void setStatusCode(Integer statusCode) {
         this.statusCode = statusCode;
      }
   }

   public static class WS1AssistSessionSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String customerId;
      public SessionId sessionId;
      public String tenantId;
      public String ws1AssistServerUrl;

      public String getCustomerId() {
         return customerId;
      }

      public SessionId getSessionId() {
         return sessionId;
      }

      public String getTenantId() {
         return tenantId;
      }

      public String getWs1AssistServerUrl() {
         return ws1AssistServerUrl;
      }
   }
}

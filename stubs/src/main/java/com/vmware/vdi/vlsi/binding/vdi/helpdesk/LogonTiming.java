// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface LogonTiming extends ManagedObject {
   void getClientLogonTimingData(SessionId sessionId, Future<String> f);

   void getLogonSegment(SessionId sessionId, Future<LogonSegmentRecord> f);

   public static class LogonSegmentRecord extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String logonSegmentData;

      public void setLogonSegmentData(String logonSegmentData) {
         this.logonSegmentData = logonSegmentData;
      }
   }
}

// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.statistics;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionStatistics extends ManagedObject {
   void getLocalSessionStatistics(Future<LocalSessionStatistics> f);

   public static class LocalSessionStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SessionStateStatistics applicationSessionStatistics;
      public SessionClientStatistics clientStatistics;
      public SessionStateStatistics desktopSessionStatistics;
      public SessionGatewayStatistics gatewayStatistics;
      public int numSessions;
      public int numUsers;
      public SessionProtocolStatistics protocolStatistics;
      public SessionStateStatistics rdsSessionStatistics;

      public SessionStateStatistics getApplicationSessionStatistics() {
         return applicationSessionStatistics;
      }

      public void setApplicationSessionStatistics(SessionStateStatistics applicationSessionStatistics) {
         this.applicationSessionStatistics = applicationSessionStatistics;
      }

      public void setClientStatistics(SessionClientStatistics clientStatistics) {
         this.clientStatistics = clientStatistics;
      }

      public SessionStateStatistics getDesktopSessionStatistics() {
         return desktopSessionStatistics;
      }

      public void setDesktopSessionStatistics(SessionStateStatistics desktopSessionStatistics) {
         this.desktopSessionStatistics = desktopSessionStatistics;
      }

      public void setGatewayStatistics(SessionGatewayStatistics gatewayStatistics) {
         this.gatewayStatistics = gatewayStatistics;
      }

      public void setProtocolStatistics(SessionProtocolStatistics protocolStatistics) {
         this.protocolStatistics = protocolStatistics;
      }

      public SessionStateStatistics getRdsSessionStatistics() {
         return rdsSessionStatistics;
      }

      public void setRdsSessionStatistics(SessionStateStatistics rdsSessionStatistics) {
         this.rdsSessionStatistics = rdsSessionStatistics;
      }
   }

   public static class SessionClientStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numBrowserClients;
      public int numLinuxClients;
      public int numMacClients;
      public int numOtherClients;
      public int numWindowsClients;
   }

   public static class SessionGatewayStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numExternalGateways;
      public int numInternalGateways;
      public int numUnknownGateways;
   }

   public static class SessionProtocolStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numBlastSessions;
      public int numOtherProtocols;
      public int numPcoipSessions;
      public int numRdpSessions;
   }

   public static class SessionStateStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numActiveSessions;
      public int numDisconnectedSessions;
      public int numIdleSessions;
      public int numPendingSessions;
   }
}

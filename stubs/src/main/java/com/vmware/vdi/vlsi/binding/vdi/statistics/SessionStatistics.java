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

      public SessionClientStatistics getClientStatistics() {
         return clientStatistics;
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

      public SessionGatewayStatistics getGatewayStatistics() {
         return gatewayStatistics;
      }

      public void setGatewayStatistics(SessionGatewayStatistics gatewayStatistics) {
         this.gatewayStatistics = gatewayStatistics;
      }

      public int getNumSessions() {
         return numSessions;
      }

      public void setNumSessions(int numSessions) {
         this.numSessions = numSessions;
      }

      public int getNumUsers() {
         return numUsers;
      }

      public void setNumUsers(int numUsers) {
         this.numUsers = numUsers;
      }

      public SessionProtocolStatistics getProtocolStatistics() {
         return protocolStatistics;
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

      public int getNumBrowserClients() {
         return numBrowserClients;
      }

      public void setNumBrowserClients(int numBrowserClients) {
         this.numBrowserClients = numBrowserClients;
      }

      public int getNumLinuxClients() {
         return numLinuxClients;
      }

      public void setNumLinuxClients(int numLinuxClients) {
         this.numLinuxClients = numLinuxClients;
      }

      public int getNumMacClients() {
         return numMacClients;
      }

      public void setNumMacClients(int numMacClients) {
         this.numMacClients = numMacClients;
      }

      public int getNumOtherClients() {
         return numOtherClients;
      }

      public void setNumOtherClients(int numOtherClients) {
         this.numOtherClients = numOtherClients;
      }

      public int getNumWindowsClients() {
         return numWindowsClients;
      }

      public void setNumWindowsClients(int numWindowsClients) {
         this.numWindowsClients = numWindowsClients;
      }
   }

   public static class SessionGatewayStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numExternalGateways;
      public int numInternalGateways;
      public int numUnknownGateways;

      public int getNumExternalGateways() {
         return numExternalGateways;
      }

      public void setNumExternalGateways(int numExternalGateways) {
         this.numExternalGateways = numExternalGateways;
      }

      public int getNumInternalGateways() {
         return numInternalGateways;
      }

      public void setNumInternalGateways(int numInternalGateways) {
         this.numInternalGateways = numInternalGateways;
      }

      public int getNumUnknownGateways() {
         return numUnknownGateways;
      }

      public void setNumUnknownGateways(int numUnknownGateways) {
         this.numUnknownGateways = numUnknownGateways;
      }
   }

   public static class SessionProtocolStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numBlastSessions;
      public int numOtherProtocols;
      public int numPcoipSessions;
      public int numRdpSessions;

      public int getNumBlastSessions() {
         return numBlastSessions;
      }

      public void setNumBlastSessions(int numBlastSessions) {
         this.numBlastSessions = numBlastSessions;
      }

      public int getNumOtherProtocols() {
         return numOtherProtocols;
      }

      public void setNumOtherProtocols(int numOtherProtocols) {
         this.numOtherProtocols = numOtherProtocols;
      }

      public int getNumPcoipSessions() {
         return numPcoipSessions;
      }

      public void setNumPcoipSessions(int numPcoipSessions) {
         this.numPcoipSessions = numPcoipSessions;
      }

      public int getNumRdpSessions() {
         return numRdpSessions;
      }

      public void setNumRdpSessions(int numRdpSessions) {
         this.numRdpSessions = numRdpSessions;
      }
   }

   public static class SessionStateStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int numActiveSessions;
      public int numDisconnectedSessions;
      public int numIdleSessions;
      public int numPendingSessions;

      public int getNumActiveSessions() {
         return numActiveSessions;
      }

      public void setNumActiveSessions(int numActiveSessions) {
         this.numActiveSessions = numActiveSessions;
      }

      public int getNumDisconnectedSessions() {
         return numDisconnectedSessions;
      }

      public void setNumDisconnectedSessions(int numDisconnectedSessions) {
         this.numDisconnectedSessions = numDisconnectedSessions;
      }

      public int getNumIdleSessions() {
         return numIdleSessions;
      }

      public void setNumIdleSessions(int numIdleSessions) {
         this.numIdleSessions = numIdleSessions;
      }

      public int getNumPendingSessions() {
         return numPendingSessions;
      }

      public void setNumPendingSessions(int numPendingSessions) {
         this.numPendingSessions = numPendingSessions;
      }
   }
}

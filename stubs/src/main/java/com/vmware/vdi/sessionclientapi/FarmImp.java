// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.SessionInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pod's farm of sessions: those the machines' agents reported to the desktop tracker. No agent
 * is reachable from this stand-in, so every request to a session's agent fails.
 */
public class FarmImp implements Farm {
   private static final FarmImp INSTANCE = new FarmImp();

   public static Farm getFarm(String podId) {
      return INSTANCE;
   }

   @Override
   public RemoteSession getSessionById(String sessionId, String podId) throws NoSuchSessionException {
      for (MachineInformation machine : DesktopTracker.getInstance().getAllMachines()) {
         if (machine.getCurrentState() != null) {
            for (SessionInformation session : machine.getCurrentState().getSessions()) {
               if (session.getScaSessionId().equals(sessionId)) {
                  return new AgentSession(session);
               }
            }
         }
      }
      throw new NoSuchSessionException("No session " + sessionId);
   }

   /** A reported session on a desktop machine; its agent is not reachable. */
   private static class AgentSession extends DesktopSession {
      private final SessionInformation session;

      AgentSession(SessionInformation session) {
         this.session = session;
      }

      private OperationFailedException unreachable(String operation) {
         return new OperationFailedException("No agent is reachable to " + operation + " on " + session.getServerDn());
      }

      @Override
      public String getServerDn() {
         return session.getServerDn();
      }

      @Override
      public String getServerPoolDn() {
         return session.getServerPoolDn();
      }

      @Override
      public SessionType getSessionType() {
         return session.getSessionType();
      }

      @Override
      public void disconnectSession(SessionDisconnectReason reason) throws OperationFailedException {
         throw unreachable("disconnect");
      }

      @Override
      public void killSession() throws OperationFailedException {
         throw unreachable("kill the session");
      }

      @Override
      public void logoutSession() throws OperationFailedException {
         throw unreachable("log off");
      }

      @Override
      public void sendMessage(String message, String messageType) throws OperationFailedException {
         throw unreachable("send a message");
      }

      @Override
      public Map<String, Object> helpdeskOperation(HelpdeskOperationCode code, HashMap<String, Object> params,
            int timeout) throws OperationFailedException {
         throw unreachable(String.valueOf(code));
      }
   }

   /** The SID of the session's user, or null for a session the farm does not know. */
   public static String getUserSIDFromSessionId(String sessionId) {
      return null;
   }

   /** The application ids of a session's history, stored separated by semicolons. */
   public static List<String> splitAppHistory(String history) {
      if (history == null || history.isEmpty()) {
         return new ArrayList<>();
      }
      return new ArrayList<>(Arrays.asList(history.split(";")));
   }
}

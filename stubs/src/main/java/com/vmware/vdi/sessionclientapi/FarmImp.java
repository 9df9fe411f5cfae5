// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pod's farm of sessions. No agent reports to this stand-in, so it knows no session. */
public class FarmImp implements Farm {
   private static final FarmImp INSTANCE = new FarmImp();

   public static Farm getFarm(String podId) {
      return INSTANCE;
   }

   @Override
   public RemoteSession getSessionById(String sessionId, String podId) throws NoSuchSessionException {
      throw new NoSuchSessionException("No session " + sessionId);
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

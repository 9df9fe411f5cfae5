// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import java.util.List;
import java.util.Map;

/** The state a machine's agent last reported. */
public class MachineState {

   private Map<String, Object> statistics;
   private List<SessionInformation> sessions;
   private Map<String, SessionInformation> sessionsMap;

   public MachineState() {
   }

   /** The state of an agent's report: its statistics and its sessions, keyed by GUID. */
   public MachineState(Map<String, Object> statistics, List<SessionInformation> sessions) {
      this.statistics = statistics;
      this.sessions = sessions;
      this.sessionsMap = new java.util.LinkedHashMap<>();
      for (SessionInformation session : sessions) {
         sessionsMap.put(session.getSessionGuid(), session);
      }
   }

   public Map<String, Object> getStatistics() {
      return statistics;
   }

   public List<SessionInformation> getSessions() {
      return sessions;
   }

   /** The machine's sessions by session GUID. */
   public Map<String, SessionInformation> getSessionsMap() {
      return sessionsMap;
   }
}

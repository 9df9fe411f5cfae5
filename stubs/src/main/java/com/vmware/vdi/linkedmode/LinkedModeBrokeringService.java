// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode;

import com.vmware.vdi.common.winauth.DomainUsers;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.sessionclientapi.NoSuchSessionException;
import com.vmware.vdi.sessionclientapi.RemoteSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reaches sessions hosted on the other pods of the federation. No other pod is reachable from
 * this stand-in: queries find nothing and session operations report the pod unreachable. Home
 * sites are resolved from the global directory.
 */
public class LinkedModeBrokeringService {
   private static final LinkedModeBrokeringService INSTANCE = new LinkedModeBrokeringService();

   public enum ReturnCode {
      OK, POD_UNREACHABLE;
   }

   /** A session: the cluster (pod) hosting it and its id there. */
   public static class LinkedModeSessionId {
      private final String clusterId;
      private final String sessionId;

      public LinkedModeSessionId(String clusterId, String sessionId) {
         this.clusterId = clusterId;
         this.sessionId = sessionId;
      }
   }

   /** The session counts of one pod. */
   public static class PodMonitorView {
      private String podId;
      private String podName;
      private boolean localPod;
      private int hostedSessionCount;
      private int brokeredSessionCount;

      public String getPodId() {
         return podId;
      }

      public String getPodName() {
         return podName;
      }

      public boolean isLocalPod() {
         return localPod;
      }

      public int getHostedSessionCount() {
         return hostedSessionCount;
      }

      public int getBrokeredSessionCount() {
         return brokeredSessionCount;
      }
   }

   public static LinkedModeBrokeringService getInstance() {
      return INSTANCE;
   }

   public ReturnCode disconnectSession(LinkedModeSessionId id, RemoteSession.SessionDisconnectReason reason) {
      return ReturnCode.POD_UNREACHABLE;
   }

   public ReturnCode killSession(LinkedModeSessionId id, boolean terminateLockedSession) {
      return ReturnCode.POD_UNREACHABLE;
   }

   public ReturnCode sendMessage(LinkedModeSessionId id, String message, ILinkedModeUtils.IconType type) {
      return ReturnCode.POD_UNREACHABLE;
   }

   public ReturnCode sessionOperation(LinkedModeSessionId id, DesktopOperationType operation) {
      return ReturnCode.POD_UNREACHABLE;
   }

   /** No other pod is reachable, so no session hosted there is found. */
   public Map<String, Object> helpdeskOperation(LinkedModeSessionId id, HelpdeskOperationCode code,
         HashMap<String, Object> params, int timeout) throws NoSuchSessionException {
      throw new NoSuchSessionException("No pod of the federation hosts the session");
   }

   public Map<String, Object> querySessions(String authUserSid, String userSid, String hostingPodId,
         String brokeringPodId, String clientName, String geOrGaeCn, String sessionId) {
      return new HashMap<>();
   }

   public Map<String, Integer> querySessionsSummary(String authUserSid, String userSid, String hostingPodId,
         String brokeringPodId, String clientName, String geOrGaeCn, Set<String> accessibleGes,
         Set<String> accessibleGaes, String sessionId) {
      return new HashMap<>();
   }

   public List<PodMonitorView> querySessionMonitoringDetails() {
      return new ArrayList<>();
   }

   /**
    * The home sites (by cn) of the global directory that apply to the user for the entitlement:
    * those of the user or its groups made for that entitlement, else those made for none.
    */
   public List<String> resolveAllHomeSites(String userSid, String geCn) {
      Set<String> sids = new HashSet<>(DomainUsers.getGroupSids(userSid));
      sids.add(userSid);
      List<String> forEntitlement = new ArrayList<>();
      List<String> general = new ArrayList<>();
      for (String dn : LDAPObjectStore.children(GlobalLDAPObjectStoreFactories.USER_HOME_SITE.getContainerDN())) {
         Map<String, List<Object>> entry = LDAPObjectStore.readEntry(dn);
         List<Object> sid = entry.get("pae-sidstring");
         List<Object> ge = entry.get("pae-globalentitlementdn");
         if (sid != null && sids.contains(String.valueOf(sid.get(0)))) {
            if (ge == null) {
               general.add(LDAPObjectStore.rdnValue(dn));
            } else if (LDAPObjectStore.rdnValue(String.valueOf(ge.get(0))).equalsIgnoreCase(geCn)) {
               forEntitlement.add(LDAPObjectStore.rdnValue(dn));
            }
         }
      }
      return forEntitlement.isEmpty() ? general : forEntitlement;
   }
}

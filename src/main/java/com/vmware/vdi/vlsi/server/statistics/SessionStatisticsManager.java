/*
 * Counts the sessions cached in this server's local session store and returns a fresh
 * LocalSessionStatistics. getLocalSessionStatistics resets the shared result and the user set,
 * then pages through every stored session. Each record is read into a SessionLocalSummaryView and
 * passed to calculateSessionStateStatistics, which adds it to the state, client, protocol, gateway
 * and distinct-user counters. Because the result and the user set are instance fields, each call
 * starts from zero, and two overlapping calls on one instance would write into the same counters.
 */
package com.vmware.vdi.vlsi.server.statistics;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.statistics.SessionStatistics.LocalSessionStatistics;
import com.vmware.vdi.vlsi.binding.vdi.statistics.SessionStatistics.SessionClientStatistics;
import com.vmware.vdi.vlsi.binding.vdi.statistics.SessionStatistics.SessionGatewayStatistics;
import com.vmware.vdi.vlsi.binding.vdi.statistics.SessionStatistics.SessionProtocolStatistics;
import com.vmware.vdi.vlsi.binding.vdi.statistics.SessionStatistics.SessionStateStatistics;
import com.vmware.vdi.vlsi.binding.vdi.users.Session.SessionData;
import com.vmware.vdi.vlsi.binding.vdi.users.Session.SessionLocalReferenceData;
import com.vmware.vdi.vlsi.binding.vdi.users.Session.SessionLocalSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.Session.SessionNamesData;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vdi.vlsi.server.vdi.users.SessionUtil.SessionLocalSummaryViewUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Fetches and parses statistics about VM Connect sessions in the server
 */
public class SessionStatisticsManager {

   private static final Logger log = Logger.getLogger(SessionStatisticsManager.class);

   private ViewAPIContext ctx;

   /**
    * One shared reader fills each view from a raw store record; it is static, so every manager
    * instance uses the same one.
    */
   private final static SessionLocalSummaryViewUtil LOCAL_SESSION_UTIL =
         new SessionLocalSummaryViewUtil();

   /**
    * Resolved once in the constructor from the request's DAL context; every call to
    * getLocalSessionStatistics lists this same store.
    */
   private final DALObjectStore localSessionStore;

   /**
    * Only calculateSessionStateStatistics writes this, so it must be assigned before any record is
    * counted.
    */
   private LocalSessionStatistics localSessionStatistics;

   // Used to de-dupe user counts
   private Set<String> usersSet = new HashSet<>();

   public SessionStatisticsManager(final ViewAPIContext ctx) {
      this.ctx = ctx;
      this.localSessionStore =
            SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Retrieves current statistics about the session data cached in this Connection Server's local
    * ADAM repository. Entitled or Active Directory permissions are not enforced, so results from
    * this method should be filtered before returning to the invoking client to ensure accuracy.
    * 
    * @return LocalSessionStatistics
    */
   public LocalSessionStatistics getLocalSessionStatistics() {
      // A new result and an emptied user set on each call keep numbers from an earlier call out of
      // this one.
      localSessionStatistics = new LocalSessionStatistics();
      usersSet.clear();

      // Use default constructors for all these values
      localSessionStatistics.setApplicationSessionStatistics(new SessionStateStatistics());
      // Every sub-statistics object is created up front because the counting code increments their
      // fields directly and never checks them for null.
      localSessionStatistics.setDesktopSessionStatistics(new SessionStateStatistics());
      localSessionStatistics.setRdsSessionStatistics(new SessionStateStatistics());
      localSessionStatistics.setClientStatistics(new SessionClientStatistics());
      localSessionStatistics.setProtocolStatistics(new SessionProtocolStatistics());
      localSessionStatistics.setGatewayStatistics(new SessionGatewayStatistics());

      // try-with-resources closes the paged result even when reading or counting a record throws
      // part way through.
      try (DALObjectStore.DALPagedResult result = localSessionStore.list()) {
         result.forEach(po -> {
            SessionLocalSummaryView view = new SessionLocalSummaryView();
            LOCAL_SESSION_UTIL.read(view, SessionEntityDefinition.CLASSIC_SESSION_ENTITY, po);
            calculateSessionStateStatistics(view);
         });
      }

      return localSessionStatistics;
   }

   /**
    * Gather stats from the provided session view and populate localSessionStatistics
    * 
    * @param view The SessionLocalSummaryView to parse
    */
   private void calculateSessionStateStatistics(final SessionLocalSummaryView view) {
      // A null view is skipped before numSessions is incremented, so it does not count as a
      // session.
      if (view == null) {
         return;
      }

      // Every non-null view counts here, including ones whose type or state is null and so never
      // reach a state bucket.
      localSessionStatistics.numSessions++;

      SessionData sessionData = view.getSessionData();
      SessionLocalReferenceData referenceData = view.getReferenceData();
      FarmId farmId = referenceData.getFarm();
      String sessionType = sessionData.getSessionType();
      String sessionState = sessionData.getSessionState();
      Long idleTime = sessionData.getIdleDuration();
      SessionStateStatistics sessionStateStatistics = null;

      // The bucket is chosen by type and farm. For example, a DESKTOP session with a farm counts
      // as RDS, a DESKTOP session without a farm counts as desktop, and any other type counts as
      // application.
      if (sessionType != null && sessionState != null) {
         // Figure out whether to count against desktop or RDS
         if (sessionType.equals("DESKTOP")) {
            if (farmId != null) {
               sessionStateStatistics = localSessionStatistics.getRdsSessionStatistics();
            } else {
               sessionStateStatistics = localSessionStatistics.getDesktopSessionStatistics();
            }
         } else {
            sessionStateStatistics = localSessionStatistics.getApplicationSessionStatistics();
         }

         switch (sessionState) {
            // A connected session with an idle duration above zero is idle, and one at zero or
            // below is active. The Long is unboxed here, so connected sessions need a non-null
            // idle duration.
            case "CONNECTED":
               // Check if it's idle or not
               if (idleTime > 0) {
                  // idle
                  sessionStateStatistics.numIdleSessions++;
               } else {
                  // active
                  sessionStateStatistics.numActiveSessions++;
               }
               break;
            case "DISCONNECTED":
               sessionStateStatistics.numDisconnectedSessions++;
               break;
            case "PENDING":
               sessionStateStatistics.numPendingSessions++;
               break;
            // A session with an unrecognised state is still counted in numSessions and in the
            // client, protocol and gateway counts, but not in any state bucket.
            default:
               // Ignore unknown types
               log.warn("Unknown session state " + sessionState);
               break;
         }
      }

      // Client Statistics
      SessionNamesData namesData = view.getNamesData();
      String clientType = namesData.getClientType();

      // Client counts skip sessions with a null or DISCONNECTED state and sessions with a null or
      // empty client type. PENDING and unrecognised states are still counted.
      if (sessionState == null || sessionState.equals("DISCONNECTED") || clientType == null
            || clientType.isEmpty()) {
         // Do not bother counting disconnected sessions for client statistics
      } else {
         // Matching is done on the lowercased value, so "Windows" and "WINDOWS" both count as
         // Windows. Any value outside the four known ones counts as other.
         switch (clientType.toLowerCase()) {
            case "htmlaccess":
               localSessionStatistics.clientStatistics.numBrowserClients++;
               break;

            case "windows":
               localSessionStatistics.clientStatistics.numWindowsClients++;
               break;

            case "mac":
               localSessionStatistics.clientStatistics.numMacClients++;
               break;

            case "linux":
               localSessionStatistics.clientStatistics.numLinuxClients++;
               break;

            default:
               localSessionStatistics.clientStatistics.numOtherClients++;
               log.debug("Unknown client type " + clientType);
               break;
         }
      }

      // Protocol statistics

      String protocol = sessionData.getSessionProtocol();

      if (protocol == null || protocol.isEmpty()) {
         // Sessions without a protocol are not counted
      } else {
         // Unlike the client type, the protocol match is case-sensitive, so "pcoip" counts as
         // another protocol. Disconnected sessions are included here.
         switch (protocol) {
            case "PCOIP":
               localSessionStatistics.protocolStatistics.numPcoipSessions++;
               break;

            case "RDP":
               localSessionStatistics.protocolStatistics.numRdpSessions++;
               break;

            case "BLAST":
               localSessionStatistics.protocolStatistics.numBlastSessions++;
               break;

            default:
               localSessionStatistics.protocolStatistics.numOtherProtocols++;
               break;
         }
      }

      // Gateway statistics
      String gatewayLocation = namesData.getSecurityGatewayLocation();

      // An empty gateway location is not excluded the way an empty client type is, so it falls
      // through to the unknown count, and the match is case-sensitive.
      if (sessionState == null || sessionState.equals("DISCONNECTED") || gatewayLocation == null) {
         // Do not bother counting disconnected sessions or sessions without a gateway location
         // for gateway statistics
      } else {
         switch (gatewayLocation) {
            case "Internal":
               localSessionStatistics.gatewayStatistics.numInternalGateways++;
               break;

            case "External":
               localSessionStatistics.gatewayStatistics.numExternalGateways++;
               break;

            default:
               localSessionStatistics.gatewayStatistics.numUnknownGateways++;
               break;
         }
      }

      // General Statistics

      String userId = referenceData.getUser().getId();

      // Users are counted by distinct id across all sessions in this call. For example, three
      // sessions from users a, a and b give numUsers 2.
      if (!usersSet.contains(userId)) {
         // Then this is the first session we've seen from this user
         localSessionStatistics.numUsers++;
         usersSet.add(userId);
      }

   }

}

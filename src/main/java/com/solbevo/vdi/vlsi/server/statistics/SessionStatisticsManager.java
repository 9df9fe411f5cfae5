/*
 * Builds a snapshot of the sessions held in the local classic session store by reading every
 * stored record into a local summary view and tallying it by session kind and state, client
 * platform, display protocol, gateway location and distinct user. getLocalSessionStatistics
 * creates a fresh result with empty sub-objects, then streams the paged store listing through
 * calculateSessionStateStatistics, which updates that result in place. The result field and the
 * user-id set are instance state shared by the two methods. The set is never cleared, so a second
 * call on the same instance would not count users already seen in the first.
 */
package com.solbevo.vdi.vlsi.server.statistics;

import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.FarmId;
import com.solbevo.vdi.vlsi.binding.vdi.statistics.SessionStatistics;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.solbevo.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.HashSet;
import java.util.Set;

public class SessionStatisticsManager {
   private static final Logger log = Logger
      .getLogger(SessionStatisticsManager.class);

   private ViewAPIContext ctx;

   /**
    * One reader instance is shared by all managers and is used only to copy a stored record into a
    * view.
    */
   private static final SessionUtil.SessionLocalSummaryViewUtil LOCAL_SESSION_UTIL = new SessionUtil.SessionLocalSummaryViewUtil();
   /**
    * Bound to the DAL context of the caller at construction, so listings see that context's store.
    */
   private final DALObjectStore localSessionStore;

   /**
    * Replaced on every call to getLocalSessionStatistics, and calculateSessionStateStatistics
    * writes into it, so it must be set before any record is processed.
    */
   private SessionStatistics.LocalSessionStatistics localSessionStatistics;

   /**
    * Ids of users already counted; numUsers rises only when an id is first added here.
    */
   private Set<String> usersSet = new HashSet<String>();

   public SessionStatisticsManager(ViewAPIContext context) {
      this.ctx = context;
      this.localSessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(this.ctx.getDALContext());
   }

   public SessionStatistics.LocalSessionStatistics getLocalSessionStatistics() {
      localSessionStatistics = new SessionStatistics.LocalSessionStatistics();
      // Set the sub objects
      localSessionStatistics.setApplicationSessionStatistics(new SessionStatistics.SessionStateStatistics());
      localSessionStatistics.setDesktopSessionStatistics(new SessionStatistics.SessionStateStatistics());
      localSessionStatistics.setRdsSessionStatistics(new SessionStatistics.SessionStateStatistics());
      // calculateSessionStateStatistics increments fields of the client, protocol and gateway
      // sub-objects directly, so all of them must exist before the listing starts.
      localSessionStatistics.setClientStatistics(new SessionStatistics.SessionClientStatistics());
      localSessionStatistics.setProtocolStatistics(new SessionStatistics.SessionProtocolStatistics());
      localSessionStatistics.setGatewayStatistics(new SessionStatistics.SessionGatewayStatistics());
      // convert PO to MO
      try (DALObjectStore.DALPagedResult result = localSessionStore.list()) {
         // Try-with-resources closes the paged result even if reading a record throws; each record
         // gets its own new view before it is counted.
         result.forEach((po) -> {
            Session.SessionLocalSummaryView view = new Session.SessionLocalSummaryView();
            LOCAL_SESSION_UTIL.read(view, SessionEntityDefinition.CLASSIC_SESSION_ENTITY, po);
            calculateSessionStateStatistics(view);
         });
      }
      return localSessionStatistics;
   }
   
   /**
    * Adds one session view to every applicable tally in localSessionStatistics; a null view is
    * skipped entirely and changes no counter.
    */
   private void calculateSessionStateStatistics(Session.SessionLocalSummaryView view) {
	   if (view == null) {
		   return;
	   }
	   
	  // Every non-null view counts here, even when its type or state is missing and it lands in no
	  // state bucket.
	  localSessionStatistics.numSessions += 1;
      Session.SessionData sessionData = view.getSessionData();
      Session.SessionLocalReferenceData referenceData = view.getReferenceData();
      FarmId farmId = referenceData.getFarm();
      String sessionType = sessionData.getSessionType();
      String sessionState = sessionData.getSessionState();
      Long idleTime = sessionData.getIdleDuration();
      
      // Update session statistics based on the session state
      SessionStatistics.SessionStateStatistics sessionStateStatistics = null;
      // Sessions without a type or state skip the state buckets but can still count in the
      // protocol and user tallies below.
      if ((sessionType != null) && (sessionState != null)) {
         if (sessionType.equals("DESKTOP")) {
            // A DESKTOP session with a farm goes to the RDS bucket and one without a farm to the
            // desktop bucket; any other type, including unrecognised ones, goes to the application
            // bucket.
            if (farmId != null) {
               sessionStateStatistics = localSessionStatistics.getRdsSessionStatistics();
            } else {
               sessionStateStatistics = localSessionStatistics.getDesktopSessionStatistics();
            }
         } else {
            sessionStateStatistics = localSessionStatistics.getApplicationSessionStatistics();
         }
         switch (sessionState) {
            case "CONNECTED":
               // idleTime is unboxed here, so this branch needs a non-null idle duration; any
               // positive value counts as idle, zero or less as active.
               if (idleTime > 0) {
                  sessionStateStatistics.numIdleSessions += 1;
               } else {
                  sessionStateStatistics.numActiveSessions += 1;
               }
               break;
            case "DISCONNECTED":
               sessionStateStatistics.numDisconnectedSessions += 1;
               break;
            case "PENDING":
               sessionStateStatistics.numPendingSessions += 1;
               break;
            // An unrecognised state is only logged, so such a session shows up in numSessions but
            // in no state bucket.
            default:
               log.warn("Unknown session state " + sessionState);
         }
      }
      
      // update client stats
      Session.SessionNamesData namesData = view.getNamesData();
      String clientType = namesData.getClientType();
      // Disconnected sessions, sessions with no state, and empty client types are left out;
      // matching is case-insensitive, so "Windows" counts as windows and anything unmatched counts
      // as other.
      if ((sessionState != null) && (!sessionState.equals("DISCONNECTED"))
              && (clientType != null) && (!clientType.isEmpty())) {
         switch (clientType.toLowerCase()) {
            case "htmlaccess":
               localSessionStatistics.clientStatistics.numBrowserClients += 1;
               break;
            case "windows":
               localSessionStatistics.clientStatistics.numWindowsClients += 1;
               break;
            case "mac":
               localSessionStatistics.clientStatistics.numMacClients += 1;
               break;
            case "linux":
               localSessionStatistics.clientStatistics.numLinuxClients += 1;
               break;
            default:
               localSessionStatistics.clientStatistics.numOtherClients += 1;
               log.debug("Unknown client type " + clientType);
         }
      }
      
      // Get protocol statistics
      String protocol = sessionData.getSessionProtocol();
      // Counted whatever the session state is, and matched case-sensitively, so "pcoip" would fall
      // into numOtherProtocols.
      if ((protocol != null) && (!protocol.isEmpty())) {
         switch (protocol) {
            case "PCOIP":
               localSessionStatistics.protocolStatistics.numPcoipSessions += 1;
               break;
            case "RDP":
               localSessionStatistics.protocolStatistics.numRdpSessions += 1;
               break;
            case "BLAST":
               localSessionStatistics.protocolStatistics.numBlastSessions += 1;
               break;
            default:
               localSessionStatistics.protocolStatistics.numOtherProtocols += 1;
         }
      }
      
      // Get gateway statistics
      String gatewayLocation = namesData.getSecurityGatewayLocation();
      // The same disconnected and null-state exclusion as for clients applies, but only a null
      // location is skipped, so an empty or differently cased value counts as unknown.
      if ((sessionState != null) && (!sessionState.equals("DISCONNECTED"))
              && (gatewayLocation != null)) {
         switch (gatewayLocation) {
            case "Internal":
            	localSessionStatistics.gatewayStatistics.numInternalGateways += 1;
               break;
            case "External":
            	localSessionStatistics.gatewayStatistics.numExternalGateways += 1;
               break;
            default:
            	localSessionStatistics.gatewayStatistics.numUnknownGateways += 1;
         }
      }
      
      // Count distinct users
      String userId = referenceData.getUser().getId();
      // For example, three sessions with the same user id give numSessions 3 but numUsers 1.
      if (!usersSet.contains(userId)) {
         localSessionStatistics.numUsers += 1;
         usersSet.add(userId);
      }
   }
}

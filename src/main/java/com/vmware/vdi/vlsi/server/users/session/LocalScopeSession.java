/*
 * Carries out administrator actions on sessions in the local farm and answers global session
 * queries from the local session store. Each per-session action (disconnect, logoff, message,
 * desktop operation, helpdesk) first resolves the id through getSessionById and then calls the
 * RemoteSession, turning other exceptions into unexpected faults. Both query methods turn the
 * caller's filter into one DAL filter through toDALAttributeFilter. queryGlobalSummaryView reads
 * each matching record into a summary view and fills its display names from the entitlement, site
 * and pod stores. getGlobalSessionCount returns a single counter for the local pod. The stores and
 * the unauthenticated-user manager are created once in the constructor from the request context
 * and shared by all instance methods.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.admin.be.common.CommonUtil;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.desktoptracker.DesktopOperationUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.sessionclientapi.DesktopSession;
import com.vmware.vdi.sessionclientapi.Farm;
import com.vmware.vdi.sessionclientapi.FarmImp;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.sessionclientapi.NoSuchSessionException;
import com.vmware.vdi.sessionclientapi.OperationFailedException;
import com.vmware.vdi.sessionclientapi.RemoteSession;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * The LocalScopeSession class implements all the methods of ScopeAwareSession interface and provide
 * the support for local scope. This class implements the ScopeAwareSession interface and invoke the
 * methods of RemoteSession and FarmImp classes to get Remote Session and Farms respectively.
 *
 */
public class LocalScopeSession implements ScopeAwareSession {

   private static final Logger log = Logger.getLogger(LocalScopeSession.class);

   /**
    * Shared by all instances; it copies the attributes of one DAL record into a
    * SessionGlobalSummaryView during queryGlobalSummaryView.
    */
   private static SessionUtil.SessionGlobalSummaryViewUtil globalSessionViewUtil =
                                          new SessionUtil.SessionGlobalSummaryViewUtil();

   /**
    * Supplies the DAL context for the stores and the VDI context passed to
    * CommonUtil.ensureUserSidIsSet before disconnect and forced logoff.
    */
   private ViewAPIContext ctx;

   /**
    * These five stores hold global session records, pods, sites, global entitlements and global
    * application entitlements, all opened from the same DAL context.
    */
   private final DALObjectStore dtStore;
   private final DALObjectStore podStore;
   private final DALObjectStore siteStore;
   private final DALObjectStore geStore;
   private final DALObjectStore gaeStore;
   /**
    * Fills in user names for views flagged as unauthenticated sessions in queryGlobalSummaryView.
    */
   private final UnauthenticatedAccessUserManager uaUserManager;

   /**
    * LocalScopeSession gets the context, dtStore, podStore, siteStore, geStore, gaeStore
    * Object for the LocalScopeSession class. These data are used later to obtain the Remote Session
    * and Farm.
    * @param viewApiContext This parameter holds the information related to the
    * context in which the client service call is being processed i.e the session, LMV server.
    */
   public LocalScopeSession(ViewAPIContext viewApiContext) {
      ctx = viewApiContext;

      // Every store is opened with ctx.getDALContext(), so all reads and counts by this instance
      // go through the context of the request that created it.
      dtStore = SessionEntityDefinition.GLOBAL_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
      podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      siteStore = GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      geStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      gaeStore =
               GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(
                                                                               ctx.getDALContext());
      uaUserManager = new UnauthenticatedAccessUserManager(viewApiContext);
   }

   /**
    * getSessionById method gets Remote Session for the given internal Session ID.
    * @param sessionIdX This parameter identifies the Session i.e Instance specific SessionIdX.
    * @return returns Remote Session.
    */
   public static RemoteSession getSessionById(SessionIdX sessionIdX) {
      // A null id is rejected with IllegalArgumentException before the farm is touched, not turned
      // into a fault.
      if (sessionIdX == null) {
         throw new IllegalArgumentException("SessionIdX is null.");
      }

      try {
         // Looks the session up by its internal id in the farm returned by FarmImp.getFarm(null).
         final Farm farm = FarmImp.getFarm(null);
         RemoteSession session = farm.getSessionById(sessionIdX.getInternalId(), null);
         return session;
      } catch (NoSuchSessionException nsse) {
         throw FaultUtil.createEntityNotFound(sessionIdX
                  , "Could not look up the given session"
         );
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e
               , "Failed to obtain session %s", sessionIdX.getInternalId()
         );
      }
   }

   /**
    * Disconnect method disconnect the given internal Session ID.
    * @param idX This parameter identifies the Session i.e Instance specific SessionIdX.
    * @return void
    */
   public void disconnect(SessionIdX idX) {
      // The lookup sits outside the try below, so its entity-not-found fault reaches the caller as
      // is instead of being rewrapped as a disconnect failure.
      RemoteSession session = getSessionById(idX);

      // Runs before the disconnect and outside the try, so an exception from this call is not
      // wrapped as an unexpected fault.
      CommonUtil.ensureUserSidIsSet(session, ctx.getVDIContext());

      try {
         session.disconnectSession(RemoteSession.SessionDisconnectReason.DISCONNECT_ADMIN_MANUAL);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Failed to disconnect Session %s", idX.getInternalId()
         );
      }
   }

   /**
    * When terminateLockedSession is true the session is killed; otherwise a normal logout is
    * requested. A blocked logoff becomes an invalid-state fault carrying the blocker's message,
    * and any other failure becomes an unexpected fault.
    */
   public void logoff(SessionIdX idX, boolean terminateLockedSession) {
      RemoteSession session = getSessionById(idX);

      try {
         if (terminateLockedSession) {
            // Unlike in disconnect, this call is inside the try, so its failures are reported as
            // an unexpected logoff fault.
            CommonUtil.ensureUserSidIsSet(session, ctx.getVDIContext());
            session.killSession();
         } else {
            session.logoutSession();
         }
      } catch (OperationFailedException.LogoffBlockedException lbe) {
         throw FaultUtil.createInvalidState("Logging off of Session was blocked: %s"
                                    , lbe.getMessage());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
            "Failed to log off Session %s", idX.getInternalId());
      }
   }


   public void sendMessage(SessionIdX idX, String msgType, String message) {
      RemoteSession session = getSessionById(idX);

      try {
         // Only info, warning and error are kept, compared without case and passed on with their
         // original case; for example "Warning" is sent unchanged, while "notice" or null is sent
         // as null.
         if (msgType == null
               || (!"info".equalsIgnoreCase(msgType)
                     && !"warning".equalsIgnoreCase(msgType)
                     && !"error".equalsIgnoreCase(msgType))) {
            msgType = null;
         }
         session.sendMessage(message, msgType);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e
               , "Failed to send message to Session %s", idX.getInternalId()
         );
      }
   }

   /* Obtains the Remote Session for given Session Id and calls executeOperation method of
   * DesktopOperationUtil class with given operation.
   * @see com.vmware.vdi.vlsi.server.users.session.ScopeAwareSession#sessionOperation(
   * com.vmware.vdi.vlsi.server.entity.SessionIdX, com.vmware.vdi.sessionclientapi.DesktopOperationType)
   */
   public void sessionOperation(SessionIdX idX, DesktopOperationType operation) {
      RemoteSession session = getSessionById(idX);

      try {
         // Only a DesktopSession can take a desktop operation; any other session type is refused
         // with InvalidRequest naming the session.
         if (!(session instanceof DesktopSession)) {
            throw FaultUtil.createInvalidRequest(
                  "Session " + idX.getInternalId() + " is not a desktop session");
         }

         // The operation is aimed at the server DN the session runs on, not at the session itself.
         String vmDN = session.getServerDn();

         DesktopOperationUtil.executeOperation(operation, vmDN);
      } catch (InvalidRequest e) {
         throw e;
      } catch (Exception e) {
         // The operation's string form is concatenated into the format text, and the session id
         // then fills the %s.
         throw FaultUtil.createUnexpectedFault(e,
            "Failed to " + operation + " Session %s", idX.getInternalId());
      }
   }

   /**
    * toDALAttributeFilter method converts the userId, brokeringPodId, hostingPodId, desktopId,
    * globalEntitlementId, globalApplicationEntitlementId into DAL AttributeFilter.
    * @param filters
    *           Object representing the attribute/values to be used to filter out returned records.
    * @return DAL AttributeFilter object
    */
   private AttrFilter toDALAttributeFilter(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
      // A null filter object gives the same result as a filter with no fields set.
      if (filters == null) {
         return null;
      }

      // Each non-null field adds one equality condition on its matching global session attribute.
      final List<AttrFilter> dalFilters = new ArrayList<AttrFilter>();

      if (filters.userOrGroupIdX != null) {
         dalFilters.add(AttrFilter.Equals(SessionEntityDefinition.GlobalSessionAttrDefn.SESSION_GLOBAL_USER_ID,
                                   filters.userOrGroupIdX));
      }
      if (filters.brokeringPodIdX != null) {
         dalFilters.add(AttrFilter.Equals(SessionEntityDefinition.GlobalSessionAttrDefn.SESSION_SOURCEPOD_ID,
               filters.brokeringPodIdX));
      }
      if (filters.hostingPodIdX != null) {
         dalFilters.add(AttrFilter.Equals(
            SessionEntityDefinition.GlobalSessionAttrDefn.SESSION_DESTPOD_ID, filters.hostingPodIdX));
      }
      if (filters.desktopIdX != null) {
         dalFilters.add(AttrFilter.Equals(SessionEntityDefinition.GlobalSessionAttrDefn.SESSION_POOL_ID,
                                          filters.desktopIdX));
      }
      if (filters.geIdX != null) {
         dalFilters.add(AttrFilter.Equals(SessionEntityDefinition.GlobalSessionAttrDefn.SESSION_GE_ID,
                                          filters.geIdX));
      }
      if (filters.gaeIdX != null) {
         dalFilters.add(AttrFilter.Equals(SessionEntityDefinition.GlobalSessionAttrDefn.SESSION_GAE_ID,
                                          filters.gaeIdX));
      }

      // Zero conditions give null, one condition is returned alone, and more are joined with And;
      // for example, a user id plus a hosting pod id give And of two Equals filters.
      if (dalFilters.size() == 0) {
         return null;
      }
      if (dalFilters.size() == 1) {
         return dalFilters.get(0);
      }
      return AttrFilter.And(dalFilters);
   }

   /**
    * populateGlobalNamesData method populates the global names data from the entitlement, site and
    * pod Object Stores. This include entitlement Name, application entitlement names, Site Name,
    * brokering pod name and hosting pod name.
    * @param view This parameter identifies the SessionGlobalSummaryView object that has to be
    * populated with names.
    * @return void
    */
   private void populateGlobalNamesData(Session.SessionGlobalSummaryView view) {
      if (view == null) {
         throw new IllegalArgumentException("SessionGlobalSummaryView is null.");
      }

      // Every name lookup below reads its id from the reference data, so a view without it cannot
      // be named and is reported as an unexpected fault.
      final Session.SessionGlobalReferenceData refData = view.getReferenceData();
      if (refData == null) {
         throw FaultUtil.createUnexpectedFault(
               "SessionGlobalReferenceData is missing in SessionGlobalSummaryView"
         );
      }

      // The names data is created and attached when absent, so the assignments below always have a
      // target on the view.
      Session.SessionGlobalNamesData globalData = view.getNamesData();
      if (globalData == null) {
         globalData = new Session.SessionGlobalNamesData();
         view.setNamesData(globalData);
      }

      GlobalEntitlementId geId = refData.globalEntitlement;
      // A global entitlement takes precedence: application entitlement names are filled only when
      // no global entitlement id is set.
      if (geId != null) {
         GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
         // Reads the display-name attribute of the stored entitlement record keyed by the id's
         // internal form.
         DALObjectStore.DALPartialObject po = geStore.get(idX.getInternalId());
         globalData.entitlementName =
            (String)po.get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
      } else {
         GlobalApplicationEntitlementId[] gaes = refData.globalApplicationEntitlements;
         if (gaes != null) {
            final List<String> gaeNames = new ArrayList<String>();
            // Null entries are skipped, so the names array can be shorter than the id array; for
            // example, three ids with one null give two names.
            for (GlobalApplicationEntitlementId gaeId : gaes) {
               if (gaeId != null) {
                  GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(gaeId);
                  DALObjectStore.DALPartialObject po = gaeStore.get(idX.getInternalId());
                  gaeNames.add(
                     (String)po.get(GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME)
                  );
               }
            }
            globalData.applicationEntitlementNames = gaeNames.toArray(new String[0]);
         }
      }

      // Site, brokering pod and hosting pod are looked up independently; each is left unset when
      // its id is null.
      SiteId siteId = refData.site;
      if (siteId != null) {
         SiteIdX idX = new SiteIdX(siteId);
         DALObjectStore.DALPartialObject po = siteStore.get(idX.getInternalId());
         globalData.siteName = (String)po.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME);
      }

      PodId brokeringPodId = refData.brokeringPod;
      if (brokeringPodId != null) {
         PodIdX idX = new PodIdX(brokeringPodId);
         DALObjectStore.DALPartialObject po = podStore.get(idX.getInternalId());
         globalData.brokeringPodName = (String)po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME);
      }

      // The reference field pod is the hosting pod, so its name goes to podName, while the
      // brokering pod goes to brokeringPodName; both come from the same pod store.
      PodId hostingPodId = refData.pod;
      if (hostingPodId != null) {
         PodIdX idX = new PodIdX(hostingPodId);
         DALObjectStore.DALPartialObject po = podStore.get(idX.getInternalId());
         globalData.podName = (String)po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME);
      }
   }

   /*
    * This fuction queries and returns the Global Session Summary View
    * to apply filter on the returned values and retrieve only required
    * information.
    * @see
    * com.vmware.vdi.vlsi.server.users.session.ScopeAwareSession#queryGlobalSummaryView(
    * com.vmware.vdi.vlsi.server.users.session.GlobalSessionQueryUtils.GlobalSessionQueryFilter)
    */
   public List<Session.SessionGlobalSummaryView>
      queryGlobalSummaryView(GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
      final List<Session.SessionGlobalSummaryView> summaryList =
         new ArrayList<Session.SessionGlobalSummaryView>();

      // Try-with-resources closes the paged result even when an exception escapes the loop; an
      // exception from dtStore.filter itself reaches the caller.
      try (final DALObjectStore.DALPagedResult results = dtStore.filter(toDALAttributeFilter(filters))) {
         int successCount = 0;
         int failureCount = 0;

         while (results.hasMore()) {
            try {
               // Records are fetched one per page, and each is converted inside its own try, so
               // one bad record is logged and counted as a failure while the loop continues with
               // the next.
               final List<DALObjectStore.DALPartialObject> page = results.next(1);
               final DALObjectStore.DALPartialObject po = page.get(0);
               final Session.SessionGlobalSummaryView view = new Session.SessionGlobalSummaryView();
               globalSessionViewUtil.read(view, SessionEntityDefinition.GLOBAL_SESSION_ENTITY, po);
               populateGlobalNamesData(view);
               summaryList.add(view);
               // BooleanUtils.isTrue treats a null flag as false, so only sessions explicitly
               // marked unauthenticated get their user name updated from the session type, broker
               // user and base names.
               if (BooleanUtils.isTrue(view.getSessionData().getUnauthenticated())) {
                  uaUserManager.updateUserNameforUnauthenticatedSession(view.getSessionData()
                        .getSessionType(), view.getReferenceData().getBrokerUser(), view.getNamesData()
                        .getBaseNames());
               }
               successCount++;
            } catch (Exception e) {
               log.error("Failed to convert session query response to SessionGlobalSummaryView: "
                  + e.getMessage());
               log.debug("Failed to convert session query response to SessionGlobalSummaryView.", e);
               failureCount++;
            }
         }

         // The success and failure totals are only logged at debug level; the caller just receives
         // the converted views.
         if (log.isDebugEnabled()) {
            log.debug("Session query returned with success count = {}, failure count = {} for filters: {}",
                      successCount, failureCount, filters);
         }

      }

      // The list holds only the records that were converted; it is empty when nothing matches.
      return summaryList;
   }

   @Override
   public List<GlobalSessionQueryService.PodSessionCounter> getGlobalSessionCount(
         GlobalSessionQueryUtils.GlobalSessionQueryFilter filters) {
      final List<GlobalSessionQueryService.PodSessionCounter> countList =
            new ArrayList<GlobalSessionQueryService.PodSessionCounter>(1);

      // A single counter entry, referencing the local Pod.
      countList.add(new GlobalSessionQueryService.PodSessionCounter());
      // The single counter is always tagged with the local pod's id, whether or not counting
      // succeeds.
      countList.get(0).id = new PodIdX(FederationUtil.getLMVLocalPodGuid());

      try {
         // Uses the same filter translation as queryGlobalSummaryView, so the count matches the
         // records that query would visit.
         final int count = dtStore.countWithFilter(toDALAttributeFilter(filters));
         countList.get(0).count = count;
         countList.get(0).success = true;
      } catch (Exception e) {
         log.error("Failed to get session count: " + e.getMessage());
         countList.get(0).success = false;
         countList.get(0).fault =
               FaultUtil.createViewServerFault("Failed to get session count: %s", e.getMessage());
      }

      return countList;
   }

   @Override
   public Map<String, Object> helpdeskOperation(SessionIdX idX, HelpdeskOperationCode opcode,
         HashMap<String, Object> paramMap, int timeout) {
      // The lookup sits outside the try, so its faults pass through, while a failure of the
      // operation itself becomes an unexpected fault; the session's result map is returned
      // unchanged.
      RemoteSession session = getSessionById(idX);
      Map<String, Object> helpdeskData = null;
      try {
         helpdeskData = session.helpdeskOperation(opcode, paramMap, timeout);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
                  "Failed to do helpdesk operation for session %s", idX.getInternalId());
      }
      return helpdeskData;
   }
}

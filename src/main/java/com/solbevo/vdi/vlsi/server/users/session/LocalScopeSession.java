/*
 * Runs session actions and global session queries against the local pod only, implementing
 * ScopeAwareSession. Each per-session action first resolves the live RemoteSession through the
 * static getSessionById, then calls it and turns any failure into a fault. The query methods read
 * the global session store through a DAL filter built by toDALAttributeFilter. Each summary view
 * is then enriched with display names looked up from the pod, site and entitlement stores opened
 * in the constructor.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.admin.be.common.CommonUtil;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.desktoptracker.DesktopOperationUtil;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.DesktopOperationType;
import com.solbevo.vdi.sessionclientapi.DesktopSession;
import com.solbevo.vdi.sessionclientapi.Farm;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.sessionclientapi.HelpdeskOperationCode;
import com.solbevo.vdi.sessionclientapi.NoSuchSessionException;
import com.solbevo.vdi.sessionclientapi.OperationFailedException;
import com.solbevo.vdi.sessionclientapi.RemoteSession;
import com.solbevo.vdi.sessionclientapi.RemoteSession.SessionDisconnectReason;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalSessionQueryService.PodSessionCounter;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session.SessionGlobalSummaryView;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.entity.SiteIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEntityDefinition;
import com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.SiteEntityDefinition;
import com.solbevo.vdi.vlsi.server.users.UnauthenticatedAccessUserManager;
import com.solbevo.vdi.vlsi.server.users.session.GlobalSessionQueryUtils.GlobalSessionQueryFilter;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition.GlobalSessionAttrDefn;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.vdi.users.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Each instance captures one ViewAPIContext and opens every object store from its DAL context
 * once, so an instance is tied to the context it was built with.
 */
public class LocalScopeSession implements ScopeAwareSession {

   private static final Logger log = Logger.getLogger(LocalScopeSession.class);

   /**
    * Shared by all instances; used only to copy stored session attributes into a
    * SessionGlobalSummaryView.
    */
   private static SessionUtil.SessionGlobalSummaryViewUtil globalSessionViewUtil =
         new SessionUtil.SessionGlobalSummaryViewUtil();

   private ViewAPIContext ctx;
   private final DALObjectStore dtStore;
   private final DALObjectStore podStore;
   private final DALObjectStore siteStore;
   private final DALObjectStore geStore;
   private final DALObjectStore gaeStore;
   private final UnauthenticatedAccessUserManager uaUserManager;

   public LocalScopeSession(ViewAPIContext viewApiContext) {
      this.ctx = viewApiContext;
      this.dtStore = SessionEntityDefinition.GLOBAL_SESSION_ENTITY
            .getObjectStore(this.ctx.getDALContext());
      this.podStore = PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.siteStore =
            SiteEntityDefinition.SITE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.geStore =
            GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      this.gaeStore = GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF
            .getObjectStore(this.ctx.getDALContext());
      this.uaUserManager = new UnauthenticatedAccessUserManager(viewApiContext);
   }

   /**
    * Static, so callers can resolve a session without building an instance. A null id is rejected
    * before any lookup. NoSuchSessionException becomes an entity-not-found fault naming the id,
    * and any other exception becomes an unexpected fault.
    */
   public static RemoteSession getSessionById(SessionIdX sessionIdX) {
      if (sessionIdX == null) {
         throw new IllegalArgumentException("SessionIdX is null.");
      }

      try {
         Farm farm = FarmImp.getFarm(null);
         RemoteSession session = farm.getSessionById(sessionIdX.getInternalId(), null);
         return session;
      } catch (NoSuchSessionException nsse) {
         throw FaultUtil.createEntityNotFound(sessionIdX, "Could not look up the given session");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to obtain session %s", sessionIdX.getInternalId());
      }
   }

   @Override
   public void disconnect(SessionIdX idX) {
      RemoteSession session = getSessionById(idX);
      // The session's user SID is filled in from the VDI context before the admin disconnect is
      // sent.
      CommonUtil.ensureUserSidIsSet(session, this.ctx.getVDIContext());
      try {
         session.disconnectSession(SessionDisconnectReason.DISCONNECT_ADMIN_MANUAL);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to disconnect Session %s",
               idX.getInternalId());
      }
   }

   @Override
   public void logoff(SessionIdX idX, boolean terminateLockedSession) {
      RemoteSession session = getSessionById(idX);
      try {
         if (terminateLockedSession) {
            CommonUtil.ensureUserSidIsSet(session, this.ctx.getVDIContext());
            session.killSession();
         } else {
            session.logoutSession();
         }
      } catch (OperationFailedException.LogoffBlockedException lbe) {
         throw FaultUtil.createInvalidState("Logging off of Session was blocked: %s",
               lbe.getMessage());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to log off Session %s",
               idX.getInternalId());
      }
   }

   @Override
   public void sendMessage(SessionIdX idX, String msgType, String message) {
      RemoteSession session = getSessionById(idX);
      try {
         // Any type other than info, warning or error, compared ignoring case, is replaced by null
         // before sending. For example, "debug" is sent as null, while "Warning" is passed on
         // unchanged in its original case.
         if (msgType == null || !"info".equalsIgnoreCase(msgType)
               && !"warning".equalsIgnoreCase(msgType) && !"error".equalsIgnoreCase(msgType)) {
            msgType = null;
         }
         session.sendMessage(message, msgType);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to send message to Session %s",
               idX.getInternalId());
      }
   }

   @Override
   public void sessionOperation(SessionIdX idX, DesktopOperationType operation) {
      RemoteSession session = getSessionById(idX);
      try {
         // Only desktop sessions carry a server DN that the desktop operation can act on; other
         // session types are refused.
         if (session instanceof DesktopSession) {
            String vmDN = session.getServerDn();
            DesktopOperationUtil.executeOperation(operation, vmDN);
         } else {
            throw FaultUtil.createInvalidRequest(
                  "Session " + idX.getInternalId() + " is not a desktop session");
         }
      } catch (InvalidRequest e) {
         throw e;
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to " + operation + " Session %s",
               idX.getInternalId());
      }
   }

   /**
    * Builds one DAL filter from the query filter's non-null fields, each as an equality check on
    * the matching global session attribute. A null filter, or one with no fields set, gives null.
    * For example, with only userOrGroupIdX and hostingPodIdX set, the result is And(user == x,
    * destPod == y), while a single set field gives that one equality check without an And.
    */
   private AttrFilter toDALAttributeFilter(GlobalSessionQueryFilter filters) {
      if (filters == null) {
         return null;
      }
      List<AttrFilter> dalFilters = new ArrayList<>();
      if (filters.userOrGroupIdX != null) {
         dalFilters.add(AttrFilter.checkIsEquals(GlobalSessionAttrDefn.SESSION_GLOBAL_USER_ID,
               filters.userOrGroupIdX));
      }
      if (filters.brokeringPodIdX != null) {
         dalFilters.add(AttrFilter.checkIsEquals(GlobalSessionAttrDefn.SESSION_SOURCEPOD_ID,
               filters.brokeringPodIdX));
      }
      if (filters.hostingPodIdX != null) {
         dalFilters.add(AttrFilter.checkIsEquals(GlobalSessionAttrDefn.SESSION_DESTPOD_ID,
               filters.hostingPodIdX));
      }
      if (filters.desktopIdX != null) {
         dalFilters.add(AttrFilter.checkIsEquals(GlobalSessionAttrDefn.SESSION_POOL_ID,
               filters.desktopIdX));
      }
      if (filters.geIdX != null) {
         dalFilters.add(
               AttrFilter.checkIsEquals(GlobalSessionAttrDefn.SESSION_GE_ID, filters.geIdX));
      }
      if (filters.gaeIdX != null) {
         dalFilters.add(
               AttrFilter.checkIsEquals(GlobalSessionAttrDefn.SESSION_GAE_ID, filters.gaeIdX));
      }

      if (dalFilters.size() == 0) {
         return null;
      } else if (dalFilters.size() == 1) {
         return dalFilters.get(0);
      } else {
         return AttrFilter.And(dalFilters);
      }
   }

   /**
    * Fills the view's names data from its reference data, creating the names block if it is
    * absent. Null reference data is an unexpected fault, since every name is derived from it. Each
    * name is read by looking the id up in the matching store and taking its display-name
    * attribute.
    */
   private void populateGlobalNamesData(Session.SessionGlobalSummaryView view) {
      if (view == null) {
         throw new IllegalArgumentException("SessionGlobalSummaryView is null.");
      }

      Session.SessionGlobalReferenceData refData = view.getReferenceData();
      if (refData == null) {
         throw FaultUtil.createUnexpectedFault(
               "SessionGlobalReferenceData is missing in SessionGlobalSummaryView");
      }

      Session.SessionGlobalNamesData globalData = view.getNamesData();
      if (globalData == null) {
         globalData = new Session.SessionGlobalNamesData();
         view.setNamesData(globalData);
      }

      GlobalEntitlementId geId = refData.globalEntitlement;
      // A global entitlement takes precedence. Application entitlement names are gathered only
      // when no global entitlement is set, and null entries in that array are skipped.
      if (geId != null) {
         GlobalEntitlementIdX idX = new GlobalEntitlementIdX(geId);
         DALPartialObject po = geStore.get(idX.getInternalId());
         globalData.entitlementName =
               (String) po.get(GlobalEntitlementEntityDefinition.AD_GE_DISPLAYNAME);
      } else {
         GlobalApplicationEntitlementId[] gaes = refData.globalApplicationEntitlements;
         if (gaes != null) {
            List<String> gaeNames = new ArrayList<>();
            for (GlobalApplicationEntitlementId gaeId : gaes) {
               if (gaeId != null) {
                  GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(gaeId);
                  DALPartialObject po = gaeStore.get(idX.getInternalId());
                  gaeNames.add((String) po
                        .get(GlobalApplicationEntitlementEntityDefinition.AD_GAE_DISPLAYNAME));
               }
            }
            globalData.applicationEntitlementNames = gaeNames.toArray(new String[0]);
         }
      }

      SiteId siteId = refData.site;
      if (siteId != null) {
         SiteIdX idX = new SiteIdX(siteId);
         DALPartialObject po = siteStore.get(idX.getInternalId());
         globalData.siteName = (String) po.get(SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME);
      }

      // The brokering pod and the hosting pod are looked up separately and may be the same pod;
      // their names go to different fields.
      PodId brokeringPodId = refData.brokeringPod;
      if (brokeringPodId != null) {
         PodIdX idX = new PodIdX(brokeringPodId);
         DALPartialObject po = podStore.get(idX.getInternalId());
         globalData.brokeringPodName = (String) po.get(PodEntityDefinition.AD_POD_DISPLAYNAME);
      }

      PodId hostingPodId = refData.pod;
      if (hostingPodId != null) {
         PodIdX idX = new PodIdX(hostingPodId);
         DALPartialObject po = podStore.get(idX.getInternalId());
         globalData.podName = (String) po.get(PodEntityDefinition.AD_POD_DISPLAYNAME);
      }
   }

   @Override
   public List<SessionGlobalSummaryView> queryGlobalSummaryView(
         GlobalSessionQueryFilter filters) {
      List<SessionGlobalSummaryView> summaryList = new ArrayList<>();
      try (DALPagedResult results = dtStore.filter(toDALAttributeFilter(filters))) {
         int successCount = 0;
         int failureCount = 0;
         SessionGlobalSummaryView view;
         while (results.hasMore()) {
            try {
               List<DALPartialObject> page = results.next(1);
               DALPartialObject po = page.get(0);
               view = new SessionGlobalSummaryView();
               globalSessionViewUtil.read(view, SessionEntityDefinition.GLOBAL_SESSION_ENTITY, po);
               // Names are filled in before the unauthenticated-user step below, which reads the
               // base names from the names data.
               populateGlobalNamesData(view);
               summaryList.add(view);
               if (BooleanUtils.isTrue(view.getSessionData().getUnauthenticated())) {
                  uaUserManager.updateUserNameforUnauthenticatedSession(
                        view.getSessionData().getSessionType(),
                        view.getReferenceData().getBrokerUser(), view.getNamesData().getBaseNames());
               }
               successCount++;
            } catch (Exception e) {
               log.error("Failed to convert session query response to SessionGlobalSummaryView: "
                     + e.getMessage());
               log.debug("Failed to convert session query response to SessionGlobalSummaryView.", e);
               failureCount++;
            }
         }

         if (log.isDebugEnabled()) {
            log.debug("Session query returned with success count = {}, failure count = {} for filters: {}",
                  successCount, failureCount, filters);
         }

         return summaryList;
      }
   }

   @Override
   public List<PodSessionCounter> getGlobalSessionCount(GlobalSessionQueryFilter filters) {
      List<PodSessionCounter> countList = new ArrayList<>(1);

      PodSessionCounter counter = new PodSessionCounter();
      counter.id = new PodIdX(FederationUtil.getLMVLocalPodGuid());
      countList.add(counter);

      try {
         int count = dtStore.countWithFilter(toDALAttributeFilter(filters));
         countList.get(0).count = count;
         countList.get(0).success = true;
      } catch (Exception e) {
         log.error("Failed to get session count: " + e.getMessage());
         countList.get(0).success = false;
         countList.get(0).fault = FaultUtil.createViewServerFault("Failed to get session count: %s", e.getMessage());
      }
      return countList;
   }

   @Override
   public Map<String, Object> helpdeskOperation(SessionIdX idX, HelpdeskOperationCode opcode,
         HashMap<String, Object> paramMap, int timeout) {
      // The session lookup sits outside the try, so its not-found fault reaches the caller
      // unwrapped.
      RemoteSession session = getSessionById(idX);
      try {
         return session.helpdeskOperation(opcode, paramMap, timeout);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Failed to do helpdesk operation for session %s", idX.getInternalId());
      }
   }

}

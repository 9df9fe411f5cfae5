/*
 * Manages federation site records in a DAL object store, supporting create, read, list, update and
 * delete, each behind a privilege check and a check that pod federation is initialized. Reads fill
 * SiteInfo objects through siteInfoUtil, then attach the pods whose site attribute points at each
 * site, found by querying the pod store. Before writing a partial object, writes check that the
 * display name is unique ignoring case and that the site URL uses http or https. create, update
 * and delete pick their event from whether a RuntimeFault was caught, and they send it and finish
 * profiling in a finally block. Deletion is refused while pods remain, and it removes the site's
 * user home site entries before the site itself.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.federation.Site;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.federation.SiteUtil;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SiteManager {

   /**
    * Feeds ProfileUtil so every profiling message in this class is labelled as a Site operation.
    */
   private final static ProfileUtil.ServiceName serviceName = ProfileUtil.ServiceName.Site;
   private static Logger log = Logger.getLogger(SiteManager.class.getName());
   private static Logger profileLog = ProfilingLog.getLogger(PodFederationManager.class);

   private ViewAPIEventLogger eventLogger;

   private final ViewAPIContext      ctx;
   /**
    * Both stores are bound to the caller's DAL context when the manager is built, so one manager
    * serves one request context.
    */
   private final DALObjectStore siteStore;
   private final DALObjectStore   uhsStore;

   /**
    * Shared stateless helpers: siteInfoUtil maps SiteInfo to and from partial objects and also
    * supplies the change diff for update events; siteBaseUtil validates a SiteBase before
    * creation.
    */
   private final static SiteUtil.SiteInfoUtil siteInfoUtil = new SiteUtil.SiteInfoUtil();
   private final static SiteUtil.SiteBaseUtil siteBaseUtil = new SiteUtil.SiteBaseUtil();

   private final UserHomeSiteManager userHomeSiteMan;

   public SiteManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.siteStore = GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.uhsStore = GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.eventLogger = new ViewAPIEventLogger();
      this.userHomeSiteMan = new UserHomeSiteManager(ctx);
   }

   /**
    * Searches for any site whose display name matches ignoring case and throws EntityAlreadyExists
    * naming the first match, so "East" is rejected when "east" exists.
    */
   private void checkDuplicatedSiteName(final String displayName) {
      AttrFilter filter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME, displayName);
      try(DALObjectStore.DALPagedResult pageResult = siteStore.filter(filter)) {
         // One hit is enough to reject, so only a single object is fetched from the paged result.
         if(pageResult.hasMore()) {
            List<DALObjectStore.DALPartialObject> poList = pageResult.next(1);
            if(poList.size() > 0) {
               SiteIdX dupSite = new SiteIdX(poList.get(0).getObjectId());
               throw FaultUtil.createEntityAlreadyExists(dupSite, "SiteBase contains displayName: %s that already exists.", displayName);
            }
         }
      }
   }
   /**
    * @param baseData - baseData
    * @return SiteIdX new SiteId to return
    */
   public SiteId create(Site.SiteBase baseData) {
      final String apiName = "create";
      // The object name starts as "unknown" because the id does not exist yet; it is set to the
      // new internal id once the object is stored.
      ProfilingLog.Message createProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName),
            ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
            "unknown");
      // Only a caught RuntimeFault turns this false before rethrowing; the finally block reads it
      // to choose the event type.
      boolean success = true;
      SiteIdX idX = null;
      String displayName = null;

      try {
         // Permission and federation state are checked before any input, so a caller without
         // manage rights gets a permission fault even for bad input.
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         if (baseData == null) {
            throw FaultUtil.createInvalidRequest("SiteBase data must be supplied when creating a Site object.");
         }
         if (StringUtils.isEmpty(baseData.displayName)) {
            throw FaultUtil.createInvalidRequest("SiteBase data must contain displayName when creating a Site object.");
         }
         // Captured before the remaining validation so that failure events raised after this point
         // carry the requested name.
         displayName = baseData.displayName;

         siteBaseUtil.validate(baseData);
         // Name uniqueness is checked before the URL, so a request with both a duplicate name and
         // a bad URL reports the duplicate.
         checkDuplicatedSiteName(baseData.displayName);

         String siteURL = baseData.siteURL;
         validateSiteURL(siteURL);

         if (log.isDebugEnabled()) {
            log.debug("About to create a Site with displayName = " + baseData.displayName);
         }
         // The internal id of this new SiteIdX keys the partial object, names the profiling
         // message and is returned to the caller.
         idX = new SiteIdX();

         Site.SiteInfo siteInfo = new Site.SiteInfo();
         siteInfo.setBase(baseData);

         DALObjectStore.DALPartialObject po = siteStore.createPartialObject(idX.getInternalId());
         siteInfoUtil.write(siteInfo, GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF, po);
         // If this store call faults, idX is already set, so the failure event still carries the
         // id that was attempted.
         po.create();
         createProfilingMssg.setObjectName(idX.getInternalId());
         return idX;
      }
      catch (RuntimeFault rf) {
         success = false;
         throw rf;
      }
      finally {
         EventType eventType = success ? EventType.VLSI_SITE_CREATE_SUCCESS : EventType.VLSI_SITE_CREATE_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         eventLogger.send(addIdAndNameToEvent(event, idX, displayName));
         createProfilingMssg.finishAndLog(profileLog);
      }
   }

   private static void validateSiteURL(String siteURL) {
      if (StringUtils.isNotBlank(siteURL)) {
         try {
            URI siteURI = NetworkAddressUtil.getURIWithScheme(siteURL);
            if (!"http".equalsIgnoreCase(siteURI.getScheme()) &&
                  !"https".equalsIgnoreCase(siteURI.getScheme())) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.INVALID_PROTOCOL_SCHEME.name(),
                                                                  siteURL,
                                                                  "Must use http or https"
                                                                  );
            }
         } catch (URISyntaxException use) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.INVALID_URL.name(),
                                                               siteURL,
                                                               use.getReason()
                                                               );
         }
      }
   }

   /**
    * Gets the site given an id
    * @param siteId - SiteId
    * @return a site
    */
   public Site.SiteInfo get(SiteId siteId) {
      final String apiName = "get";
      ProfilingLog.Message   getProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName),
            ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
            siteId.getId());
      try {
         // The inner try maps a missing store object to EntityNotFound for the requested id, while
         // the outer finally still finishes profiling on every path.
         try {
            FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
            FederationUtil.enforcePodFederationInitialized();

            SiteIdX siteIdX = new SiteIdX(siteId);

            Site.SiteInfo siteInfo = new Site.SiteInfo();
            siteInfo.id = siteIdX;

            DALObjectStore.DALPartialObject po = siteStore.get(siteIdX.getInternalId());
            siteInfoUtil.read(siteInfo, GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF, po);

            // The reference id comes from the stored object GUID attribute, which
            // siteInfoUtil.read does not fill here.
            siteInfo.refId = (String) po.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_OBJECT_GUID);
            // Restricting the pod query to this site keeps the map to at most one key, and the
            // lookup relies on that key equalling siteInfo.id.
            List<PodId> pods = getSiteToPods(siteIdX).get(siteInfo.id);
            // With no pods the array stays null rather than empty, which delete treats as an empty
            // site.
            if (pods != null) {
               siteInfo.pods = pods.toArray(new PodId[pods.size()]);
            }

            return siteInfo;
         } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(siteId, "Requested entity does not exist");
         }
      }
      finally {
         getProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Builds a map from site id to the ids of pods referencing that site; a non-null id filters
    * pods on their site DN, while list passes null so that no filter is built.
    */
   private Map<SiteId, List<PodId>> getSiteToPods(SiteIdX id) {
      AttrFilter filter = null;
      if (id != null) {
         filter = AttrFilter.EqualsIgnoreCase(
               GlobalDataEntityDefinition.PodEntityDefinition.AD_SITE_DN, GlobalLDAPObjectStoreFactories.SITE.getDN(id.getInternalId()));
      }
      DALObjectStore os = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(this.ctx.getDALContext());
      final DALPagedResultControls controls = new DALPagedResultControls();
      // Only the pod's site id attribute is requested, since the pod id comes from the object id
      // itself.
      controls.setAttrDefns(AttrDefn.asList(GlobalDataEntityDefinition.PodEntityDefinition.AD_SITE_ID));
      Map<SiteId, List<PodId>> result = new HashMap<SiteId, List<PodId>>();
      try(DALObjectStore.DALPagedResult pr = os.filter(filter, controls)) {
         while (pr.hasMore()) {
            for (DALObjectStore.DALPartialObject po : pr.next(10)) {
               SiteIdX site = new SiteIdX((SiteId) po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_SITE_ID));
               // Groups pods per site, creating the list on first sight: pods P1 and P2 in site S
               // give {S: [P1, P2]}.
               List<PodId> pods = result.get(site);
               if (pods == null) {
                  result.put(site, (pods = new ArrayList<PodId>()));
               }
               pods.add(new PodIdX(po.getObjectId()));
            }
         }
      }
      return result;
   }

   /**
    * Get a list of Sites in the Pod Federation
    * @return an array of SiteInfo objects
    */
   public Site.SiteInfo[] list() {
      final String apiName = "list";
      ProfilingLog.Message   listProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName),
            ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.List),
            "SiteList");

      try {
         FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
         FederationUtil.enforcePodFederationInitialized();

         // The pod map is built once for all sites before paging, so listing N sites costs one pod
         // query instead of N.
         Map<SiteId, List<PodId>> siteToPods = getSiteToPods(null);

         try(DALObjectStore.DALPagedResult pagedResult = siteStore.list()) {
            List<Site.SiteInfo> result = new ArrayList<Site.SiteInfo>();
            while (pagedResult.hasMore()) {
               List<DALObjectStore.DALPartialObject> pos = pagedResult.next(10);
               for (DALObjectStore.DALPartialObject po: pos) {
                  Site.SiteInfo siteInfo = new Site.SiteInfo();
                  siteInfo.setBase(new Site.SiteBase());
                  siteInfo.id = new SiteIdX(po.getObjectId());
                  // Each partial object from the listing already holds the attributes read below,
                  // so no second fetch per site is made.
                  siteInfo.refId = (String) po.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_OBJECT_GUID);
                  siteInfoUtil.read(siteInfo, GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF, po);

                  List<PodId> pods = siteToPods.get(siteInfo.id);
                  if (pods != null) {
                     siteInfo.pods = pods.toArray(new PodId[pods.size()]);
                  }
                  result.add(siteInfo);
               }
            }
            return result.toArray(new Site.SiteInfo[result.size()]);
         }
      }
      finally {
         listProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Update site.
    * @param  mapEntries Key-Value Map for the updated attributes
    */
   public void update(SiteId siteId, MapEntry[] mapEntries) {
      final String apiName = "update";
      ProfilingLog.Message   updateProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName),
            ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
            siteId.getId());
      boolean success = true;
      String existingDisplayName = null;
      Site.SiteInfo newSiteInfo = null;
      Site.SiteInfo oldSiteInfo = null;
      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         // The key/value entries become a map that siteInfoUtil.update applies to the copy below.
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(mapEntries);

         // Two separate reads give independent objects: the old one stays untouched for the change
         // event while the new one is mutated; get also enforces view permission and raises
         // EntityNotFound for a missing site.
         oldSiteInfo = get(siteId);
         newSiteInfo = get(siteId);

         existingDisplayName = oldSiteInfo.getBase().getDisplayName();

         // Process updated map to fill the SiteInfo Java object if valid
         siteInfoUtil.update(newSiteInfo, updateMap);

         String newDisplayName = newSiteInfo.getBase().getDisplayName();

         // The duplicate check runs only when the name changes, since an unchanged name would
         // otherwise match the site itself.
         if (!StringUtils.equals(existingDisplayName, newDisplayName)) {
            checkDuplicatedSiteName(newDisplayName);
         }

         // The whole resulting URL is rechecked, not just a changed one, so an update fails
         // whenever the stored URL is invalid.
         validateSiteURL(newSiteInfo.getBase().getSiteURL());

         // Map Java object to the underlying objectStore
         DALObjectStore.DALPartialObject po = siteStore.createPartialObject(new SiteIdX(siteId).getInternalId());
         siteInfoUtil.write(newSiteInfo, GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF, po);
         po.write();
      }
      catch (RuntimeFault rf) {
         success = false;
         throw rf;
      }
      finally {
         if (success) {
            // Success events carry the id and old name plus the differences siteInfoUtil finds
            // between the old and new SiteInfo.
            eventLogger.createAndSendChanges(EventType.VLSI_SITE_UPDATE_SUCCESS,
                               ctx,
                               getCommonAttributes(oldSiteInfo),
                               (ServerUtil) siteInfoUtil,
                               oldSiteInfo,
                               newSiteInfo);
         } else {
            Event event = eventLogger.create(EventType.VLSI_SITE_UPDATE_FAILURE, ctx);
            // Failure events carry the requested id and the name before the update, which is null
            // if the initial read failed.
            eventLogger.send(addIdAndNameToEvent(event, siteId, existingDisplayName));
         }

         updateProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Delete site.
    * @param siteId
    */
   public void delete(SiteId siteId) {
      final String apiName = "delete";
      ProfilingLog.Message   deleteProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName),
            ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
            siteId.getId());
      boolean success = true;
      String siteName = null;
      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
         FederationUtil.enforcePodFederationInitialized();

         // Reading through get supplies the name for the event and the pod list for the guard, and
         // it faults for a missing site.
         Site.SiteInfo siteInfo = get(siteId);
         siteName = siteInfo.getBase().getDisplayName();
         PodId[] pods = siteInfo.getPods();
         // Delete the site only if it has no pods in it
         if (pods != null && (pods.length > 0)) {
            throw FaultUtil.createInvalidRequest("Site deletion is only allowed when there is no pods in it." +
                  " Number of pods in this site: %d", pods.length);
         }
         if(log.isDebugEnabled()) {
            log.debug("About to delete Site for Site Id: " + siteId.getId());
         }

         SiteIdX siteIdX = new SiteIdX(siteId);

         // User home site entries go first; each failing entry is logged and skipped, so the site
         // deletion still proceeds.
         deleteUserHomeSitesForSite(siteIdX);

         siteStore.delete(siteIdX.getInternalId());
      }
      catch (RuntimeFault rf) {
         success = false;
         throw rf;
      }
      finally {
         EventType eventType = success ? EventType.VLSI_SITE_DELETE_SUCCESS : EventType.VLSI_SITE_DELETE_FAILURE;
         Event event = eventLogger.create(eventType, ctx);
         eventLogger.send(addIdAndNameToEvent(event, siteId, siteName));
         deleteProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Static lookup using its own DefaultDALContext, closed by the try, reading only the display
    * name; any exception is logged and null is returned.
    */
   public static String getSiteNameFromId(SiteIdX siteIdX) {
      String name = null;
      try(DefaultDALContext ctx = DefaultDALContext.get()) {
         DALObjectStore siteStore = GlobalDataEntityDefinition.SiteEntityDefinition.SITE_ENTITY_DEF.getObjectStore(ctx);
         DALObjectStore.DALPartialObject sitePo = siteStore.get(siteIdX.getInternalId(), AttrDefn.asList(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME));
         name = (String)sitePo.get(GlobalDataEntityDefinition.SiteEntityDefinition.AD_SITEINFO_DISPLAYNAME);
      } catch (Exception e) {
         log.error("Could not get site name from site id", e);
      }

      return name;
   }

   /**
    * Finds user home site entries whose stored site DN equals this site's DN exactly and deletes
    * each through UserHomeSiteManager.
    */
   private void deleteUserHomeSitesForSite(SiteIdX siteIdX) {
      String siteDN = GlobalLDAPObjectStoreFactories.SITE.getDN(siteIdX.getInternalId());

      AttrFilter geFilter = AttrFilter.Equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_SITE_DN, siteDN);
      try(DALObjectStore.DALPagedResult results = uhsStore.filter(geFilter)) {
         for (DALObjectStore.DALPartialObject uhsPo : results) {
            try {
               userHomeSiteMan.delete(new UserHomeSiteIdX(uhsPo.getObjectId()));
            } catch (Exception e) {
               log.error("Could not automatically delete user home site after site deletion", e);
            }
         }
      }
   }

   /**
    * Tolerates a null SiteInfo or missing parts by returning only the attributes that are
    * available, possibly an empty map.
    */
   private Map<EventAttribute, String> getCommonAttributes(Site.SiteInfo siteInfo) {
      Map<EventAttribute, String> attrs = new HashMap<EventAttribute, String>();
      if (siteInfo == null) {
         return attrs;
      }

      if (siteInfo.id != null) {
         attrs.put(EventAttribute.PROP_SITE_ID, siteInfo.id.getId());
      }
      if (siteInfo.base != null) {
         attrs.put(EventAttribute.PROP_SITE_NAME, siteInfo.base.displayName);
      }

      return attrs;
   }

   /**
    * The id is added only when known, since create can fail before one is assigned, but the name
    * is always put, even when null.
    */
   private Event addIdAndNameToEvent(Event event, SiteId id, String displayName) {
      if (event == null) {
         return null;
      }
      if (id != null) {
         event.put(EventAttribute.PROP_SITE_ID, id.getId());
      }
      event.put(EventAttribute.PROP_SITE_NAME, displayName);

      return event;
   }
}

/*
 * Runs application and classic-session queries for one caller context. It counts and lists
 * applications tied to a farm or desktop pool by their base DN. It appends applications that match
 * an executable path to lists the caller supplies. It also maps each application name to the users
 * who hold application sessions. The constructor resolves both object stores once from the
 * context's DAL context, and every method reuses them. The map returned by
 * getApplicationUserMapping is meant to be passed to buildApplicationRuntimeData, which reads a
 * per-application user count from it.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.DALPagedResultControls;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application helper class for data queries.
 */
public class ApplicationManagerUtil {
   /**
    * Application query limit.
    */
   private static final int APPLICATION_QUERY_LIMIT = 1000;

   /**
    * Application entity store; every application lookup in this class runs against it.
    */
   private final DALObjectStore appStore;

   /**
    * Classic session entity store, read only by getApplicationUserMapping.
    */
   private final DALObjectStore sessionStore;

   public ApplicationManagerUtil(final ViewAPIContext ctx) {
      this.appStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
      this.sessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Matches the farm DN built from the farm's internal id case-insensitively against each
    * application's base farm DN. A null farm id produces a null DN, which is passed to the filter
    * as is.
    */
   public int getApplicationCountAssociatedWithFarm(final FarmIdX farmId) {
      String farmDN = farmId != null ? LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()) : null;
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(
            ApplicationEntityDefinition.BASE_FARM_DN, farmDN);

      return appStore.countWithFilter(attrFilter);
   }

   /**
    * Desktop-pool counterpart of the farm count: the pool DN comes from the desktop's internal id,
    * and a null id again yields a null DN in the filter.
    */
   public int getApplicationCountAssociatedWithDesktop(final DesktopIdX desktopId) {
      String desktopDN = desktopId != null ? LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId()) : null;
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(
            ApplicationEntityDefinition.BASE_DESKTOP_DN, desktopDN);

      return appStore.countWithFilter(attrFilter);
   }

   /**
    * Both filters must hold, and the executable path uses exact Equals while the farm DN ignores
    * case. No result limit is set, so every match is appended. The list is not cleared, so
    * repeated calls with different paths accumulate into one list. Name and id are both taken from
    * the object id.
    */
   public void addApplicationsByExePath(final FarmIdX farmId, final String appExePath, final List<FarmHealth.MissingApplicationInfo> missingApps) {
      List<AttrFilter> filterList = new ArrayList<>();
      String farmDN = farmId != null ? LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()) : null;
      filterList.add(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_FARM_DN, farmDN));
      filterList.add(AttrFilter.Equals(ApplicationEntityDefinition.BASE_EXECUTABLE_PATH, appExePath));
      final AttrFilter filter = AttrFilter.And(filterList);
      // Try-with-resources closes the paged result even if adding to the caller's list throws.
      try (DALPagedResult pagedResult = appStore.filter(filter)) {
         for (final DALPartialObject po : pagedResult) {
            FarmHealth.MissingApplicationInfo missingAppInfo = new FarmHealth.MissingApplicationInfo();
            missingAppInfo.name = po.getObjectId();
            missingAppInfo.id = new ApplicationIdX(po.getObjectId());
            missingAppInfo.executablePath = appExePath;
            missingApps.add(missingAppInfo);
         }
      }
   }

   /**
    * Desktop variant of addApplicationsByExePath: same AND of a case-insensitive pool DN and an
    * exact executable path, but it appends only application ids.
    */
   public void addApplicationsByExePathFromDesktop(final DesktopIdX desktopId, final String appExePath, final List<ApplicationId> missingApps) {
      List<AttrFilter> filterList = new ArrayList<>();
      String desktopDN = desktopId != null ? LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId()) : null;
      filterList.add(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_DESKTOP_DN, desktopDN));
      filterList.add(AttrFilter.Equals(ApplicationEntityDefinition.BASE_EXECUTABLE_PATH, appExePath));
      final AttrFilter filter = AttrFilter.And(filterList);
      try (DALPagedResult pagedResult = appStore.filter(filter)) {
         for (final DALPartialObject po : pagedResult) {
            missingApps.add(new ApplicationIdX(po.getObjectId()));
         }
      }
   }


   /**
    * Unlike the count methods, the farm id is dereferenced directly and must be non-null. The
    * paged controls cap the query at APPLICATION_QUERY_LIMIT (1000) results.
    */
   List<ApplicationIdX> getApplicationsByFarm(final FarmIdX farmId) {
      String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId());
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(
            ApplicationEntityDefinition.BASE_FARM_DN, farmDN);

      DALPagedResultControls controls = new DALPagedResultControls();
      controls.setLimit(APPLICATION_QUERY_LIMIT);
      final List<ApplicationIdX> associatedApps = new ArrayList<>();
      try (DALPagedResult pagedResult = appStore.filter(attrFilter, controls)) {
         for (final DALPartialObject po : pagedResult) {
            FarmHealth.MissingApplicationInfo missingAppInfo = new FarmHealth.MissingApplicationInfo();
            missingAppInfo.name = po.getObjectId();
            associatedApps.add(new ApplicationIdX(po.getObjectId()));
         }
      }
      return associatedApps;
   }

   /**
    * Returns normally only when the partial object belongs to the application store. Otherwise it
    * throws the entity-not-found fault built for the given id.
    */
   public void validate(ApplicationId id, DALObjectStore.DALPartialObject po) {
      if (LocalLDAPObjectStoreFactories.APPLICATION.isInstance(po)) {
         return;
      }
      throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
   }

   /**
    * Needs a non-null desktop id and is capped at APPLICATION_QUERY_LIMIT, like the farm listing.
    */
   public List<ApplicationIdX> getApplicationsByDesktop(final DesktopIdX desktopId) {
      String desktopDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId());
      final AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(
            ApplicationEntityDefinition.BASE_DESKTOP_DN, desktopDN);

      DALPagedResultControls controls = new DALPagedResultControls();
      controls.setLimit(APPLICATION_QUERY_LIMIT);
      final List<ApplicationIdX> associatedApps = new ArrayList<>();
      try (DALPagedResult pagedResult = appStore.filter(attrFilter, controls)) {
         for (final DALPartialObject po : pagedResult) {
            associatedApps.add(new ApplicationIdX(po.getObjectId()));
         }
      }
      return associatedApps;
   }

   /**
    * Only sessions whose type equals "APPLICATION" (ignoring case) are read, and one session can
    * name several applications. For example, sessions alice:[Calc, Notepad], bob:[Calc] and
    * alice:[Calc] give Calc→{alice, bob} and Notepad→{alice}. Because each value is a set, a user
    * with two sessions of one application counts once.
    */
   public Map<String, Set<String>> getApplicationUserMapping() {
      Map<String, Set<String>> sessionMap = new HashMap<String, Set<String>>();
      final AttrFilter filter =
         AttrFilter.EqualsIgnoreCase(
               SessionEntityDefinition.CommonSessionAttrDefn.SESSION_TYPE,
               "APPLICATION");
      try (DALPagedResult result = sessionStore.filter(filter)) {
         for (final DALPartialObject po : result) {
            String[] appNames = po.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_APPLICATION_NAMES);
            String userName = po.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
            // Sessions that carry no application names add nothing to the map.
            if (appNames != null) {
               for (String app : appNames) {
                  // The first time a name is seen it gets a new set; later sessions add to that
                  // set.
                  if (!sessionMap.containsKey(app)) {
                     Set<String> users = new HashSet<String>();
                     users.add(userName);
                     sessionMap.put(app, users);
                  } else {
                     sessionMap.get(app).add(userName);
                  }
               }
            }
         }
      }
      return sessionMap;
   }

   /**
    * Takes userCount from the size of the application's user set: with the example map, "Calc"
    * gives 2. When the name is missing, or the map is empty, userCount keeps whatever value a new
    * ApplicationRuntimeData holds.
    */
   public Application.ApplicationRuntimeData buildApplicationRuntimeData(
      Map<String, Set<String>> userSessionMapping, String application) {
      Application.ApplicationRuntimeData runtimeData = new Application.ApplicationRuntimeData();
      if (!userSessionMapping.isEmpty() && userSessionMapping.containsKey(application)) {
         runtimeData.userCount = userSessionMapping.get(application).size();
      }
      return runtimeData;
   }
}

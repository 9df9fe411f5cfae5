/*
 * Gives the application resource code its application and session lookups: counting or listing the
 * applications tied to a farm or desktop, collecting applications by executable path into
 * caller-supplied lists, checking that a fetched object is an application, and mapping
 * applications to the users in application sessions. Each public method builds an attribute
 * filter, runs it against one of two object stores fixed at construction, and turns each returned
 * partial object into an id or a value. getApplicationUserMapping and buildApplicationRuntimeData
 * work as a pair: the first builds the whole mapping once, and the second looks up one
 * application's user count in that mapping.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALPagedResultControls;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.solbevo.vdi.vlsi.binding.vdi.resources.Application;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationManagerUtil {

   
    private final DALObjectStore appStore;
    private final DALObjectStore sessionStore;

    /**
     * Both stores are opened from the caller's DAL context, so every query made through this
     * instance runs under that context.
     */
    public ApplicationManagerUtil(ViewAPIContext ctx) {
        this.appStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
        this.sessionStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
    }

    /**
     * Returns number of application associated with farm
     *
     * @param farmId
     * @return number of applications associated with farm
     */
    public int getApplicationCountAssociatedWithFarm(FarmIdX farmId) {
        // A null farm id does not throw here; a null DN goes into the filter instead. A non-null
        // id is turned into the farm's DN, and applications are matched on their stored base farm
        // DN, ignoring case.
        String farmDN = (farmId != null) ? LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()) : null;
        AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_FARM_DN, farmDN);
        return appStore.countWithFilter(attrFilter);
    }

    /**
     * Returns number of application associated with desktop
     *
     * @param desktopId
     * @return number of applications associated with desktop
     */
    public int getApplicationCountAssociatedWithDesktop(DesktopIdX desktopId) {
        String desktopDN = (desktopId != null) ? LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId()) : null;
        AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_DESKTOP_DN, desktopDN);
        return appStore.countWithFilter(attrFilter);
    }

    /**
     * Adds missing application into list by Farm Id and Application exe path
     *
     * @param farmId
     * @param appExePath
     * @param missingApps
     */
    public void addApplicationsByExePath(FarmIdX farmId, String appExePath, List<FarmHealth.MissingApplicationInfo> missingApps) {
        // The two conditions are joined with And, so an application matches only when it belongs
        // to the farm and its executable path passes checkIsEquals against appExePath.
        List<AttrFilter> filterList = new ArrayList<AttrFilter>();
        String farmDN = (farmId != null) ? LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId()) : null;
        filterList.add(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_FARM_DN, farmDN));
        filterList.add(AttrFilter.checkIsEquals(ApplicationEntityDefinition.BASE_EXECUTABLE_PATH, appExePath));
        AttrFilter filter = AttrFilter.And(filterList);

        // The paged result is closed by try-with-resources even if adding to the list throws.
        // Matches are appended to the caller's list without clearing it, so repeated calls
        // accumulate entries.
        try (DALObjectStore.DALPagedResult pagedResult = appStore.filter(filter)) {
            for (DALObjectStore.DALPartialObject po : pagedResult) {
                FarmHealth.MissingApplicationInfo missingAppInfo = new FarmHealth.MissingApplicationInfo();
                // The stored object id is used both as the reported name and as the application
                // id.
                missingAppInfo.name = po.getObjectId();
                missingAppInfo.id = new ApplicationIdX(po.getObjectId());
                missingAppInfo.executablePath = appExePath;
                missingApps.add(missingAppInfo);
            }
        }
    }

    /**
     * Adds missing application into list by Desktop Id and Application exe path
     *
     * @param desktopId
     * @param appExePath
     * @param missingApps
     */
    public void addApplicationsByExePathFromDesktop(DesktopIdX desktopId, String appExePath, List<ApplicationId> missingApps) {
        // This is the desktop-pool version of addApplicationsByExePath. It only appends
        // application ids to the caller's list and builds no MissingApplicationInfo.
        List<AttrFilter> filterList = new ArrayList<AttrFilter>();
        String desktopDN = (desktopId != null) ? LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId()) : null;
        filterList.add(AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_DESKTOP_DN, desktopDN));
        filterList.add(AttrFilter.checkIsEquals(ApplicationEntityDefinition.BASE_EXECUTABLE_PATH, appExePath));
        AttrFilter filter = AttrFilter.And(filterList);

        try (DALObjectStore.DALPagedResult pagedResult = appStore.filter(filter)) {
            for (DALObjectStore.DALPartialObject po : pagedResult) {
                missingApps.add(new ApplicationIdX(po.getObjectId()));
            }
        }
    }

    /**
     * Returns ids of the applications associated with farm
     *
     * @return list of application ids associated with farm
     */
    List<ApplicationIdX> getApplicationsByFarm(FarmIdX farmId) {
        // Unlike the count methods, this calls getInternalId directly, so farmId must not be null.
        String farmDN = LocalLDAPObjectStoreFactories.FARM.getDN(farmId.getInternalId());
        AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_FARM_DN, farmDN);

        DALPagedResultControls controls = new DALPagedResultControls();
        // The configured limit caps how many application ids come back, so a farm with more
        // applications gets a shortened list.
        controls.setLimit(getApplicationQueryLimit());

        List<ApplicationIdX> associatedApps = new ArrayList<>();

        try (DALObjectStore.DALPagedResult pagedResult = appStore.filter(attrFilter, controls)) {
            for (DALObjectStore.DALPartialObject po : pagedResult) {
                FarmHealth.MissingApplicationInfo missingAppInfo = new FarmHealth.MissingApplicationInfo();
                missingAppInfo.name = po.getObjectId();

                associatedApps.add(new ApplicationIdX(po.getObjectId()));
            }
        }

        return associatedApps;
    }

    /**
     * Returns quietly when the partial object is an application entry. For any other object it
     * throws the entity-not-found fault built for the given id.
     */
    public void validate(ApplicationId id, DALObjectStore.DALPartialObject po) {
        if (LocalLDAPObjectStoreFactories.APPLICATION.isInstance(po)) {
            return;
        }
        throw FaultUtil.createEntityNotFound(id, "Requested entity does not exist");
    }

    /**
     * Returns ids of the applications associated with desktop
     *
     * @return list of application ids associated with desktop
     */
    public List<ApplicationIdX> getApplicationsByDesktop(DesktopIdX desktopId) {
        // desktopId must not be null here, because it is dereferenced without a check.
        String desktopDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId());
        AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(ApplicationEntityDefinition.BASE_DESKTOP_DN, desktopDN);

        DALPagedResultControls controls = new DALPagedResultControls();
        controls.setLimit(getApplicationQueryLimit());

        List<ApplicationIdX> associatedApps = new ArrayList<>();

        try (DALObjectStore.DALPagedResult pagedResult = appStore.filter(attrFilter, controls)) {
            for (DALObjectStore.DALPartialObject po : pagedResult) {
                associatedApps.add(new ApplicationIdX(po.getObjectId()));
            }
        }

        return associatedApps;
    }

    /**
     * Returns no of applications to be fetched
     *
     * @return no of applications to be fetched
     */
    private int getApplicationQueryLimit() {
        // Reads the cs-applicationQueryLimit setting from the shared config cache and passes 1000
        // as the fallback value.
        return CommonConfigCache.getInstance().getIntNVP("cs-applicationQueryLimit", 1000);
    }

    /**
     * Returns map of application to set of user names using it.
     *
     * @return map of application to set of user names using it.
     */
    public Map<String, Set<String>> getApplicationUserMapping() {

        Map<String, Set<String>> sessionMap = new HashMap<>();
        // Only sessions whose type matches APPLICATION, ignoring case, are read, so desktop
        // sessions add no users.
        AttrFilter filter = AttrFilter.EqualsIgnoreCase(SessionEntityDefinition.CommonSessionAttrDefn.SESSION_TYPE,
                "APPLICATION");

        try (DALObjectStore.DALPagedResult result = this.sessionStore.filter(filter)) {
            for (DALObjectStore.DALPartialObject po : result) {
                String[] appNames = (String[]) po.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_APPLICATION_NAMES);
                String userName = (String) po.get(SessionEntityDefinition.LocalSessionAttrDefn.SESSION_USERNAME);
                // Sessions without application names are skipped. Each name gets its own set, so
                // one user with several sessions on the same application is counted once. For
                // example, sessions (alice: calc, notes) and (bob: calc) give calc to {alice, bob}
                // and notes to {alice}.
                if (appNames != null) {
                    for (String app : appNames) {
                        if (!sessionMap.containsKey(app)) {
                            Set<String> users = new HashSet<>();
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
     * Builds application runtime data object
     *
     * @param userSessionMapping map of application to user names using it
     * @param application application whose runtime data is to be built
     * @return application runtime data object
     */
    public Application.ApplicationRuntimeData buildApplicationRuntimeData(Map<String, Set<String>> userSessionMapping, String application) {
        Application.ApplicationRuntimeData runtimeData = new Application.ApplicationRuntimeData();

        // userCount is set only when the mapping has an entry for the name. Otherwise the new
        // object's default is left in place. With the example mapping, calc gives userCount 2.
        if (!userSessionMapping.isEmpty() && userSessionMapping.containsKey(application)) {
            runtimeData.userCount = userSessionMapping.get(application).size();
        }
        return runtimeData;
    }

}

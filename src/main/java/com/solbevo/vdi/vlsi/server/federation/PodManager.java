/*
 * Serves read and update calls for federation pods on behalf of one API caller's context. get and
 * list each build pod info from the read-side store and then enrich it in the same order: endpoint
 * IDs from PodEndpointManager, active desktop and application global entitlement IDs from
 * GlobalEntitlementCache, and a flag set by comparing the pod's internal ID with the local pod
 * GUID. update checks permission and federation state, loads the pod twice (one copy as the
 * before-snapshot, one to mutate), applies the map, rejects a clashing display name and writes
 * through the write-side store. It then sends a success or failure event from finally, and every
 * public call closes its profiling message in finally.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.SessionType;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InsufficientPermission;
import com.solbevo.vdi.vlsi.binding.vdi.fault.ViewRuntimeFault;
import com.solbevo.vdi.vlsi.binding.vdi.federation.Pod;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.ProfileUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.federation.PodUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PodManager {
    private static final ProfileUtil.ServiceName serviceName = ProfileUtil.ServiceName.Pod;
    private static Logger log = Logger.getLogger(PodManager.class);
    private static Logger profileLog = ProfilingLog.getLogger(PodManager.class);
    private final ViewAPIContext ctx;
    /**
     * Write-side store (POD_ENTITY_DEF), used by update and by the duplicate display-name lookup.
     */
    private final DALObjectStore store;
    /**
     * Read-side store (POD_READ_ENTITY_DEF), used by get and list to load pod records.
     */
    private final DALObjectStore readStore;
    private ViewAPIEventLogger eventLogger;
    /**
     * One instance shared by all managers; it reads records into PodInfo, applies update maps,
     * writes PodInfo back, and is also cast to ServerUtil to compute change events.
     */
    private static final PodUtil.PodInfoUtil podInfoUtil = new PodUtil.PodInfoUtil();

    /**
     * Both stores are bound to the caller's DAL context here, so a manager works within the
     * context it was built with.
     */
    public PodManager(ViewAPIContext ctx) {
        this.ctx = ctx;
        this.store = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
        this.readStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF.getObjectStore(ctx.getDALContext());
        this.eventLogger = new ViewAPIEventLogger();
    }

    /**
     * Holding either FEDERATED_LDAP_VIEW or FEDERATED_SESSIONS_VIEW on any folder is enough; the
     * permission check runs before the federation-initialized check. An ObjectNotFound from the
     * read store becomes an entity-not-found fault for the requested ID.
     */
    public Pod.PodInfo get(PodId podId) {
        final String apiName = "get";
        final ProfilingLog.Message getProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(serviceName, apiName),
                ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID), podId.getId());
        try {
            FederationUtil.enforceAtLeastOnePermissionOnAnyFolder(this.ctx,
                    Arrays.asList(new AdminPrivilege[] { AdminPrivilege.FEDERATED_LDAP_VIEW, AdminPrivilege.FEDERATED_SESSIONS_VIEW }));
            FederationUtil.enforcePodFederationInitialized();
            PodIdX podIdX = new PodIdX(podId);
            Pod.PodInfo podInfo = new Pod.PodInfo();
            // The ID must be set before populatePodEndpoints, which reads podInfo.id to list
            // endpoints.
            podInfo.id = podIdX;
            DALObjectStore.DALPartialObject po = this.readStore.get(podIdX.getInternalId());
            podInfoUtil.read(podInfo, GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF, po);
            podInfo = populatePodEndpoints(podInfo);
            podInfo = populateActiveGeIds(podInfo, podIdX.getInternalId());
            podInfo = populateLocalPod(podInfo, podIdX.getInternalId());
            return podInfo;
        } catch (ObjectNotFound e) {
            throw FaultUtil.createEntityNotFound(podId, "Requested entity does not exist", new Object[0]);
        } finally {
            getProfilingMssg.finishAndLog(profileLog);
        }
    }

    /**
     * The comparison is null-safe, so a null internal ID matches a null local pod GUID and the pod
     * is then flagged as local.
     */
    private Pod.PodInfo populateLocalPod(Pod.PodInfo podInfo, String podInternalId) {
        if (StringUtils.equals(podInternalId, FederationUtil.getLMVLocalPodGuid()))
            podInfo.setLocalPod(true);
        else
            podInfo.setLocalPod(false);
        return podInfo;
    }

    /**
     * Populate PodInfo with GEs/GAEs in the pod
     *
     * @param podInfo  PodInfo for the pod to populate
     * @param podCN    pod CN
     * @return PodInfo
     */
    private Pod.PodInfo populateActiveGeIds(Pod.PodInfo podInfo, String podCN) {
        // The cache is queried twice, once per session type. A null list leaves that PodInfo field
        // untouched, while an empty list sets an empty array; for example, two active desktop
        // entitlements yield a two-element ID array in the cache's list order.
        GlobalEntitlementCache geCache = GlobalEntitlementCache.getInstance();
        List<GlobalEntitlement> geList = geCache.getActiveGlobalEntitlementsOfPod(podCN, SessionType.DESKTOP);
        if (geList != null) {
            GlobalEntitlementId[] geIds = new GlobalEntitlementId[geList.size()];
            int index = 0;
            for (GlobalEntitlement globalEntitlement : geList) {
                geIds[index++] = GlobalEntitlementIdX.getGEIDX(globalEntitlement.getId());
            }
            podInfo.setActiveGlobalEntitlements(geIds);
        }
        List<GlobalEntitlement> gaeList = geCache.getActiveGlobalEntitlementsOfPod(podCN, SessionType.APPLICATION);
        if (gaeList != null) {
            GlobalApplicationEntitlementId[] gaeIds = new GlobalApplicationEntitlementId[gaeList.size()];
            int index = 0;
            for (GlobalEntitlement globalEntitlement : gaeList) {
                gaeIds[index++] = GlobalApplicationEntitlementIdX.getGAEIDX(globalEntitlement.getId());
            }
            podInfo.setActiveGlobalApplicationEntitlements(gaeIds);
        }
        return podInfo;
    }

    // get the endpoint IDs for this pod and add the list to PodInfo object
    private Pod.PodInfo populatePodEndpoints(Pod.PodInfo podInfo) {
        PodId podId = podInfo.id;
        PodEndpointManager podendpointManager = new PodEndpointManager(ctx);
        PodEndpoint.PodEndpointInfo[] endpointList = null;
        // Only InsufficientPermission is absorbed here; other failures from the endpoint listing
        // propagate to get or list.
        try {
            endpointList = podendpointManager.list(podId);
        } catch (InsufficientPermission e) {
            /*
             * Callers without permission to list endpoints get the pod info
             * without endpoints.
             */
        }

        // With no endpoints the endpoints field is left unset rather than set to an empty array.
        if (endpointList == null || endpointList.length == 0) {
            return podInfo;
        }
        PodEndpointId[] endpoints = new PodEndpointId[endpointList.length];
        for (int i = 0; i < endpointList.length; i++) {
            endpoints[i] = endpointList[i].getId();
        }
        podInfo.setEndpoints(endpoints);
        return podInfo;
    }

    /**
     * Uses the same permission and initialization checks as get, and builds each pod the same way,
     * including endpoint, entitlement and local-pod enrichment.
     */
    public Pod.PodInfo[] list() {
        final String apiName = "list";
        final ProfilingLog.Message listProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(serviceName, apiName),
                ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.List), "PodList");
        try {
            FederationUtil.enforceAtLeastOnePermissionOnAnyFolder(this.ctx,
                    Arrays.asList(new AdminPrivilege[] { AdminPrivilege.FEDERATED_LDAP_VIEW, AdminPrivilege.FEDERATED_SESSIONS_VIEW }));
            FederationUtil.enforcePodFederationInitialized();
            // try-with-resources closes the paged result even when enrichment of a pod throws
            // midway.
            try (DALObjectStore.DALPagedResult pagedResult = this.readStore.list();) {
                List<Pod.PodInfo> result = new ArrayList<>();
                while (pagedResult.hasMore()) {
                    // Records are pulled up to 10 at a time until the result reports no more.
                    List<DALObjectStore.DALPartialObject> pos = pagedResult.next(10);
                    for (DALObjectStore.DALPartialObject po : pos) {
                        Pod.PodInfo podInfo = new Pod.PodInfo();
                        PodIdX podIdx = new PodIdX(po.getObjectId());
                        podInfo.id = podIdx;
                        podInfoUtil.read(podInfo, GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF, po);
                        podInfo = populatePodEndpoints(podInfo);
                        podInfo = populateActiveGeIds(podInfo, podIdx.getInternalId());
                        podInfo = populateLocalPod(podInfo, podIdx.getInternalId());
                        result.add(podInfo);
                    }
                }
                Pod.PodInfo[] infos = result.toArray(new Pod.PodInfo[result.size()]);
                return infos;
            }
        } finally {
            listProfilingMssg.finishAndLog(profileLog);
        }
    }

    // site is the only attr that is allowed to update for cloud managed pod
    private static final Set<String> allowedAttrs = new HashSet<String>(Arrays.asList("site"));

    /**
     * Requires FEDERATED_LDAP_MANAGE, checked with no folder argument. success starts true and is
     * cleared only when a ViewRuntimeFault passes through, which is rethrown unchanged.
     */
    public void update(PodId podId, MapEntry[] map) {
        final String apiName = "update";
        final ProfilingLog.Message updateProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(serviceName, apiName),
                ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID), podId.getId());
        boolean success = true;
        Pod.PodInfo oldPodInfo = null;
        Pod.PodInfo newPodInfo = null;
        String originalName = null;
        try {
            FederationUtil.enforcePermission(this.ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
            FederationUtil.enforcePodFederationInitialized();
            // get old pod info
            oldPodInfo = this.get(podId);
            // cloud managed privilege check
            enforceCloudManagedPrivileges(map, oldPodInfo);
            // A second, separate load gives an object to mutate, so oldPodInfo stays the
            // before-snapshot used for the change event.
            newPodInfo = this.get(podId);
            originalName = oldPodInfo.displayName;
            Map<String, Object> updateMap = Util.mapEntryArrayToMap(map);
            PodIdX podIdX = new PodIdX(podId);
            DALObjectStore.DALPartialObject po = this.store.createPartialObject(podIdX.getInternalId());
            // Applies the requested key/value changes onto newPodInfo only; nothing is persisted
            // until po.write below.
            podInfoUtil.update(newPodInfo, updateMap);

            // Validation runs before the write, so a clashing display name stops the update with
            // nothing persisted.
            validateUpdate(newPodInfo, oldPodInfo);

            // write new podInfo
            podInfoUtil.write(newPodInfo, GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF, po);
            po.write();
        } catch (ViewRuntimeFault vrf) {
            success = false;
            throw vrf;
        } finally {
            if (success) {
                // The success event carries the pod's ID and old name plus the differences between
                // the old and new PodInfo.
                eventLogger.createAndSendChanges(
                        EventType.VLSI_POD_UPDATE_SUCCESS,
                        this.ctx,
                        getCommonAttributes(oldPodInfo),
                        (ServerUtil) podInfoUtil, oldPodInfo, newPodInfo);
            } else {
                // originalName is still null if the failure happened before the old pod info was
                // read, so the event may carry a null name.
                Event event = eventLogger.create(EventType.VLSI_POD_UPDATE_FAILURE, this.ctx);
                eventLogger.send(addIdAndNameToEvent(event, podId, originalName));
            }
            updateProfilingMssg.finishAndLog(profileLog);
        }
    }

    // for cloud managed pod, only the allowed attrs can be updated from non-cloud
    // interface
    private void enforceCloudManagedPrivileges(MapEntry[] mapEntries, Pod.PodInfo oldPodInfo) {
        if (oldPodInfo.cloudManaged) {
            boolean allowOp = Arrays.stream(mapEntries).map(entry -> entry.key).map(String::toLowerCase)
                    .filter(key -> !allowedAttrs.contains(key)).collect(Collectors.toList()).isEmpty();
            if (allowOp || ctx.isCloudAdminSession())
                return;
            throw FaultUtil.createInvalidRequest("Cloud managed resources cannot be modified from on-premise interfaces",
                    new Object[0]);
        }
    }

    /**
     * Matches display names ignoring case against the write store and only needs the first hit.
     * Because validateUpdate calls this only when the name changed ignoring case, any hit is
     * another pod; renaming to "Pod-B" while some pod has "POD-B" throws entity-already-exists.
     */
    private void checkDuplicatedPodDisplayName(String newDisplayName) {
        AttrFilter filter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME,
                newDisplayName);
        try (DALObjectStore.DALPagedResult pageResult = store.filter(filter);) {
            if (pageResult.hasMore()) {
                List<DALObjectStore.DALPartialObject> poList = pageResult.next(1);
                if (poList.size() > 0) {
                    PodIdX dupPod = new PodIdX(poList.get(0).getObjectId());
                    throw FaultUtil.createEntityAlreadyExists(dupPod,
                            "pod update contains displayName: %s that already exists.", new Object[] { newDisplayName });
                }
            }
        }
    }

    /**
     * Renaming "Pod-A" to "pod-a" skips the lookup, because the names are equal ignoring case.
     */
    private void validateUpdate(Pod.PodInfo newPodInfo, Pod.PodInfo oldPodInfo) {
        // The duplicate lookup runs only when the name actually changed. The comparison ignores
        // case and is null-safe.
        if (!StringUtils.equalsIgnoreCase(newPodInfo.displayName, oldPodInfo.displayName)) {
            checkDuplicatedPodDisplayName(newPodInfo.displayName);
        }
    }

    /**
     * @param podIdX PodIdX
     * @return displayName
     */
    public static String getPodNameFromId(PodIdX podIdX) {
        // Opens and closes its own default DAL context per call and fetches only the display-name
        // attribute. Any exception is logged and turned into null, so callers must handle a null
        // name.
        try (DefaultDALContext ctx = DefaultDALContext.get()) {
            DALObjectStore podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx);
            DALObjectStore.DALPartialObject podPo = podStore.get(podIdX.getInternalId(),
                    AttrDefn.asList(new AttrDefn[] { GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME }));
            return (String) podPo.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME);
        } catch (Exception e) {
            log.error("Could not get pod name from pod id", e);
            return null;
        }
    }

    // get common attributes that needs to be sent out for all events related to
    // Pod
    private Map<EventAttribute, String> getCommonAttributes(final Pod.PodInfo podInfo) {
        // A null PodInfo yields an empty map. The name entry is added even when the display name
        // is null, while the ID entry is added only when an ID is present.
        Map<EventAttribute, String> attrs = new HashMap<EventAttribute, String>();
        if (podInfo == null)
            return attrs;
        if (podInfo.id != null)
            attrs.put(EventAttribute.PROP_POD_ID, podInfo.id.getId());
        attrs.put(EventAttribute.PROP_POD_NAME, podInfo.displayName);
        return attrs;
    }

    // add id and name to an event
    private Event addIdAndNameToEvent(final Event event, final PodId id, final String displayName) {
        // Returns null for a null event. The name is set even when null, and the ID only when one
        // is given.
        if (event == null)
            return null;
        if (id != null) {
            event.put(EventAttribute.PROP_POD_ID, id.getId());
        }
        event.put(EventAttribute.PROP_POD_NAME, displayName);
        return event;
    }
}

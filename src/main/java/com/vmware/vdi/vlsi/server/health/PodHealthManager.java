/*
 * Builds health reports for federated pods other than the local one. Both get and list check the
 * FEDERATED_LDAP_VIEW privilege and that pod federation is initialised before touching any store.
 * They then read pod records from the read pod store and fill in reference id and display name.
 * The site id comes from the pod entity store, and endpoint health comes from the tracker-backed
 * store, filtered by pod cn. The three stores are opened in the constructor from the request's DAL
 * context, so each manager serves one request. Each public method wraps its work in a profiling
 * message that is finished in a finally block.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.health.PodHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.vdi.health.PodHealthUtil;

import java.util.ArrayList;
import java.util.List;

public class PodHealthManager {

   private static Logger log = Logger.getLogger(PodHealthManager.class);
   private static Logger profileLog = ProfilingLog.getLogger(PodHealthManager.class);

   /**
    * A static helper shared by all instances; it copies a partial object's attributes into a
    * PodEndpointHealthData according to POD_ENDPOINT_HEALTH_DEF.
    */
   private static final PodHealthUtil.PodEndpointHealthDataUtil podEndpointHealthDataUtil =
         new PodHealthUtil.PodEndpointHealthDataUtil();

   private final ViewAPIContext ctx;
   /**
    * Opened from POD_ENDPOINT_HEALTH_DEF, so its rows also carry the joined pod endpoint and
    * round-trip-time attributes.
    */
   private final DALObjectStore multiStore;
   private final DALObjectStore podStore;
   /**
    * readPodStore supplies the pod list, reference id and display name, while podStore is used
    * only for the site id lookup.
    */
   private final DALObjectStore readPodStore;

   public PodHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.multiStore = PodHealthEntityDefinition.POD_ENDPOINT_HEALTH_DEF.getObjectStore(ctx.getDALContext());
      this.podStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.readPodStore = GlobalDataEntityDefinition.PodEntityDefinition.POD_READ_ENTITY_DEF.getObjectStore(ctx.getDALContext());
   }

   /**
    * Returns the health of one remote pod: the local pod is rejected with InvalidRequest, and an
    * ObjectNotFound from any lookup is reported as EntityNotFound for the requested id.
    */
   public PodHealth.PodHealthInfo get(PodId podId) {
      ProfilingLog.Message getProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
            ProfileUtil.getObjectType(ctx, ProfileUtil.ObjectSubType.ID),
            podId.getId());

      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
         FederationUtil.enforcePodFederationInitialized();

         PodIdX podIdX = new PodIdX(podId);

         // Compares against the internal id, so a PodId for the local pod is rejected before any
         // store is read.
         if (FederationUtil.getLMVLocalPodGuid().equals(podIdX.getInternalId())) {
            throw FaultUtil.createInvalidRequest("PodHeath on the local pod is not supported.");
         }

         PodHealth.PodHealthInfo podHealthInfo = new PodHealth.PodHealthInfo();
         podHealthInfo.setId(podId);

         DALObjectStore.DALPartialObject podPO = readPodStore.get(podIdX.getInternalId());

         // A null pod record leaves refId and displayName unset but does not stop the site and
         // endpoint lookups.
         if (podPO != null) {
            podHealthInfo.refId = (String) podPO.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_OBJECT_GUID);
            podHealthInfo.displayName = (String) podPO.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME);
         }

         podHealthInfo.data = new PodHealth.PodHealthData();
         podHealthInfo.data.site = getSiteId(podIdX);
         podHealthInfo.data.endpointHealth = getPodEndpointHealth(podIdX.getInternalId());

         return podHealthInfo;
      } catch (ObjectNotFound onf) {
         // ObjectNotFound does not reach the client as is; it is converted to an EntityNotFound
         // fault naming the requested id.
         throw FaultUtil.createEntityNotFound(podId, "Requested entity does not exist");
      } finally {
         // The profiling message is logged whether the call returns or throws.
         getProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Lists health for every pod in the read pod store except the local one, returning an empty
    * array when there are no others.
    */
   public PodHealth.PodHealthInfo[] list() {
      ProfilingLog.Message listProfilingMssg = ProfilingLog.beginMessage(ProfileUtil.getOperationName(ctx),
            ProfileUtil.getObjectType(ctx, ProfileUtil.ObjectSubType.ID),
            "PodHealthList");
      try {
         // There is no single pod to check against here, so the privilege is checked on any
         // folder.
         FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
         FederationUtil.enforcePodFederationInitialized();

         // The paged result is closed by try-with-resources, and a null result gives an empty
         // array.
         try (DALObjectStore.DALPagedResult pagedResult = readPodStore.list()) {
            List<PodHealth.PodHealthInfo> retList = new ArrayList<>();
            while ((pagedResult != null) && pagedResult.hasMore()) {
               // Pages one object at a time: next(1) returns a list of at most one, and its first
               // element is taken.
               DALObjectStore.DALPartialObject po = (DALObjectStore.DALPartialObject) pagedResult.next(1).get(0);
               String podCn = po.getObjectId();
               // The local pod is skipped, as get rejects it. This also means getPodEndpointHealth
               // is never given the local pod from here.
               if (FederationUtil.getLMVLocalPodGuid().equals(podCn)) {
                  continue;
               }

               PodHealth.PodHealthInfo podHealthInfo = new PodHealth.PodHealthInfo();
               podHealthInfo.id = new PodIdX(podCn);
               podHealthInfo.refId = (String) po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_OBJECT_GUID);
               podHealthInfo.displayName = (String) po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_POD_DISPLAYNAME);

               podHealthInfo.data = new PodHealth.PodHealthData();
               podHealthInfo.data.site = getSiteId(new PodIdX(podCn));
               podHealthInfo.data.endpointHealth = getPodEndpointHealth(podCn);

               PodHealth.PodEndpointHealthData endpointHealthData = new PodHealth.PodEndpointHealthData();
               podEndpointHealthDataUtil.read(endpointHealthData, PodHealthEntityDefinition.POD_ENDPOINT_HEALTH_DEF, po);

               retList.add(podHealthInfo);
            }
            return retList.toArray(new PodHealth.PodHealthInfo[0]);
         }
      } finally {
         listProfilingMssg.finishAndLog(profileLog);
      }
   }

   /**
    * Returns the endpoint health rows whose pod cn matches, or null for the local pod. Both
    * callers in this class exclude the local pod before calling, so they always get an array,
    * possibly empty.
    */
   private PodHealth.PodEndpointHealthData[] getPodEndpointHealth(String podCn) {
      if (FederationUtil.getLMVLocalPodGuid().equals(podCn)) {
         if (log.isDebugEnabled()) {
            log.debug("Return null from getPodEndpointHealth as this podCn: "
                                       + podCn + " is a local pod.");
         }
         return null;
      }

      List<PodHealth.PodEndpointHealthData> retList = new ArrayList<>();
      // One row exists per endpoint of the pod; for example, a pod with two endpoints yields a
      // two-element array.
      AttrFilter filter = AttrFilter.Equals(PodHealthEntityDefinition.AD_TO_POD_CN, podCn);

      try (DALObjectStore.DALPagedResult pagedResult = multiStore.filter(filter)) {
         while ((pagedResult != null) && pagedResult.hasMore()) {
            DALObjectStore.DALPartialObject po = (DALObjectStore.DALPartialObject) pagedResult.next(1).get(0);
            PodHealth.PodEndpointHealthData endpointHealthData = new PodHealth.PodEndpointHealthData();
            podEndpointHealthDataUtil.read(endpointHealthData,
                                           PodHealthEntityDefinition.POD_ENDPOINT_HEALTH_DEF,
                                           po);
            // The endpoint object GUID is read through the joined pod endpoint entity and copied
            // onto endpointInfo after read fills in the rest.
            endpointHealthData.getEndpointInfo().setRefId((String)po.get(GlobalDataEntityDefinition.PodEndpointEntityDefinition.AD_ENDPOINT_OBJECT_GUID));
            retList.add(endpointHealthData);
         }
      }
      return retList.toArray(new PodHealth.PodEndpointHealthData[0]);
   }

   private SiteId getSiteId(PodIdX podIdx) {
      // Asks only for the site id attribute, so the rest of the pod entity is not fetched.
      DALObjectStore.DALPartialObject po = podStore.get(podIdx.getInternalId(),
            AttrDefn.asList(new AttrDefn[] { GlobalDataEntityDefinition.PodEntityDefinition.AD_SITE_ID }));
      return (SiteId) po.get(GlobalDataEntityDefinition.PodEntityDefinition.AD_SITE_ID);
   }
}

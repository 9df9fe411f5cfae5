/*
 * Reads pod endpoint records from the federation data store, either one by id or all that belong
 * to a pod. Both lookups first enforce the FEDERATED_LDAP_VIEW privilege and an initialized pod
 * federation. They then fill a PodEndpointInfo from the stored object through a shared
 * PodEndpointInfoUtil and copy the AD endpoint object GUID attribute into refId. Each call is
 * wrapped in a profiling message that a finally block finishes and logs.
 */
package com.solbevo.vdi.vlsi.server.federation;

import static com.solbevo.vdi.vlsi.server.federation.FederationUtil.enforcePermission;
import static com.solbevo.vdi.vlsi.server.federation.FederationUtil.enforcePodFederationInitialized;
import static com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEndpointEntityDefinition.AD_ENDPOINT_OBJECT_GUID;
import static com.solbevo.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEndpointEntityDefinition.POD_ENDPOINT_ENTITY_DEF;
import static com.solbevo.vdi.vlsi.server.util.FaultUtil.createEntityNotFound;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.commonutils.ProfilingLog;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodEndpoint.PodEndpointInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.PodEndpointIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.util.ProfileUtil;
import com.solbevo.vdi.vlsi.server.vdi.federation.PodEndpointUtil.PodEndpointInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class PodEndpointManager {
   /**
    * Service name used to build the profiling operation and object-type labels for each call.
    */
   private static final ProfileUtil.ServiceName serviceName = ProfileUtil.ServiceName.PodEndpoint;
   private static Logger profileLog = ProfilingLog.getLogger(PodEndpointManager.class);
   private final ViewAPIContext ctx;
   /**
    * Shared by all manager instances and used to fill a PodEndpointInfo from a stored object
    * according to the entity definition.
    */
   private static final PodEndpointInfoUtil podEndPointInfoUtil = new PodEndpointInfoUtil();
   private final DALObjectStore store;

   /**
    * Instantiates a new pod endpoint manager.
    *
    * @param ctx
    *           the API context
    */
   public PodEndpointManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      // The store is bound once per manager, so a manager stays tied to the DAL context of the API
      // context it was built with.
      store = POD_ENDPOINT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
   }

   /**
    * Gets a pod endpoint.
    *
    * @param podEndpointId
    *           the pod endpoint id
    * @return the pod endpoint info
    */
   public PodEndpointInfo get(PodEndpointId podEndpointId) {
      final String apiName = "get";
      ProfilingLog.Message getProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName), ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.ID), podEndpointId.getId());
      try {
         // The checks run inside the try, so the profiling message is still logged when they
         // throw.
         enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
         enforcePodFederationInitialized();
         PodEndpointIdX podEndpointIdX = new PodEndpointIdX(podEndpointId);
         PodEndpointInfo podEndpointInfo = new PodEndpointInfo();
         podEndpointInfo.id = podEndpointIdX;
         // The public id is converted to the store's internal id; a missing object raises
         // ObjectNotFound, which is handled below.
         DALPartialObject po = this.store.get(podEndpointIdX.getInternalId());
         podEndPointInfoUtil.read(podEndpointInfo, POD_ENDPOINT_ENTITY_DEF, po);
         podEndpointInfo.refId = (String) po.get(AD_ENDPOINT_OBJECT_GUID);
         return podEndpointInfo;
      } catch (ObjectNotFound e) {
         // Translates the store's not-found exception into the API's entity-not-found fault, keyed
         // by the id the caller passed.
         throw createEntityNotFound(podEndpointId, "Requested entity does not exist");
      } finally{
          getProfilingMssg.finishAndLog(profileLog);
      }
   }
   
   /**
    * Lists the endpoints of a pod.
    *
    * @param podId
    *           the pod id
    * @return the pod endpoint infos
    */
   public PodEndpointInfo[] list(PodId podId) {
      final String apiName = "list";
      ProfilingLog.Message listProfilingMssg = ProfilingLog.beginMessage(
            ProfileUtil.getOperationName(serviceName, apiName), ProfileUtil.getObjectType(serviceName, ProfileUtil.ObjectSubType.List), "PodEndpointList");
      try {
         enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
         enforcePodFederationInitialized();
         PodIdX podIdx = new PodIdX(podId);
         // The pod's internal id is the suffix used below to pick this pod's endpoints out of the
         // full store listing.
         String podCn = podIdx.getInternalId();
         // try-with-resources closes the paged result whether the loop finishes or throws.
         try (DALPagedResult pagedResult = this.store.list()) {
            List<PodEndpointInfo> result = new ArrayList<PodEndpointInfo>();
            while (pagedResult.hasMore()) {
               // Asks for ten objects per call to next until hasMore reports none left; every
               // endpoint in the store is scanned, not only this pod's.
               List<DALPartialObject> pos = pagedResult.next(10);
               for (DALPartialObject po : pos) {
                  String endpointObjId = po.getObjectId();
                  // endpoints of the pod have object ids ending with the pod's internal id
                  if (endpointObjId.endsWith(podCn)) {
                     PodEndpointInfo podEndpointInfo = new PodEndpointInfo();
                     // The id is built from the stored object id, which is already the internal
                     // form, unlike get, which converts from the public id.
                     podEndpointInfo.id = new PodEndpointIdX(endpointObjId);
                     podEndPointInfoUtil.read(podEndpointInfo, POD_ENDPOINT_ENTITY_DEF, po);
                     podEndpointInfo.refId = (String) po.get(AD_ENDPOINT_OBJECT_GUID);
                     result.add(podEndpointInfo);
                  }
               }
            }

            // Returns an empty array when no object id matches the pod.
            return result.toArray(new PodEndpointInfo[result.size()]);
         }
      } finally {
          // Finishing in finally logs the timing for successful and failed calls alike.
          listProfilingMssg.finishAndLog(profileLog);
      }
     
   }
   

}

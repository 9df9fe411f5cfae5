/*
 * Reads pod endpoint records from the object store for the pod endpoint entity and turns them into
 * PodEndpointInfo values. Each operation first requires the federated LDAP view privilege and an
 * initialized pod federation. It then maps stored attributes through a shared info util and copies
 * the endpoint's AD object GUID into refId. Every call is wrapped in a profiling message that a
 * finally block finishes and logs, so timing is recorded whether the call returns or throws. The
 * object store is resolved once per manager from the context's DAL context.
 */
package com.vmware.vdi.vlsi.server.federation;

import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEndpointEntityDefinition.POD_ENDPOINT_ENTITY_DEF;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.ProfilingLog;
import com.vmware.vdi.commonutils.ProfilingLog.Message;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodEndpointId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint.PodEndpointInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodEndpointIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.PodEndpointEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil;
import com.vmware.vdi.vlsi.server.util.ProfileUtil.ServiceName;
import com.vmware.vdi.vlsi.server.vdi.federation.PodEndpointUtil.PodEndpointInfoUtil;

import java.util.ArrayList;
import java.util.List;

public class PodEndpointManager {

   private static final ServiceName serviceName = ServiceName.PodEndpoint;
   private static Logger profileLog = ProfilingLog.getLogger(PodManager.class);
   private final ViewAPIContext ctx;
   private final static PodEndpointInfoUtil podEndPointInfoUtil = new PodEndpointInfoUtil();
   private final DALObjectStore store;
   public PodEndpointManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      // Resolving the store here ties every later get and list to the DAL context of the caller
      // that built this manager.
      this.store = POD_ENDPOINT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
   }

   public PodEndpointInfo get(PodEndpointId podEndpointId) {
      String apiName = "get";
      Message getProfilingMssg = ProfilingLog.beginMessage( ProfileUtil
            .getOperationName(serviceName, apiName), ProfileUtil
            .getObjectType(serviceName, ProfileUtil.ObjectSubType.ID),
            podEndpointId.getId());
      try {
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
         FederationUtil.enforcePodFederationInitialized();

         // The API id is converted to its internal form, and the store lookup uses that internal
         // id.
         PodEndpointIdX podEndpointIdX = new PodEndpointIdX(podEndpointId);
         PodEndpointInfo podEndpointInfo = new PodEndpointInfo();
         podEndpointInfo.id = podEndpointIdX;

         // A missing object makes the store throw ObjectNotFound, which is caught below.
         // Permission and federation faults pass through unchanged.
         DALPartialObject po = store.get(podEndpointIdX.getInternalId());
         podEndPointInfoUtil.read(podEndpointInfo, POD_ENDPOINT_ENTITY_DEF, po);
         // refId is not filled by read, so it is copied separately from the AD endpoint object
         // GUID attribute, cast to String.
         podEndpointInfo.refId  = (String)po.get(PodEndpointEntityDefinition.AD_ENDPOINT_OBJECT_GUID);
         
         return podEndpointInfo;

      } catch (ObjectNotFound e) {
         // The fault carries the id the caller asked for. The finally block still logs the
         // profiling message.
         throw FaultUtil.createEntityNotFound(podEndpointId, "Requested entity does not exist", new Object[0]);
      } finally {
         getProfilingMssg.finishAndLog(profileLog);
      }
   }

   public PodEndpointInfo[] list(PodId podId) {
      String apiName = "list";
      Message listProfilingMssg = ProfilingLog.beginMessage(ProfileUtil
            .getOperationName(serviceName, apiName), ProfileUtil
            .getObjectType(serviceName, ProfileUtil.ObjectSubType.List),
            "PodEndpointList");

      try{
         FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
         FederationUtil.enforcePodFederationInitialized();
         PodIdX podIdx = new PodIdX(podId);
         // The pod's internal id is the suffix used to pick this pod's endpoints out of the full
         // endpoint list.
         String podCn = podIdx.getInternalId();

         // try-with-resources closes the paged result even when mapping an object throws.
         try (DALPagedResult pagedResult = store.list()) {
            List<PodEndpointInfo> result = new ArrayList<>();
            List<DALPartialObject> pos;
            while (pagedResult.hasMore()) {
               // Objects are fetched at most 10 per page until hasMore is false. An empty store
               // skips the loop and returns an empty array.
               pos = pagedResult.next(10);
               /*
                * Keep only the endpoints whose object id ends with the pod CN
                */
               for (DALPartialObject po : pos) {
                  String endpointObjId = po.getObjectId();
                  // This is a plain suffix test. For example, with podCn "x", object ids "ax" and
                  // "bx" match and "xa" does not.
                  if (endpointObjId.endsWith(podCn)) {
                     PodEndpointInfo podEndpointInfo = new PodEndpointInfo();
                     // Here the id is built from the raw object id string, whereas get wraps the
                     // caller's PodEndpointId.
                     podEndpointInfo.id = new PodEndpointIdX(endpointObjId);
                     podEndPointInfoUtil.read(podEndpointInfo, POD_ENDPOINT_ENTITY_DEF, po);
                     podEndpointInfo.refId  = (String)po.get(PodEndpointEntityDefinition.AD_ENDPOINT_OBJECT_GUID);
                     result.add(podEndpointInfo);
                  }
               }
            }
            return result.toArray(new PodEndpointInfo[result.size()]);
         }
      }
      finally {
         listProfilingMssg.finishAndLog(profileLog);
      }
   }
}

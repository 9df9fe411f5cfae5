/*
 * Answers stored-data queries for user pod assignments by turning each partial object from the
 * object store into a PodAssignmentInfo. setup rejects callers who lack the federated LDAP view
 * privilege or whose pod federation is not initialized. buildResult fills each result from the
 * object's stored attributes and its object id.
 */
package com.vmware.vdi.vlsi.server.federation;

import static com.vmware.vdi.vlsi.server.federation.FederationUtil.enforcePermission;
import static com.vmware.vdi.vlsi.server.federation.FederationUtil.enforcePodFederationInitialized;
import static com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodAssignment.PodAssignmentInfo;
import com.vmware.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.federation.PodAssignmentUtil.PodAssignmentInfoUtil;

public class PodAssignmentQueryHandler extends DALQueryHandler<PodAssignmentInfo> {

   /**
    * One shared, stateless-looking reader is handed to the base handler and reused in buildResult,
    * so both map attributes the same way.
    */
   private static final PodAssignmentInfoUtil INFO_UTIL = new PodAssignmentInfoUtil();

   public PodAssignmentQueryHandler() {
      super(INFO_UTIL, USER_POD_ASSIGNMENT_ENTITY_DEF);
   }

   @Override protected void setup(QueryContext ctx) throws NoPossibleResults {
      // In addition to Admin role, federation should be initialized for permission check to succeed
      enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
      enforcePodFederationInitialized();
   }

   @Override protected PodAssignmentInfo buildResult(QueryContext ctx, DALPartialObject po) {
      PodAssignmentInfo info = new PodAssignmentInfo();
      // The reader copies the mapped attributes into info before the id is set, so the id assigned
      // below is the one returned.
      INFO_UTIL.read(info, USER_POD_ASSIGNMENT_ENTITY_DEF, po);
      // The id comes from the stored object's own id, wrapped as a PodAssignmentIdX, not from any
      // attribute that read filled in.
      PodAssignmentIdX idX = new PodAssignmentIdX(po.getObjectId());
      info.setId(idX);
      return info;
   }
}

/*
 * Serves queries over user pod assignments stored in the DAL and returns PodAssignmentInfo
 * results. setup checks the federated LDAP view privilege and that pod federation is initialized.
 * Unlike the entitlement handlers, it leaves the query filter unchanged. buildResult copies each
 * partial object's attributes into a new info with the shared util, then sets its ID from the
 * object ID.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.vdi.federation.PodAssignmentUtil;

/**
 * Query Handler for querying PodAssignmentInfo objects
 */

public class PodAssignmentQueryHandler extends DALQueryHandler<PodAssignment.PodAssignmentInfo> {

    private static final PodAssignmentUtil.PodAssignmentInfoUtil INFO_UTIL = new PodAssignmentUtil.PodAssignmentInfoUtil();

    public PodAssignmentQueryHandler() {
        // The cast matches the base constructor's ServerUtil parameter; the entity definition
        // selects user pod assignment objects.
        super((ServerUtil) INFO_UTIL, GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF);
    }

    @Override
    protected void setup(QueryContext ctx) throws NoPossibleResults {

        // The permission check is passed null, so no single object is named, and it runs before
        // the federation check.
        FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
        FederationUtil.enforcePodFederationInitialized();
    }

    @Override
    protected PodAssignment.PodAssignmentInfo buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po) {
        // Create PodAssignmentInfo for each pod assignment object
        PodAssignment.PodAssignmentInfo info = new PodAssignment.PodAssignmentInfo();
        // read fills info from po according to the user pod assignment entity definition.
        INFO_UTIL.read(info, GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF, po);
        PodAssignmentIdX idX = new PodAssignmentIdX(po.getObjectId());
        // The ID is built from the object ID of po, so it refers to the same stored assignment the
        // attributes came from.
        info.setId(idX);
        return info;
    }

}

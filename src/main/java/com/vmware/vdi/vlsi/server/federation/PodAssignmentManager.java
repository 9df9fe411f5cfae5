/*
 * Reads and deletes pod assignment records in the user pod assignment store, acting for the caller
 * of the given ViewAPIContext. Single-item methods check the privilege and pod federation
 * initialization before touching the store. The batch methods loop over the single-item ones, so
 * every element is checked on its own. Missing records become entity-not-found faults.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.federation.PodAssignmentUtil;

/**
 * A pod assignment maps a user to the pod with which it is associated.
 */
public class PodAssignmentManager {
    private static final PodAssignmentUtil.PodAssignmentInfoUtil INFO_UTIL = new PodAssignmentUtil.PodAssignmentInfoUtil();
    private final ViewAPIContext ctx;
    /**
     * Opened once per manager from the context's DAL context, so a manager works only against that
     * context.
     */
    private final DALObjectStore podAssignmentStore;

    public PodAssignmentManager(ViewAPIContext ctx) {
        this.ctx = ctx;
        podAssignmentStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
    }

    public PodAssignment.PodAssignmentInfo get(final PodAssignmentId paId) {
        // The privilege check runs before the federation check, so a caller lacking view rights is
        // refused even when federation is not initialized.
        FederationUtil.enforcePermission(ctx, null,
            AdminPrivilege.FEDERATED_LDAP_VIEW);
        FederationUtil.enforcePodFederationInitialized();

        final PodAssignmentIdX paIdX = new PodAssignmentIdX(paId);
        final PodAssignment.PodAssignmentInfo paInfo = new PodAssignment.PodAssignmentInfo();

        final DALObjectStore.DALPartialObject podAssignmentPo;
        try {
            podAssignmentPo = podAssignmentStore.get(paIdX.getInternalId());
        } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(paId, "Pod Assignment not found");
        }

        INFO_UTIL.read(paInfo, GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF,
            podAssignmentPo);
        paInfo.setId(paIdX);

        return paInfo;
    }

    /**
     * Stops at the first id that fails: the exception from get propagates and no partial array is
     * returned. An empty input yields an empty array.
     */
    public PodAssignment.PodAssignmentInfo[] getInfos(final PodAssignmentId[] entityIds) {
        final PodAssignment.PodAssignmentInfo[] retVals = new PodAssignment.PodAssignmentInfo[entityIds.length];
        for (int i = 0; i < entityIds.length; i++) {
            retVals[i] = get(entityIds[i]);
        }

        return retVals;
    }

    public void delete(final PodAssignmentId paId) {
        FederationUtil.enforcePermission(ctx, null,
            AdminPrivilege.FEDERATED_LDAP_MANAGE);
        FederationUtil.enforcePodFederationInitialized();

        final PodAssignmentIdX podAssignmentIdX = new PodAssignmentIdX(paId);

        // The lookup turns a missing record into an entity-not-found fault before delete runs; its
        // result is discarded.
        try {
            podAssignmentStore.get(podAssignmentIdX.getInternalId());
        } catch (final ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(paId, "Pod Assignment does not exist");
        }

        podAssignmentStore.delete(podAssignmentIdX.getInternalId());
    }

    /**
     * Each id is tried independently. With three ids where the second is missing, the first and
     * third are still deleted and the second's exception is recorded. checkForFault then reports
     * the recorded failures under the given message.
     */
    public void deletePodAssignments(final PodAssignmentId[] entityIds) throws PartialFailureFault {
        final BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(entityIds);
        for (int i = 0; i < entityIds.length; i++) {
            try {
                delete(entityIds[i]);
                opTracker.addSuccess();
            } catch (final Exception e) {
                opTracker.addException(e);
            }
        }
        opTracker.checkForFault("Not all pod assignments successfully deleted");
    }
}

package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodAssignmentId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.solbevo.vdi.vlsi.binding.vdi.federation.PodAssignment;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.solbevo.vdi.vlsi.server.util.BulkOperationTracker;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.vdi.federation.PodAssignmentUtil;

/**
 * Manager to do operations on Pod Assignments
 */

public class PodAssignmentManager {

    /**
     * One shared, stateless-use util for reading every pod assignment.
     */
    private static final PodAssignmentUtil.PodAssignmentInfoUtil INFO_UTIL = new PodAssignmentUtil.PodAssignmentInfoUtil();

    private final ViewAPIContext ctx;
    private final DALObjectStore podAssignmentStore;

    /**
     * The store is bound to this context's DAL context at construction, so a manager serves one
     * request context.
     */
    public PodAssignmentManager(ViewAPIContext ctx) {
        this.ctx = ctx;

        // Object store for retrieving a Pod Assignment object from the DB
        this.podAssignmentStore = GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF.getObjectStore(ctx.getDALContext());
    }

    /**
     * Gets the specified Pod Assignment instance.
     * 
     * @param paId the Pod Assignment ID of the instance to be returned.
     * @return the Pod Assignment instance corresponding to the input ID.
     */
    public PodAssignment.PodAssignmentInfo get(PodAssignmentId paId) {

        // Check permission and that Pod Federation is initialized
        FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW);
        // The permission is checked before federation state, so an unprivileged caller is rejected
        // first.
        FederationUtil.enforcePodFederationInitialized();
        PodAssignmentIdX paIdX = new PodAssignmentIdX(paId);
        PodAssignment.PodAssignmentInfo paInfo = new PodAssignment.PodAssignmentInfo();

        DALObjectStore.DALPartialObject podAssignmentPo;
        try {
            podAssignmentPo = podAssignmentStore.get(paIdX.getInternalId());
        } catch (ObjectNotFound onf) {
            // The store's ObjectNotFound is turned into an entity not found fault that carries the
            // requested ID.
            throw FaultUtil.createEntityNotFound(paId, "Pod Assignment not found");
        }
        INFO_UTIL.read(paInfo, GlobalDataEntityDefinition.UserPodAssignmentEntityDefinition.USER_POD_ASSIGNMENT_ENTITY_DEF, podAssignmentPo);
        // The ID is set from the request, not read from the stored object.
        paInfo.setId(paIdX);

        return paInfo;
    }

    /**
     * Gets the information of the specified set of Pod Assignments.
     * 
     * @param entityIds the Pod Assignment IDs whose information is to be
     *                  returned.
     * @return the information of the pod assignments.
     */
    public PodAssignment.PodAssignmentInfo[] getInfos(PodAssignmentId[] entityIds) {

        // An empty input gives an empty array.
        PodAssignment.PodAssignmentInfo[] retVals = new PodAssignment.PodAssignmentInfo[entityIds.length];

        for (int i = 0; i < entityIds.length; ++i) {
            // All or nothing: the first ID that fails throws, and no partial array is returned.
            // Each get repeats the permission and federation checks.
            retVals[i] = this.get(entityIds[i]);
        }
        return retVals;
    }

    /**
     * Deletes the specified pod assignment.
     *
     * @param paId the ID of the pod assignment to be deleted.
     */
    public void delete(PodAssignmentId paId) {

        // Check permission and that Pod Federation is initialized
        FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE);
        FederationUtil.enforcePodFederationInitialized();
        PodAssignmentIdX podAssignmentIdX = new PodAssignmentIdX(paId);

        // Verify the pod assignment exists
        try {
            // The existence check makes a missing ID report entity not found. It is a separate
            // step from delete, so a concurrent removal between the two falls through to the
            // store's delete.
            podAssignmentStore.get(podAssignmentIdX.getInternalId());
        } catch (ObjectNotFound onf) {
            throw FaultUtil.createEntityNotFound(paId, "Pod Assignment does not exist");
        }
        podAssignmentStore.delete(podAssignmentIdX.getInternalId());
    }

    /**
     * Deletes the specified pod assignments.
     *
     * @param entityIds list of one or more pod assignment IDs
     */
    public void deletePodAssignments(PodAssignmentId[] entityIds) throws PartialFailureFault {
        // The tracker is sized from the IDs so it can relate each outcome to its entry.
        BulkOperationTracker<Void> opTracker = new BulkOperationTracker<>(entityIds);
        for (int i = 0; i < entityIds.length; i++) {
            try {
                // Each delete is tried on its own, so one failure does not stop the rest.
                delete(entityIds[i]);
                opTracker.addSuccess();
            }
            catch (Exception e) {
                // Only Exception is caught; an Error still aborts the loop.
                opTracker.addException(e);
            }
        }
        // Runs after every ID has been tried, and may throw the declared PartialFailureFault.
        opTracker.checkForFault("Not all pod assignments successfully deleted");
    }
}

/*
 * Represents a pod assignment as a federated entity id and maps it to and from the internal-id
 * string in a single attribute. There is no cache: every read creates a new instance.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodAssignmentId;

/**
 * Implementation of PodAssignmentId interface
 */
public class PodAssignmentIdX extends FederatedEntityIdX implements PodAssignmentId {
    private static final long serialVersionUID = 1L;

    protected String getEntityType() {
        return "PodAssignment";
    }

    public PodAssignmentIdX() {
    }

    public PodAssignmentIdX(String internalId) {
        super(internalId);
    }

    public PodAssignmentIdX(PodAssignmentId entityId) {
        super(entityId);
    }

    public static class PodAssignmentIdTransform extends
            AbstractSingleAttrTransform<PodAssignmentId, String> {

        public PodAssignmentIdTransform(AttrDefn<String> objectIdAttr) {
            super(objectIdAttr);
        }

        /**
         * A null stored value gives a null id.
         */
        @Override
        protected PodAssignmentId get(String objectId) {
            return objectId == null ? null : new PodAssignmentIdX(objectId);
        }

        /**
         * The stored value is ignored, and the result depends only on the id. An implementation
         * other than PodAssignmentIdX is first wrapped with the PodAssignmentId constructor.
         */
        @Override
        protected String update(PodAssignmentId entityId, String storedValue) {
            if (entityId == null) {
                return null;
            }

            PodAssignmentIdX idX;
            if (entityId instanceof PodAssignmentIdX) {
                idX = (PodAssignmentIdX) entityId;
            } else {
                idX = new PodAssignmentIdX(entityId);
            }
            return idX.getInternalId();
        }
    }
}

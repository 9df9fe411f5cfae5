/*
 * Identifies a pod with a federated entity id whose entity type is "Pod", and converts between the
 * string object ids stored in attributes and PodId values. The private transformer does that
 * mapping both ways, and each nested transform class passes the shared TRANSFORMER to a base
 * transform that handles one string attribute, a plain set of strings, or a change-tracking set of
 * strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class PodIdX extends FederatedEntityIdX implements PodId {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getEntityType() {
        return "Pod";
    }

    public PodIdX() {
    }

    public PodIdX(String internalId) {
        super(internalId);
    }

    public PodIdX(PodId podId) {
        super(podId);
    }

    private static class PodIdTransformer implements EntityIdTransformer<PodId> {
        @Override
        public PodIdX fromObjectIdToEntityId(String objectId) {
            // A null object id yields null instead of a pod id wrapping null, so an absent
            // attribute reads as no pod.
            return objectId == null ? null : new PodIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(PodId entityId) {
            if (entityId == null) {
                return null;
            }

            PodIdX idX;
            // Any PodId implementation is accepted; one that is not a PodIdX is first copied
            // through the PodId constructor so its internal id can be read.
            if (entityId instanceof PodIdX) {
                idX = (PodIdX) entityId;
            } else {
                idX = new PodIdX(entityId);
            }

            return idX.getInternalId();
        }
    }

    /**
     * The transformer holds no state, so this one instance serves all three nested transforms
     * below.
     */
    public static EntityIdTransformer<PodId> TRANSFORMER = new PodIdTransformer();

    public static class PodIdTransform extends ObjectIdToEntityIdTransform<PodId> {
        public PodIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, PodIdX.TRANSFORMER);
        }
    }

    public static class PodIdSetTransform extends ObjectIdSetToEntityIdSetTransform<PodId> {
        public PodIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, PodIdX.TRANSFORMER);
        }
    }

    public static class PodIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<PodId> {
        public PodIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, PodIdX.TRANSFORMER);
        }
    }
}

/*
 * Identifies a site with a federated entity id of entity type "Site" and converts between the
 * string object ids held in attributes and SiteId values. A private transformer maps in both
 * directions, and each nested transform class hands the shared TRANSFORMER instance to its base,
 * which covers a single string attribute, a set of strings or a change-tracking set of strings.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

public class SiteIdX extends FederatedEntityIdX implements SiteId {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getEntityType() {
        return "Site";
    }

    public SiteIdX() {
    }

    public SiteIdX(String internalId) {
        super(internalId);
    }

    public SiteIdX(SiteId siteId) {
        super(siteId);
    }

    private static class SiteIdTransformer implements EntityIdTransformer<SiteId> {
        @Override
        public SiteIdX fromObjectIdToEntityId(String objectId) {
            // Null in gives null out, so a missing attribute reads as no site rather than a site
            // id wrapping null.
            return objectId == null ? null : new SiteIdX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(SiteId entityId) {
            if (entityId == null) {
                return null;
            }

            SiteIdX idX;
            // A SiteIdX is used as is; any other SiteId implementation is copied into a SiteIdX
            // first so its internal id can be read.
            if (entityId instanceof SiteIdX) {
                idX = (SiteIdX) entityId;
            } else {
                idX = new SiteIdX(entityId);
            }

            return idX.getInternalId();
        }
    }

    /**
     * The transformer keeps no state, so one instance is shared by every nested transform.
     */
    public static EntityIdTransformer<SiteId> TRANSFORMER = new SiteIdTransformer();

    public static class SiteIdTransform extends ObjectIdToEntityIdTransform<SiteId> {
        public SiteIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, SiteIdX.TRANSFORMER);
        }
    }

    public static class SiteIdSetTransform extends ObjectIdSetToEntityIdSetTransform<SiteId> {
        public SiteIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, SiteIdX.TRANSFORMER);
        }
    }

    /**
     * Use for attributes stored as a ChangeTrackingSet of object ids, so set changes keep being
     * tracked after conversion.
     */
    public static class SiteIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<SiteId> {
        public SiteIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, SiteIdX.TRANSFORMER);
        }
    }
}

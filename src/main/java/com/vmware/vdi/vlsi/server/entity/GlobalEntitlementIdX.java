/*
 * Represents a global entitlement as a federated entity id and converts between it and the
 * internal-id string held in attributes. The getGEIDX factories reuse instances through a static
 * map keyed by internal id. The transformer built on those factories is shared by transform
 * classes for single, Set and ChangeTrackingSet attributes.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;
import com.vmware.vdi.vlsi.server.util.LRULinkedMap;

import java.util.List;
import java.util.Set;

/**
 * Entity ID object for GlobalEntitlement.
 */
public class GlobalEntitlementIdX extends FederatedEntityIdX implements GlobalEntitlementId {
    private static final long serialVersionUID = 1L;
    /**
     * One map serves both factories, and an entry keyed by the internal id is added on each miss.
     */
    private static final LRULinkedMap<String, GlobalEntitlementIdX> GE_ID =
                new LRULinkedMap<String, GlobalEntitlementIdX>(10000);
    
    /**
     * The first segment a foreign id must have once split. It is the same text that getEntityType
     * returns.
     */
    private static final String GE_TYPE = "GlobalEntitlement";

    protected String getEntityType() {
        return "GlobalEntitlement";
    }

    public GlobalEntitlementIdX() {
    }

    @Deprecated
    public GlobalEntitlementIdX(final String internalId) {
        super(internalId);
    }

    @Deprecated
    public GlobalEntitlementIdX(final GlobalEntitlementId id) {
        super(id);
    }

    /**
     * Looks up the internal id and, on a miss, builds the id with the String constructor and
     * stores it. A null id gives null.
     */
    public static GlobalEntitlementIdX getGEIDX(final String internalId) {
        GlobalEntitlementIdX idX = null;
        if (null == internalId) {
            return null;
        }
        
        idX = GE_ID.get(internalId);

        if (idX == null) {
            idX = new GlobalEntitlementIdX(internalId);
            GE_ID.put(internalId, idX);
        }
        return idX;
    }

    /**
     * Instances of this class pass through unchanged and are not cached. For any other
     * implementation the id string is split. A type segment other than GE_TYPE returns null, and
     * otherwise the last segment is used as the cache key.
     */
    public static GlobalEntitlementIdX getGEIDX(final GlobalEntitlementId entityId) {
        GlobalEntitlementIdX idX = null;
        if (null == entityId) {
            return null;
        }
        
        if (entityId instanceof GlobalEntitlementIdX) {
            idX = (GlobalEntitlementIdX) entityId;
        } else {
            List<String> parts = EntityIdX.split(entityId.getId());
            if (!GE_TYPE.equals(parts.get(0))) {
                return null;
            }

            String internalID = parts.get(parts.size() - 1);

            idX = GE_ID.get(internalID);

            if (idX == null) {
                // The full foreign id builds the instance, while the map key is only its last
                // segment.
                idX = new GlobalEntitlementIdX(entityId);
                GE_ID.put(internalID, idX);
            }
        }
        
        return idX;
    }

    /**
     * Object ids here equal internal ids. One direction looks up through getGEIDX(String), and the
     * other returns getInternalId.
     */
    private static class GlobalEntitlementIdTransformer implements
            EntityIdTransformer<GlobalEntitlementId> {
        @Override
        public GlobalEntitlementIdX fromObjectIdToEntityId(final String objectId) {
            return objectId == null ? null : GlobalEntitlementIdX.getGEIDX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(final GlobalEntitlementId entityId) {
            if (entityId == null) {
                return null;
            }

            GlobalEntitlementIdX idX;
            if (entityId instanceof GlobalEntitlementIdX) {
                idX = (GlobalEntitlementIdX) entityId;
            } else {
                idX = GlobalEntitlementIdX.getGEIDX(entityId);
            }
            return idX.getInternalId();
        }
    }

    public static EntityIdTransformer<GlobalEntitlementId> TRANSFORMER = 
            new GlobalEntitlementIdTransformer();

    public static class GlobalEntitlementIdTransform extends
            ObjectIdToEntityIdTransform<GlobalEntitlementId> {
        public GlobalEntitlementIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }

    public static class GlobalEntitlementIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<GlobalEntitlementId> {
        public GlobalEntitlementIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }

    public static class GlobalEntitlementIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<GlobalEntitlementId> {
        public GlobalEntitlementIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }
}

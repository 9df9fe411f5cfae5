/*
 * Identifies a global application entitlement as a federated entity id and converts it to and from
 * the internal-id string kept in an attribute. Both getGAEIDX factories look up or create
 * instances in one static map keyed by internal id, and the nested transformer routes its
 * conversions through them. Three transform classes attach that transformer to single-valued, Set
 * and ChangeTrackingSet attributes.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;
import com.vmware.vdi.vlsi.server.util.LRULinkedMap;

import java.util.List;
import java.util.Set;

/**
 * Entity ID object for GlobalApplicationEntitlement.
 */
public class GlobalApplicationEntitlementIdX extends FederatedEntityIdX implements
        GlobalApplicationEntitlementId {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by internal id and shared by both factories. A miss creates and stores an instance,
     * and later lookups of the same id return that object.
     */
    private static final LRULinkedMap<String, GlobalApplicationEntitlementIdX> GAE_ID = 
                new LRULinkedMap<String, GlobalApplicationEntitlementIdX>(10000);
    
    /**
     * Matched against the first segment of a split foreign id in getGAEIDX. It holds the same text
     * that getEntityType returns.
     */
    private static final String GAE_TYPE = "GlobalApplicationEntitlement";

    protected String getEntityType() {
        return "GlobalApplicationEntitlement";
    }

    public GlobalApplicationEntitlementIdX() {
    }

    @Deprecated
    public GlobalApplicationEntitlementIdX(final String internalId) {
        super(internalId);
    }

    @Deprecated
    public GlobalApplicationEntitlementIdX(final GlobalApplicationEntitlementId id) {
        super(id);
    }

    /**
     * A null id gives null. For example, two calls with the same internal id yield the same object
     * as long as the map still holds the entry.
     */
    public static GlobalApplicationEntitlementIdX getGAEIDX(final String internalId) {
        GlobalApplicationEntitlementIdX idX = null;
        if (null == internalId) {
            return null;
        }
        
        idX = GAE_ID.get(internalId);

        if (idX == null) {
            idX = new GlobalApplicationEntitlementIdX(internalId);
            GAE_ID.put(internalId, idX);
        }
        return idX;
    }

    /**
     * An instance of this class is returned as-is and never enters the map. Any other
     * implementation is split into segments. A first segment other than GAE_TYPE yields null;
     * otherwise the last segment serves as the map key.
     */
    public static GlobalApplicationEntitlementIdX getGAEIDX(final GlobalApplicationEntitlementId entityId) {
        GlobalApplicationEntitlementIdX idX = null;
        if (null == entityId) {
            return null;
        }
        if (entityId instanceof GlobalApplicationEntitlementIdX) {
            idX = (GlobalApplicationEntitlementIdX) entityId;
        } else {
            List<String> parts = EntityIdX.split(entityId.getId());
            if (!GAE_TYPE.equals(parts.get(0))) {
                return null;
            }

            String internalID = parts.get(parts.size() - 1);

            idX = GAE_ID.get(internalID);

            if (idX == null) {
                // The instance is built from the whole foreign id but stored under its last
                // segment, so a later getGAEIDX(String) with that segment finds it.
                idX = new GlobalApplicationEntitlementIdX(entityId);
                GAE_ID.put(internalID, idX);
            }
        }
        
        return idX;
    }

    /**
     * Treats the stored object id as the internal id in both directions, and goes through the
     * factories instead of constructing instances directly.
     */
    private static class GlobalApplicationEntitlementIdTransformer implements
            EntityIdTransformer<GlobalApplicationEntitlementId> {
        @Override
        public GlobalApplicationEntitlementIdX fromObjectIdToEntityId(final String objectId) {
            return objectId == null ? null : GlobalApplicationEntitlementIdX.getGAEIDX(objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(final GlobalApplicationEntitlementId entityId) {
            if (entityId == null) {
                return null;
            }

            GlobalApplicationEntitlementIdX idX;
            if (entityId instanceof GlobalApplicationEntitlementIdX) {
                idX = (GlobalApplicationEntitlementIdX) entityId;
            } else {
                idX = GlobalApplicationEntitlementIdX.getGAEIDX(entityId);
            }
            return idX.getInternalId();
        }
    }

    public static EntityIdTransformer<GlobalApplicationEntitlementId> TRANSFORMER = 
            new GlobalApplicationEntitlementIdTransformer();

    public static class GlobalApplicationEntitlementIdTransform extends
            ObjectIdToEntityIdTransform<GlobalApplicationEntitlementId> {
        public GlobalApplicationEntitlementIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }

    public static class GlobalApplicationEntitlementIdSetTransform extends
            ObjectIdSetToEntityIdSetTransform<GlobalApplicationEntitlementId> {
        public GlobalApplicationEntitlementIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }

    public static class GlobalApplicationEntitlementIdCTSetTransform extends
            ObjectIdCTSetToEntityIdCTSetTransform<GlobalApplicationEntitlementId> {
        public GlobalApplicationEntitlementIdCTSetTransform(
                AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }
}

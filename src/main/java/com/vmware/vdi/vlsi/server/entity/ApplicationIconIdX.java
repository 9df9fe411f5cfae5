package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * EntityId implementation for ApplicationIcon.
 *
 * An ApplicationIcon may be derived from either a global application entitlement or a local
 * (published) application. The type hierarchy of the EntityId holds the name of the resource
 * type and the id of the cluster matching the scope of that type.
 */
public class ApplicationIconIdX extends EntityIdX implements ApplicationIconId {
    private static final long serialVersionUID = 1L;

    /** Cluster scope of entity type */
    private enum Scope {
        Local {
            protected String getClusterId() {
                return LocalEntityIdX.getClusterGuid();
            }
        },
        Federated {
            protected String getClusterId() {
                return FederatedEntityIdX.getFederatedClusterId();
            }
        };

        /**
         * Each scope supplies the cluster id stored as the second hierarchy element.
         * parseEntityTypeHierarchy compares against the same value, so an id only parses where
         * that cluster id matches.
         */
        protected abstract String getClusterId();
    }
    
    /** Enumeration of valid applicationIcon types. */
    public enum ApplicationIconType {
        /** App icons for local app entitlements (which are published apps). */
        Application(Scope.Local) {
            protected EntityIdX getIdX(String internalId) {
                return new ApplicationIdX(internalId);
            }
        },

        /**
         * App icons for global app entitlements. Always from a federated cluster.
         */
        GlobalApplicationEntitlement(Scope.Federated) {
            protected EntityIdX getIdX(String internalId) {
                return new GlobalApplicationEntitlementIdX(internalId);
            }
        };

        /**
         * Fixed per constant. Moving a type to another scope changes the cluster id written into
         * new ids and makes ids issued under the old one fail to parse.
         */
        private final Scope scope;

        private ApplicationIconType(Scope scope) {
            this.scope = scope;
        }

        /**
         * Get the EntityIdX specific to type.
         */
        protected abstract EntityIdX getIdX(String internalId);
    }

    protected String getEntityType() {
        return "ApplicationIcon";
    }

    /** Type of resource whose ID is packaged */
    private ApplicationIconType type;

    /** Create the id object for the given resource type. */
    public ApplicationIconIdX(final ApplicationIconType type) {
        // The hierarchy is always [type name, cluster id], e.g. the name Application followed by
        // the local cluster GUID. parseEntityTypeHierarchy requires exactly this two-element
        // shape.
        super(Arrays.asList(type.name(), type.scope.getClusterId()));
        this.type = type;
    }
    
    /**
     * Create the id object with the resource type and <b>the internal ID</b> 
     * (not the object ID) of the underlying resource (e.g., an app or global application
     * entitlement). The cluster id is taken from the scope of the resource type.
     */
    public ApplicationIconIdX(final ApplicationIconType type, final String internalId) {
        super(Arrays.asList(type.name(), type.scope.getClusterId()), internalId);
        this.type = type;
    }


    /**
     * Unlike the other constructors, this one does not assign type itself.
     */
    public ApplicationIconIdX(final ApplicationIconId id) {
        super(id);
    }


    /**
     * @return the type of resource (Application or GlobalApplicationEntitlement) whose
     *         identifier this AppIcon ID wraps.
     */
    public ApplicationIconType getResourceType() {
        return type;
    }
    
    /**
     * Always builds Application-typed icons. The object id becomes the internal id of a local
     * application icon, whatever resource it came from.
     */
    private static class ApplicationIconIdTransformer implements EntityIdTransformer<ApplicationIconId> {
        @Override
        public ApplicationIconIdX fromObjectIdToEntityId(String objectId) {
            return objectId == null ? null : new ApplicationIconIdX(ApplicationIconType.Application, objectId);
        }

        @Override
        public String fromEntityIdtoObjectId(ApplicationIconId entityId) {
            if (entityId == null) { return null; }
            
            ApplicationIconIdX idX;
            // Our own instances are read directly. Other implementations are rebuilt through the
            // copy constructor to reach the internal id.
            if (entityId instanceof ApplicationIconIdX) {
                idX =  (ApplicationIconIdX) entityId;
            } else {
                idX = new ApplicationIconIdX(entityId);
            }
            return idX.getInternalId();
        }
    }
    
    /**
     * Same as ApplicationIconIdTransformer, but every object id is wrapped as a
     * GlobalApplicationEntitlement icon in the federated scope.
     */
    private static class GlobalApplicationIconIdTransformer implements EntityIdTransformer<ApplicationIconId> {
        @Override
        public ApplicationIconIdX fromObjectIdToEntityId(String objectId) {
            return objectId == null ? null : new ApplicationIconIdX(
                    ApplicationIconType.GlobalApplicationEntitlement, objectId);
        }
        
        @Override
        public String fromEntityIdtoObjectId(ApplicationIconId entityId) {
            if (entityId == null) { return null; }
            
            ApplicationIconIdX idX;
            if (entityId instanceof ApplicationIconIdX) {
                idX =  (ApplicationIconIdX) entityId;
            } else {
                idX = new ApplicationIconIdX(entityId);
            }
            return idX.getInternalId();
        }
    }

    /**
     * Shared by the three transforms below. Attributes holding global entitlement icon ids need
     * GLOBAL_TRANSFORMER instead.
     */
    public static EntityIdTransformer<ApplicationIconId> TRANSFORMER = new ApplicationIconIdTransformer();
    
    public static class ApplicationIconIdTransform extends ObjectIdToEntityIdTransform<ApplicationIconId> {
        public ApplicationIconIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }
    
    public static class ApplicationIconIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ApplicationIconId> {
        public ApplicationIconIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }
    
    public static class ApplicationIconIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<ApplicationIconId> {
        public ApplicationIconIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, TRANSFORMER);
        }
    }
    
    public static EntityIdTransformer<ApplicationIconId> GLOBAL_TRANSFORMER = new GlobalApplicationIconIdTransformer();
    
    public static class GlobalApplicationIconIdTransform extends ObjectIdToEntityIdTransform<ApplicationIconId> {
        public GlobalApplicationIconIdTransform(AttrDefn<String> objectIdAttrDefn) {
            super(objectIdAttrDefn, GLOBAL_TRANSFORMER);
        }
    }
    
    public static class GlobalApplicationIconIdSetTransform extends ObjectIdSetToEntityIdSetTransform<ApplicationIconId> {
        public GlobalApplicationIconIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, GLOBAL_TRANSFORMER);
        }
    }

    public static class GlobalApplicationIconIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<ApplicationIconId> {
        public GlobalApplicationIconIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
            super(objectIdAttrDefn, GLOBAL_TRANSFORMER);
        }
    }

    /**
     * Expects exactly two elements: an ApplicationIconType constant name, then the cluster id of
     * that type's scope.
     */
    @Override
    protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
        if (typeHierarchy.size() != 2) {
            throw new IllegalArgumentException(
                    "Malformed entity id hierarchy: " + typeHierarchy);
        }
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
        type = ApplicationIconType.valueOf(typeHierarchy.get(0));

        // Rejects ids minted under another cluster id. StringUtils.equals treats two nulls as
        // equal.
        if (!StringUtils.equals(type.scope.getClusterId(), typeHierarchy.get(1))) {
            throw new IllegalArgumentException("Entity id refers to different cluster");
        }
    }
}

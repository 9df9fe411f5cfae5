/*
 * Identifies the entitlement of one user or group to one resource: the internal id is the
 * user-or-group id, and a three-element type hierarchy records the resource kind, a cluster id and
 * the resource's internal id. Each UserEntitlementType fixes its Scope, which decides whether the
 * cluster id comes from the local cluster guid or the federated cluster id, and knows how to
 * rebuild its resource id. The typed public constructors all funnel into the private one to build
 * an id, and parseEntityTypeHierarchy reverses that layout.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserEntitlementId;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserEntitlementIdX extends EntityIdX implements UserEntitlementId {
    private static final long serialVersionUID = 1L;

    private enum Scope {
        Local {
            @Override
            protected String getClusterId() {
                return LocalEntityIdX.getClusterGuid();
            }
        },
        Federated {
            @Override
            protected String getClusterId() {
                return FederatedEntityIdX.getFederatedClusterId();
            }
        };

        /**
         * Evaluated each time an id is built or parsed, not cached in the enum constant.
         */
        protected abstract String getClusterId();
    }

    public enum UserEntitlementType {
        Pool(Scope.Local) {
            @Override
            protected EntityIdX getIdX(String internalId) {
                return new DesktopIdX(internalId);
            }
        }, Application(Scope.Local) {
            @Override
            protected EntityIdX getIdX(String internalId) {
                return new ApplicationIdX(internalId);
            }
        }, URLRedirectionEntitlement(Scope.Local) {
            @Override
            protected EntityIdX getIdX(String internalId) {
                return new URLRedirectionIdX(internalId);
            }
        }, GlobalEntitlement(Scope.Federated) {
            @Override
            protected EntityIdX getIdX(String internalId) {
                return new GlobalEntitlementIdX(internalId);
            }
        }, GlobalApplicationEntitlement(Scope.Federated) {
            @Override
            protected EntityIdX getIdX(String internalId) {
                return new GlobalApplicationEntitlementIdX(internalId);
            }
        };

        private final Scope scope;

        UserEntitlementType(Scope scope) {
            this.scope = scope;
        }

        /**
         * Wraps a stored internal id in the id class that matches this resource kind.
         */
        protected abstract EntityIdX getIdX(String internalId);
    }

    private UserEntitlementType type;
    private EntityIdX resourceId;
    private final UserOrGroupIdX userOrGroupId;

    private UserEntitlementIdX(UserEntitlementType type, EntityIdX resourceId, UserOrGroupIdX userOrGroupId) {
        // For a pool entitlement the hierarchy is ["Pool", local cluster guid, pool internal id];
        // the enum name is stored so valueOf can recover the type when parsing.
        super(Arrays.asList(type.name(), type.scope.getClusterId(), resourceId.getInternalId()), userOrGroupId.getInternalId());
        this.type = type;
        this.resourceId = resourceId;
        this.userOrGroupId = userOrGroupId;
    }

    public UserEntitlementIdX(DesktopIdX poolId, UserOrGroupIdX userOrGroupId) {
        this(UserEntitlementType.Pool, poolId, userOrGroupId);
    }

    public UserEntitlementIdX(ApplicationIdX appId, UserOrGroupIdX userOrGroupId) {
        this(UserEntitlementType.Application, appId, userOrGroupId);
    }

    public UserEntitlementIdX(GlobalEntitlementIdX geId, UserOrGroupIdX userOrGroupId) {
        this(UserEntitlementType.GlobalEntitlement, geId, userOrGroupId);
    }

    public UserEntitlementIdX(GlobalApplicationEntitlementIdX gaeId, UserOrGroupIdX userOrGroupId) {
        this(UserEntitlementType.GlobalApplicationEntitlement, gaeId, userOrGroupId);
    }

    public UserEntitlementIdX(URLRedirectionIdX urlRedirectionId, UserOrGroupIdX userOrGroupId) {
        this(UserEntitlementType.URLRedirectionEntitlement, urlRedirectionId, userOrGroupId);
    }

    /**
     * Only the user-or-group id is set here; type and resourceId are not final because
     * parseEntityTypeHierarchy is what assigns them.
     */
    public UserEntitlementIdX(EntityId entityId) {
        super(entityId);
        userOrGroupId = new UserOrGroupIdX(getInternalId());
    }

    public EntityIdX getResourceId() {
        return resourceId;
    }

    public UserOrGroupIdX getUserOrGroupId() {
        return userOrGroupId;
    }

    public UserEntitlementType getResourceType() {
        return type;
    }

    @Override
    protected String getEntityType() {
        return "UserEntitlement";
    }

    @Override
    protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
        if (typeHierarchy.size() != 3) {
            throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
        }

        // valueOf throws IllegalArgumentException for a name that matches no type, the same
        // exception the size check throws.
        this.type = UserEntitlementType.valueOf(typeHierarchy.get(0));

        // An id whose cluster id differs from the current one for its scope is rejected;
        // StringUtils.equals treats two nulls as equal and null against a value as different.
        if (!StringUtils.equals(this.type.scope.getClusterId(), typeHierarchy.get(1))) {
            throw new IllegalArgumentException("Entity id refers to different cluster");
        }

        this.resourceId = this.type.getIdX(typeHierarchy.get(2));
    }
}

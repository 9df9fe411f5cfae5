/*
 * Builds the id of an entitlement that binds a resource to a user or group. The internal id is the
 * user or group's internal id. The three-element type hierarchy is made of the resource type's
 * enum name, the cluster id for that type's scope, and the resource's internal id.
 * UserEntitlementType maps each resource kind to a Scope and to a factory for its id class, and
 * Scope chooses between the local cluster GUID and the federated cluster id.
 * parseEntityTypeHierarchy runs these steps in reverse: it checks the size, looks up the type by
 * name, rejects a cluster element that differs from the current cluster id for that scope, and
 * rebuilds the resource id.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * ID of an entitlement binding a resource to a user or group.
 */
public class UserEntitlementIdX extends EntityIdX implements UserEntitlementId {
   private static final long serialVersionUID = 1L;

   /**
    * Not final, because parseEntityTypeHierarchy assigns it along with resourceId instead of a
    * constructor doing so.
    */
   private UserEntitlementType type;

   private EntityIdX resourceId; // Id of the entitled resource

   private final UserOrGroupIdX userOrGroupId; // Entitled user or group

   /**
    * Provides the cluster id that is written into a new id and compared again during parsing, so
    * both sides rely on the same source.
    */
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

      protected abstract String getClusterId();
   }

   /**
    * Constant names are written into ids with name() and read back with valueOf, so renaming a
    * constant changes new ids and makes existing ids fail to parse.
    */
   public enum UserEntitlementType {
      Pool(Scope.Local) {
         @Override
         protected EntityIdX getIdX(String internalId) {
            return new DesktopIdX(internalId);
         }
      },

      Application(Scope.Local) {
         @Override
         protected EntityIdX getIdX(String internalId) {
            return new ApplicationIdX(internalId);
         }
      },

      URLRedirectionEntitlement(Scope.Local) {
         @Override
         protected EntityIdX getIdX(String internalId) {
            return new URLRedirectionIdX(internalId);
         }
      },

      GlobalEntitlement(Scope.Federated) {
         @Override
         protected EntityIdX getIdX(String internalId) {
            return new GlobalEntitlementIdX(internalId);
         }
      },

      GlobalApplicationEntitlement(Scope.Federated) {
         @Override
         protected EntityIdX getIdX(String internalId) {
            return new GlobalApplicationEntitlementIdX(internalId);
         }
      };

      private final Scope scope;

      private UserEntitlementType(Scope scope) {
         this.scope = scope;
      }

      /**
       * @return id object for this type of entities
       */
      protected abstract EntityIdX getIdX(String internalId);
   }

   /**
    * Creates id object for user entitlement binding a resource to user or group.
    */
   private UserEntitlementIdX(UserEntitlementType type, EntityIdX resourceId,
      UserOrGroupIdX userOrGroupId) {
      // For example, a Pool entitlement for desktop "d1" and user "u1" gives the hierarchy
      // ["Pool", local cluster GUID, "d1"] with internal id "u1".
      super(
         Arrays.asList(type.name(), type.scope.getClusterId(),
            resourceId.getInternalId()), userOrGroupId.getInternalId());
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

   public UserEntitlementIdX(GlobalApplicationEntitlementIdX gaeId,
      UserOrGroupIdX userOrGroupId) {
      this(UserEntitlementType.GlobalApplicationEntitlement, gaeId, userOrGroupId);
   }

   public UserEntitlementIdX(
      URLRedirectionIdX urlRedirectionId,
      UserOrGroupIdX userOrGroupId) {
      this(UserEntitlementType.URLRedirectionEntitlement, urlRedirectionId, userOrGroupId);
   }

   public UserEntitlementIdX(EntityId entityId) {
      super(entityId);
      // Internal Id directly points to the user or group. So no need to use external id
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
      // Exactly three elements are required: type name, cluster id and resource internal id.
      if (typeHierarchy.size() != 3) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: "
                  + typeHierarchy);
      }
      // An unknown type name makes valueOf throw IllegalArgumentException, the same exception as
      // the size check.
      type = UserEntitlementType.valueOf(typeHierarchy.get(0));
      // StringUtils.equals also handles nulls. An id recorded under another cluster id for this
      // type's scope is rejected here, before the resource id is built.
      if (!StringUtils.equals(type.scope.getClusterId(), typeHierarchy.get(1))) {
         throw new IllegalArgumentException(
            "Entity id refers to different cluster");
      }
      // The type's factory rebuilds the matching id class; for example, "GlobalEntitlement" yields
      // a GlobalEntitlementIdX.
      resourceId = type.getIdX(typeHierarchy.get(2));
   }
}

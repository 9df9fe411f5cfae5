// Stand-in for the admin library's permission target (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.roles;

public class AdminEntity {

   public enum EntityType {
      ALL, GLOBAL, FOLDER, POOL, DESKTOP, CVP, UDD;
   }

   private final String id;
   private final EntityType type;

   public AdminEntity(String id, EntityType type) {
      this.id = id;
      this.type = type;
   }

   public String getId() {
      return id;
   }

   public EntityType getType() {
      return type;
   }
}

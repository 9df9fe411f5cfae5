// Stand-in for the admin library's privileges (no registry serves it): written from its callers and the privilege names.
package com.vmware.vdi.admin.be.roles;

public enum AdminPrivilege {
   ADMINISTRATOR, ADMINISTRATOR_VIEW, API_SMART_CARD_BYPASS, CLOUD_ADMIN, CLOUD_ON_BOARDING_MANAGEMENT,
   CLOUD_OPS_MANAGEMENT, CVP_INTERACTIVE, CVP_MANAGEMENT, CVP_OWNERSHIP, CVP_VIEW, DESKTOP_MAINTENANCE,
   DESKTOP_MANAGEMENT, DESKTOP_MANAGE_OFFLINE_SESSION, DESKTOP_MANAGE_VDI_SESSION, DESKTOP_REBOOT,
   DESKTOP_SHUTDOWN, DESKTOP_USER_MANAGEMENT, DESKTOP_VIEW, FEDERATED_LDAP_MANAGE, FEDERATED_LDAP_VIEW,
   FEDERATED_SESSIONS_MANAGE, FEDERATED_SESSIONS_VIEW, FOLDER_MANAGEMENT, FOLDER_VIEW, FORENSICS,
   GLOBAL_ADMINISTRATOR, GLOBAL_ADMINISTRATOR_VIEW, GLOBAL_ADMIN_SDK_INTERACTIVE, GLOBAL_ADMIN_UI_INTERACTIVE,
   GLOBAL_CONFIG_MANAGEMENT, GLOBAL_CONFIG_VIEW, GLOBAL_CVP_PUBLICATION, GLOBAL_CVP_REGISTER,
   GLOBAL_DESKTOP_REGISTER, GLOBAL_PERMISSION_MANAGEMENT, GLOBAL_PERMISSION_VIEW, GLOBAL_ROLE_MANAGEMENT,
   GLOBAL_ROLE_PERMISSION_MANAGEMENT, GLOBAL_ROLE_VIEW, HELPDESK_ADMINISTRATOR, HELPDESK_ADMINISTRATOR_VIEW,
   HORIZON_CLOUD_SERVICE, INVENTORY_ADMINISTRATOR, INVENTORY_ADMINISTRATOR_VIEW, LCM_MANAGEMENT, LCM_VIEW,
   LOCAL_ADMINISTRATOR, LOCAL_ADMINISTRATOR_VIEW, LOG_COLLECTION, MANAGE_CERTIFICATES, MANAGE_REMOTE_PROCESS,
   POOL_ENABLE, POOL_ENTITLE, POOL_MANAGEMENT, POOL_SVI_IMAGE_MANAGEMENT, POOL_VIEW, REMOTE_ASSISTANCE,
   SUBSCRIPTION_LICENSE_ADD, UDD_MANAGEMENT, UDD_VIEW, VC_CONFIG_VIEW;

   /** Privileges granted on folders of the inventory rather than on the whole pod. */
   public boolean isInventoryPrivilege() {
      String n = name();
      return n.startsWith("DESKTOP_") || n.startsWith("POOL_") || n.startsWith("FOLDER_") || n.startsWith("UDD_")
            || n.startsWith("CVP_") || n.startsWith("INVENTORY_");
   }

   /** The kind of object the privilege applies to; null for an inventory privilege of no one kind. */
   public AdminEntity.EntityType getType() {
      for (AdminEntity.EntityType type : AdminEntity.EntityType.values()) {
         if (name().startsWith(type.name() + "_")) {
            return type;
         }
      }
      return isInventoryPrivilege() ? null : AdminEntity.EntityType.GLOBAL;
   }

   public boolean isGlobalPrivilege() {
      return !isInventoryPrivilege();
   }

   public boolean isGlobalAccessGroupApplicablePrivilege() {
      return name().startsWith("FEDERATED_");
   }

   public boolean isFederatedPrivilege() {
      return name().startsWith("FEDERATED_");
   }

   public boolean isViewPrivilege() {
      return name().endsWith("_VIEW");
   }

   public boolean isHelpdeskPrivilege() {
      return name().startsWith("HELPDESK_") || this == REMOTE_ASSISTANCE || this == MANAGE_REMOTE_PROCESS;
   }

   /** Administrator bundles and service privileges are granted through built-in roles only. */
   public boolean isSelectable() {
      return !name().contains("ADMINISTRATOR") && this != HORIZON_CLOUD_SERVICE && this != CLOUD_ADMIN;
   }
}

// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.ldap;

/**
 * The global (federation) directory containers the callers use.
 */
public class GlobalLDAPObjectStoreFactories extends LDAPObjectStoreFactories {
   public static final LDAPObjectStoreFactory APPLICATION_ICONS = global("OU=Application Icons", "APPLICATION_ICONS");
   public static final LDAPObjectStoreFactory COMMON_CONFIG = global("OU=Global,OU=Properties", "COMMON_CONFIG");
   public static final LDAPObjectStoreFactory FOREIGN_SECURITY_PRINCIPAL = global("OU=Foreign Security Principals", "FOREIGN_SECURITY_PRINCIPAL");
   public static final LDAPObjectStoreFactory GLOBAL_APPLICATION_ENTITLEMENT = global("OU=Global Application Entitlements", "GLOBAL_APPLICATION_ENTITLEMENT");
   public static final LDAPObjectStoreFactory GLOBAL_ENTITLEMENT = global("OU=Global Entitlements", "GLOBAL_ENTITLEMENT");
   public static final LDAPObjectStoreFactory GLOBAL_ENTITLEMENT_ASSIGNMENT = global("OU=Global Entitlement Assignments", "GLOBAL_ENTITLEMENT_ASSIGNMENT");
   public static final LDAPObjectStoreFactory POD = global("OU=Pods", "POD");
   public static final LDAPObjectStoreFactory POD_ENDPOINT = global("OU=Pod Endpoints", "POD_ENDPOINT");
   public static final LDAPObjectStoreFactory SITE = global("OU=Sites", "SITE");
   public static final LDAPObjectStoreFactory UNAUTHENTICATED_ACCESS_GLOBAL = global("OU=Unauthenticated Access,OU=Properties", "UNAUTHENTICATED_ACCESS_GLOBAL");
   public static final LDAPObjectStoreFactory URL_REDIRECTION_GLOBAL = global("OU=URL Redirection,OU=Properties", "URL_REDIRECTION_GLOBAL");
   public static final LDAPObjectStoreFactory USER_HOME_SITE = global("OU=User Home Sites", "USER_HOME_SITE");
   public static final LDAPObjectStoreFactory USER_POD_ASSIGNMENT = global("OU=User Pod Assignments", "USER_POD_ASSIGNMENT");
}

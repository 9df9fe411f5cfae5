// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.ldap;

/**
 * The local (pod) directory containers the callers use.
 */
public class LocalLDAPObjectStoreFactories extends LDAPObjectStoreFactories {
   public static final LDAPObjectStoreFactory ADMIN_EVENT_MONITOR = local("OU=Event Monitors,OU=Properties", "ADMIN_EVENT_MONITOR");
   public static final LDAPObjectStoreFactory APPLICATION = local("OU=Entitlements", "APPLICATION");
   public static final LDAPObjectStoreFactory APPLICATION_ICON = local("OU=Application Icons", "APPLICATION_ICON");
   public static final LDAPObjectStoreFactory APP_VOLUMES_MANAGER = local("OU=App Volumes Managers", "APP_VOLUMES_MANAGER");
   public static final LDAPObjectStoreFactory CAPACITY_PROVIDER = local("OU=Capacity Providers", "CAPACITY_PROVIDER");
   public static final LDAPObjectStoreFactory CERTIFICATE_SSO_CONNECTOR = local("OU=Certificate SSO Connectors", "CERTIFICATE_SSO_CONNECTOR");
   public static final LDAPObjectStoreFactory COMMON_CONFIG = local("OU=Global,OU=Properties", "COMMON_CONFIG");
   public static final LDAPObjectStoreFactory COMMON_GLOBAL_LMV_PROPERTIES = local("OU=LMV,OU=Global,OU=Properties", "COMMON_GLOBAL_LMV_PROPERTIES");
   public static final LDAPObjectStoreFactory DATA_DISK = local("OU=Data Disks", "DATA_DISK");
   public static final LDAPObjectStoreFactory DESKTOP_ENTITLEMENT = local("OU=Entitlements", "DESKTOP_ENTITLEMENT");
   public static final LDAPObjectStoreFactory ENTITLEMENT = local("OU=Entitlements", null);
   public static final LDAPObjectStoreFactory EVENT_DATABASE = local("OU=Database,OU=Properties", "EVENT_DATABASE");
   public static final LDAPObjectStoreFactory EVENT_LOCALIZATION_TEMPLATES = local("OU=Event Templates,OU=Properties", "EVENT_LOCALIZATION_TEMPLATES");
   public static final LDAPObjectStoreFactory FARM = local("OU=Pools", "POOL");
   public static final LDAPObjectStoreFactory FOREIGN_SECURITY_PRINCIPAL = local("OU=Foreign Security Principals", "FOREIGN_SECURITY_PRINCIPAL");
   public static final LDAPObjectStoreFactory GATEWAY_ACCESS = local("OU=Gateway Access,OU=Properties", "GATEWAY_ACCESS");
   public static final LDAPObjectStoreFactory GATEWAY_CONFIG = local("OU=Gateways,OU=Properties", "GATEWAY_CONFIG");
   public static final LDAPObjectStoreFactory GSSAPI_AUTHENTICATOR = local("OU=Authenticators,OU=Properties", "GSSAPI_AUTHENTICATOR");
   public static final LDAPObjectStoreFactory HELD_RESOURCE_CONFIG = local("OU=Held Resources,OU=Properties", "HELD_RESOURCE_CONFIG");
   public static final LDAPObjectStoreFactory HELD_USERS_OR_GROUPS_CONFIG = local("OU=Held Users,OU=Properties", "HELD_USERS_OR_GROUPS_CONFIG");
   public static final LDAPObjectStoreFactory ICE_DOMAIN_ADMINISTRATOR = local("OU=Domain Administrators,OU=Properties", "ICE_DOMAIN_ADMINISTRATOR");
   public static final LDAPObjectStoreFactory IMAGE_MANAGEMENT_ASSET = local("OU=Image Assets,OU=Image Management", "IMAGE_MANAGEMENT_ASSET");
   public static final LDAPObjectStoreFactory IMAGE_MANAGEMENT_STREAM = local("OU=Image Streams,OU=Image Management", "IMAGE_MANAGEMENT_STREAM");
   public static final LDAPObjectStoreFactory IMAGE_MANAGEMENT_TAG = local("OU=Image Tags,OU=Image Management", "IMAGE_MANAGEMENT_TAG");
   public static final LDAPObjectStoreFactory IMAGE_MANAGEMENT_VERSION = local("OU=Image Versions,OU=Image Management", "IMAGE_MANAGEMENT_VERSION");
   public static final LDAPObjectStoreFactory MACHINE = local("OU=Machines", null);
   public static final LDAPObjectStoreFactory MESSAGE_CLIENTS = local("OU=Message Clients,OU=Properties", "MESSAGE_CLIENTS");
   public static final LDAPObjectStoreFactory MVDI_POLICIES = local("OU=MVDI Policies,OU=Policies", "MVDI_POLICIES");
   public static final LDAPObjectStoreFactory MVDI_POLICY_OVERRIDE_LINKS = local("OU=MVDI Policies,OU=Policies", "MVDI_POLICY_OVERRIDE_LINKS");
   public static final LDAPObjectStoreFactory NO_TRUST_DOMAINS = local("OU=No Trust Domains,OU=Properties", "NO_TRUST_DOMAINS");
   public static final LDAPObjectStoreFactory PM = local("OU=Machines", "PM");
   public static final LDAPObjectStoreFactory POOL = local("OU=Pools", "POOL");
   public static final LDAPObjectStoreFactory RADIUS_AUTHENTICATOR = local("OU=Authenticators,OU=Properties", "RADIUS_AUTHENTICATOR");
   public static final LDAPObjectStoreFactory RCX_CLIENT = local("OU=RCX Clients,OU=Properties", "RCX_CLIENT");
   public static final LDAPObjectStoreFactory SAML_AUTHENTICATOR = local("OU=Authenticators,OU=Properties", "SAML_AUTHENTICATOR");
   public static final LDAPObjectStoreFactory SECONDARY_CREDENTIALS = local("OU=Secondary Credentials,OU=Properties", "SECONDARY_CREDENTIALS");
   public static final LDAPObjectStoreFactory SERVER_LMV_PROPERTIES = local("OU=LMV,OU=Server,OU=Properties", "SERVER_LMV_PROPERTIES");
   public static final LDAPObjectStoreFactory SERVER_PROPERTIES = local("OU=Server,OU=Properties", "SERVER_PROPERTIES");
   public static final LDAPObjectStoreFactory SERVICE_ACCOUNTS = local("OU=Service Accounts,OU=Properties", "SERVICE_ACCOUNTS");
   public static final LDAPObjectStoreFactory UNAUTHENTICATED_ACCESS = local("OU=Unauthenticated Access,OU=Properties", "UNAUTHENTICATED_ACCESS");
   public static final LDAPObjectStoreFactory URL_REDIRECTION = local("OU=URL Redirection,OU=Properties", "URL_REDIRECTION");
   public static final LDAPObjectStoreFactory VDM_POLICIES = local("OU=VDM Policies,OU=Policies", "VDM_POLICIES");
   public static final LDAPObjectStoreFactory VDM_POLICY_OVERRIDE_LINKS = local("OU=VDM Policies,OU=Policies", "VDM_POLICY_OVERRIDE_LINKS");
   public static final LDAPObjectStoreFactory VIRTUAL_CENTER = local("OU=Virtual Centers,OU=Properties", "VIRTUAL_CENTER");
   public static final LDAPObjectStoreFactory VIRTUAL_PROFILE_POLICIES = local("OU=Profile Policies,OU=Policies", "VIRTUAL_PROFILE_POLICIES");
   public static final LDAPObjectStoreFactory VIRTUAL_PROFILE_POLICY_OVERRIDE_LINKS = local("OU=Profile Policies,OU=Policies", "VIRTUAL_PROFILE_POLICY_OVERRIDE_LINKS");
   public static final LDAPObjectStoreFactory VM = local("OU=Machines", "VM");
}

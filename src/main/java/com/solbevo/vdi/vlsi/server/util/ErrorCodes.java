/*
 * Holds the server's error code identifiers as the constants of one nested enum, grouped by
 * feature area with comments; the enum declares no fields or methods of its own, so each constant
 * carries only its name() and its ordinal().
 */
package com.solbevo.vdi.vlsi.server.util;

@SuppressWarnings("checkstyle:abbreviationaswordinname")
public class ErrorCodes {
    /**
     * The number in front of each constant repeats its zero-based declaration position, which is
     * what ordinal() returns; adding a constant anywhere but after the last one shifts the ordinal
     * of every constant that follows and puts those numbers out of step, and renaming a constant
     * changes what name() and valueOf() see. A new constant goes after
     * SITE_URL_BLANK_FOR_REDIRECTION, with a comma added to that line and the next number in its
     * comment.
     */
    public enum ERROR_CODES {
        // V2 Pod Federation Errors messages
        /* 000 */ POD_FED_ACTIVE_OP_DETECTED,
        /* 001 */ POD_FED_NOT_IN_DISABLED_STATE,
        /* 002 */ POD_FED_NOT_IN_ENABLED_STATE,

        // Site error messages
        /* 003 */ SITE_NOT_FOUND,

        // GSS error messages
        /* 004 */ CANNOT_CONFIGURE_GE_AND_GAE,
        /* 005 */ UNEXPECTED_GE_TYPE,

        // GlobalEntitlement error messages
        /* 006 */ GE_NOT_FOUND,
        /* 007 */ UNENTITLED_USER,
        /* 008 */ USER_HOME_SITE_ALREADY_EXISTS,

        /* 009 */ INVALID_VALUE_OF_DCACHESIZE_FOR_CBRC_1,
        /* 010 */ INVALID_VALUE_OF_DCACHESIZE_FOR_CBRC_2,

        // Backup GlobalEntitlement error mesasages
        /* 011 */ INCOMPATIBLE_BACKUP_GE,
        /* 012 */ INCOMPATIBLE_BACKUP_GAE,
        /* 013 */ BACKUP_GE_NOT_UPDATABLE,
        /* 014 */ BACKUP_GAE_NOT_UPDATABLE,
        /* 015 */ BACKUP_GE_CANNOT_BE_ENTITLED,
        /* 016 */ BACKUP_GAE_CANNOT_BE_ENTITLED,
        /* 017 */ UHS_CANNOT_BE_CREATED_FOR_BACKUP_GE,
        /* 018 */ UHS_CANNOT_BE_CREATED_FOR_BACKUP_GAE,

        // FSP error messages
        /* 019 */ FSP_NOT_FOUND,

        // Tag error messages
        /* 020 */ TAGS_IN_USE,

        // AccessGroup error messages
        /* 021 */ DEFAULT_UNAUTH_USER_NULL,

        // Database error messages
        /* 022 */ DATABASE_CONNECTION_FAILED,

        // VdiEvent Database error messages
        /* 023 */ EVENT_DB_NOT_CONFIGURED,
        /* 024 */ EVENT_DB_CANNOT_BE_CONTACTED,
        /* 025 */ SQL_EXCEPTION,
        /* 026 */ SQL_TIMEOUT_EXCEPTION,
        /* 027 */ INVALID_DATABASE_CERTIFICATE,

        // Cluster Mode Error Messages
        /* 028 */ CLIENT_IN_PERPETUAL_MODE,

        // Saml Error Messages
        /* 029 */ REQUIRED_FIELDS_MISSING,
        /* 030 */ SIGNATURE_VERIFICATION_FAILED,
        /* 031 */ KEY_UNWRAP_FAILED,
        /* 032 */ TARGET_MISMATCH,

        // License Error Messages
        /* 033 */ LICENSE_EXPIRED,
        /* 034 */ LICENSE_INVALID,
        /* 035 */ LICENSE_MISSING,
        /* 036 */ LICENSE_LOAD_ERROR,
        /* 037 */ LICENSE_UNKNOWN,
        /* 038 */ LICENSE_CONSENT_ERROR,

        // Connection error messages
        /* 039 */ CONNECTION_FAILED,
        /* 040 */ UNKNOWN_HOST,

        /*SAML error messages */
        /* 041 */ SAML_INITIALIZATION_FAILURE,
        /* 042 */ METADATA_URL_ALREADY_IN_USE,
        /* 043 */ LABEL_ALREADY_IN_USE,
        /* 044 */ SERVER_IDENTITY_VERIFICATION_ERROR,
        /* 045 */ INVALID_STATIC_METADATA,
        /* 046 */ INVALID_HOST,

        /*Virtual Centre error messages */
        /* 047 */ ERROR_VC_AUTH_BAD_USER_PASSWORD,
        /* 048 */ ERROR_VC_AUTH_NETWORK_CONNECTION,
        /* 049 */ ERROR_VC_DUPLICATE_UNIQUE_ID,
        /* 050 */ ERROR_VC_AUTH_WRONG_PRODUCT_TYPE,
        /* 051 */ ERROR_VC_AUTH_UNKNOWN,
        /* 052 */ ERROR_VC_CBRC_NOT_SUPPORTED,
        /* 053 */ ERROR_VC_RECLAMATION_NOT_SUPPORTED,
        /* 054 */ ERROR_VC_DESKTOP_FOLDER_CREATE_FIND,
        /* 055 */ ERROR_VC_NOT_REACHABLE,
        /* 056 */ ERROR_VC_INVALID_URL_OR_IP_ADDRESS,

        // Desktop error messages
        /* 057 */ DHCP_NOT_CONFIGURED,
        /* 058 */ UNSUPPORTED_OPERATING_SYSTEM,
        /* 059 */ NO_MACHINES_IN_DESKTOP,
        /* 060 */ DESKTOP_NOT_FOUND,
        /* 061 */ INVALID_NETWORK_TYPE,
        /* 062 */ NOT_CONFIGURED_ON_ALL_HOSTS,
        /* 063 */ MULTI_USER_MACHINE_EXISTS,
        /* 064 */ DESKTOP_HAVING_HELD_MACHINES,
        /* 065 */ MACHINES_IN_DIFFERENT_POOL,
        /* 066 */ CUSTOMIZATION_TYPE_CANT_CHANGE,
        /* 067 */ SYSPREP_CUSTOMIZATION_CANT_CHANGE,
        /* 068 */ SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED_ON_VSAN,
        /* 069 */ PERSISTENT_DISK_NOT_SUPPORTED_WITH_FLOATING_DESKTOP,
        /* 070 */ PERSISTENT_DISK_FEATURE_DISABLED,
        /* 071 */ SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED,
        /* 072 */ MULTI_USER_ASSIGNEMENTS_NOT_SUPPORTED,

        /* 073 */ CM_POOL_DISABLE_NOT_ALLOWED,
        /* 074 */ CM_POOL_CS_RESTRICTIONS_NOT_ALLOWED,
        /* 075 */ CM_POOL_NON_AUTO_ASSIGN_NOT_ALLOWED,
        /* 076 */ CM_POOL_DESKTOP_SESSION_TYPE_NOT_ALLOWED,
        /* 077 */ CM_POOL_CM_POD_REQUIRED,
        /* 078 */ CM_POOL_SPECIFIED_NAME_USER_ASSIGN_NOT_ALLOWED,
        /* 079 */ CM_POOL_GE_NOT_ALLOWED,
        /* 080 */ CM_POOL_LE_NOT_ALLOWED,
        /* 081 */ CM_POOL_MACHINE_ASSIGNED_NOT_ALLOWED,
        /* 082 */ CA_POOL_CM_POOL_REQUIRED,
        /* 083 */ CA_POOL_CLOUD_SESSION_REQUIRED,
        /* 084 */ CM_POOL_WITH_LE_NON_CA_POOL_NOT_ALLOWED,
        /* 085 */ CM_POOL_MACHINE_USER_ASSIGNMENT_NOT_ALLOWED,
        /* 086 */ CM_POOL_DESKTOP_TYPE_NOT_SUPPORTED,
        /* 087 */ CB_POOL_CM_POD_REQUIRED,


        //Active Directory error messages
        /* 088 */ UNABLE_TO_ACCESS_DOMAIN,
        /* 089 */ CONTAINER_OR_OU_NOT_FOUND,
        /* 090 */ CONTAINER_OR_OU_NOT_VALID,
        /* 091 */ AD_USER_OR_GROUP_NOT_FOUND,

        // View composer errors
        /* 092 */ VIEW_COMPOSER_CONNECT_FAILURE,
        /* 093 */ VIEW_COMPOSER_UNKOWN_HOST,
        /* 094 */ VIEW_COMPOSER_DOESNOT_EXIST,
        /* 095 */ VIEW_COMPOSER_NOT_ENABLED,

        // Entitlement error messages
        /* 096 */ USER_ALREADY_EXISTS,
        /* 097 */ DOMAIN_NOT_FOUND,
        /* 098 */ INVALID_CREDENTIALS,

        /* 099 */ INSTANT_CLONE_DOMAIN_ADMINISTRATOR_NOT_FOUND,
        /* 100 */ INSTANT_CLONE_DOMAIN_ADMINISTRATOR_IN_USE,

        // Site error messages
        /* 101 */ ERROR_FETCHING_SITES_FROM_AD,

        // Global Entitlement error messages
        /* 102 */ NAME_IN_USE,

        // Machine error messages
        /* 103 */ MACHINE_NOT_CONFIGURED,
        /* 104 */ MACHINE_NOT_AVAILABLE,
        /* 105 */ MACHINE_ON_HOLD,
        /* 106 */ MACHINE_PENDING_AGENT_UPGRADE,
        /* 107 */ MULTI_USER_ASSIGNMENT_HELD_USER,

        // IMS session errors
        /* 108 */ MULTI_SESSION_MODE_NOT_SUPPORTED,
        /* 109 */ APP_LAUNCH_LIMIT_NOT_SUPPORTED,
        /* 110 */ IM_STREAM_VERSION_MISMATCH,
        /* 111 */ SESSION_NOT_FOUND,
        /* 112 */ SESSION_ALREADY_DISCONNECTED,

        /* 113 */ INVALID_WORKSPACE_ONE_HOSTNAME,
        // Agent Log
        /* 114 */ AGENT_LOG_COLLECTION_DISABLED,
        // APPA RDS related messages
        /* 115 */ CERTIFICATE_VALIDATION_FAILED,
        /* 116 */ NO_RDSSERVERS_IN_FARM,
        /* 117 */ SERVER_NOT_AVAILABLE,
        /* 118 */ APPLICATION_DISCOVERY_FAILED,

        // Multi User Farm Errors
        /* 119 */ ERROR_UPDATE_SESSION_TYPE,
        /* 120 */ ERROR_UPDATE_SESSION_TIMEOUT_POLICY,
        /* 121 */ ERROR_UPDATE_SESSION_TYPE_GDE_EXISTS,

        /* 122 */ ERROR_DESKTOP_ENTITLEMENT,

        /* 123 */ UNAUTHENTICATED_ACCESS_USER_VDI_APP_ENTITLEMENT,
        /* 124 */ ERROR_GDE_APP_SST, // SST == Session Sharing Type

        /* 125 */ UNAUTHENTICATED_ACCESS_USER_EXISTS,

        /* 126 */ UNAUTHENTICATED_ACCESS_USER_ALIAS_EXISTS,

        /* 127 */ AD_USER_MUST_HAVE_UPN,

        // True SSO Code
        /* 128 */ TRUESSO_NOT_CONFIGURED,

        // Domain ADMIN RBAC Errors
        /* 129 */ USER_OF_OTHER_POD_CANNOT_BE_DELETED,
        /* 130 */ USER_OF_OTHER_POD_CANNOT_BE_UPDATED,
        /* 131 */ DEFAULT_BROKER_USER_CANNOT_BE_DELETED,
        /* 132 */ DEFAULT_BROKER_USER_CANNOT_BE_UPDATED,
        /* 133 */ REMOTE_HYBRID_USER_CANNOT_BE_DEFAULT_USER,

        // CHS api error codes
        /* 134 */ CLIENT_VERSION_EMPTY,
        /* 135 */ CLIENT_VERSION_NONNUMERIC,
        /* 136 */ CLIENT_VERSION_INVALID,
        /* 137 */ CLIENT_RESTRICTION_CATEGORY_CONFLICT,
        /* 138 */ CLIENT_RESTRICTION_NOT_ALLOWED,
        /* 139 */ CLIENT_WARN_BLOCK_VERSION_CONFLICT,

        /* 140 */ USER_ALREADY_ASSIGNED,
        /* 141 */ USER_IS_A_GROUP,
        /* 142 */ USER_NOT_ASSIGNED,
        /* 143 */ DUPLICATE_MACHINE_ALIAS,
        /* 144 */ INVALID_FILE_CONTENT_TYPE,

        // Access Group Error Messages
        /* 145 */ ACCESS_GROUP_IN_USE,

        /* 146 */ GLOBAL_ACCESS_GROUP_DOESNOT_EXISTS,
        /* 147 */ AG_AND_GAG_UNSUPPORTED_TOGETHER,

        // Global Access Group Error Messages
        /* 148 */ GLOBAL_ACCESS_GROUP_IN_USE,
        // RBAC Error Messages
        /* 149 */ USER_NOT_HAVING_PERMISSION_IN_AG_AND_GAG,
        /* 150 */ USER_NOT_HAVING_PERMISSION_IN_GAG,

        // gssapi authentication api error codes
        /* 151 */ GSSAPI_AUTH_NOT_FOUND,
        /* 152 */ GSSAPI_AUTH_NOT_CREATED,
        /* 153 */ GSSAPI_AUTH_NOT_UPDATED,

        // pod federation untrusted domain saml error messages
        /* 154 */ UNTRUSTED_DOMAIN_NOT_FOUND,
        /* 155 */ UNTRUSTED_DOMAIN_ALREADY_EXISTS,
        /* 156 */ UNTRUSTED_DOMAIN_IC_ADMIN_EXISTS,
        /* 157 */ UNTRUSTED_DOMAIN_ENTITLEMENT_EXISTS,
        /* 158 */ UNTRUSTED_DOMAIN_REMOTE_USERS_EXISTS,
        /* 159 */ UNTRUSTED_DOMAIN_USERS_ASSIGNED,
        /* 160 */ UNTRUSTED_DOMAIN_USERS_POLICY_EXISTS,
        /* 161 */ UNTRUSTED_DOMAIN_USER_HOMESITE_EXISTS,
        /* 162 */ UNTRUSTED_DOMAIN_INVALID_INPUT,
        /* 163 */ DC_PREFERRED_SITE_MUTUALLY_EXCLUSIVE,
        /* 164 */ AUTODISCOVERY_DC_PREFERREDSITE_MUTUALLY_EXCLUSIVE,
        /* 165 */ UNTRUSTED_DOMAIN_DISCOVERY_OPTION_REQUIRED,
        /* 166 */ BROKER_DOMAIN_NOT_SUPPORTED,
        /* 167 */ DUPLICATE_NETBIOS_NOT_SUPPORTED,
        /* 168 */ UNTRUSTED_DOMAIN_UNAUTH_USER_EXISTS,
        /* 169 */ AUXILIARY_ACCOUNT_ALREADY_EXISTS,
        /* 170 */ AUXILIARY_ACCOUNT_NOT_FOUND,
        /* 171 */ RCX_CLIENT_ALREADY_EXISTS,
        /* 172 */ ROLE_NOT_APPLICABLE_FOR_GAG,
        /* 173 */ ASKS_DECRYPTION_FAILED,
        /* 174 */ ASKS_INVALID_KEY,
        /* 175 */ GATEWAY_CERTIFICATE_ALREADY_EXISTS,
        /* 176 */ GATEWAY_CERTIFICATE_NAME_ALREADY_EXISTS,
        /* 177 */ GATEWAY_CERTIFICATE_INVALID,
        /* 178 */ GATEWAY_CERTIFICATE_EXPIRED,
        /* 179 */ UNABLE_TO_VALIDATE_GATEWAY_CERTIFICATE,
        /* 180 */ GATEWAY_CERTIFICATE_NOT_EXISTS,

        /* 181 */ ERROR_DISCONNECT_WARNING_TIME,

        // cert auth mapping errors
        /* 182 */ CERT_AUTH_MAPPING_FORMAT_ERROR,
        /* 183 */ CERT_AUTH_MAPPING_NAME_INCORRECT,
        /* 184 */ CERT_AUTH_MAPPING_NAME_NULL,
        /* 185 */ CRL_DISTRIBUTION_POINTS_INCORRECT,
        /* 186 */ CRL_DISTRIBUTION_POINTS_FILE_INCORRECT,
        /* 187 */ CRL_DISTRIBUTION_POINTS_SCHEME_INCORRECT,
        /* 188 */ CRL_FOLDER_PATH_INCORRECT,

        /* 189 */ INVALID_PROTOCOL_SCHEME,
        /* 190 */ INVALID_URL,
        /* 191 */ SITE_URL_BLANK_FOR_REDIRECTION

    }
}

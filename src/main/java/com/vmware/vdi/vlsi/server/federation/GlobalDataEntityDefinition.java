/*
 * Declares how federation data kept in LDAP maps to API-facing fields for user home sites, user
 * pod assignments, sites, pod endpoints, pods, global entitlements, global application
 * entitlements and global entitlement assignments. The raw LDAP attributes are declared once at
 * the top and reused. Each nested holder wraps them in AttrDefn objects named after a cname path,
 * often through a transform that derives one value from another. References to other objects
 * follow a chain: a DN attribute read from LDAP, an ObjectIdTransform that resolves it against an
 * object-store factory, then an Id transform that produces the typed id. Each holder ends by
 * building a DALEntityDefinition from its store factory and attribute list, and because everything
 * is static, Java's textual initialisation order decides what already exists when each definition
 * is built.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.cname.vdi.federation.GlobalApplicationEntitlementCName;
import com.vmware.vdi.vlsi.cname.vdi.federation.GlobalEntitlementCName;
import com.vmware.vdi.vlsi.cname.vdi.federation.PodAssignmentCName;
import com.vmware.vdi.vlsi.cname.vdi.federation.PodCName;
import com.vmware.vdi.vlsi.cname.vdi.federation.PodEndpointCName;
import com.vmware.vdi.vlsi.cname.vdi.federation.SiteCName;
import com.vmware.vdi.vlsi.cname.vdi.federation.UserHomeSiteCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;
import com.vmware.vdi.vlsi.server.vdi.federation.GlobalApplicationEntitlementUtil;
import com.vmware.vdi.vlsi.server.vdi.federation.GlobalEntitlementUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Holds only static definitions: the top-level constants are shared LDAP attribute mappings, and
 * the nested classes combine them into one entity definition each, or two for pods and for global
 * application entitlements.
 */
public class GlobalDataEntityDefinition {
   
    /**
     * Parameterised as <Boolean, Integer>, so the field is exposed as a Boolean while the stored
     * attribute it wraps is an Integer.
     */
    private static class HTMLAccessEnabledTransform
    extends AbstractSingleAttrTransform<Boolean, Integer> {
        /**
         * storedAttr is the Integer attribute this transform sits on; both uses in this class pass
         * HTML_ACCESS_ENABLED_STORED, whose default is 1.
         */
        public HTMLAccessEnabledTransform(AttrDefn<Integer> storedAttr) {
            super(storedAttr);
            
        }

        /*
         * HTML access is always reported as enabled, whatever is stored.
         */
        protected Boolean get(Integer storedValue) {
            return Boolean.TRUE; 
        }

        // always stores 1 (enabled)
        protected Integer update(Boolean newValue, Integer storedValue) {
            // Both arguments are ignored, so setting the field to FALSE still writes 1; together
            // with get, the exposed value never depends on what LDAP holds.
            return new Integer(1);
        }
    }

    /**
     * The character class allows ASCII letters, digits, underscore and hyphen, one or more of
     * them; for example "pool_A-1" is made only of these characters, while "pool A" contains a
     * space, which the class does not include.
     */
    public static final String CS_RESTRICTION_TAGS_REGEXP = "[A-Za-z0-9_\\-]+";

    /**
     * Shared by sites, pods, global entitlements and global application entitlements, each of
     * which maps its own displayName cname onto this same pae-DisplayName attribute with a null
     * default.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_DISPLAYNAME = new LDAPAttrDefn<String>(
            "pae-DisplayName", LDAPAttrTransform.STRING, null);
    /**
     * The alternate name is mapped only by the GE and GAE holders, both under their aliasName
     * cname field.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_ALIASNAME = new LDAPAttrDefn<String>(
            "pae-AlternateName", LDAPAttrTransform.STRING, null);
    /**
     * Unprefixed, unlike most attributes here; reused for the site, pod, GE and GAE description
     * fields.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_DESCRIPTION = new LDAPAttrDefn<String>(
            "description", LDAPAttrTransform.STRING, null);
    /**
     * Has no default (null), unlike pae-Disabled, which defaults to FALSE; only the GE holder maps
     * it, to its dedicated field.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_DEDICATED = new LDAPAttrDefn<Boolean>(
            "pae-EntitlementType", LDAPAttrTransform.BOOLEAN, null); // TRUE=DEDICATED
                                                    // FALSE=FLOATING
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_DISABLED = new LDAPAttrDefn<Boolean>(
            "pae-Disabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
    /**
     * Read as a plain string with default "ANY"; GE and GAE both expose it under their scope field
     * rather than a visibility-named one.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_VISIBILITYPOLICY = new LDAPAttrDefn<String>(
            "pae-VisibilityPolicy", LDAPAttrTransform.STRING, "ANY");
    /**
     * Built from an internal name, the LDAP attribute, the INT transform and a default of 0, so it
     * is the stored integer side of the session distribution policy. It is not listed in any
     * definition itself; SESSION_DISTRIBUTION_POLICY reaches it through the map transform below.
     */
    public static final AttrDefn<Integer> ATTR_LDAP_LOAD_BALANCING_POLICY = new AttrDefn<Integer>(
            "$sessionDistributionPolicy", "pae-LoadBalancingPolicy", LDAPAttrTransform.INT, 0);
    /**
     * Pairs policy names with the stored integers; the static block right after fills the table
     * before SESSION_DISTRIBUTION_POLICY is declared and built from it.
     */
    private static final MapTransform<String, Integer> SESSION_DISTRIBUTION_POLICY_TRANSFORM = new MapTransform<String, Integer>(
            ATTR_LDAP_LOAD_BALANCING_POLICY);
    static {
        // Example: a stored 2 corresponds to "LOAD", writing "SESSION" corresponds to 1, and the
        // stored default 0 lines up with "NONE"; a stored value outside 0 to 2 has no entry in
        // this table.
        SESSION_DISTRIBUTION_POLICY_TRANSFORM.add("NONE", 0);
        SESSION_DISTRIBUTION_POLICY_TRANSFORM.add("SESSION", 1);
        SESSION_DISTRIBUTION_POLICY_TRANSFORM.add("LOAD", 2);
    }

    /**
     * Used here only to name SESSION_DISTRIBUTION_POLICY; GlobalEntitlementEntityDefinition
     * creates its own instance of the same view cname type.
     */
    private static final GlobalEntitlementCName.GlobalEntitlementSummaryViewCName GE_SUMMARY_VIEW_CNAME = new GlobalEntitlementCName.GlobalEntitlementSummaryViewCName();
    /**
     * Added to both the GE and GAE definitions, so global application entitlements also expose
     * this field under the name taken from the global entitlement summary view.
     */
    public static final AttrDefn<String> SESSION_DISTRIBUTION_POLICY = new AttrDefn<String>(
            GE_SUMMARY_VIEW_CNAME.base.sessionDistributionPolicy.cname(),
            SESSION_DISTRIBUTION_POLICY_TRANSFORM);

    
    /**
     * Default "ANY", like the visibility policy; GE and GAE each map it under the internal name
     * "$placementpolicy" rather than a cname path.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_PLACEMENTPOLICY = 
        new LDAPAttrDefn<String>("pae-PlacementPolicy", LDAPAttrTransform.STRING, "ANY");
    

    /**
     * FromHome, RequireHomeSite and MultipleSessionAutoClean have null defaults, unlike most
     * Boolean attributes here, which default to FALSE; GE and GAE map all three to cname fields of
     * matching names.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_FROMHOME =
            new LDAPAttrDefn<Boolean>("pae-FromHome", LDAPAttrTransform.BOOLEAN, null);

    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_REQUIREHOMESITE = 
            new LDAPAttrDefn<Boolean>("pae-RequireHomeSite", LDAPAttrTransform.BOOLEAN, null);

    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_MULTIPLESESSIONAUTOCLEAN = 
            new LDAPAttrDefn<Boolean>("pae-MultipleSessionAutoClean", LDAPAttrTransform.BOOLEAN, null);

    /**
     * Built once at class load from the GE default protocol list and used only as the default of
     * ATTR_LDAP_PROTOCOL_LEVEL; the next line builds the GAE counterpart from the GAE defaults.
     */
    private static final Set<String> DEFAULT_PROTOCOL_LEVELS = Util.asSet(GlobalEntitlementUtil.GlobalEntitlementBaseUtil.DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS);
    private static final Set<String> DEFAULT_GAE_PROTOCOL_LEVELS = Util.asSet(GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementBaseUtil.DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS);

    /**
     * ATTR_LDAP_PROTOCOL_LEVEL and ATTR_LDAP_GAE_PROTOCOL_LEVEL share the name
     * $serverProtocolLevel and the attribute pae-ServerProtocolLevel and differ only in the
     * default set passed in; the entity holders take each one's LDAP part through getLDAPAttrDefn
     * rather than the wrapper itself.
     */
    private static final AttrDefn<Set<String>> ATTR_LDAP_PROTOCOL_LEVEL =
            new AttrDefn<Set<String>>("$serverProtocolLevel",
                    "pae-ServerProtocolLevel", LDAPAttrTransform.SET, DEFAULT_PROTOCOL_LEVELS);
    /**
     * Used only by AD_GAE_SUPPORTED_PROTOCOLS.
     */
    private static final AttrDefn<Set<String>> ATTR_LDAP_GAE_PROTOCOL_LEVEL =
            new AttrDefn<Set<String>>("$serverProtocolLevel",
                    "pae-ServerProtocolLevel", LDAPAttrTransform.SET, DEFAULT_GAE_PROTOCOL_LEVELS);
    
    /**
     * Pre-launch and the app launch limit default to FALSE and are mapped only by the GAE holder.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_PRE_LAUNCH_ENABLED = 
        new LDAPAttrDefn<Boolean>("pae-PreLaunchEnabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_APP_LAUNCH_LIMIT_ENABLED = 
        new LDAPAttrDefn<Boolean>("pae-AppLaunchLimitEnabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

    /**
     * Shared by pods and global entitlements, each under its own cloudManaged field; the GAE
     * definition does not map it.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_CLOUD_MANAGED = 
        new LDAPAttrDefn<Boolean>("pae-CloudManaged", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

    /**
     * The backup entitlement reference is stored as a DN and feeds two resolutions:
     * ATTR_LDAP_BACKUP_GE_CN against the GE store, and the inline $backupGaeCN inside
     * AD_GAE_BACKUP_GE_ID against the GAE store.
     */
    public static final AttrDefn<String> ATTR_LDAP_BACKUP_GE_DN = 
        new AttrDefn<String>("$backupGeDN","pae-BackupGlobalEntitlementDN",
                LDAPAttrTransform.DN, null);
    /**
     * Second link of the backup chain: ObjectIdTransform resolves the DN against the
     * GLOBAL_ENTITLEMENT store factory, and AD_GE_BACKUP_GE_ID turns the result into a
     * GlobalEntitlementId.
     */
    public static final AttrDefn<String> ATTR_LDAP_BACKUP_GE_CN = 
        new AttrDefn<String>("$backupGeCN",
                new ObjectIdTransform(ATTR_LDAP_BACKUP_GE_DN, 
                        GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT));

    
    /**
     * Shares the name $enableHTMLAccess and the attribute pae-HTMLAccessEnabled with
     * HTML_ACCESS_ENABLED_STORED, but reads it as a Boolean with default TRUE instead of an
     * Integer with default 1. The GE list and the GAE definition both include it next to their
     * HTMLAccessEnabledTransform-based field, which also uses the name $enableHTMLAccess.
     */
    public static final AttrDefn<Boolean> ATTR_LDAP_HTML_ACCESS_ENABLED_STORED =
            new AttrDefn<Boolean>("$enableHTMLAccess",
                    "pae-HTMLAccessEnabled", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);
    
    // dn of the associated Global Access Group entity
    public static final LDAPAttrDefn<String> ATTR_LDAP_ADMIN_FOLDER_DN =
            new LDAPAttrDefn<String>("pae-AdminFolderDN", LDAPAttrTransform.DN, null);
    
    // access control differentiator
    public static final AttrDefn<String> A_FOLDER_DN 
        = new AttrDefn<String>("$folderDN", ATTR_LDAP_ADMIN_FOLDER_DN);

    /**
     * The Integer view that HTMLAccessEnabledTransform wraps in both the GE and GAE holders; its
     * default of 1 equals the value that transform's update always writes.
     */
    public static final AttrDefn<Integer> HTML_ACCESS_ENABLED_STORED =
            new AttrDefn<Integer>("$enableHTMLAccess",
                    "pae-HTMLAccessEnabled", LDAPAttrTransform.INT, 1);


    /**
     * Defaults to "PCOIP" when absent; GE and GAE expose it as defaultDisplayProtocol.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_DEFAULT_PROTOCOL = 
        new LDAPAttrDefn<String>("pae-ServerProtocolDefault", LDAPAttrTransform.STRING, "PCOIP");
    /**
     * Defaults to TRUE, unlike the reset and multi-session flags that follow, which default to
     * FALSE; GE and GAE expose it as allowUsersToChooseProtocol.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_PROTOCOL_ORIDE_ALLOWED = 
        new LDAPAttrDefn<Boolean>("pae-ServerProtocolAllowOverride", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);
    /**
     * The reset and multi-session flags are mapped only by the GE holder.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_RESET_ALLOWED = 
        new LDAPAttrDefn<Boolean>("pae-UserResetAllowed", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
    public static final LDAPAttrDefn<Boolean> ATTR_LDAP_ALLOW_MULTI_SESSIONS = 
        new LDAPAttrDefn<Boolean>("pae-MultiSessionAllowed", LDAPAttrTransform.BOOLEAN, Boolean.FALSE); 
    /**
     * Defaults to the empty string rather than null; the site URL and the pod endpoint server
     * address both read this same pae-URL attribute, each from its own entry.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_URL = 
        new LDAPAttrDefn<String>("pae-URL", LDAPAttrTransform.STRING, "");
    /**
     * The entry's cn read as a string; only the pod endpoint name maps it.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_CN = 
        new LDAPAttrDefn<String>("cn", LDAPAttrTransform.STRING, null);
    /**
     * Read through DN_CHANGE_TRACKING_SET into a ChangeTrackingSet of DNs; pods expose it only
     * under the internal name $activeGEs.
     */
    public static final LDAPAttrDefn<ChangeTrackingSet<String>> ATTR_LDAP_ACTIVE_GE_DN = 
        new LDAPAttrDefn<ChangeTrackingSet<String>>("pae-ActiveGlobalEntitlementDN",
            LDAPAttrTransform.DN_CHANGE_TRACKING_SET, null);


    /**
     * The application path, publisher and version default to null and are mapped only by the GAE
     * holder, under its executionData cname group.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_APPLICATION_EXE_PATH = 
        new LDAPAttrDefn<String>("pae-ApplicationExecutablePath", LDAPAttrTransform.STRING, null);
    public static final LDAPAttrDefn<String> ATTR_LDAP_APPLICATION_PUBLISHER = 
        new LDAPAttrDefn<String>("pae-Publisher", LDAPAttrTransform.STRING, null);
    public static final LDAPAttrDefn<String> ATTR_LDAP_APPLICATION_VERSION = 
        new LDAPAttrDefn<String>("pae-Version", LDAPAttrTransform.STRING, null);
    /**
     * Wraps the pae-RegisteredExtensions set under the internal name $fileTypesStored; it is
     * listed only in the GAE definition and has no cname field.
     */
    public static final AttrDefn<Set<String>> BASE_FILE_TYPES_STORED =  
        new AttrDefn<Set<String>>("$fileTypesStored", 
                new LDAPAttrDefn<Set<String>>("pae-RegisteredExtensions", LDAPAttrTransform.SET, null));
    /**
     * The entitlement DN, the local entitlement string and the member attribute (read through the
     * SID transform) are the three values GlobalAssignmentEntityDefinition maps, each without
     * further transforms.
     */
    public static final LDAPAttrDefn<String> ATTR_LDAP_GEDN = 
        new LDAPAttrDefn<String>( "pae-GlobalEntitlementDN", LDAPAttrTransform.DN, null);
    public static final LDAPAttrDefn<String> ATTR_LDAP_LE = 
        new LDAPAttrDefn<String>( "pae-LocalEntitlement", LDAPAttrTransform.STRING, null);
    public static final LDAPAttrDefn<String> ATTR_LDAP_MEMBER = 
        new LDAPAttrDefn<String>( "member", LDAPAttrTransform.SID, null);

    /**
     * Connection server restriction tags are stored as a list; GE and GAE both expose them as
     * connectionServerRestrictions.
     */
    public static final LDAPAttrDefn<List<String>> ATTR_CS_RESTRICTION_TAGS = 
        new LDAPAttrDefn<List<String>>("pae-EntitlementsTagString", LDAPAttrTransform.LIST, null); 
    /**
     * Category folder, client restrictions and shortcut locations are mapped by both GE and GAE;
     * collaboration and the two display flags are mapped only by GE.
     */
    public static final LDAPAttrDefn<String> ATTR_CATEGORY_FOLDER_NAME = 
        new LDAPAttrDefn<String>("pae-CategoryFolder", LDAPAttrTransform.STRING, null);
    
    public static final LDAPAttrDefn<Boolean> ATTR_CLIENT_RESTRICTIONS = 
        new LDAPAttrDefn<Boolean>("pae-ClientRestrictions", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
    public static final LDAPAttrDefn<Boolean> ATTR_COLLABORATION_ENABLED = 
        new LDAPAttrDefn<Boolean>("pae-SessionCollaborationEnabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);


    public static final LDAPAttrDefn<Boolean> ATTR_DISPLAY_ASSIGNED_MACHINE_NAME = 
        new LDAPAttrDefn<Boolean>("pae-DisplayAssignedMachineName", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
    public static final LDAPAttrDefn<Boolean> ATTR_DISPLAY_MACHINE_ALIAS = 
        new LDAPAttrDefn<Boolean>("pae-DisplayMachineAlias", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
    public static final LDAPAttrDefn<List<String>> ATTR_SHORTCUT_LOCATIONS = 
        new LDAPAttrDefn<List<String>>("pae-ShortcutLocation", LDAPAttrTransform.LIST, null);
    /**
     * Mapped by both entitlement types: GE under the internal name $allowUsersToChooseMachine, GAE
     * under its allowUsersToChooseMachine cname.
     */
    public static final LDAPAttrDefn<Boolean> ATTR_MACHINE_SELECTION_ALLOWED = 
        new LDAPAttrDefn<Boolean>("pae-MachineSelectionAllowed", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

    
    private GlobalDataEntityDefinition() {
        // utility class. cannot be instantiated
    }

    /**
     * Has no superclass; the site and entitlement references follow the DN-to-id chain, and the
     * user SID goes through UserOrGroupIdTransform to a UserOrGroupId.
     */
    public final static class UserHomeSiteEntityDefinition {

        // cname
        private static final UserHomeSiteCName.UserHomeSiteInfoCName INFO = new UserHomeSiteCName.UserHomeSiteInfoCName();

        // user-sid from LDAP
        public static final AttrDefn<String> AD_UHS_USER_SID = 
                new AttrDefn<String>("$sid", "pae-SIDString", LDAPAttrTransform.STRING, null);

        // cname for userId
        public final static AttrDefn<UserOrGroupId> AD_UHS_USER_ID =
                new AttrDefn<UserOrGroupId>(INFO.base.userOrGroup.cname(),
                        new UserOrGroupIdX.UserOrGroupIdTransform(AD_UHS_USER_SID));

        /**
         * Named by a literal string rather than a cname taken from INFO; defaults to FALSE.
         */
        public static final AttrDefn<Boolean>    AD_UHS_USE_HOMESITE_FOR_REDIRECTION =  
                new AttrDefn<Boolean>("base.useHomesiteForRedirection", "pae-UseHomesiteForRedirection", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

        // site-dn from LDAP
        public static final AttrDefn<String>    AD_UHS_SITE_DN = 
                new AttrDefn<String>("$siteDN", "pae-SiteDN", LDAPAttrTransform.DN, null);

        // cname for site-id
        public final static AttrDefn<String> AD_UHS_SITE_CN =
                new AttrDefn<String>("$siteCN",
                        new ObjectIdTransform(AD_UHS_SITE_DN,
                                GlobalLDAPObjectStoreFactories.SITE));

        /**
         * Last link of the site chain: pae-SiteDN is read as a DN, resolved to an object id in the
         * SITE store as $siteCN, then wrapped as a SiteId under the site cname.
         */
        public final static AttrDefn<SiteId> AD_UHS_SITE_ID =
                new AttrDefn<SiteId>(INFO.base.site.cname(), 
                        new SiteIdX.SiteIdTransform(AD_UHS_SITE_CN));

        // ge-dn from LDAP
        public static final AttrDefn<String>    AD_UHS_GE_DN = 
                new AttrDefn<String>("$geDN", "pae-GlobalEntitlementDN", LDAPAttrTransform.DN, null);
        /**
         * The same pae-GlobalEntitlementDN value is resolved twice: here against the
         * GLOBAL_ENTITLEMENT store and in AD_UHS_GAE_CN against the GLOBAL_APPLICATION_ENTITLEMENT
         * store, so the definition carries both a GE id and a GAE id derived from one stored DN.
         */
        public static final AttrDefn<String> AD_UHS_GE_CN =
                new AttrDefn<String>("$geCN",
                        new ObjectIdTransform(AD_UHS_GE_DN,
                                GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT));
        public static final AttrDefn<String> AD_UHS_GAE_CN =
                new AttrDefn<String>("$gaeCN",
                        new ObjectIdTransform(AD_UHS_GE_DN,
                                GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT));

        // cname for ge-id
        public final static AttrDefn<GlobalEntitlementId> AD_UHS_GE_ID =
                new AttrDefn<GlobalEntitlementId>(INFO.base.globalEntitlement.cname(), 
                        new GlobalEntitlementIdX.GlobalEntitlementIdTransform(AD_UHS_GE_CN));

        /**
         * Fed by AD_UHS_GAE_CN, not AD_UHS_GE_CN; both ids are listed in
         * USER_HOME_SITE_ENTITY_DEF.
         */
        public final static AttrDefn<GlobalApplicationEntitlementId> AD_UHS_GAE_ID =
                new AttrDefn<GlobalApplicationEntitlementId>(INFO.base.globalApplicationEntitlement.cname(), 
                        new GlobalApplicationEntitlementIdX.GlobalApplicationEntitlementIdTransform(AD_UHS_GAE_CN));

        private static final AttrDefn<String> OBJECT_GUID = 
                new AttrDefn<String>(INFO.refId.cname(), 
                        new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

        /**
         * Lists the ids and the redirection flag but not the intermediate $sid, $siteDN, $siteCN,
         * $geDN, $geCN or $gaeCN attributes, which enter only through the transforms that wrap
         * them.
         */
        public final static DALEntityDefinition USER_HOME_SITE_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.USER_HOME_SITE,
                        AD_UHS_USER_ID, AD_UHS_SITE_ID,
                        AD_UHS_GE_ID, AD_UHS_GAE_ID,
                        OBJECT_GUID, AD_UHS_USE_HOMESITE_FOR_REDIRECTION); 

    }

    /**
     * Same shape as the home-site holder, with a pod instead of a site and no application
     * entitlement; the cnames come from the assignment's data group.
     */
    public final static class UserPodAssignmentEntityDefinition {

        // Cname
        private static final PodAssignmentCName.PodAssignmentInfoCName INFO = new PodAssignmentCName.PodAssignmentInfoCName();

        // user-sid from LDAP
        public static final AttrDefn<String>    AD_PA_USER_SID = 
                new AttrDefn<String>("$sid", "pae-SIDString", LDAPAttrTransform.STRING, null);

        // cname for userId
        public final static AttrDefn<UserOrGroupId> AD_PA_USER_ID =
                new AttrDefn<UserOrGroupId>(INFO.data.user.cname(),
                        new UserOrGroupIdX.UserOrGroupIdTransform(AD_PA_USER_SID));

        // pod-dn from LDAP
        public static final AttrDefn<String>    AD_PA_POD_DN = 
                new AttrDefn<String>("$podDN", "pae-PodDN", LDAPAttrTransform.DN, null);

        // cname for podId
        public final static AttrDefn<String>    AD_PAD_POD_CN = 
                new AttrDefn<String>("$podCN",
                        new ObjectIdTransform(AD_PA_POD_DN,
                                GlobalLDAPObjectStoreFactories.POD));

        /**
         * pae-PodDN is resolved in the POD store as $podCN, held in AD_PAD_POD_CN, and then
         * wrapped as a PodId under the data.pod cname.
         */
        public final static AttrDefn<PodId> AD_PA_POD_ID =
                new AttrDefn<PodId>(INFO.data.pod.cname(), 
                        new PodIdX.PodIdTransform(AD_PAD_POD_CN));
 

        // ge-dn from LDAP
        public static final AttrDefn<String>    AD_PA_GE_DN = 
                new AttrDefn<String>("$geDN", "pae-GlobalEntitlementDN", LDAPAttrTransform.DN, null);
        /**
         * Resolved only against GLOBAL_ENTITLEMENT; unlike the home-site holder, no application
         * entitlement id is derived from this DN.
         */
        public final static AttrDefn<String> AD_PA_GE_CN =
                new AttrDefn<String>("$geCN",
                        new ObjectIdTransform(AD_PA_GE_DN,
                                GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT));
        // cname for ge-id
        public final static AttrDefn<GlobalEntitlementId> AD_PA_GE_ID =
                new AttrDefn<GlobalEntitlementId>(INFO.data.globalEntitlement.cname(), 
                        new GlobalEntitlementIdX.GlobalEntitlementIdTransform(AD_PA_GE_CN));

        private static final AttrDefn<String> OBJECT_GUID = 
                new AttrDefn<String>(INFO.refId.cname(), 
                        new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

        /**
         * Lists the four exposed attributes; the raw SID and DNs are reached only through their
         * transforms.
         */
        public final static DALEntityDefinition USER_POD_ASSIGNMENT_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.USER_POD_ASSIGNMENT,
                        AD_PA_USER_ID, AD_PA_POD_ID, AD_PA_GE_ID, OBJECT_GUID); 

    }
    
    /**
     * Extends AbstractEntityDefinition, which supplies the STORED_OBJECT_GUID used unqualified
     * below; a site maps four attributes and has no reference chains.
     */
    public static final class SiteEntityDefinition 
    extends AbstractEntityDefinition {
        
        private static final SiteCName.SiteInfoCName INFO = new SiteCName.SiteInfoCName();
        
        public final static AttrDefn<String> AD_SITEINFO_DISPLAYNAME =
            new AttrDefn<String>(INFO.base.displayName.cname(), ATTR_LDAP_DISPLAYNAME);
        public final static AttrDefn<String> AD_SITEINFO_URL =
            new AttrDefn<String>(INFO.base.siteURL.cname(), ATTR_LDAP_URL);
        public final static AttrDefn<String> AD_SITEINFO_DESCRIPTION =
            new AttrDefn<String>(INFO.base.description.cname(), ATTR_LDAP_DESCRIPTION);
        /**
         * Exposed under the internal name $objectguid rather than a refId cname as in the pod and
         * entitlement holders.
         */
        public static final AttrDefn<String> AD_SITEINFO_OBJECT_GUID = 
            new AttrDefn<String>("$objectguid", new ObjectGuidTransform(STORED_OBJECT_GUID));
        /**
         * Filled by the static block that follows, which has to stay above SITE_ENTITY_DEF: static
         * initialisers run in textual order, so moved below it, the block would leave the
         * constructor an empty list.
         */
        private static final Collection<AttrDefn<?>> siteInfoAttrDefns 
            = new ArrayList<AttrDefn<?>>();
        
        static {
            // info
            siteInfoAttrDefns.add(AD_SITEINFO_DISPLAYNAME);
            siteInfoAttrDefns.add(AD_SITEINFO_DESCRIPTION);
            siteInfoAttrDefns.add(AD_SITEINFO_OBJECT_GUID);
            siteInfoAttrDefns.add(AD_SITEINFO_URL);
        }
        
        public final static DALEntityDefinition SITE_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.SITE,
                        siteInfoAttrDefns); 
        
    }

    /**
     * A pod endpoint keeps an address, a name and an enabled flag; the flag is derived from
     * pae-Disabled, the same attribute the entitlement holders use.
     */
    public static final class PodEndpointEntityDefinition 
    extends AbstractEntityDefinition {
    	
    	private static final PodEndpointCName.PodEndpointInfoCName INFO = new PodEndpointCName.PodEndpointInfoCName();
    	
    	// pod endpoint server field mappings
    	public final static AttrDefn<String> AD_ENDPOINT_SERVER_ADDR =
    		new AttrDefn<String>(INFO.serverAddress.cname(), ATTR_LDAP_URL);
        /**
         * $disabled itself is not added to the list; only AD_ENDPOINT_ENABLED, built on it through
         * NegateBooleanTransform, is. pae-Disabled defaults to FALSE.
         */
        public final static AttrDefn<Boolean> AD_ENDPOINT_DISABLED = 
            new AttrDefn<Boolean>("$disabled", ATTR_LDAP_DISABLED);
        public final static AttrDefn<Boolean> AD_ENDPOINT_ENABLED = 
            new AttrDefn<Boolean>(INFO.enabled.cname(), 
                    new NegateBooleanTransform(AD_ENDPOINT_DISABLED));
    	public final static AttrDefn<String> AD_ENDPOINT_NAME =
    		new AttrDefn<String>(INFO.name.cname(), ATTR_LDAP_CN);
        public static final AttrDefn<String> AD_ENDPOINT_OBJECT_GUID = 
                new AttrDefn<String>("$objectguid", new ObjectGuidTransform(STORED_OBJECT_GUID));
        /**
         * Populated by the following static block before POD_ENDPOINT_ENTITY_DEF is constructed,
         * by the same textual-order rule as the site list.
         */
        private static final Collection<AttrDefn<?>> podEndpointInfoAttrDefns 
        	= new ArrayList<AttrDefn<?>>();
        
        static {
            // info
        	podEndpointInfoAttrDefns.add(AD_ENDPOINT_SERVER_ADDR);
        	podEndpointInfoAttrDefns.add(AD_ENDPOINT_ENABLED);
        	podEndpointInfoAttrDefns.add(AD_ENDPOINT_NAME);
            podEndpointInfoAttrDefns.add(AD_ENDPOINT_OBJECT_GUID);
        }
        
        public final static DALEntityDefinition POD_ENDPOINT_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.POD_ENDPOINT,
                        podEndpointInfoAttrDefns); 
    	
    }
    
    /**
     * A pod carries display data, its site reference, the set of active GE DNs and the
     * cloud-managed flag; two definitions over the same POD store differ only in whether refId is
     * included.
     */
    public static final class PodEntityDefinition 
    extends AbstractEntityDefinition {
        
        private static final PodCName.PodInfoCName INFO = new PodCName.PodInfoCName();
        
        public final static AttrDefn<String> AD_POD_DISPLAYNAME =
            new AttrDefn<String>(INFO.displayName.cname(), ATTR_LDAP_DISPLAYNAME);
        public final static AttrDefn<String> AD_POD_DESCRIPTION =
            new AttrDefn<String>(INFO.description.cname(), ATTR_LDAP_DESCRIPTION);

        // site-dn from LDAP
        public static final AttrDefn<String>    AD_SITE_DN = 
            new AttrDefn<String>("$siteDN", "pae-SiteDN", LDAPAttrTransform.DN, null);
        
        /**
         * pae-SiteDN resolved against the SITE store, then wrapped as a SiteId by AD_SITE_ID; the
         * lists hold only the final SiteId.
         */
        public final static AttrDefn<String> AD_SITE_CN =
            new AttrDefn<String>("$siteCN", new ObjectIdTransform(AD_SITE_DN,
                GlobalLDAPObjectStoreFactories.SITE));
        
        public final static AttrDefn<SiteId> AD_SITE_ID =
            new AttrDefn<SiteId>(INFO.site.cname(), 
                new SiteIdX.SiteIdTransform(AD_SITE_CN));
        /**
         * Exposed under $activeGEs as the ChangeTrackingSet of DNs itself; no entitlement ids are
         * derived from it.
         */
        public final static AttrDefn<ChangeTrackingSet<String>> AD_POD_GE_DN = 
            new AttrDefn<ChangeTrackingSet<String>>("$activeGEs", ATTR_LDAP_ACTIVE_GE_DN);
        public final static AttrDefn<Boolean> AD_POD_CLOUD_MANAGED = 
            new AttrDefn<Boolean>(INFO.cloudManaged.cname(), ATTR_LDAP_CLOUD_MANAGED);
        public static final AttrDefn<String> AD_POD_OBJECT_GUID = 
            new AttrDefn<String>(INFO.refId.cname(), new ObjectGuidTransform(STORED_OBJECT_GUID));
        /**
         * Populated by the next static block, which runs before POD_ENTITY_DEF is constructed.
         */
        private static final Collection<AttrDefn<?>> podInfoAttrDefns 
            = new ArrayList<AttrDefn<?>>();
        
        static {
            // info
            podInfoAttrDefns.add(AD_POD_DISPLAYNAME);
            podInfoAttrDefns.add(AD_POD_DESCRIPTION);
            podInfoAttrDefns.add(AD_SITE_ID);
            podInfoAttrDefns.add(AD_POD_GE_DN);
            podInfoAttrDefns.add(AD_POD_CLOUD_MANAGED);
        }
        
        // same attributes as POD_READ_ENTITY_DEF, without OBJECT_GUID
        public final static DALEntityDefinition POD_ENTITY_DEF = 
            new DALEntityDefinition(GlobalLDAPObjectStoreFactories.POD,
                podInfoAttrDefns); 

        /**
         * Takes the attributes directly as arguments instead of through podInfoAttrDefns, so the
         * list and this argument list have to be changed together to keep the two definitions in
         * step.
         */
        public final static DALEntityDefinition POD_READ_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.POD,
                        AD_POD_DISPLAYNAME, AD_POD_DESCRIPTION,
                        AD_SITE_ID,AD_POD_GE_DN,
                        AD_POD_CLOUD_MANAGED, AD_POD_OBJECT_GUID);        
        
    }

    /**
     * Maps a global entitlement's summary view: most attributes pair a base field of
     * GE_SUMMARY_VIEW_CNAME with a shared LDAP attribute, a few use internal $ names, and ids come
     * through DN-to-id chains.
     */
    public final static class GlobalEntitlementEntityDefinition { 

        /**
         * A separate instance from the outer GE_SUMMARY_VIEW_CNAME, of the same type.
         */
        private static final GlobalEntitlementCName.GlobalEntitlementSummaryViewCName GE_SUMMARY_VIEW_CNAME = 
                new GlobalEntitlementCName.GlobalEntitlementSummaryViewCName();
        public final static AttrDefn<String> AD_GE_DISPLAYNAME =
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.base.displayName.cname(), ATTR_LDAP_DISPLAYNAME);
        public final static AttrDefn<String> AD_GE_ALIASNAME =
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.base.aliasName.cname(), ATTR_LDAP_ALIASNAME);
        public final static AttrDefn<String> AD_GE_DESCRIPTION =
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.base.description.cname(), ATTR_LDAP_DESCRIPTION);
        public final static AttrDefn<Boolean> AD_GE_DEDICATED =
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.dedicated.cname(), ATTR_LDAP_DEDICATED);
        public final static AttrDefn<Boolean> AD_GE_CLOUD_MANAGED =
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.cloudManaged.cname(), ATTR_LDAP_CLOUD_MANAGED);
        /**
         * Not added to geInfoAttrDefns itself; AD_GE_ENABLED wraps it through
         * NegateBooleanTransform and is listed instead.
         */
        public static final AttrDefn<Boolean> AD_GE_DISABLED = 
                new AttrDefn<Boolean>("$disabled", ATTR_LDAP_DISABLED);
        public static final AttrDefn<Boolean> AD_GE_ENABLED= 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.enabled.cname(), 
                        new NegateBooleanTransform(AD_GE_DISABLED));
        public final static AttrDefn<String>  AD_GE_VISIBILITYPOLICY = 
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.base.scope.cname(), ATTR_LDAP_VISIBILITYPOLICY);
        public final static AttrDefn<String>  AD_GE_PLACEMENTPOLICY =
                new AttrDefn<String>("$placementpolicy", ATTR_LDAP_PLACEMENTPOLICY);
        public final static AttrDefn<Boolean> AD_GE_FROMHOME = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.fromHome.cname(), 
                        ATTR_LDAP_FROMHOME);
        public final static AttrDefn<Boolean> AD_GE_REQUIREHOMESITE =
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.requireHomeSite.cname(), 
                        ATTR_LDAP_REQUIREHOMESITE );
        public final static AttrDefn<Boolean> AD_GE_MULTIPLESESSIONAUTOCLEAN = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.multipleSessionAutoClean.cname(), 
                        ATTR_LDAP_MULTIPLESESSIONAUTOCLEAN);
        /**
         * Uses the LDAP part of ATTR_LDAP_PROTOCOL_LEVEL, whose default comes from the GE protocol
         * set; the GAE field uses the GAE set.
         */
        public final static AttrDefn<Set<String>>  AD_GE_SUPPORTED_PROTOCOLS =
                new AttrDefn<Set<String>>(GE_SUMMARY_VIEW_CNAME.base.supportedDisplayProtocols.cname(),
                        ATTR_LDAP_PROTOCOL_LEVEL.getLDAPAttrDefn());
        /**
         * Exposed under $enableHTMLAccess through HTMLAccessEnabledTransform, so reads give TRUE
         * and writes store 1 whatever the input.
         */
        public final static AttrDefn<Boolean> AD_GE_HTML_ACCESS_ENABLED = 
                new AttrDefn<Boolean>("$enableHTMLAccess",
                        new HTMLAccessEnabledTransform(
                                HTML_ACCESS_ENABLED_STORED));

        public final static AttrDefn<String> AD_GE_DEFAULT_PROTOCOL =
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.base.defaultDisplayProtocol.cname(),
                        ATTR_LDAP_DEFAULT_PROTOCOL);
        public final static AttrDefn<Boolean> AD_GE_PROTOCOL_ORIDE_ALLOWED=
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.allowUsersToChooseProtocol.cname(),
                        ATTR_LDAP_PROTOCOL_ORIDE_ALLOWED);
        public final static AttrDefn<Boolean> AD_GE_RESET_ALLOWED = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.allowUsersToResetMachines.cname(),
                        ATTR_LDAP_RESET_ALLOWED);
        public final static AttrDefn<Boolean> AD_GE_ALLOW_MULTI_SESSIONS = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.allowMultipleSessionsPerUser.cname(),
                        ATTR_LDAP_ALLOW_MULTI_SESSIONS);
        public final static AttrDefn<List<String>> AD_GE_CS_RESTRICTION_TAGS = 
                new AttrDefn<List<String>>(GE_SUMMARY_VIEW_CNAME.base.connectionServerRestrictions.cname(),
                        ATTR_CS_RESTRICTION_TAGS);
        public final static AttrDefn<String>       AD_GE_CATEGORY_FOLDER_NAME = 
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.base.categoryFolderName.cname(),
                        ATTR_CATEGORY_FOLDER_NAME);
        public final static AttrDefn<Boolean> AD_GE_CLIENT_RESTRICTIONS = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.clientRestrictions.cname(),
                        ATTR_CLIENT_RESTRICTIONS);
        public final static AttrDefn<Boolean> AD_GE_COLLABORATION_ENABLED = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.enableCollaboration.cname(),
                        ATTR_COLLABORATION_ENABLED);

        public final static AttrDefn<Boolean> AD_GE_DISPLAY_ASSIGNED_MACHINE_NAME = 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.displayAssignedMachineName.cname(),
                        ATTR_DISPLAY_ASSIGNED_MACHINE_NAME);
        public final static AttrDefn<Boolean> AD_GE_DISPLAY_MACHINE_ALIAS= 
                new AttrDefn<Boolean>(GE_SUMMARY_VIEW_CNAME.base.displayMachineAlias.cname(),
                        ATTR_DISPLAY_MACHINE_ALIAS);

        public final static AttrDefn<List<String>> AD_GE_SHORTCUT_LOCATIONS = 
                new AttrDefn<List<String>>(GE_SUMMARY_VIEW_CNAME.base.shortcutLocations.cname(),
                        ATTR_SHORTCUT_LOCATIONS);
        public final static AttrDefn<Boolean> AD_GE_MACHINE_SELECTION_ALLOWED = 
                new AttrDefn<Boolean>("$allowUsersToChooseMachine",
                        ATTR_MACHINE_SELECTION_ALLOWED);
        /**
         * Last link of the backup chain: the DN in pae-BackupGlobalEntitlementDN, its object id in
         * the GE store, then a GlobalEntitlementId under backupGE.
         */
        public final static AttrDefn<GlobalEntitlementId> AD_GE_BACKUP_GE_ID =
                new AttrDefn<GlobalEntitlementId>(GE_SUMMARY_VIEW_CNAME.base.backupGE.cname(),
                    new GlobalEntitlementIdX.GlobalEntitlementIdTransform(ATTR_LDAP_BACKUP_GE_CN));

        /**
         * Yields a GlobalAccessGroupId produced from the admin folder DN held by A_FOLDER_DN; the
         * GAE holder uses the same source.
         */
        public final static AttrDefn<GlobalAccessGroupId> AD_GE_ADMIN_FOLDER_DN = 
                new AttrDefn<GlobalAccessGroupId>(
                        GE_SUMMARY_VIEW_CNAME.base.globalAccessGroupId.cname(), 
                        new GlobalAccessGroupIdX.GlobalAccessGroupIdTransform(A_FOLDER_DN));

        /**
         * refId of the summary view, taken from the stored object GUID.
         */
        private static final AttrDefn<String> OBJECT_GUID = 
                new AttrDefn<String>(GE_SUMMARY_VIEW_CNAME.refId.cname(), 
                        new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
        /**
         * Filled by the static block below before GE_ENTITY_DEF is constructed from it.
         */
        private static final Collection<AttrDefn<?>> geInfoAttrDefns = new ArrayList<AttrDefn<?>>();

        static {
            geInfoAttrDefns.add(AD_GE_DISPLAYNAME);
            geInfoAttrDefns.add(AD_GE_ALIASNAME);
            geInfoAttrDefns.add(AD_GE_DESCRIPTION);
            geInfoAttrDefns.add(AD_GE_DEDICATED);
            geInfoAttrDefns.add(AD_GE_ENABLED);
            geInfoAttrDefns.add(AD_GE_VISIBILITYPOLICY);
            geInfoAttrDefns.add(AD_GE_PLACEMENTPOLICY);
            geInfoAttrDefns.add(AD_GE_FROMHOME);
            geInfoAttrDefns.add(AD_GE_REQUIREHOMESITE);
            geInfoAttrDefns.add(AD_GE_MULTIPLESESSIONAUTOCLEAN);
            geInfoAttrDefns.add(AD_GE_SUPPORTED_PROTOCOLS);
            geInfoAttrDefns.add(AD_GE_DEFAULT_PROTOCOL);
            geInfoAttrDefns.add(AD_GE_PROTOCOL_ORIDE_ALLOWED);
            geInfoAttrDefns.add(AD_GE_RESET_ALLOWED);
            geInfoAttrDefns.add(AD_GE_HTML_ACCESS_ENABLED);
            // Listed next to AD_GE_HTML_ACCESS_ENABLED; both use the name $enableHTMLAccess and
            // the attribute pae-HTMLAccessEnabled, one as a Boolean with default TRUE, the other
            // through the Integer-backed transform.
            geInfoAttrDefns.add(GlobalDataEntityDefinition.ATTR_LDAP_HTML_ACCESS_ENABLED_STORED);
            geInfoAttrDefns.add(AD_GE_ALLOW_MULTI_SESSIONS);
            geInfoAttrDefns.add(AD_GE_CS_RESTRICTION_TAGS);
            geInfoAttrDefns.add(AD_GE_CATEGORY_FOLDER_NAME);
            geInfoAttrDefns.add(AD_GE_CLIENT_RESTRICTIONS);
            geInfoAttrDefns.add(AD_GE_COLLABORATION_ENABLED);
            geInfoAttrDefns.add(AD_GE_SHORTCUT_LOCATIONS);
            geInfoAttrDefns.add(AD_GE_CLOUD_MANAGED);
            geInfoAttrDefns.add(AD_GE_BACKUP_GE_ID);

            geInfoAttrDefns.add(AD_GE_DISPLAY_ASSIGNED_MACHINE_NAME);
            geInfoAttrDefns.add(AD_GE_DISPLAY_MACHINE_ALIAS);
            geInfoAttrDefns.add(OBJECT_GUID);
            geInfoAttrDefns.add(AD_GE_ADMIN_FOLDER_DN);
            // The shared outer constant; the GAE definition lists the same object.
            geInfoAttrDefns.add(SESSION_DISTRIBUTION_POLICY);
            geInfoAttrDefns.add(AD_GE_MACHINE_SELECTION_ALLOWED);
        }

        /**
         * Constructed after the static block, so it receives all 30 attributes added there.
         */
        public final static DALEntityDefinition GE_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT,
                        geInfoAttrDefns); 

    }

    /**
     * Maps a global application entitlement's info cname: the base fields mirror the GE set,
     * executionData holds the application path, publisher and version, and icons come through a
     * DN-set-to-id chain.
     */
    public final static class GlobalApplicationEntitlementEntityDefinition { 

        private static final GlobalApplicationEntitlementCName.GlobalApplicationEntitlementInfoCName GAE_INFO_CNAME = 
                new GlobalApplicationEntitlementCName.GlobalApplicationEntitlementInfoCName();
        public final static AttrDefn<String> AD_GAE_DISPLAYNAME =
                new AttrDefn<String>(GAE_INFO_CNAME.base.displayName.cname(), ATTR_LDAP_DISPLAYNAME);
        public final static AttrDefn<String> AD_GAE_ALIASNAME =
                new AttrDefn<String>(GAE_INFO_CNAME.base.aliasName.cname(), ATTR_LDAP_ALIASNAME);
        public final static AttrDefn<String> AD_GAE_DESCRIPTION =
                new AttrDefn<String>(GAE_INFO_CNAME.base.description.cname(), ATTR_LDAP_DESCRIPTION);
        /**
         * Not listed itself; AD_GAE_ENABLED wraps it through NegateBooleanTransform.
         */
        public static final AttrDefn<Boolean> AD_GAE_DISABLED = 
                new AttrDefn<Boolean>("$disabled", ATTR_LDAP_DISABLED);
        public static final AttrDefn<Boolean> AD_GAE_ENABLED= 
                new AttrDefn<Boolean>(GAE_INFO_CNAME.base.enabled.cname(), 
                        new NegateBooleanTransform(AD_GAE_DISABLED));
        public final static AttrDefn<String>  AD_GAE_VISIBILITYPOLICY = 
                new AttrDefn<String>(GAE_INFO_CNAME.base.scope.cname(), ATTR_LDAP_VISIBILITYPOLICY);
        public final static AttrDefn<String>  AD_GAE_PLACEMENTPOLICY =
                new AttrDefn<String>("$placementpolicy", ATTR_LDAP_PLACEMENTPOLICY);
        public final static AttrDefn<Boolean> AD_GAE_FROMHOME = 
                new AttrDefn<Boolean>(GAE_INFO_CNAME.base.fromHome.cname(), 
                        ATTR_LDAP_FROMHOME);
        public final static AttrDefn<Boolean> AD_GAE_REQUIREHOMESITE =
                new AttrDefn<Boolean>(GAE_INFO_CNAME.base.requireHomeSite.cname(), 
                        ATTR_LDAP_REQUIREHOMESITE );
        public final static AttrDefn<Boolean> AD_GAE_MULTIPLESESSIONAUTOCLEAN = 
                new AttrDefn<Boolean>(GAE_INFO_CNAME.base.multipleSessionAutoClean.cname(), 
                        ATTR_LDAP_MULTIPLESESSIONAUTOCLEAN);
        /**
         * Its default protocol set comes from the GAE defaults, unlike AD_GE_SUPPORTED_PROTOCOLS.
         */
        public final static AttrDefn<Set<String>>  AD_GAE_SUPPORTED_PROTOCOLS =
                new AttrDefn<Set<String>>(GAE_INFO_CNAME.base.supportedDisplayProtocols.cname(),
                        ATTR_LDAP_GAE_PROTOCOL_LEVEL.getLDAPAttrDefn());
        public final static AttrDefn<Boolean> AD_GAE_HTML_ACCESS_ENABLED = 
                new AttrDefn<Boolean>("$enableHTMLAccess",
                        new HTMLAccessEnabledTransform(
                                HTML_ACCESS_ENABLED_STORED));
        public final static AttrDefn<String> AD_GAE_DEFAULT_PROTOCOL =
                new AttrDefn<String>(GAE_INFO_CNAME.base.defaultDisplayProtocol.cname(),
                        ATTR_LDAP_DEFAULT_PROTOCOL);
        public final static AttrDefn<Boolean> AD_GAE_PROTOCOL_ORIDE_ALLOWED=
                new AttrDefn<Boolean>(GAE_INFO_CNAME.base.allowUsersToChooseProtocol.cname(),
                        ATTR_LDAP_PROTOCOL_ORIDE_ALLOWED);
        /**
         * ATTR_ICON_DNS_RO and ATTR_ICON_DNS share the name $iconDNs and the DN-set attribute
         * pae-IconDN; the first carries the READONLY property and feeds the icon id chain, the
         * second has an empty property array and is the only attribute of GAE_ICON_DNS_DEF.
         */
        public static final AttrDefn<Set<String>> ATTR_ICON_DNS_RO = 
                new AttrDefn<Set<String>>("$iconDNs",
                        "pae-IconDN", LDAPAttrTransform.DN_SET, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);
        public static final AttrDefn<Set<String>> ATTR_ICON_DNS = 
                new AttrDefn<Set<String>>("$iconDNs",
                        "pae-IconDN", LDAPAttrTransform.DN_SET, null, new LDAPAttrDefn.LDAPAttrProperty[] {});
        /**
         * Resolves the DN set against the APPLICATION_ICONS store; AD_GAE_ICON_IDS then wraps the
         * result as ApplicationIconIds under the icons cname.
         */
        public static final AttrDefn<Set<String>> ICON_OBJECT_IDS =
                new AttrDefn<Set<String>>("$iconObjIds",
                        new ObjectIdSetTransform(ATTR_ICON_DNS_RO, GlobalLDAPObjectStoreFactories.APPLICATION_ICONS));
        /**
         * The executionData fields are direct string mappings without transforms.
         */
        public static final AttrDefn<String> AD_GAE_EXECUTABLE_PATH = 
            new AttrDefn<String>(GAE_INFO_CNAME.executionData.executablePath.cname(),
            ATTR_LDAP_APPLICATION_EXE_PATH);
        public static final AttrDefn<String> AD_GAE_PUBLISHER = 
            new AttrDefn<String>(GAE_INFO_CNAME.executionData.publisher.cname(), 
            ATTR_LDAP_APPLICATION_PUBLISHER);
        public static final AttrDefn<String> AD_GAE_VERSION = 
            new AttrDefn<String>(GAE_INFO_CNAME.executionData.version.cname(),
            ATTR_LDAP_APPLICATION_VERSION);

        public static final AttrDefn<List<String>> AD_GAE_CS_RESTRICTION_TAGS = 
            new AttrDefn<List<String>>(GAE_INFO_CNAME.base.connectionServerRestrictions.cname(),
            ATTR_CS_RESTRICTION_TAGS);
        public static final AttrDefn<Set<ApplicationIconId>> AD_GAE_ICON_IDS = 
            new AttrDefn<Set<ApplicationIconId>>(GAE_INFO_CNAME.icons.cname(),
            new ApplicationIconIdX.GlobalApplicationIconIdSetTransform(ICON_OBJECT_IDS));
        public final static AttrDefn<Boolean> AD_GAE_PRE_LAUNCH_ENABLED =
            new AttrDefn<Boolean>(GAE_INFO_CNAME.base.enablePreLaunch.cname(),
            ATTR_LDAP_PRE_LAUNCH_ENABLED);
        public final static AttrDefn<Boolean> AD_GAE_APP_LAUNCH_LIMIT_ENABLED =
            new AttrDefn<Boolean>(GAE_INFO_CNAME.base.appLaunchLimitEnabled.cname(),
            ATTR_LDAP_APP_LAUNCH_LIMIT_ENABLED);
        public final static AttrDefn<String> AD_GAE_CATEGORY_FOLDER_NAME =
            new AttrDefn<String>(GAE_INFO_CNAME.base.categoryFolderName.cname(),
            ATTR_CATEGORY_FOLDER_NAME);
        public final static AttrDefn<Boolean> AD_GAE_CLIENT_RESTRICTIONS =
            new AttrDefn<Boolean>(GAE_INFO_CNAME.base.clientRestrictions.cname(),
            ATTR_CLIENT_RESTRICTIONS);
        public final static AttrDefn<List<String>> AD_GAE_SHORTCUT_LOCATIONS = 
            new AttrDefn<List<String>>(GAE_INFO_CNAME.base.shortcutLocations.cname(),
            ATTR_SHORTCUT_LOCATIONS);
        public final static AttrDefn<Boolean> AD_GAE_MACHINE_SELECTION_ALLOWED = 
            new AttrDefn<Boolean>(GAE_INFO_CNAME.base.allowUsersToChooseMachine.cname(), 
            ATTR_MACHINE_SELECTION_ALLOWED);
        /**
         * The stored integer for the multi-session mode, default 0; it is listed in no definition
         * and is reached only through MULTISESSION_MODE_TRANSFORM.
         */
        public static final AttrDefn<Integer> MULTISESSION_MODE_STORED = 
            new AttrDefn<Integer>("$multiSessionMode","pae-MultiSessionMode", LDAPAttrTransform.INT, 0);
        /**
         * Reuses the GE backup DN attribute but resolves it against the
         * GLOBAL_APPLICATION_ENTITLEMENT store through an inline $backupGaeCN attribute, then
         * wraps it as a GlobalApplicationEntitlementId under backupGAE.
         */
        public final static AttrDefn<GlobalApplicationEntitlementId> AD_GAE_BACKUP_GE_ID = 
            new AttrDefn<GlobalApplicationEntitlementId>(GAE_INFO_CNAME.base.backupGAE.cname(),
            new GlobalApplicationEntitlementIdX.GlobalApplicationEntitlementIdTransform(
                    new AttrDefn<String>("$backupGaeCN",
                            new ObjectIdTransform(ATTR_LDAP_BACKUP_GE_DN,
                                    GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT))));

        /**
         * Filled by the next static block before AD_GAE_MULTISESSION_MODE is built from it.
         */
        public static final MapTransform<String, Integer> MULTISESSION_MODE_TRANSFORM = new MapTransform<String, Integer>(MULTISESSION_MODE_STORED);
        static {
            // Example: a stored 2 corresponds to "ENABLED_DEFAULT_ON" and writing
            // "ENABLED_ENFORCED" corresponds to 3.
            MULTISESSION_MODE_TRANSFORM.add("DISABLED", 0);
            MULTISESSION_MODE_TRANSFORM.add("ENABLED_DEFAULT_OFF", 1);
            MULTISESSION_MODE_TRANSFORM.add("ENABLED_DEFAULT_ON", 2);
            MULTISESSION_MODE_TRANSFORM.add("ENABLED_ENFORCED", 3);
        }

        /**
         * Exposes the mode as a name; the stored default 0 lines up with "DISABLED".
         */
        public final static AttrDefn<String> AD_GAE_MULTISESSION_MODE = 
            new AttrDefn<String>(GAE_INFO_CNAME.base.multiSessionMode.cname(), MULTISESSION_MODE_TRANSFORM);

        private static final AttrDefn<String> OBJECT_GUID = 
            new AttrDefn<String>(GAE_INFO_CNAME.refId.cname(), 
            new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

        /**
         * Same folder DN source and GlobalAccessGroupIdTransform as the GE holder, under the GAE
         * globalAccessGroupId cname.
         */
        public final static AttrDefn<GlobalAccessGroupId> AD_GAE_ADMIN_FOLDER_DN = 
            new AttrDefn<GlobalAccessGroupId>(
            GAE_INFO_CNAME.base.globalAccessGroupId.cname(), 
            new GlobalAccessGroupIdX.GlobalAccessGroupIdTransform(A_FOLDER_DN));
        /**
         * Takes its attributes directly as arguments, including the raw BASE_FILE_TYPES_STORED and
         * ATTR_LDAP_HTML_ACCESS_ENABLED_STORED and the shared SESSION_DISTRIBUTION_POLICY;
         * AD_GAE_MULTISESSION_MODE is listed, while MULTISESSION_MODE_STORED and the two $iconDNs
         * attributes are not.
         */
        public final static DALEntityDefinition GAE_ENTITY_DEF =
            new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT,
            AD_GAE_DISPLAYNAME, AD_GAE_ALIASNAME, AD_GAE_DESCRIPTION,
            AD_GAE_ENABLED, AD_GAE_VISIBILITYPOLICY, AD_GAE_PLACEMENTPOLICY,
            AD_GAE_FROMHOME, AD_GAE_REQUIREHOMESITE, 
            AD_GAE_MULTIPLESESSIONAUTOCLEAN,
            AD_GAE_SUPPORTED_PROTOCOLS, AD_GAE_DEFAULT_PROTOCOL, 
            AD_GAE_PROTOCOL_ORIDE_ALLOWED, AD_GAE_EXECUTABLE_PATH,
            AD_GAE_PUBLISHER, AD_GAE_VERSION,
            AD_GAE_ICON_IDS,
            AD_GAE_HTML_ACCESS_ENABLED, ATTR_LDAP_HTML_ACCESS_ENABLED_STORED,
            AD_GAE_CS_RESTRICTION_TAGS, AD_GAE_PRE_LAUNCH_ENABLED, 
            AD_GAE_CATEGORY_FOLDER_NAME, AD_GAE_CLIENT_RESTRICTIONS, 
            BASE_FILE_TYPES_STORED, AD_GAE_SHORTCUT_LOCATIONS,
            AD_GAE_MULTISESSION_MODE, AD_GAE_BACKUP_GE_ID, OBJECT_GUID, 
            AD_GAE_ADMIN_FOLDER_DN, SESSION_DISTRIBUTION_POLICY,
            AD_GAE_APP_LAUNCH_LIMIT_ENABLED, AD_GAE_MACHINE_SELECTION_ALLOWED 
            );    

        // ======================================================================
        // LDAP Attribute for the Icons of the Global Application Entitlement....
        // ======================================================================

            public final static DALEntityDefinition GAE_ICON_DNS_DEF =
            new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT,
                                    ATTR_ICON_DNS);

    }   

    /**
     * Maps a global entitlement assignment as three raw values under internal $ names, with no
     * cname and no ids derived from the DN.
     */
    public final static class GlobalAssignmentEntityDefinition { 

        public static final AttrDefn<String>   AD_GA_GEDN = 
                new AttrDefn<String>("$geDN", ATTR_LDAP_GEDN);
        public static final AttrDefn<String>   AD_GA_LE = 
                new AttrDefn<String>("$le", ATTR_LDAP_LE);
        public static final AttrDefn<String>   AD_GA_MEMBER = 
                new AttrDefn<String>("$member", ATTR_LDAP_MEMBER);
        
        /**
         * Filled by the next static block before GA_ENTITY_DEF is built from it.
         */
        private static final Collection<AttrDefn<?>> gaInfoAttrDefns = new ArrayList<AttrDefn<?>>();

        static {
            gaInfoAttrDefns.add(AD_GA_GEDN);
            gaInfoAttrDefns.add(AD_GA_LE);
            gaInfoAttrDefns.add(AD_GA_MEMBER);
        }

        public final static DALEntityDefinition GA_ENTITY_DEF = 
                new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT_ASSIGNMENT,
                        gaInfoAttrDefns); 

    }
}

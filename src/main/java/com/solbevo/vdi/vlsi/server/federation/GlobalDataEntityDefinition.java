/*
 * Declares, as static constants, how each federation entity (user home site, pod assignment, site,
 * pod endpoint, pod, global entitlement, global application entitlement and global assignment)
 * maps view attribute names onto LDAP attributes. Top-level constants define store attributes,
 * each with an LDAP name, a value transform and a default. Nested classes wrap these in view
 * attributes, either directly or through chains such as DN to object id to typed id, or a stored
 * flag to its negation. Each nested class then hands its attribute list to a DALEntityDefinition
 * bound to one GlobalLDAPObjectStoreFactories store. Everything is built during class
 * initialisation, so each constant must be declared above any initialiser or static block that
 * uses it.
 */
package com.solbevo.vdi.vlsi.server.federation;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrDefn.StoreAttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.transform.AbstractSingleAttrTransform;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.dal.transform.NormaliseDNTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.dal.transform.ObjectIdSetTransform;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.SiteId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.cname.vdi.federation.GlobalApplicationEntitlementCName.GlobalApplicationEntitlementInfoCName;
import com.solbevo.vdi.vlsi.cname.vdi.federation.GlobalEntitlementCName.GlobalEntitlementSummaryViewCName;
import com.solbevo.vdi.vlsi.cname.vdi.federation.PodAssignmentCName.PodAssignmentInfoCName;
import com.solbevo.vdi.vlsi.cname.vdi.federation.PodCName.PodInfoCName;
import com.solbevo.vdi.vlsi.cname.vdi.federation.PodEndpointCName.PodEndpointInfoCName;
import com.solbevo.vdi.vlsi.cname.vdi.federation.SiteCName.SiteInfoCName;
import com.solbevo.vdi.vlsi.cname.vdi.federation.UserHomeSiteCName.UserHomeSiteInfoCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIconIdX.GlobalApplicationIconIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.GlobalAccessGroupIdX.GlobalAccessGroupIdTransform;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX.GlobalApplicationEntitlementIdTransform;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX.GlobalEntitlementIdTransform;
import com.solbevo.vdi.vlsi.server.entity.PodIdX.PodIdTransform;
import com.solbevo.vdi.vlsi.server.entity.SiteIdX.SiteIdTransform;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX.UserOrGroupIdTransform;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.transform.NegateBooleanTransform;
import com.solbevo.vdi.vlsi.server.vdi.federation.GlobalApplicationEntitlementUtil.GlobalApplicationEntitlementBaseUtil;
import com.solbevo.vdi.vlsi.server.vdi.federation.GlobalEntitlementUtil.GlobalEntitlementBaseUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Top-level constants are the store-side LDAP attributes reused by several nested definitions. For
 * example, ATTR_LDAP_DISPLAYNAME backs the display name of sites, pods, global entitlements and
 * global application entitlements.
 */
public class GlobalDataEntityDefinition {

	/**
	 * Private, so the class only serves as a holder of static constants and nested definitions.
	 */
	private GlobalDataEntityDefinition() { }
	
	/**
	 * Pattern for connection server restriction tags: one or more ASCII letters, digits,
	 * underscores or hyphens. For example "cs_1-a" matches, while "cs 1" does not because of the
	 * space.
	 */
	public static final String CS_RESTRICTION_TAGS_REGEXP = "[A-Za-z0-9_\\-]+";
	
	/**
	 * Base LDAP attribute definitions, shared between AD attr definitions
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_DISPLAYNAME =
		new LDAPAttrDefn<String>("pae-DisplayName", LDAPAttrTransform.STRING, null);
	
	/**
	 * Alternate name with no default; exposed as aliasName in the GE and GAE views.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_ALIASNAME =
		new LDAPAttrDefn<String>("pae-AlternateName", LDAPAttrTransform.STRING, null);
	
	/**
	 * Shared description attribute, read as a plain string with no default, used by sites, pods,
	 * GEs and GAEs.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_DESCRIPTION =
		new LDAPAttrDefn<String>("description", LDAPAttrTransform.STRING, null);
	
	/**
	 * Boolean with no default, stored under pae-EntitlementType; the GE view exposes it as the
	 * dedicated flag.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_DEDICATED =
		new LDAPAttrDefn<Boolean>("pae-EntitlementType", LDAPAttrTransform.BOOLEAN, null);
	
	/**
	 * Defaults to false. The entity definitions never list it directly; they list an enabled
	 * attribute that negates it through NegateBooleanTransform, so with the false default, enabled
	 * reads true.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_DISABLED =
		new LDAPAttrDefn<Boolean>("pae-Disabled", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * Exposed as scope in the GE and GAE views, falling back to "ANY" when no value is present.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_VISIBILITYPOLICY =
		new LDAPAttrDefn<String>("pae-VisibilityPolicy", LDAPAttrTransform.STRING, "ANY");
	
	/**
	 * Integer stored in pae-LoadBalancingPolicy with default 0. No entity definition lists it
	 * itself; SESSION_DISTRIBUTION_POLICY reaches it through the name map below.
	 */
	public static final AttrDefn<Integer> ATTR_LDAP_LOAD_BALANCING_POLICY =
		new AttrDefn<Integer>("$sessionDistributionPolicy", "pae-LoadBalancingPolicy", LDAPAttrTransform.INT, 0); 
	
	/**
	 * Maps session distribution names to the stored integers in both directions. For example, a
	 * stored 2 reads as "LOAD" and writing "SESSION" stores 1, while the default 0 corresponds to
	 * "NONE". The static block that follows fills it, and Java runs it before
	 * SESSION_DISTRIBUTION_POLICY is initialised because static initialisers run in textual order.
	 */
	private static final MapTransform<String, Integer> SESSION_DISTRIBUTION_POLICY_TRANSFORM =
		new MapTransform<String, Integer>(ATTR_LDAP_LOAD_BALANCING_POLICY);

	static {
		// Each of the three names has its own integer, so every listed value converts back to the
		// same name.
		SESSION_DISTRIBUTION_POLICY_TRANSFORM.add("NONE", 0);
		SESSION_DISTRIBUTION_POLICY_TRANSFORM.add("SESSION", 1);
		SESSION_DISTRIBUTION_POLICY_TRANSFORM.add("LOAD", 2);
	}
	
	/**
	 * A separate instance from the one inside GlobalEntitlementEntityDefinition; here it only
	 * supplies the name of SESSION_DISTRIBUTION_POLICY.
	 */
	private static final GlobalEntitlementSummaryViewCName GE_SUMMARY_VIEW_CNAME =
		new GlobalEntitlementSummaryViewCName();

	/**
	 * Named from the GE summary view's sessionDistributionPolicy field and listed in both
	 * GE_ENTITY_DEF and GAE_ENTITY_DEF, so the GAE definition uses this same name.
	 */
	public static final AttrDefn<String>	SESSION_DISTRIBUTION_POLICY = new AttrDefn<String>(
			GE_SUMMARY_VIEW_CNAME.base.sessionDistributionPolicy.cname(),
			SESSION_DISTRIBUTION_POLICY_TRANSFORM);
	
	/**
	 * Also defaults to "ANY"; both entitlement views expose it under the internal name
	 * $placementpolicy rather than a view field name.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_PLACEMENTPOLICY =
		new LDAPAttrDefn<String>("pae-PlacementPolicy", LDAPAttrTransform.STRING, "ANY");
	
	/**
	 * The null default leaves fromHome unset when absent, unlike the flags below that default to
	 * false.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_FROMHOME =
		new LDAPAttrDefn<Boolean>("pae-FromHome", LDAPAttrTransform.BOOLEAN, null);
	
	/**
	 * Null default, like pae-FromHome; exposed as requireHomeSite in the GE and GAE views.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_REQUIREHOMESITE =
		new LDAPAttrDefn<Boolean>("pae-RequireHomeSite", LDAPAttrTransform.BOOLEAN, null);
	
	/**
	 * Null default; exposed as multipleSessionAutoClean in the GE and GAE views.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_MULTIPLESESSIONAUTOCLEAN =
		new LDAPAttrDefn<Boolean>("pae-MultipleSessionAutoClean", LDAPAttrTransform.BOOLEAN, null);
	
	/**
	 * Built once at class load from the GE util's default supported protocol list, and used as the
	 * default for ATTR_LDAP_PROTOCOL_LEVEL.
	 */
	private static final Set<String> DEFAULT_PROTOCOL_LEVELS = 
		Util.asSet(GlobalEntitlementBaseUtil.DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS);
	
	/**
	 * GAE counterpart of DEFAULT_PROTOCOL_LEVELS, built from the GAE util's default list.
	 */
	private static final Set<String> DEFAULT_GAE_PROTOCOL_LEVELS = 
			Util.asSet(GlobalApplicationEntitlementBaseUtil.DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS);
	
	/**
	 * Stored pae-ServerProtocolLevel set for global entitlements. It shares both names with
	 * ATTR_LDAP_GAE_PROTOCOL_LEVEL and differs only in its default set, which gives GE and GAE
	 * their own fallback protocol lists. Only its LDAP part, taken through getLDAPAttrDefn, is
	 * used, inside AD_GE_SUPPORTED_PROTOCOLS.
	 */
	private static final AttrDefn<Set<String>> ATTR_LDAP_PROTOCOL_LEVEL = 
		new AttrDefn<Set<String>>(
			"$serverProtocolLevel",
			"pae-ServerProtocolLevel", LDAPAttrTransform.SET, DEFAULT_PROTOCOL_LEVELS);
	/**
	 * GAE variant carrying DEFAULT_GAE_PROTOCOL_LEVELS; its LDAP part backs
	 * AD_GAE_SUPPORTED_PROTOCOLS.
	 */
	private static final AttrDefn<Set<String>> ATTR_LDAP_GAE_PROTOCOL_LEVEL = 
			new AttrDefn<Set<String>>(
				"$serverProtocolLevel",
				"pae-ServerProtocolLevel", LDAPAttrTransform.SET, DEFAULT_GAE_PROTOCOL_LEVELS);
	/**
	 * Defaults to false and is used only by the GAE view, as enablePreLaunch.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_PRE_LAUNCH_ENABLED =
		new LDAPAttrDefn<Boolean>("pae-PreLaunchEnabled", LDAPAttrTransform.BOOLEAN, false);

        /**
         * Defaults to false and is used only by the GAE view, as appLaunchLimitEnabled.
         */
        public static final LDAPAttrDefn<Boolean> ATTR_LDAP_APP_LAUNCH_LIMIT_ENABLED =
		new LDAPAttrDefn<Boolean>("pae-AppLaunchLimitEnabled", LDAPAttrTransform.BOOLEAN, false);

	/**
	 * Defaults to false; both the pod and GE views expose it as cloudManaged.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_CLOUD_MANAGED =
		new LDAPAttrDefn<Boolean>("pae-CloudManaged", LDAPAttrTransform.BOOLEAN, false);

	/**
	 * Holds the backup entitlement DN. ATTR_LDAP_BACKUP_GE_CN resolves it against the global
	 * entitlement store for AD_GE_BACKUP_GE_ID, while AD_GAE_BACKUP_GE_ID resolves it against the
	 * global application entitlement store.
	 */
	public static final AttrDefn<String> ATTR_LDAP_BACKUP_GE_DN =
		new AttrDefn<String>("$backupGeDN", "pae-BackupGlobalEntitlementDN", LDAPAttrTransform.DN, null);

	/**
	 * The resulting id is then wrapped as a GlobalEntitlementId by GlobalEntitlementIdTransform in
	 * AD_GE_BACKUP_GE_ID, giving the chain pae-BackupGlobalEntitlementDN to $backupGeCN to
	 * backupGE.
	 */
	public static final AttrDefn<String> ATTR_LDAP_BACKUP_GE_CN =
		new AttrDefn<String>("$backupGeCN", new ObjectIdTransform(ATTR_LDAP_BACKUP_GE_DN, 
				GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT));
	
	/**
	 * Boolean view of pae-HTMLAccessEnabled with default true. Both GE_ENTITY_DEF and
	 * GAE_ENTITY_DEF list it next to their transformed $enableHTMLAccess attribute.
	 * HTML_ACCESS_ENABLED_STORED reads the same LDAP attribute as an integer with default 1.
	 */
	public static final AttrDefn<Boolean> ATTR_LDAP_HTML_ACCESS_ENABLED_STORED =
		new AttrDefn<Boolean>("$enableHTMLAccess", "pae-HTMLAccessEnabled", LDAPAttrTransform.BOOLEAN, true);
	
	/**
	 * Derived flag that does not depend on the stored integer: reading gives Boolean.TRUE for any
	 * stored value, and writing stores 1 whatever value is requested. For example, a stored 0
	 * reads as true, and setting false stores 1.
	 */
	private static class HTMLAccessEnabledTransform extends AbstractSingleAttrTransform<Boolean, Integer> {

		/**
		 * In every use within this class, storedAttr is HTML_ACCESS_ENABLED_STORED, the integer
		 * form of pae-HTMLAccessEnabled.
		 */
		public HTMLAccessEnabledTransform(AttrDefn<Integer> storedAttr) {
			super(storedAttr);
		}

		@Override
		protected Boolean get(Integer storedValue) {
			// The stored value, including null, is not consulted.
			return Boolean.TRUE;
		}

		@Override
		protected Integer update(Boolean newValue, Integer existingValue) {
			// Neither newValue nor existingValue is consulted, so repeated updates leave the
			// stored value at 1.
			return Integer.valueOf(1);
		}
	}
	
	/**
	 * Read through a DN transform; A_FOLDER_DN wraps it, and GlobalAccessGroupIdTransform then
	 * turns it into the globalAccessGroupId of the GE and GAE views.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_ADMIN_FOLDER_DN =
		new LDAPAttrDefn<String>("pae-AdminFolderDN", LDAPAttrTransform.DN, null);
	
	/**
	 * pae-AdminFolderDN store only attribute
	 */
	public static final AttrDefn<String> A_FOLDER_DN = new AttrDefn<String>("$folderDN", ATTR_LDAP_ADMIN_FOLDER_DN);
	
	/**
	 * Integer form of pae-HTMLAccessEnabled with default 1; HTMLAccessEnabledTransform uses it as
	 * its stored side.
	 */
	public static final AttrDefn<Integer> HTML_ACCESS_ENABLED_STORED =
		new AttrDefn<Integer>("$enableHTMLAccess", "pae-HTMLAccessEnabled", LDAPAttrTransform.INT, 1);
	
	/**
	 * Used as defaultDisplayProtocol in both entitlement views, falling back to "PCOIP".
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_DEFAULT_PROTOCOL = 
		new LDAPAttrDefn<String>("pae-ServerProtocolDefault", LDAPAttrTransform.STRING, "PCOIP");
	
	/**
	 * Defaults to true; exposed as allowUsersToChooseProtocol in the GE and GAE views.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_PROTOCOL_ORIDE_ALLOWED = 
		new LDAPAttrDefn<Boolean>("pae-ServerProtocolAllowOverride", LDAPAttrTransform.BOOLEAN, true);
	
	/**
	 * Defaults to false; only the GE view uses it, as allowUsersToResetMachines.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_RESET_ALLOWED =
		new LDAPAttrDefn<Boolean>("pae-UserResetAllowed", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * Defaults to false; only the GE view uses it, as allowMultipleSessionsPerUser.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_LDAP_ALLOW_MULTI_SESSIONS =
		new LDAPAttrDefn<Boolean>("pae-MultiSessionAllowed", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * One LDAP attribute with two roles: it serves as siteURL in the site view and as
	 * serverAddress in the pod endpoint view.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_URL =
		new LDAPAttrDefn<String>("pae-URL", LDAPAttrTransform.STRING, "");
	
	/**
	 * The entry's cn, exposed as the pod endpoint name.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_CN =
		new LDAPAttrDefn<String>("cn", LDAPAttrTransform.STRING, null);
	
	/**
	 * Multi-valued DN attribute read into a ChangeTrackingSet; pods expose it under $activeGEs.
	 */
	public static final LDAPAttrDefn<ChangeTrackingSet<String>> ATTR_LDAP_ACTIVE_GE_DN =
		new LDAPAttrDefn<ChangeTrackingSet<String>>("pae-ActiveGlobalEntitlementDN", LDAPAttrTransform.DN_CHANGE_TRACKING_SET, null);
	
	/**
	 * One of three application execution fields, together with publisher and version, that only
	 * the GAE view reads, under executionData.
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_APPLICATION_EXE_PATH = 
		new LDAPAttrDefn<String>("pae-ApplicationExecutablePath", LDAPAttrTransform.STRING, null);
	
	public static final LDAPAttrDefn<String> ATTR_LDAP_APPLICATION_PUBLISHER = 
		new LDAPAttrDefn<String>("pae-Publisher", LDAPAttrTransform.STRING, null);
	
	public static final LDAPAttrDefn<String> ATTR_LDAP_APPLICATION_VERSION =
		new LDAPAttrDefn<String>("pae-Version", LDAPAttrTransform.STRING, null);
	
	/**
	 * Its LDAP definition is created inline rather than as a shared constant, and only
	 * GAE_ENTITY_DEF lists it.
	 */
	public static final AttrDefn<Set<String>> BASE_FILE_TYPES_STORED = 
		new AttrDefn<Set<String>>("$fileTypesStored", 
			new LDAPAttrDefn<Set<String>>("pae-RegisteredExtensions", LDAPAttrTransform.SET, null));
	
	/**
	 * pae-GlobalEntitlementDN type fields from GE
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_GEDN =
		new LDAPAttrDefn<String>("pae-GlobalEntitlementDN", LDAPAttrTransform.DN, null);
	
	/**
	 * pae-LocalEntitlement field from GE
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_LE = 
		new LDAPAttrDefn<String>("pae-LocalEntitlement", LDAPAttrTransform.STRING, null);
	
	/**
	 * member field from GE
	 */
	public static final LDAPAttrDefn<String> ATTR_LDAP_MEMBER =
		new LDAPAttrDefn<String>("member", LDAPAttrTransform.SID, null);
	
	/**
	 * Multi-valued list shared by the GE and GAE views as connectionServerRestrictions.
	 */
	public static final LDAPAttrDefn<List<String>> ATTR_CS_RESTRICTION_TAGS =
		new LDAPAttrDefn<List<String>>("pae-EntitlementsTagString", LDAPAttrTransform.LIST, null);
	
	/**
	 * Exposed as categoryFolderName by both entitlement views.
	 */
	public static final LDAPAttrDefn<String> ATTR_CATEGORY_FOLDER_NAME =
		new LDAPAttrDefn<String>("pae-CategoryFolder", LDAPAttrTransform.STRING, null); 
	
	/**
	 * Defaults to false; exposed as clientRestrictions by both entitlement views.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_CLIENT_RESTRICTIONS =
		new LDAPAttrDefn<Boolean>("pae-ClientRestrictions", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * Defaults to false; only the GE view uses it, as enableCollaboration.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_COLLABORATION_ENABLED =
		new LDAPAttrDefn<Boolean>("pae-SessionCollaborationEnabled", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * Defaults to false; only the GE view uses it, as displayAssignedMachineName.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_DISPLAY_ASSIGNED_MACHINE_NAME =
		new LDAPAttrDefn<Boolean>("pae-DisplayAssignedMachineName", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * Defaults to false; only the GE view uses it, as displayMachineAlias.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_DISPLAY_MACHINE_ALIAS =
		new LDAPAttrDefn<Boolean>("pae-DisplayMachineAlias", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * List of shortcut locations shared by both entitlement views.
	 */
	public static final LDAPAttrDefn<List<String>> ATTR_SHORTCUT_LOCATIONS =
		new LDAPAttrDefn<List<String>>("pae-ShortcutLocation", LDAPAttrTransform.LIST, null);
	
	/**
	 * Defaults to false. The GE view names it $allowUsersToChooseMachine, while the GAE view uses
	 * the allowUsersToChooseMachine view field.
	 */
	public static final LDAPAttrDefn<Boolean> ATTR_MACHINE_SELECTION_ALLOWED =
		new LDAPAttrDefn<Boolean>("pae-MachineSelectionAllowed", LDAPAttrTransform.BOOLEAN, false);
	
	/**
	 * User Home Site Entity
	 */
	public static final class UserHomeSiteEntityDefinition {
		/**
		 * Supplies the view field names for this entity; refId names the GUID attribute.
		 */
		private static final UserHomeSiteInfoCName INFO = new UserHomeSiteInfoCName();
		
		/**
		 * Back-pointer to the user SID, from which the user id is built.
		 */
		public static final AttrDefn<String> AD_UHS_USER_SID = new AttrDefn<String>("$sid", "pae-SIDString", 
				com.solbevo.vdi.dal.ldap.LDAPAttrTransform.STRING, null);
		
		/**
		 * The entity definition lists only this typed id, not the raw SID it is built from.
		 */
		public static final AttrDefn<UserOrGroupId> AD_UHS_USER_ID = new AttrDefn<UserOrGroupId>(
				INFO.base.userOrGroup.cname(),
				new UserOrGroupIdTransform(AD_UHS_USER_SID));
		
		/**
		 * Takes its view name from a literal path rather than a cname lookup, and defaults to
		 * FALSE.
		 */
		public static final AttrDefn<Boolean> AD_UHS_USE_HOMESITE_FOR_REDIRECTION = 
			new AttrDefn<Boolean>("base.useHomesiteForRedirection", "pae-UseHomesiteForRedirection", 
				LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
		
		/**
		 * First step of the site chain: the DN stored in pae-SiteDN.
		 */
		public static final AttrDefn<String> AD_UHS_SITE_DN = 
				new AttrDefn<String>("$siteDN", "pae-SiteDN", LDAPAttrTransform.DN, null);
		
		/**
		 * Resolves the site DN against the SITE store into an object id.
		 */
		public static final AttrDefn<String> AD_UHS_SITE_CN =
				new AttrDefn<String>("$siteCN", new ObjectIdTransform(AD_UHS_SITE_DN, 
						GlobalLDAPObjectStoreFactories.SITE));
		
		/**
		 * Last step of the chain: pae-SiteDN gives $siteCN, which SiteIdTransform wraps as the
		 * site's SiteId.
		 */
		public static final AttrDefn<SiteId> AD_UHS_SITE_ID = new AttrDefn<SiteId>(
				INFO.base.site.cname(),
				new SiteIdTransform(AD_UHS_SITE_CN));
		
		/**
		 * A single stored DN serves both entitlement kinds. AD_UHS_GE_CN resolves it in the global
		 * entitlement store and AD_UHS_GAE_CN in the global application entitlement store, so a
		 * record can point at either.
		 */
		public static final AttrDefn<String> AD_UHS_GE_DN = new AttrDefn<String>("$geDN",
			"pae-GlobalEntitlementDN", LDAPAttrTransform.DN, null);
		
		/**
		 * GE-store resolution of AD_UHS_GE_DN, the input to AD_UHS_GE_ID.
		 */
		public static final AttrDefn<String> AD_UHS_GE_CN = new AttrDefn<String>("$geCN",
			new ObjectIdTransform(AD_UHS_GE_DN, GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT));
		
		/**
		 * GAE-store resolution of the same stored DN, the input to AD_UHS_GAE_ID.
		 */
		public static final AttrDefn<String> AD_UHS_GAE_CN = new AttrDefn<String>("$gaeCN",
			new ObjectIdTransform(AD_UHS_GE_DN, GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT));
		
		/**
		 * Pointer into Global Entitlement Store.
		 */
		public static final AttrDefn<GlobalEntitlementId> AD_UHS_GE_ID = new AttrDefn<GlobalEntitlementId>(
				INFO.base.globalEntitlement.cname(),
				new GlobalEntitlementIdTransform(AD_UHS_GE_CN));
		
		/**
		 * Pointer into Global Application Entitlement Store.
		 */
		public static final AttrDefn<GlobalApplicationEntitlementId> AD_UHS_GAE_ID = new AttrDefn<GlobalApplicationEntitlementId>(
				INFO.base.globalApplicationEntitlement.cname(),
				new GlobalApplicationEntitlementIdTransform(AD_UHS_GAE_CN));
		
		/**
		 * GUID exposed under the view's refId name, built from the shared STORED_OBJECT_GUID of
		 * AbstractEntityDefinition.
		 */
		@SuppressWarnings("unchecked")
		private static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>(
			INFO.refId.cname(), new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
		
		/**
		 * Lists only the typed or derived attributes. The raw SID, DN and CN steps are not listed;
		 * they are reached through the transforms of the listed attributes.
		 */
		public static final DALEntityDefinition USER_HOME_SITE_ENTITY_DEF = new DALEntityDefinition(
		GlobalLDAPObjectStoreFactories.USER_HOME_SITE,
		
		AD_UHS_USER_ID, AD_UHS_SITE_ID, AD_UHS_GE_ID, AD_UHS_GAE_ID, OBJECT_GUID, AD_UHS_USE_HOMESITE_FOR_REDIRECTION);
	}

	/**
	 * Pod assignment. Not to be confused with pod endpoint assignment.
	 */
	public static final class UserPodAssignmentEntityDefinition {
		/**
		 * Supplies view names; the user, pod and GE fields sit under data rather than base.
		 */
		private static final PodAssignmentInfoCName INFO = new PodAssignmentInfoCName();
		/**
		 * Back-pointer to the user SID, from which the user id is built.
		 */
		public static final AttrDefn<String> AD_PA_USER_SID = 
				new AttrDefn<String>("$sid", "pae-SIDString", LDAPAttrTransform.STRING, null);

		/**
		 * Turns the stored SID into the data.user id through UserOrGroupIdTransform.
		 */
		public static final AttrDefn<UserOrGroupId> AD_PA_USER_ID = new AttrDefn<UserOrGroupId>(
				INFO.data.user.cname(),
				new UserOrGroupIdTransform(AD_PA_USER_SID));
		
		/**
		 * First step of the pod chain: the DN stored in pae-PodDN.
		 */
		public static final AttrDefn<String> AD_PA_POD_DN = 
			new AttrDefn<String>("$podDN", "pae-PodDN", LDAPAttrTransform.DN, null);
		
		/**
		 * Resolves the pod DN against the POD store into an object id.
		 */
		public static final AttrDefn<String> AD_PAD_POD_CN =
				new AttrDefn<String>("$podCN", new ObjectIdTransform(AD_PA_POD_DN, 
						GlobalLDAPObjectStoreFactories.POD));
		
		/**
		 * Wraps the resolved pod object id as a PodId, giving the chain pae-PodDN to $podCN to
		 * data.pod.
		 */
		public static final AttrDefn<PodId> AD_PA_POD_ID = new AttrDefn<PodId>(
				INFO.data.pod.cname(),
				new PodIdTransform(AD_PAD_POD_CN));

		
		/**
		 * Unlike the home site record, this DN is resolved only against the global entitlement
		 * store, so no application entitlement id is produced.
		 */
		public static final AttrDefn<String> AD_PA_GE_DN = new AttrDefn<String>("$geDN", 
		"pae-GlobalEntitlementDN", LDAPAttrTransform.DN, null);
		
		/**
		 * GE-store resolution of AD_PA_GE_DN, the input to AD_PA_GE_ID.
		 */
		public static final AttrDefn<String> AD_PA_GE_CN = new AttrDefn<String>("$geCN",
				new ObjectIdTransform(AD_PA_GE_DN, GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT));
		
		/**
		 * Pointer into Global Entitlement Store.
		 */
		public static final AttrDefn<GlobalEntitlementId> AD_PA_GE_ID = new AttrDefn<GlobalEntitlementId>(
				INFO.data.globalEntitlement.cname(),
				new GlobalEntitlementIdTransform(AD_PA_GE_CN));
		
		/**
		 * GUID under refId, built from the shared STORED_OBJECT_GUID.
		 */
		@SuppressWarnings("unchecked")
		private static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>(
				INFO.refId.cname(), new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
		
		/**
		 * Four attributes, all typed ids or the GUID; the intermediate SID, DN and CN attributes
		 * are left out.
		 */
		public static final DALEntityDefinition USER_POD_ASSIGNMENT_ENTITY_DEF = new DALEntityDefinition(
		GlobalLDAPObjectStoreFactories.USER_POD_ASSIGNMENT,
		AD_PA_USER_ID, AD_PA_POD_ID, AD_PA_GE_ID, OBJECT_GUID);
	}

	/**
	 * Site entity
	 */
	public static final class SiteEntityDefinition extends AbstractEntityDefinition {

		/**
		 * Supplies the site view names, all under base.
		 */
		private static final SiteInfoCName INFO = new SiteInfoCName();

		/**
		 * Display name taken straight from the shared pae-DisplayName store attribute.
		 */
		public static final AttrDefn<String> AD_SITEINFO_DISPLAYNAME = new AttrDefn<String>(
				INFO.base.displayName.cname(),  new StoreAttrDefn[] {ATTR_LDAP_DISPLAYNAME});
		
		/**
		 * Site URL backed by the same pae-URL attribute as the pod endpoint server address.
		 */
		public static final AttrDefn<String> AD_SITEINFO_URL = new AttrDefn<String>(
				INFO.base.siteURL.cname(), new StoreAttrDefn[] {ATTR_LDAP_URL});
	
		/**
		 * Description taken from the shared description attribute.
		 */
		public static final AttrDefn<String> AD_SITEINFO_DESCRIPTION = new AttrDefn<String>(
				INFO.base.description.cname(), new StoreAttrDefn[] {ATTR_LDAP_DESCRIPTION});
	
		/**
		 * STORED_OBJECT_GUID is inherited from AbstractEntityDefinition through this class. The
		 * GUID is exposed under the internal name $objectguid rather than refId.
		 */
		public static final AttrDefn<String> AD_SITEINFO_OBJECT_GUID = new AttrDefn<String>(
				"$objectguid", new ObjectGuidTransform(
						GlobalDataEntityDefinition.SiteEntityDefinition.STORED_OBJECT_GUID));
		
		/**
		 * Filled in the static block below, before SITE_ENTITY_DEF is constructed from it.
		 */
		private static final Collection<AttrDefn<?>> siteInfoAttrDefns = new ArrayList<AttrDefn<?>>();
		
		/**
		 * Blank final, assigned exactly once in the static block after the list is filled.
		 */
		public static final DALEntityDefinition SITE_ENTITY_DEF;
	
		static {
			//add attr definitions
			siteInfoAttrDefns.add(AD_SITEINFO_DISPLAYNAME);
			siteInfoAttrDefns.add(AD_SITEINFO_DESCRIPTION);
			siteInfoAttrDefns.add(AD_SITEINFO_OBJECT_GUID);
			siteInfoAttrDefns.add(AD_SITEINFO_URL);
			// Built from four attributes: display name, description, GUID and URL.
			SITE_ENTITY_DEF = new DALEntityDefinition(
					GlobalLDAPObjectStoreFactories.SITE, siteInfoAttrDefns);
		}
		
	}
	
	/**
	 * Pod Endpoint Entity
	 */
	public static final class PodEndpointEntityDefinition extends AbstractEntityDefinition {

		/**
		 * Supplies the endpoint view names, which sit at the top level rather than under base.
		 */
		private static final PodEndpointInfoCName INFO = new PodEndpointInfoCName();

		/**
		 * Server address from pae-URL, the same store attribute that holds the site URL.
		 */
		public static final AttrDefn<String> AD_ENDPOINT_SERVER_ADDR = new AttrDefn<String>(
				INFO.serverAddress.cname(), new StoreAttrDefn[] {ATTR_LDAP_URL});
				  
		/**
		 * Internal flag under $disabled; the entity definition lists only the negated
		 * AD_ENDPOINT_ENABLED.
		 */
		public static final AttrDefn<Boolean> AD_ENDPOINT_DISABLED = new AttrDefn<Boolean>(
				"$disabled", new StoreAttrDefn[] {ATTR_LDAP_DISABLED});

		/**
		 * Negates the stored flag: pae-Disabled true reads as enabled false, and with the false
		 * default, enabled reads true.
		 */
		public static final AttrDefn<Boolean> AD_ENDPOINT_ENABLED = new AttrDefn<Boolean>(
				INFO.enabled.cname(), new NegateBooleanTransform(AD_ENDPOINT_DISABLED));
		
		/**
		 * Endpoint name taken from the entry's cn.
		 */
		public static final AttrDefn<String> AD_ENDPOINT_NAME = new AttrDefn<String>(
				INFO.name.cname(), new StoreAttrDefn[] {ATTR_LDAP_CN});
				
		public static final AttrDefn<String> AD_ENDPOINT_OBJECT_GUID = new AttrDefn<String>(
				"$objectguid", new ObjectGuidTransform(
						GlobalDataEntityDefinition.PodEndpointEntityDefinition.STORED_OBJECT_GUID));

		/**
		 * Filled in the static block below, before POD_ENDPOINT_ENTITY_DEF is constructed from it.
		 */
		private static final Collection<AttrDefn<?>> podEndpointInfoAttrDefns = 
				new ArrayList<AttrDefn<?>>();
				
		public static final DALEntityDefinition POD_ENDPOINT_ENTITY_DEF;
	
		static {
			//add attr definitions
			podEndpointInfoAttrDefns.add(AD_ENDPOINT_SERVER_ADDR);
			podEndpointInfoAttrDefns.add(AD_ENDPOINT_ENABLED);
			podEndpointInfoAttrDefns.add(AD_ENDPOINT_NAME);
			podEndpointInfoAttrDefns.add(AD_ENDPOINT_OBJECT_GUID);
			// Built from four attributes: server address, enabled, name and GUID.
			POD_ENDPOINT_ENTITY_DEF = new DALEntityDefinition(
					GlobalLDAPObjectStoreFactories.POD_ENDPOINT, podEndpointInfoAttrDefns);
		}
	}
	
	/**
	 * Pod Entity
	 */
	public static final class PodEntityDefinition extends AbstractEntityDefinition {

		/**
		 * Supplies the pod view names, which sit at the top level.
		 */
		private static final PodInfoCName INFO = new PodInfoCName();

		public static final AttrDefn<String> AD_POD_DISPLAYNAME = new AttrDefn<String>(
				INFO.displayName.cname(), new StoreAttrDefn[] {ATTR_LDAP_DISPLAYNAME});
		
		public static final AttrDefn<String> AD_POD_DESCRIPTION = new AttrDefn<String>(
				INFO.description.cname(), new StoreAttrDefn[] {ATTR_LDAP_DESCRIPTION});
	
		/**
		 * First step of the pod's site chain, a separate constant from the home site one but with
		 * the same LDAP name pae-SiteDN.
		 */
		public static final AttrDefn<String> AD_SITE_DN = new AttrDefn<String>(
				"$siteDN", "pae-SiteDN", LDAPAttrTransform.DN, null);
		
		/**
		 * Resolves the pod's site DN against the SITE store into an object id.
		 */
		public static final AttrDefn<String> AD_SITE_CN = new AttrDefn<String>("$siteCN",
				new ObjectIdTransform(AD_SITE_DN, GlobalLDAPObjectStoreFactories.SITE));
		
		/**
		 * Wraps the resolved id as the pod's SiteId, exposed under the site view field.
		 */
		public static final AttrDefn<SiteId> AD_SITE_ID = new AttrDefn<SiteId>(
				INFO.site.cname(), new SiteIdTransform(AD_SITE_CN));
	
		/**
		 * Active GE DNs exposed as a set under the internal name $activeGEs, with no id
		 * resolution.
		 */
		public static final AttrDefn<ChangeTrackingSet<String>> AD_POD_GE_DN = new AttrDefn<ChangeTrackingSet<String>>(
				"$activeGEs", new StoreAttrDefn[] {ATTR_LDAP_ACTIVE_GE_DN});
	
		public static final AttrDefn<Boolean> AD_POD_CLOUD_MANAGED = new AttrDefn<Boolean>(
				INFO.cloudManaged.cname(), new StoreAttrDefn[] {ATTR_LDAP_CLOUD_MANAGED});
		
		/**
		 * GUID under refId; only POD_READ_ENTITY_DEF lists it.
		 */
		public static final AttrDefn<String> AD_POD_OBJECT_GUID = new AttrDefn<String>(
				INFO.refId.cname(), new ObjectGuidTransform(
						GlobalDataEntityDefinition.PodEntityDefinition.STORED_OBJECT_GUID));
		
		/**
		 * Filled in the static block before POD_ENTITY_DEF is constructed; it never receives
		 * AD_POD_OBJECT_GUID.
		 */
		private static final Collection<AttrDefn<?>> podInfoAttrDefns = new ArrayList<AttrDefn<?>>();
		
		public static final DALEntityDefinition POD_ENTITY_DEF;

		public static final DALEntityDefinition POD_READ_ENTITY_DEF;

		static {
			//add attr definitions
			podInfoAttrDefns.add(AD_POD_DISPLAYNAME);
			podInfoAttrDefns.add(AD_POD_DESCRIPTION);
			podInfoAttrDefns.add(AD_SITE_ID);
			podInfoAttrDefns.add(AD_POD_GE_DN);
			podInfoAttrDefns.add(AD_POD_CLOUD_MANAGED);
			// Five attributes: display name, description, site id, active GE DNs and cloud
			// managed.
			POD_ENTITY_DEF = new DALEntityDefinition(
					GlobalLDAPObjectStoreFactories.POD, podInfoAttrDefns);
			// Same five attributes in the same order, plus AD_POD_OBJECT_GUID.
			POD_READ_ENTITY_DEF = new DALEntityDefinition(GlobalLDAPObjectStoreFactories.POD, 
					AD_POD_DISPLAYNAME, AD_POD_DESCRIPTION, AD_SITE_ID, AD_POD_GE_DN, AD_POD_CLOUD_MANAGED, 
					AD_POD_OBJECT_GUID);
		}
	}
	
	/**
	 * Global Entitlement Entity
	 */
	public static final class GlobalEntitlementEntityDefinition {

		/**
		 * Shadows the outer GE_SUMMARY_VIEW_CNAME inside this class; every view name below comes
		 * from this instance.
		 */
		private static final GlobalEntitlementSummaryViewCName GE_SUMMARY_VIEW_CNAME =
			new GlobalEntitlementSummaryViewCName();
	
		public static final AttrDefn<String> AD_GE_DISPLAYNAME = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.base.displayName.cname(),  new StoreAttrDefn[] {ATTR_LDAP_DISPLAYNAME});
		

		public static final AttrDefn<String> AD_GE_ALIASNAME = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.base.aliasName.cname(), new StoreAttrDefn[] {ATTR_LDAP_ALIASNAME});
		
		public static final AttrDefn<String> AD_GE_DESCRIPTION = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.base.description.cname(), new StoreAttrDefn[] {ATTR_LDAP_DESCRIPTION});
	
		/**
		 * Dedicated flag read from pae-EntitlementType, with no default.
		 */
		public static final AttrDefn<Boolean> AD_GE_DEDICATED = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.dedicated.cname(), new StoreAttrDefn[] {ATTR_LDAP_DEDICATED});
	
		public static final AttrDefn<Boolean> AD_GE_CLOUD_MANAGED = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.cloudManaged.cname(), new StoreAttrDefn[] {ATTR_LDAP_CLOUD_MANAGED});
		
		/**
		 * Internal $disabled flag; GE_ENTITY_DEF lists only the negated AD_GE_ENABLED.
		 */
		public static final AttrDefn<Boolean> AD_GE_DISABLED = new AttrDefn<Boolean>(
				"$disabled", new StoreAttrDefn[] {ATTR_LDAP_DISABLED});

		/**
		 * Enabled is the negation of pae-Disabled, so a stored true reads as false.
		 */
		public static final AttrDefn<Boolean> AD_GE_ENABLED = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.enabled.cname(), new NegateBooleanTransform(AD_GE_DISABLED));
		
		public static final AttrDefn<String> AD_GE_VISIBILITYPOLICY = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.base.scope.cname(), new StoreAttrDefn[] {ATTR_LDAP_VISIBILITYPOLICY});
		
		/**
		 * Listed in the definition under the internal name $placementpolicy, not under a view
		 * field.
		 */
		public static final AttrDefn<String> AD_GE_PLACEMENTPOLICY = new AttrDefn<String>(
				"$placementpolicy", new StoreAttrDefn[] {ATTR_LDAP_PLACEMENTPOLICY});
		
		public static final AttrDefn<Boolean> AD_GE_FROMHOME = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.fromHome.cname(), new StoreAttrDefn[] {ATTR_LDAP_FROMHOME});
		
		public static final AttrDefn<Boolean> AD_GE_REQUIREHOMESITE = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.requireHomeSite.cname(), new StoreAttrDefn[] {ATTR_LDAP_REQUIREHOMESITE});
		
		public static final AttrDefn<Boolean> AD_GE_MULTIPLESESSIONAUTOCLEAN = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.multipleSessionAutoClean.cname(), new StoreAttrDefn[] {ATTR_LDAP_MULTIPLESESSIONAUTOCLEAN});
		
		/**
		 * Uses only the LDAP part of ATTR_LDAP_PROTOCOL_LEVEL, and so carries the GE default
		 * protocol set.
		 */
		public static final AttrDefn<Set<String>> AD_GE_SUPPORTED_PROTOCOLS = new AttrDefn<Set<String>>(
				GE_SUMMARY_VIEW_CNAME.base.supportedDisplayProtocols.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_PROTOCOL_LEVEL.getLDAPAttrDefn()});
		
		/**
		 * Shares the name $enableHTMLAccess with ATTR_LDAP_HTML_ACCESS_ENABLED_STORED. Because it
		 * goes through HTMLAccessEnabledTransform, it reads true for any stored value.
		 */
		public static final AttrDefn<Boolean> AD_GE_HTML_ACCESS_ENABLED = new AttrDefn<Boolean>(
				"$enableHTMLAccess", new HTMLAccessEnabledTransform(HTML_ACCESS_ENABLED_STORED));
		
		public static final AttrDefn<String> AD_GE_DEFAULT_PROTOCOL = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.base.defaultDisplayProtocol.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_DEFAULT_PROTOCOL});
		
		public static final AttrDefn<Boolean> AD_GE_PROTOCOL_ORIDE_ALLOWED = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.allowUsersToChooseProtocol.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_PROTOCOL_ORIDE_ALLOWED});
		
		public static final AttrDefn<Boolean> AD_GE_RESET_ALLOWED = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.allowUsersToResetMachines.cname(), new StoreAttrDefn[] {ATTR_LDAP_RESET_ALLOWED});
		
		public static final AttrDefn<Boolean> AD_GE_ALLOW_MULTI_SESSIONS = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.allowMultipleSessionsPerUser.cname(), new StoreAttrDefn[] {ATTR_LDAP_ALLOW_MULTI_SESSIONS});
		
		/**
		 * Tag list from pae-EntitlementsTagString, exposed as connectionServerRestrictions.
		 */
		public static final AttrDefn<List<String>> AD_GE_CS_RESTRICTION_TAGS = new AttrDefn<List<String>>(
				GE_SUMMARY_VIEW_CNAME.base.connectionServerRestrictions.cname(), new StoreAttrDefn[] {ATTR_CS_RESTRICTION_TAGS});
		
		public static final AttrDefn<String> AD_GE_CATEGORY_FOLDER_NAME = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.base.categoryFolderName.cname(), new StoreAttrDefn[] {ATTR_CATEGORY_FOLDER_NAME});
		
		public static final AttrDefn<Boolean> AD_GE_CLIENT_RESTRICTIONS = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.clientRestrictions.cname(), new StoreAttrDefn[] {ATTR_CLIENT_RESTRICTIONS});
		
		public static final AttrDefn<Boolean> AD_GE_COLLABORATION_ENABLED = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.enableCollaboration.cname(), new StoreAttrDefn[] {ATTR_COLLABORATION_ENABLED});

		public static final AttrDefn<Boolean> AD_GE_DISPLAY_ASSIGNED_MACHINE_NAME = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.displayAssignedMachineName.cname(), 
				new StoreAttrDefn[] {ATTR_DISPLAY_ASSIGNED_MACHINE_NAME});
			
		public static final AttrDefn<Boolean> AD_GE_DISPLAY_MACHINE_ALIAS = new AttrDefn<Boolean>(
				GE_SUMMARY_VIEW_CNAME.base.displayMachineAlias.cname(), new StoreAttrDefn[] {ATTR_DISPLAY_MACHINE_ALIAS});
		
		public static final AttrDefn<List<String>> AD_GE_SHORTCUT_LOCATIONS = new AttrDefn<List<String>>(
				GE_SUMMARY_VIEW_CNAME.base.shortcutLocations.cname(), new StoreAttrDefn[] {ATTR_SHORTCUT_LOCATIONS});
		
		/**
		 * Listed under the internal name $allowUsersToChooseMachine; the GAE view uses a view
		 * field for the same store attribute.
		 */
		public static final AttrDefn<Boolean> AD_GE_MACHINE_SELECTION_ALLOWED = new AttrDefn<Boolean>(
				"$allowUsersToChooseMachine", new StoreAttrDefn[] {ATTR_MACHINE_SELECTION_ALLOWED});
		
		/**
		 * Backup chain: pae-BackupGlobalEntitlementDN, resolved in the GE store as $backupGeCN, is
		 * wrapped by GlobalEntitlementIdTransform into backupGE.
		 */
		public static final AttrDefn<GlobalEntitlementId> AD_GE_BACKUP_GE_ID = new AttrDefn<GlobalEntitlementId>(
				GE_SUMMARY_VIEW_CNAME.base.backupGE.cname(),
				new GlobalEntitlementIdTransform(ATTR_LDAP_BACKUP_GE_CN));
		
		/**
		 * The admin folder DN becomes globalAccessGroupId through A_FOLDER_DN and
		 * GlobalAccessGroupIdTransform.
		 */
		public static final AttrDefn<GlobalAccessGroupId> AD_GE_ADMIN_FOLDER_DN = new AttrDefn<GlobalAccessGroupId>(
				GE_SUMMARY_VIEW_CNAME.base.globalAccessGroupId.cname(),
				new GlobalAccessGroupIdTransform(A_FOLDER_DN));
		
		/**
		 * GUID under refId; public here, while the other entity definitions keep theirs private.
		 */
		@SuppressWarnings("unchecked")
		public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.refId.cname(), new ObjectGuidTransform(
						AbstractEntityDefinition.STORED_OBJECT_GUID));
		
		/**
		 * Launch id derived from the entry's own distinguished name through NormaliseDNTransform,
		 * so it needs no stored attribute of its own.
		 */
		public static final AttrDefn<String> LAUNCH_ID = new AttrDefn<String>(
				GE_SUMMARY_VIEW_CNAME.launchId.cname(), new NormaliseDNTransform(
						AbstractEntityDefinition.DISTINGUISHED_NAME)); 
		
		/**
		 * Filled in the static block below, before GE_ENTITY_DEF is constructed from it.
		 */
		private static final Collection<AttrDefn<?>> geInfoAttrDefns = new ArrayList<AttrDefn<?>>();
		
		public static final DALEntityDefinition GE_ENTITY_DEF;
	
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
			// Transformed HTML access flag; the plain boolean view on the next add also maps to
			// pae-HTMLAccessEnabled.
			geInfoAttrDefns.add(AD_GE_HTML_ACCESS_ENABLED);
			geInfoAttrDefns.add(ATTR_LDAP_HTML_ACCESS_ENABLED_STORED);
			geInfoAttrDefns.add(AD_GE_ALLOW_MULTI_SESSIONS);
			geInfoAttrDefns.add(AD_GE_CS_RESTRICTION_TAGS);
			geInfoAttrDefns.add(AD_GE_CATEGORY_FOLDER_NAME);
			geInfoAttrDefns.add(AD_GE_CLIENT_RESTRICTIONS);
			geInfoAttrDefns.add(AD_GE_COLLABORATION_ENABLED);
			geInfoAttrDefns.add(AD_GE_SHORTCUT_LOCATIONS);
			geInfoAttrDefns.add(AD_GE_CLOUD_MANAGED);
			// Backup entitlement as a typed GlobalEntitlementId, resolved through the chain built
			// in ATTR_LDAP_BACKUP_GE_CN.
			geInfoAttrDefns.add(AD_GE_BACKUP_GE_ID);
			geInfoAttrDefns.add(AD_GE_DISPLAY_ASSIGNED_MACHINE_NAME);
			geInfoAttrDefns.add(AD_GE_DISPLAY_MACHINE_ALIAS);
			geInfoAttrDefns.add(OBJECT_GUID);
			geInfoAttrDefns.add(AD_GE_ADMIN_FOLDER_DN);
			// Shared top-level attribute that maps the stored load balancing integer to its
			// session distribution name.
			geInfoAttrDefns.add(SESSION_DISTRIBUTION_POLICY);
			geInfoAttrDefns.add(AD_GE_MACHINE_SELECTION_ALLOWED);
			geInfoAttrDefns.add(LAUNCH_ID);
			
			// Built from the thirty-one attributes added above.
			GE_ENTITY_DEF =	new DALEntityDefinition(
					GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT, geInfoAttrDefns);
		}	
	}

	/**
	 * Global Application Entitlement Entity
	 */
	public static final class GlobalApplicationEntitlementEntityDefinition {
		
		/**
		 * Supplies the GAE view names; application execution fields sit under executionData and
		 * icons at the top level.
		 */
		private static final GlobalApplicationEntitlementInfoCName GAE_INFO_CNAME =
			new GlobalApplicationEntitlementInfoCName();
	
		public static final AttrDefn<String> AD_GAE_DISPLAYNAME = new AttrDefn<String>(
				GAE_INFO_CNAME.base.displayName.cname(),  new StoreAttrDefn[] {ATTR_LDAP_DISPLAYNAME});
		
		public static final AttrDefn<String> AD_GAE_ALIASNAME = new AttrDefn<String>(
				GAE_INFO_CNAME.base.aliasName.cname(), new StoreAttrDefn[] {ATTR_LDAP_ALIASNAME});
		
		public static final AttrDefn<String> AD_GAE_DESCRIPTION = new AttrDefn<String>(
				GAE_INFO_CNAME.base.description.cname(), new StoreAttrDefn[] {ATTR_LDAP_DESCRIPTION});
	
		/**
		 * Internal $disabled flag; GAE_ENTITY_DEF lists only the negated AD_GAE_ENABLED.
		 */
		public static final AttrDefn<Boolean> AD_GAE_DISABLED = new AttrDefn<Boolean>(
				"$disabled", new StoreAttrDefn[] {ATTR_LDAP_DISABLED});

		/**
		 * Negates pae-Disabled, just as the GE and endpoint views do.
		 */
		public static final AttrDefn<Boolean> AD_GAE_ENABLED = new AttrDefn<Boolean>(
				GAE_INFO_CNAME.base.enabled.cname(), new NegateBooleanTransform(AD_GAE_DISABLED));
		
		public static final AttrDefn<String> AD_GAE_VISIBILITYPOLICY = new AttrDefn<String>(
				GAE_INFO_CNAME.base.scope.cname(),
				new StoreAttrDefn[] {ATTR_LDAP_VISIBILITYPOLICY});
		
		public static final AttrDefn<String> AD_GAE_PLACEMENTPOLICY = new AttrDefn<String>(
				"$placementpolicy", new StoreAttrDefn[] {ATTR_LDAP_PLACEMENTPOLICY});
		
		public static final AttrDefn<Boolean> AD_GAE_FROMHOME = new AttrDefn<Boolean>(
				GAE_INFO_CNAME.base.fromHome.cname(), new StoreAttrDefn[] {ATTR_LDAP_FROMHOME});
		
		public static final AttrDefn<Boolean> AD_GAE_REQUIREHOMESITE = new AttrDefn<Boolean>(
				GAE_INFO_CNAME.base.requireHomeSite.cname(), new StoreAttrDefn[] {ATTR_LDAP_REQUIREHOMESITE});
		
		public static final AttrDefn<Boolean> AD_GAE_MULTIPLESESSIONAUTOCLEAN = new AttrDefn<Boolean>(
				GAE_INFO_CNAME.base.multipleSessionAutoClean.cname(), new StoreAttrDefn[] {ATTR_LDAP_MULTIPLESESSIONAUTOCLEAN});
		
		/**
		 * Uses the LDAP part of ATTR_LDAP_GAE_PROTOCOL_LEVEL, so the GAE fallback protocol list
		 * applies.
		 */
		public static final AttrDefn<Set<String>> AD_GAE_SUPPORTED_PROTOCOLS = new AttrDefn<Set<String>>(
				GAE_INFO_CNAME.base.supportedDisplayProtocols.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_GAE_PROTOCOL_LEVEL.getLDAPAttrDefn()});
		
		/**
		 * Same construction as the GE version: it reads true for any stored integer and writes 1.
		 */
		public static final AttrDefn<Boolean> AD_GAE_HTML_ACCESS_ENABLED = new AttrDefn<Boolean>(
				"$enableHTMLAccess", new HTMLAccessEnabledTransform(HTML_ACCESS_ENABLED_STORED));
		
		public static final AttrDefn<String> AD_GAE_DEFAULT_PROTOCOL = new AttrDefn<String>(
				GAE_INFO_CNAME.base.defaultDisplayProtocol.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_DEFAULT_PROTOCOL});
		
		public static final AttrDefn<Boolean> AD_GAE_PROTOCOL_ORIDE_ALLOWED = new AttrDefn<Boolean>(
				GAE_INFO_CNAME.base.allowUsersToChooseProtocol.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_PROTOCOL_ORIDE_ALLOWED});
		
		/**
		 * Read-only variant of the icon DN set, used only as the source of ICON_OBJECT_IDS.
		 * ATTR_ICON_DNS carries the same names without the READONLY property and appears only in
		 * GAE_ICON_DNS_DEF.
		 */
		public static final AttrDefn<Set<String>> ATTR_ICON_DNS_RO = new AttrDefn<Set<String>>(
				"$iconDNs", "pae-IconDN", LDAPAttrTransform.DN_SET, null, LDAPAttrDefn.LDAPAttrProperty.READONLY);
		
		/**
		 * Writable icon DN set; only GAE_ICON_DNS_DEF uses it.
		 */
		public static final AttrDefn<Set<String>> ATTR_ICON_DNS = new AttrDefn<Set<String>>(
				"$iconDNs", "pae-IconDN", LDAPAttrTransform.DN_SET, null);
		
		/**
		 * Resolves each icon DN against the application icons store into a set of object ids.
		 * AD_GAE_ICON_IDS then wraps these as ApplicationIconId values.
		 */
		public static final AttrDefn<Set<String>> ICON_OBJECT_IDS = new AttrDefn<Set<String>>(
				"$iconObjIds", new ObjectIdSetTransform(
						ATTR_ICON_DNS_RO, GlobalLDAPObjectStoreFactories.APPLICATION_ICONS));
		
		/**
		 * Executable path under executionData, from pae-ApplicationExecutablePath.
		 */
		public static final AttrDefn<String> AD_GAE_EXECUTABLE_PATH = new AttrDefn<String>(
				GAE_INFO_CNAME.executionData.executablePath.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_APPLICATION_EXE_PATH});
		
		public static final AttrDefn<String> AD_GAE_PUBLISHER = new AttrDefn<String>(
				GAE_INFO_CNAME.executionData.publisher.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_APPLICATION_PUBLISHER});	
		
		public static final AttrDefn<String> AD_GAE_VERSION = new AttrDefn<String>(
				GAE_INFO_CNAME.executionData.version.cname(), 
				new StoreAttrDefn[] {ATTR_LDAP_APPLICATION_VERSION});	
		
		public static final AttrDefn<List<String>> AD_GAE_CS_RESTRICTION_TAGS = new AttrDefn<List<String>>(
				GAE_INFO_CNAME.base.connectionServerRestrictions.cname(), new StoreAttrDefn[] {ATTR_CS_RESTRICTION_TAGS});
		
		/**
		 * Point to icon entities.
		 */
		public static final AttrDefn<Set<ApplicationIconId>> AD_GAE_ICON_IDS = new AttrDefn<Set<ApplicationIconId>>(
				GAE_INFO_CNAME.icons.cname(),
				new GlobalApplicationIconIdSetTransform(ICON_OBJECT_IDS));
		
		public static final AttrDefn<Boolean> AD_GAE_PRE_LAUNCH_ENABLED =
			new AttrDefn<Boolean>(GAE_INFO_CNAME.base.enablePreLaunch.cname(),
				new StoreAttrDefn[] {ATTR_LDAP_PRE_LAUNCH_ENABLED});
		
		public static final AttrDefn<Boolean> AD_GAE_APP_LAUNCH_LIMIT_ENABLED =
			new AttrDefn<Boolean>(GAE_INFO_CNAME.base.appLaunchLimitEnabled.cname(),
			new StoreAttrDefn[] {ATTR_LDAP_APP_LAUNCH_LIMIT_ENABLED});
		
		public static final AttrDefn<String> AD_GAE_CATEGORY_FOLDER_NAME = new AttrDefn<String>(
			GAE_INFO_CNAME.base.categoryFolderName.cname(), new StoreAttrDefn[] {ATTR_CATEGORY_FOLDER_NAME});

		public static final AttrDefn<Boolean> AD_GAE_CLIENT_RESTRICTIONS = new AttrDefn<Boolean>(
			GAE_INFO_CNAME.base.clientRestrictions.cname(), new StoreAttrDefn[] {ATTR_CLIENT_RESTRICTIONS});
	
		public static final AttrDefn<List<String>> AD_GAE_SHORTCUT_LOCATIONS = new AttrDefn<List<String>>(
			GAE_INFO_CNAME.base.shortcutLocations.cname(), new StoreAttrDefn[] {ATTR_SHORTCUT_LOCATIONS});	
		
		public static final AttrDefn<Boolean> AD_GAE_MACHINE_SELECTION_ALLOWED = new AttrDefn<Boolean>(
			GAE_INFO_CNAME.base.allowUsersToChooseMachine.cname(), new StoreAttrDefn[] {ATTR_MACHINE_SELECTION_ALLOWED});
		
		/**
		 * Integer stored in pae-MultiSessionMode with default 0; the view reaches it only through
		 * MULTISESSION_MODE_TRANSFORM.
		 */
		public static final AttrDefn<Integer> MULTISESSION_MODE_STORED = new AttrDefn<Integer>(
				"$multiSessionMode", "pae-MultiSessionMode", LDAPAttrTransform.INT, 0);
	
		/**
		 * Reuses the stored DN of ATTR_LDAP_BACKUP_GE_DN but builds its own inline $backupGaeCN
		 * step, which resolves against the GAE store. The result is wrapped as a
		 * GlobalApplicationEntitlementId under backupGAE.
		 */
		public static final AttrDefn<GlobalApplicationEntitlementId> AD_GAE_BACKUP_GE_ID = new AttrDefn<GlobalApplicationEntitlementId>(
				GAE_INFO_CNAME.base.backupGAE.cname(),
				new GlobalApplicationEntitlementIdTransform(new AttrDefn<String>("$backupGaeCN",
						new ObjectIdTransform(ATTR_LDAP_BACKUP_GE_DN,
								GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT))));
		
		/**
		 * Maps four names to the integers 0 to 3. For example, a stored 3 reads as
		 * "ENABLED_ENFORCED", and the default 0 reads as "DISABLED". The static block that follows
		 * fills it before AD_GAE_MULTISESSION_MODE is initialised.
		 */
		public static final MapTransform<String, Integer> MULTISESSION_MODE_TRANSFORM =
			new MapTransform<String, Integer>(MULTISESSION_MODE_STORED);

		static {
			// Each name has its own integer, so every listed value converts back to the same name.
			MULTISESSION_MODE_TRANSFORM.add("DISABLED", 0);
			MULTISESSION_MODE_TRANSFORM.add("ENABLED_DEFAULT_OFF", 1);
			MULTISESSION_MODE_TRANSFORM.add("ENABLED_DEFAULT_ON", 2);
			MULTISESSION_MODE_TRANSFORM.add("ENABLED_ENFORCED", 3);
		}

		/**
		 * View multiSessionMode as a name string, derived from the stored integer.
		 */
		public static final AttrDefn<String> AD_GAE_MULTISESSION_MODE = new AttrDefn<String>(
				GAE_INFO_CNAME.base.multiSessionMode.cname(), MULTISESSION_MODE_TRANSFORM);
		

		/**
		 * GUID under refId, kept private to this class.
		 */
		@SuppressWarnings("unchecked")
		private static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>(
				GAE_INFO_CNAME.refId.cname(), new ObjectGuidTransform(
						AbstractEntityDefinition.STORED_OBJECT_GUID));
		
		/**
		 * Launch id normalised from the entry's distinguished name, like the GE one but private.
		 */
		private static final AttrDefn<String> LAUNCH_ID = new AttrDefn<String>(
				GAE_INFO_CNAME.launchId.cname(), new NormaliseDNTransform(
				AbstractEntityDefinition.DISTINGUISHED_NAME)); 
		
		/**
		 * Admin folder DN turned into globalAccessGroupId, sharing A_FOLDER_DN with the GE view.
		 */
		public static final AttrDefn<GlobalAccessGroupId> AD_GAE_ADMIN_FOLDER_DN = new AttrDefn<GlobalAccessGroupId>(
				GAE_INFO_CNAME.base.globalAccessGroupId.cname(),
				new GlobalAccessGroupIdTransform(A_FOLDER_DN));
		
		/**
		 * Lists its attributes directly in the constructor call rather than through a collection.
		 * Compared with GE_ENTITY_DEF, it adds the execution data, icons, file types, pre-launch,
		 * multi-session mode and app launch limit. It leaves out dedicated, reset, multi-session,
		 * collaboration, cloud managed and the machine-name display flags.
		 */
		public static final DALEntityDefinition GAE_ENTITY_DEF =
			new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT,
				AD_GAE_DISPLAYNAME, AD_GAE_ALIASNAME, AD_GAE_DESCRIPTION, AD_GAE_ENABLED,
				AD_GAE_VISIBILITYPOLICY, AD_GAE_PLACEMENTPOLICY, AD_GAE_FROMHOME, 
				AD_GAE_REQUIREHOMESITE, AD_GAE_MULTIPLESESSIONAUTOCLEAN, AD_GAE_SUPPORTED_PROTOCOLS,
				AD_GAE_DEFAULT_PROTOCOL, AD_GAE_PROTOCOL_ORIDE_ALLOWED, 
				AD_GAE_EXECUTABLE_PATH, AD_GAE_PUBLISHER, AD_GAE_VERSION, AD_GAE_ICON_IDS, 
				AD_GAE_HTML_ACCESS_ENABLED, ATTR_LDAP_HTML_ACCESS_ENABLED_STORED, 
				AD_GAE_CS_RESTRICTION_TAGS, AD_GAE_PRE_LAUNCH_ENABLED, AD_GAE_CATEGORY_FOLDER_NAME, 
				AD_GAE_CLIENT_RESTRICTIONS, BASE_FILE_TYPES_STORED, AD_GAE_SHORTCUT_LOCATIONS, 
				AD_GAE_MULTISESSION_MODE, AD_GAE_BACKUP_GE_ID, OBJECT_GUID, AD_GAE_ADMIN_FOLDER_DN,
				SESSION_DISTRIBUTION_POLICY, AD_GAE_APP_LAUNCH_LIMIT_ENABLED, AD_GAE_MACHINE_SELECTION_ALLOWED, LAUNCH_ID);

		/**
		 * Separate definition on the same store that carries only the writable icon DN set, so the
		 * icon links can be handled apart from the full GAE attribute set.
		 */
		public static final DALEntityDefinition GAE_ICON_DNS_DEF =
				new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT, 
					ATTR_ICON_DNS);
	}
	
	/**
	 * Global Assignment Entity
	 */
	public static final class GlobalAssignmentEntityDefinition {
		
		/**
		 * Raw GE DN exposed under $geDN, with no resolution to an entitlement id.
		 */
		public static final AttrDefn<String> AD_GA_GEDN = new AttrDefn<String>("$geDN",
			new StoreAttrDefn[] {ATTR_LDAP_GEDN});
	
		/**
		 * Local entitlement string exposed under $le, read as a plain string.
		 */
		public static final AttrDefn<String> AD_GA_LE = new AttrDefn<String>("$le",
			new StoreAttrDefn[] {ATTR_LDAP_LE});
		
		/**
		 * Member read through the SID transform and exposed under $member.
		 */
		public static final AttrDefn<String> AD_GA_MEMBER = new AttrDefn<String>("$member",
			new StoreAttrDefn[] {ATTR_LDAP_MEMBER});
		
		/**
		 * Filled in the static block below, before GA_ENTITY_DEF is constructed from it.
		 */
		private static final Collection<AttrDefn<?>> gaInfoAttrDefns = new ArrayList<AttrDefn<?>>();
		
		public static final DALEntityDefinition GA_ENTITY_DEF; 
		
		static {
			gaInfoAttrDefns.add(AD_GA_GEDN);
			gaInfoAttrDefns.add(AD_GA_LE);
			gaInfoAttrDefns.add(AD_GA_MEMBER);
			
			// Three raw attributes under internal names, bound to the global entitlement
			// assignment store.
			GA_ENTITY_DEF = new DALEntityDefinition(GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT_ASSIGNMENT,
				gaInfoAttrDefns);
		}
	}
}

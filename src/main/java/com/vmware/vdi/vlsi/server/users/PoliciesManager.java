/*
 * Reads, writes, clears and lists desktop policy settings (multimedia redirection, PCoIP hardware
 * acceleration and its priority, remote mode, USB access) at three levels: global, per pool, and
 * per user within a pool. Global settings live in a container with CN "0". Pool and user overrides
 * live in GUID-named containers that are found through link objects whose pae-dn set holds the
 * pool DN and, for user overrides, the user DN. get reads each level and folds them global, then
 * pool, then user into effective settings. set validates, creates containers and links in three
 * store pairs on first write, writes the vdm container and sends change events; clear deletes
 * containers from all three pairs.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.admin.AdminPolicyInfo;
import com.vmware.vdi.common.winauth.WinAuthCodifiedException;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.domainauth.DomainAuthManager;
import com.vmware.vdi.domainauth.adminutils.GetUnentitledPolicies;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.Policies;
import com.vmware.vdi.vlsi.binding.vdi.users.Policies.PoliciesInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.Policies.PoliciesSettings;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.resources.DesktopManager;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.PoliciesUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

public class PoliciesManager {
   private static Logger logger = Logger.getLogger(PoliciesManager.class);
   
   final static ViewAPIEventLogger EVENT = new ViewAPIEventLogger();    
   /**
    * Converts between PoliciesSettings and stored attributes (read, write, update, validate); set
    * also casts it to ServerUtil so the event logger can diff old and new settings.
    */
   private final static PoliciesUtil.PoliciesSettingsUtil POLICIES_UTIL = new PoliciesUtil.PoliciesSettingsUtil();
   /**
    * Id of the global container; getPolicyPo uses it directly when both pool and user ids are
    * null, with no link lookup.
    */
   private static final String GLOBAL_POLICIES_CN = "0";
   /**
    * Bits stored in LINKED_OBJECT_TYPES on link objects: a pool-only link carries 0x01, and a user
    * link carries 0x01 | 0x08 = 0x09, which is the exact value list filters on.
    */
   private static final int POOL_LINK_TYPE_BIT = 0x01;
   private static final int USER_LINK_TYPE_BIT = 0x08;
   
   /**
    * Only the vdm pair holds settings this class reads or writes; the mvdi and virtual profile
    * pairs only get empty containers and links created in set and removed again in clear.
    */
   private final DALObjectStore vdmPoliciesContainerStore; 
   private final DALObjectStore vdmPoliciesLinkObjectStore; 
   private final DALObjectStore mvdiPoliciesContainerStore; 
   private final DALObjectStore mvdiPoliciesLinkObjectStore;
   private final DALObjectStore virtualProfilePoliciesContainerStore; 
   private final DALObjectStore virtualProfilePoliciesLinkObjectStore;
   private final LdapContext ldapCtx;
   private final ViewAPIContext ctx;
   
   /**
    * Each key maps to itself; hardwareAccelerationToSettingsObject uses membership to tell a
    * stored priority name apart from "Deny", an empty value or any other text.
    */
   private static final Map<String, String> PRIORITY_MAP = new HashMap<String,String>();
   static {
      PRIORITY_MAP.put("Highest", "Highest");
      PRIORITY_MAP.put("Higher", "Higher");
      PRIORITY_MAP.put("Medium", "Medium");
      PRIORITY_MAP.put("Lower", "Lower");
      PRIORITY_MAP.put("Lowest", "Lowest");
   }
   
   /**
    * All stores come from the same DAL context; the LDAP context is kept only so deleteContainer
    * can derive a context for tree deletes.
    */
   public PoliciesManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      ldapCtx = ctx.getVDIContext().getLdapContext();
      vdmPoliciesContainerStore = PoliciesEntityDefinition.VDM_POLICIES_ENTITY.getObjectStore(ctx.getDALContext());
      vdmPoliciesLinkObjectStore = PoliciesEntityDefinition.VDM_POLICY_OVERRIDES_ENTITY.getObjectStore(ctx.getDALContext());
      mvdiPoliciesContainerStore= PoliciesEntityDefinition.MVDI_POLICIES_ENTITY.getObjectStore(ctx.getDALContext());
      mvdiPoliciesLinkObjectStore = PoliciesEntityDefinition.MVDI_POLICY_OVERRIDES_ENTITY.getObjectStore(ctx.getDALContext());
      virtualProfilePoliciesContainerStore = PoliciesEntityDefinition.VIRTUAL_PROFILE_POLICIES_ENTITY.getObjectStore(ctx.getDALContext());
      virtualProfilePoliciesLinkObjectStore = PoliciesEntityDefinition.VIRTUAL_PROFILE_POLICY_OVERRIDES_ENTITY.getObjectStore(ctx.getDALContext());
   }


   /**
    * Global settings are always read; pool overrides only when poolId is given, user overrides
    * with the pool id since they are scoped to a pool. A level with no container yields null,
    * which applyOverride treats as no override, so the effective result falls back to the level
    * above.
    */
   public Policies.PoliciesInfo get(EntityId poolId, UserOrGroupId userId) {
      enforcePrivilege(poolId, userId, false, "get");
      
      PoliciesInfo policies = new PoliciesInfo();
      policies.setGlobalPolicies(getPoliciesSettings(null, null));
      if (poolId != null) {
         policies.setResource(poolId);
         policies.setResourcePolicies(getPoliciesSettings(poolId, null));
      }
      if (userId != null) {
         policies.setUserOrGroup(userId);
         policies.setUserPolicies(getPoliciesSettings(poolId, userId));
      }

      computeEffectivePolicies(policies);
      logPoliciesInfo(policies);
      return policies;
   }
   
   /**
    * Partial update: the stored settings are read twice into separate objects so oldSettings stays
    * untouched for the change events while newSettings receives the update map; set then validates
    * and writes the full merged object. With no container, both start from getSettings defaults.
    */
   public void update(EntityId poolId, UserOrGroupId userId, MapEntry[] updates) {
      enforcePrivilege(poolId, userId, true, "update");
      
      DALPartialObject policiesContainerPo = getPolicyPo(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);
      PoliciesSettings oldSettings = new PoliciesSettings();
      PoliciesSettings newSettings = new PoliciesSettings();
      
      getSettings(poolId, userId, oldSettings, policiesContainerPo);
      getSettings(poolId, userId, newSettings, policiesContainerPo);

      Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);
      POLICIES_UTIL.update(newSettings, updateMap);

      // Without this, a stored priority would survive a switch to Deny or Inherit and
      // validateSettingsInContext would reject the write. Example: stored Allow/Higher plus update
      // {allowPCoIPHardwareAcceleration: "Deny"} clears the priority and stores "Deny".
      if (updateMap.containsKey("allowPCoIPHardwareAcceleration")
            && !updateMap.containsKey("pcoipHardwareAccelerationPriority")
            && !newSettings.getAllowPCoIPHardwareAcceleration().equals("Allow")) {
         // When hardware acceleration is no longer allowed, reset the priority to null
         newSettings.setPcoipHardwareAccelerationPriority(null);
      }

      set(poolId, userId, oldSettings, newSettings);
   }

   /**
    * Unlike getPoliciesSettings, a missing pool or user container still yields a usable object
    * whose four flags are "Inherit", so update can merge into it; a missing global container
    * leaves every field null.
    */
   private void getSettings(EntityId poolId, UserOrGroupId userId,
         PoliciesSettings settings, DALPartialObject policiesContainerPo) {
      if (policiesContainerPo != null) {
         POLICIES_UTIL.read(settings, PoliciesEntityDefinition.VDM_POLICIES_ENTITY, policiesContainerPo);
         // Acceleration flag and priority share one stored attribute; decoding after read makes
         // these two fields come from that attribute.
         hardwareAccelerationToSettingsObject(settings,
               (String) policiesContainerPo.get(PoliciesEntityDefinition.PCOIP_HARDWARE_ACCELERATION_STORED));
         if (poolId == null && userId == null && 
               "Inherit".equals(policiesContainerPo.get(PoliciesEntityDefinition.ALLOW_REMOTE_MODE))) {
            // The global container should never have an inherited remote mode policy.
            logger.debug("Setting Global Policy 'Allow Remote Mode' to default value");
            // Only the in-memory copy is corrected; the stored value becomes "Allow" on the next
            // set.
            settings.setAllowRemoteMode("Allow");
         }
      } else {
         // Policies container does not exist.  Take the default and return.
         if  (poolId != null || userId != null) { // For global policy, we leave it unset (null)
            settings.setAllowMultimediaRedirection("Inherit");
            settings.setAllowPCoIPHardwareAcceleration("Inherit");
            settings.setAllowRemoteMode("Inherit");
            settings.setAllowUSBAccess("Inherit");
         }
         // Don't set pcoipHardwareAccelerationPriority because it should be last set value.
      }
   }
   
   /**
    * Replaces the full settings of one level. Order matters: privilege check, generic validation,
    * level-specific validation, then lookup or creation of the container, encoding, persisting and
    * finally the event, so nothing is stored or reported for rejected input.
    */
   public void set(EntityId poolId, UserOrGroupId userId,
                   PoliciesSettings oldPoliciesSettings, PoliciesSettings newPoliciesSettings) {
      enforcePrivilege(poolId, userId, true, "set");

      logPoliciesSettings("User-supplied settings", newPoliciesSettings);
      POLICIES_UTIL.validate(newPoliciesSettings);
      validateSettingsInContext(poolId, userId, newPoliciesSettings);

      DALPartialObject policiesContainerPo = getPolicyPo(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);

      // First write for this pool or user: containers and links are created in all three store
      // pairs so they exist together, then the vdm container is looked up again because
      // createPolicyObjects returns nothing.
      if (policiesContainerPo == null) {
         createPolicyObjects(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);
         createPolicyObjects(poolId, userId, mvdiPoliciesContainerStore, mvdiPoliciesLinkObjectStore);
         createPolicyObjects(poolId, userId, virtualProfilePoliciesContainerStore, virtualProfilePoliciesLinkObjectStore);
         policiesContainerPo = getPolicyPo(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);
      }
      
      POLICIES_UTIL.write(newPoliciesSettings, PoliciesEntityDefinition.VDM_POLICIES_ENTITY, policiesContainerPo);
      // Encodes the flag and priority into the combined stored attribute before the single write
      // below persists everything.
      hardwareAccelerationToPartialObject(policiesContainerPo, newPoliciesSettings);

      // finally save the policy
      policiesContainerPo.write();

      // Global changes send a global event without attributes; otherwise the user event is chosen
      // whenever a user is given, else the pool event, with display names looked up for the ids
      // present.
      Map<EventAttribute, String> commonAttrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
      if (poolId==null && userId==null) {
         EVENT.createAndSendChanges(EventType.VLSI_GLOBAL_POLICY_UPDATED, ctx, (ServerUtil) POLICIES_UTIL, oldPoliciesSettings, newPoliciesSettings);
      } else {
         if(null != userId) {
            commonAttrs.put(EventAttribute.PROP_USER_NAME, getSelectedUserId(userId));
         }
         if(null != poolId) {
            commonAttrs.put(EventAttribute.PROP_DESKTOP_ID, getSelectedDesktopId(poolId));
         }
         EVENT.createAndSendChanges((null != userId ? EventType.VLSI_USER_POLICY_UPDATED : EventType.VLSI_POOL_POLICY_UPDATED),
               ctx, commonAttrs, (ServerUtil) POLICIES_UTIL, oldPoliciesSettings, newPoliciesSettings);                                               
      }
   }
   
/**
 * Resolves the display name through the pool summary view; poolId is cast, so it must be a
 * DesktopId.
 */
private String getSelectedDesktopId(EntityId poolId) {
   DesktopManager mgr = new DesktopManager(ctx);      
   Desktop.DesktopSummaryView sv = mgr.getSummaryView((DesktopId)poolId);
   return sv.getDesktopSummaryData().displayName;
}

/**
 * Resolves the display name through the AD user or group summary view.
 */
private String getSelectedUserId(UserOrGroupId userId) {
   ADUserOrGroupManager mgr = new ADUserOrGroupManager(ctx);      
   ADUserOrGroup.ADUserOrGroupSummaryView sv = mgr.getSummaryView(userId);
   return sv.getBase().displayName;
}
   
   /**
    * Requires POOL_MANAGEMENT on the pool. Only the vdm container decides whether anything
    * happens: if it is missing the call returns without deleting or sending an event. Otherwise
    * the matching container in each store pair is deleted and a success or failure event is sent.
    */
   public void clear(EntityId poolId, UserOrGroupId userId) {
      boolean success = false;
      PermissionUtil.enforceEntityPrivilege(ctx, poolId, AdminPrivilege.POOL_MANAGEMENT,
            "Insufficient permission to clear policy overrides");
      
      DALPartialObject deletedPo = getPolicyPo(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);
      if(deletedPo==null){
         logger.debug(String.format("Clear requested for %s resulted in no action because no policy object was found.", policyLogDescriptor(poolId, userId)));
         return;
      }

      logger.debug(String.format("Deleting policy for %s", policyLogDescriptor(poolId, userId)));

      // The outer finally sends the event for both outcomes; a NamingException becomes an
      // unexpected fault, and any fault thrown from the deletes reaches the finally with success
      // still false, so the failed event is sent before it propagates.
      try {
         try {
            // Each store pair is resolved through its own link store, so a pair without a
            // container is skipped rather than failing the clear.
            DALPartialObject containerToDelete = getPolicyPo(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);
            if(containerToDelete != null) {
               deleteContainer(containerToDelete, LocalLDAPObjectStoreFactories.VDM_POLICIES);
            }
            containerToDelete = getPolicyPo(poolId, userId, this.mvdiPoliciesContainerStore, this.mvdiPoliciesLinkObjectStore);
            if(containerToDelete != null) {
               deleteContainer(containerToDelete, LocalLDAPObjectStoreFactories.MVDI_POLICIES);
            }
            containerToDelete = getPolicyPo(poolId, userId, this.virtualProfilePoliciesContainerStore, this.virtualProfilePoliciesLinkObjectStore);
            if(containerToDelete != null) {
               deleteContainer(containerToDelete, LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICIES);
            }
         } catch (NamingException ex) {
            throw FaultUtil.createUnexpectedFault(ex, "Failed to clear policy for %s", policyLogDescriptor(poolId, userId));
         }
         success = true;
      } finally {
         Map<EventAttribute, String> commonAttrs = new EnumMap<EventAttribute, String>(EventAttribute.class);
         commonAttrs.put(EventAttribute.PROP_DESKTOP_ID, getSelectedDesktopId(poolId));          
         commonAttrs.put(EventAttribute.PROP_USER_NAME, getSelectedUserId(userId));          
         if (success) {
            EVENT.createAndSend(EventType.VLSI_USER_POLICY_DELETED, ctx, commonAttrs);
         } else {
            EVENT.createAndSend(EventType.VLSI_USER_POLICY_DELETE_FAILED, ctx, commonAttrs);
         }
      }
   }
   
   
   // Returns the effective policy, but also contains the user-specified overrides
   
   public PoliciesInfo[] list(EntityId poolId) {
      // Each override found is expanded with get, which checks POOL_VIEW again and rereads the
      // global and pool levels for every user.
      PermissionUtil.enforceEntityPrivilege(ctx, poolId, AdminPrivilege.POOL_VIEW, "Insufficient permission to get policy overrides");;
      
      // All user policy overrides for the pool have member=<User guid>, a pae-dn containing the pool DN,
      // and a linked object type with both the pool and the user bits set.
      
      AttrFilter appliesToPool = AttrFilter.ContainsIgnoreCase(PoliciesEntityDefinition.PAE_DN, createDNSet(poolId, null));
      // Requiring exactly 0x09 excludes the pool's own link (0x01); the pae-dn filter uses the
      // pool-only DN set so that links containing the pool DN match.
      AttrFilter appliesToUserOrGroup = AttrFilter.Equals(PoliciesEntityDefinition.LINKED_OBJECT_TYPES, (POOL_LINK_TYPE_BIT | USER_LINK_TYPE_BIT));
      AttrFilter usersFilterForPool = AttrFilter.And(new AttrFilter[]{appliesToPool, appliesToUserOrGroup});

      List<Policies.PoliciesInfo> allPolicies = new ArrayList<Policies.PoliciesInfo>();
      try (DALPagedResult policyLinkPages = vdmPoliciesLinkObjectStore.filter(usersFilterForPool)) {
         while(policyLinkPages.hasMore()) {
            // Links are fetched ten at a time; MEMBER holds the user's internal id as written by
            // createPolicyObjects, so it is wrapped back into a user id.
            for (DALPartialObject policyLinkPo: policyLinkPages.next(10)) {
               String userSid = (String) policyLinkPo.get(PoliciesEntityDefinition.MEMBER);
               UserOrGroupIdX userIdX = new UserOrGroupIdX(userSid);
               logger.debug("User " + userIdX.getId() + " (internal: " + userIdX.getInternalId() + ") has a policy override in pool " + poolId.toString());
               Policies.PoliciesInfo userPolicies = get(poolId, userIdX);
               logPoliciesInfo(userPolicies);
               allPolicies.add(userPolicies);
            }
         }
      }
      // Copies the collected results into a typed array; no overrides gives a zero-length array.
      Policies.PoliciesInfo[] policiesList = (Policies.PoliciesInfo[])Array.newInstance(Policies.PoliciesInfo.class, allPolicies.size());
      for (int i=0; i < allPolicies.size(); i++) {
         policiesList[i] = allPolicies.get(i);
      }

      return policiesList;      
   }


   /**
    * Gathers user and pool pairs reported as unentitled, resolves each user through AD and skips
    * those not found. Pools the caller may not view are left out quietly, since
    * checkEntityPrivilege only tests; get then enforces POOL_VIEW again. Checked lookup errors
    * become an unexpected fault carrying only the message.
    */
   public PoliciesInfo[] listUnentitledPolicies() {
      List<Policies.PoliciesInfo> policyInfos = new ArrayList<Policies.PoliciesInfo>();
      ADUtil adUtil = new ADUtil(ctx);
      List<UnentitledDesktopDetail> unentitledPolicies = null;
      try {
         unentitledPolicies = getUnentitledPolicyDetails(ctx.getVDIContext());
      } catch (ADAMServerException | WinAuthException | AdminException e) {
         throw FaultUtil.createUnexpectedFault("Unexpected fault " + e.getMessage());
      }
      for (UnentitledDesktopDetail unentitledPolicy : unentitledPolicies) {
         String user = unentitledPolicy.getUserName();
         String domain = unentitledPolicy.getDomainName();
         UserOrGroupId userId = null;
         ADUserOrGroup.ADUserOrGroupSummaryView summaryView = adUtil.getUserOrGroupSummaryViewFromAD(user, domain);
         if (summaryView != null) {
            userId = summaryView.id;
         } else {
            logger.debug("Unable to find details for user " + user + " from domain " + domain);
            continue;
         }
         String poolDN = unentitledPolicy.getDesktopDN();
         // The pool DN is reduced to its object id through the pool factory so it can be used as a
         // desktop id.
         String poolCN = LocalLDAPObjectStoreFactories.POOL.getObjectId(poolDN);
         DesktopId desktopId = new DesktopIdX(poolCN);
        if (PermissionUtil.checkEntityPrivilege(ctx, desktopId, AdminPrivilege.POOL_VIEW)){
           Policies.PoliciesInfo info = get(desktopId, userId);
           policyInfos.add(info);
        }
      }
      return policyInfos.toArray(new Policies.PoliciesInfo[policyInfos.size()]);
   }

   /**
    * Logs all four levels; a level with no container is logged as NULL.
    */
   private void logPoliciesInfo(PoliciesInfo info) {
      logPoliciesSettings("Global policies", info.getGlobalPolicies());
      logPoliciesSettings("Pool overrides", info.getResourcePolicies());
      logPoliciesSettings("User overrides", info.getUserPolicies());
      logPoliciesSettings("Effective", info.getEffectivePolicies());
   }

   private void logPoliciesSettings(String which, PoliciesSettings policies) {
      if(policies == null) {
         logger.debug(String.format("%s: NULL", which));
      } else {
         logger.debug(String.format("%s: MMR: %s HW Accel: %s HW Accel Priority: %s Remote mode: %s USB Access: %s",
               which,
               policies.getAllowMultimediaRedirection(),
               policies.getAllowPCoIPHardwareAcceleration(),
               policies.getPcoipHardwareAccelerationPriority(),
               policies.getAllowRemoteMode(),
               policies.getAllowUSBAccess()));
      }

   }

   /**
    * Text for logs and faults, e.g. pool id P with no user gives "pool P"; both null gives
    * "global".
    */
   private String policyLogDescriptor(EntityId poolId, UserOrGroupId userId) {
      if (poolId == null) {
         if (userId == null) {
            return "global";
         } else {
            return String.format("Invalid Ids for policy - no pool, but user %s", userId.getId());
         }
      } else {
         if (userId == null) {
            return String.format("pool %s", poolId.getId());
         } else {
            return String.format("pool %s and user %s", poolId.getId(), userId.getId());
         }
      }
   }

   /**
    * The global level has nothing above it, so none of its four flags may be "Inherit". At every
    * level a priority is only accepted with acceleration "Allow"; e.g. "Deny" with priority
    * "Higher" raises an invalid argument for pcoipHardwareAccelerationPriority.
    */
   private void validateSettingsInContext(EntityId poolId, UserOrGroupId userId,
         PoliciesSettings originalSettings) {
      if (poolId == null && userId == null) { // global policy
         if(originalSettings.getAllowMultimediaRedirection().equals("Inherit")) {
            throw FaultUtil.createInvalidArgument("allowMultimediaRedirection",
                  "Global policies has no policies from which to inherit");
         }
         if(originalSettings.getAllowPCoIPHardwareAcceleration().equals("Inherit")) {
            throw FaultUtil.createInvalidArgument("allowPCoIPHardwareAcceleration",
                  "Global policies has no policies from which to inherit");
         }
         if(originalSettings.getAllowRemoteMode().equals("Inherit")) {
            throw FaultUtil.createInvalidArgument("allowRemoteMode",
                  "Global policies has no policies from which to inherit");
         }
         if(originalSettings.getAllowUSBAccess().equals("Inherit")) {
            throw FaultUtil.createInvalidArgument("allowUSBAccess",
                  "Global policies has no policies from which to inherit.");
         }
      }
      if(!originalSettings.getAllowPCoIPHardwareAcceleration().equals("Allow") 
            && ! StringUtils.isEmpty(originalSettings.getPcoipHardwareAccelerationPriority())) {
         throw FaultUtil.createInvalidArgument("pcoipHardwareAccelerationPriority",
               "Cannot set PCoIP hardware acceleration priority unless PCoIP hardware acceleration is allowed");
      }
   }
   
   /**
    * isWrite selects management rather than view privileges. Global policies need the global
    * config privilege; any override needs the pool privilege on that pool, and a user without a
    * pool is rejected before any permission check.
    */
   private void enforcePrivilege(EntityId poolId, UserOrGroupId userId, boolean isWrite, String operation) {
      AdminPrivilege globalPrivilege = isWrite ? AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT: AdminPrivilege.GLOBAL_CONFIG_VIEW;
      AdminPrivilege poolPrivilege = isWrite ? AdminPrivilege.POOL_MANAGEMENT : AdminPrivilege.POOL_VIEW;
   
      if (poolId == null && userId == null) {
         PermissionUtil.enforcePrivilege(ctx, globalPrivilege,
               "Insufficient permission to %s global policies", operation);
      } else {
         if (poolId == null) {
            throw FaultUtil.createInvalidRequest("Cannot %s policy overrides for a user without a pool.", operation);
         }
         PermissionUtil.enforceEntityPrivilege(ctx, poolId, poolPrivilege,
               "Insufficient permission to %s policy overrides", operation);
      }
   }
   
   /**
    * The container gets a fresh GUID. The link id is "CN=<new guid>,CN=<container id>", which is
    * what getPolicyPo relies on when it takes the second DN component of a link to find its
    * container.
    */
   private void createPolicyObjects(EntityId poolId, UserOrGroupId userId,
         DALObjectStore containerStore, DALObjectStore linkObjectStore) {
      // Create the policy object
      DALPartialObject containerPo = containerStore.createPartialObject(Utility.allocGUID());
      containerPo.create();

      // Now create the link object. i.e. the VDM_POLICY_OVERRIDES object.
      int linkType = POOL_LINK_TYPE_BIT;
      DALPartialObject linkPo = linkObjectStore.createPartialObject(String.format("CN=%s,CN=%s", Utility.allocGUID(), containerPo.getObjectId()));
      if (userId!=null) {
         UserOrGroupIdX userIdX = new UserOrGroupIdX(userId);
         logger.debug("Setting member with user internal id: " + userIdX.getInternalId());
         linkPo.set(PoliciesEntityDefinition.MEMBER, userIdX.getInternalId());
         linkType |= USER_LINK_TYPE_BIT;
      }
      // getPoliciesLinkPo later finds this link by matching the same DN set, so both must be built
      // by createDNSet.
      linkPo.set(PoliciesEntityDefinition.PAE_DN, createDNSet(poolId, userId));
      linkPo.set(PoliciesEntityDefinition.LINKED_OBJECT_TYPES, linkType);
      linkPo.create();
   }  
   
   /**
    * Inverse of hardwareAccelerationToSettingsObject: "Inherit" is stored as an empty string,
    * "Deny" as "Deny", and "Allow" as the priority name itself; any other flag value leaves the
    * attribute as it was.
    */
   private void hardwareAccelerationToPartialObject(DALPartialObject policiesPo, PoliciesSettings newSettings) {
      switch (newSettings.getAllowPCoIPHardwareAcceleration()) {
      case "Inherit":
         policiesPo.set(PoliciesEntityDefinition.PCOIP_HARDWARE_ACCELERATION_STORED, "");
         break;
      case "Deny":
         policiesPo.set(PoliciesEntityDefinition.PCOIP_HARDWARE_ACCELERATION_STORED, "Deny");
         break;
      case "Allow":
         policiesPo.set(PoliciesEntityDefinition.PCOIP_HARDWARE_ACCELERATION_STORED, newSettings.getPcoipHardwareAccelerationPriority());
         break;
      }
   }
   
   /**
    * An empty value means "Inherit", "Deny" means "Deny", and anything else means "Allow". The
    * priority is set only for one of the five known names, e.g. "Higher" gives Allow with priority
    * Higher, while "Deny" gives Deny with a null priority.
    */
   private void hardwareAccelerationToSettingsObject(PoliciesSettings policies, String ldapSetting) {
      switch (ldapSetting) {
      case "":
         policies.allowPCoIPHardwareAcceleration = "Inherit";
         break;
      case "Deny":
         policies.allowPCoIPHardwareAcceleration = "Deny";
         break;
      default:
         policies.allowPCoIPHardwareAcceleration = "Allow";
      }
      if(PRIORITY_MAP.containsKey(ldapSetting)) {
         policies.pcoipHardwareAccelerationPriority = PRIORITY_MAP.get(ldapSetting);
      } else {
         policies.pcoipHardwareAccelerationPriority = null;
      }
   }

   /**
    * Starts from a copy of base and replaces each flag whose override is not "Inherit". The
    * priority moves together with the acceleration flag, so an override that inherits acceleration
    * also keeps the base priority: global Allow/Highest with pool Deny gives Deny and a null
    * priority.
    */
   private PoliciesSettings applyOverride(PoliciesSettings base, PoliciesSettings overrides) {
      PoliciesSettings effective = new PoliciesSettings();
      effective.setAllowMultimediaRedirection(base.getAllowMultimediaRedirection());
      effective.setAllowRemoteMode(base.getAllowRemoteMode());
      effective.setAllowUSBAccess(base.getAllowUSBAccess());
      effective.setAllowPCoIPHardwareAcceleration(base.getAllowPCoIPHardwareAcceleration());      
      effective.setPcoipHardwareAccelerationPriority(base.getPcoipHardwareAccelerationPriority());
      if(overrides != null) {
         if(!overrides.getAllowMultimediaRedirection().equals("Inherit")) {
            effective.setAllowMultimediaRedirection(overrides.getAllowMultimediaRedirection());
         }
         if(!overrides.getAllowRemoteMode().equals("Inherit")) {
            effective.setAllowRemoteMode(overrides.getAllowRemoteMode());
         }
         if(!overrides.getAllowUSBAccess().equals("Inherit")) {
            effective.setAllowUSBAccess(overrides.getAllowUSBAccess());
         }
         if(!overrides.getAllowPCoIPHardwareAcceleration().equals("Inherit")) {
            effective.setAllowPCoIPHardwareAcceleration(overrides.getAllowPCoIPHardwareAcceleration());
            effective.setPcoipHardwareAccelerationPriority(overrides.getPcoipHardwareAccelerationPriority());
         }
      }
      return effective;
   }

   /**
    * Pool overrides are applied to global first and user overrides last, so a user setting wins
    * over both.
    */
   private void computeEffectivePolicies(PoliciesInfo policies) {
      PoliciesSettings effectivePolicies = applyOverride(policies.getGlobalPolicies(), policies.getResourcePolicies());
      effectivePolicies = applyOverride(effectivePolicies, policies.getUserPolicies());
      policies.setEffectivePolicies(effectivePolicies);
   }
      
   /**
    * Matches links whose pae-dn equals the given DN set, ignoring case, and returns only the first
    * match.
    */
   private DALPartialObject getPoliciesLinkPo(EntityId poolId, UserOrGroupId userId, DALObjectStore store) {
      try (DALPagedResult policyLinkPages = store.filter(AttrFilter.EqualsIgnoreCase(PoliciesEntityDefinition.PAE_DN, createDNSet(poolId, userId)))) {
         if (policyLinkPages.hasMore()) {
            return policyLinkPages.next(1).get(0);         
         }
      }
      logger.debug(String.format("Didn't find any overrides for: %s", policyLogDescriptor(poolId, userId)));
      return null;
   }

   // Builds the set of DNs (pae-dn) that identifies a policy link: the DN of the pool
   // and, if a user is given, the DN of the user.

   private Set<String> createDNSet(EntityId poolId, UserOrGroupId userId) {
      Set<String> cnSet = new HashSet<String>();
      String userCn = null;
      if (userId!=null) {
         UserOrGroupIdX userIdx = new UserOrGroupIdX(userId);
         userCn = LocalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL.getDN(userIdx.getInternalId());
         logger.debug("Trying to get user id: " + userCn);
         cnSet.add(userCn);
      }
      // else no user, we get a pool only policy       
      DesktopIdX poolIdx = new DesktopIdX((DesktopId)poolId);
      String poolCn = LocalLDAPObjectStoreFactories.APPLICATION.getDN(poolIdx.getInternalId());
      logger.debug("Trying to get pool id: " + poolCn);
      cnSet.add(poolCn);
      return cnSet;
   }
   
   /**
    * Returns null when the level has no container, which get passes on and applyOverride ignores.
    */
   private Policies.PoliciesSettings getPoliciesSettings(EntityId poolId, UserOrGroupId userId) {
      DALPartialObject vdmPolicyPo = getPolicyPo(poolId, userId, vdmPoliciesContainerStore, vdmPoliciesLinkObjectStore);
      if(vdmPolicyPo != null) {
         PoliciesSettings policies = new PoliciesSettings();
         POLICIES_UTIL.read(policies, PoliciesEntityDefinition.VDM_POLICIES_ENTITY, vdmPolicyPo);
         hardwareAccelerationToSettingsObject(policies,
               (String) vdmPolicyPo.get(PoliciesEntityDefinition.PCOIP_HARDWARE_ACCELERATION_STORED));
         return policies;
      }
      return null;
   }
   
   /**
    * The global level uses the fixed CN; other levels resolve the link and take its parent
    * component. Example: link DN "CN=L1,CN=C1,..." gives container id "C1". No link gives null.
    */
   private DALPartialObject getPolicyPo(EntityId poolId, UserOrGroupId userId, DALObjectStore containerStore, DALObjectStore linkObjectStore) {
      String policiesContainerCN = null;
      // Here we get the LDAP policy object given the poolId and userId.
      if (poolId == null && userId == null) {
         policiesContainerCN = GLOBAL_POLICIES_CN;
      } else {
         DALPartialObject overridesPolicyLinkPo = getPoliciesLinkPo(poolId, userId, linkObjectStore);
         if (overridesPolicyLinkPo != null) {
            // Splitting on unescaped commas only keeps escaped commas inside a CN from shifting
            // the components.
            policiesContainerCN = Utility.splitByUnescapedComma((String)overridesPolicyLinkPo.get(PoliciesEntityDefinition.DISTINGUISHED_NAME))[1];
            // The link DN is in format CN=<link>,CN=<policy container>,...
            // So we get the second component.
            policiesContainerCN = policiesContainerCN.replaceFirst("CN=","");
         }
      }
      // If the policy doesn't exist, then there's no object to modify or delete.
      if (policiesContainerCN != null) {
         logger.debug("Getting container: " + policiesContainerCN);
         return containerStore.get(policiesContainerCN);
      } else {
         return null;
      }
   }


   /**
    * Unbinds the container through a derived context that carries a TreeDeleteControlRequest
    * control, leaving the shared LDAP context unchanged. The derived context is closed in finally,
    * and a failure while closing is ignored so it cannot hide the delete result.
    */
   private void deleteContainer(DALPartialObject policiesContainer, LDAPObjectStoreFactories.LDAPObjectStoreFactory containerFactory) throws NamingException {
      LdapContext ldapCtxForDelete = null;
      try {
         ldapCtxForDelete = (LdapContext)ldapCtx.newInstance(
                    new Control[]{new TreeDeleteControlRequest()});                 
            String unbindDN = containerFactory.getDN(policiesContainer.getObjectId());
            logger.debug("Deleting container " + unbindDN);
            ldapCtxForDelete.unbind(unbindDN);
         } finally {
            if(ldapCtxForDelete!=null) {
               try {  ldapCtxForDelete.close();} catch(NamingException e) {}
            }
         }
   }
   
   /**
    * Runs the unentitled-policy query through the retrying admin operation. An AdminException
    * whose cause is a WinAuthCodifiedException naming a NetBIOS or DNS domain is rethrown
    * unchanged; any other is wrapped in an ADAMServerException. Results are reduced to one entry
    * per domain, user and desktop DN.
    */
   public List<UnentitledDesktopDetail> getUnentitledPolicyDetails(VDIContext ctx) throws ADAMServerException, WinAuthException, AdminException {
      GetUnentitledPolicies getUnentitledPolicies = new GetUnentitledPolicies(ctx);
      List<AdminPolicyInfo> policies = null;
      try {
         DomainAuthManager.retryAdminOperation(ctx, getUnentitledPolicies);
         policies = getUnentitledPolicies.getResults();
      } catch (AdminException e) {           
         logger.debug("Failed to load unentitled policy info ", e);
         if (e.getCause() instanceof WinAuthCodifiedException) {
            WinAuthCodifiedException ce = (WinAuthCodifiedException) e.getCause();
            String netbiosDomainName = ce.getNetbiosDomainName();
            String dnsDomainName = ce.getDnsDomainName();
            if (StringUtils.isNotBlank(netbiosDomainName) || StringUtils.isNotBlank(dnsDomainName)) {
               throw e;
            }
         }
         throw new ADAMServerException(2123,e);
      }
      List<UnentitledDesktopDetail> details = new ArrayList<UnentitledDesktopDetail>();
      // The key joins domain, user and desktop DN with backslashes; repeats of the same triple are
      // dropped, keeping the first entry.
      HashSet<String> keys = new HashSet<String>();
      for (AdminPolicyInfo policy : policies) {
         StringBuilder key = new StringBuilder();
         key.append(policy.getDomainName())
         .append("\\")
         .append(policy.getUserName())
         .append("\\")
         .append(policy.getDesktopDN());
         if (keys.contains(key.toString())){
            continue;
         } else{
            keys.add(key.toString());
         }
         UnentitledDesktopDetail detailData = new UnentitledDesktopDetail();
         detailData.setUserName(policy.getUserName());
         detailData.setDomainName(policy.getDomainName());
         detailData.setDesktopName(policy.getDesktopDisplayName());
         detailData.setDesktopDN(policy.getDesktopDN());
         details.add(detailData);
      }
      return details;
   }

}

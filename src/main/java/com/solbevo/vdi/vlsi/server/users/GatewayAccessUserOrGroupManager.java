/*
 * Maintains the set of Active Directory user and group SIDs allowed gateway access, stored as one
 * member-SID set on a single record. Each public operation first enforces an admin privilege:
 * management for changes, view for reads. It then reads that set, checks or changes it, and writes
 * the record back after a change. A member's details come from the local FSP store, with an AD
 * lookup when the entry is missing; an incomplete entry is refreshed from AD and saved back. list
 * is built on get, so it repeats get's privilege check and store reads for every member.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.dal.util.HashChangeTrackingSet;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.solbevo.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.solbevo.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.users.ADUserOrGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GatewayAccessUserOrGroupManager {
   private static final Logger LOG = Logger.getLogger(GatewayAccessUserOrGroupManager.class);
   private final ViewAPIContext            context;
   private final DALObjectStore            gatewayAccessDataStore;
   private final ADUtil                    adUtil;
   /**
    * Shared by all instances; in get it copies the fields of a stored FSP record into a summary
    * view.
    */
   private final static ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil      AD_USER_SUMMARY_VIEW_UTIL = new ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil();
   /**
    * Store of locally cached user and group records, looked up by SID; get reads it before turning
    * to AD.
    */
   private DALObjectStore                  localFSPStore = null;

   /**
    * Both stores are resolved from the given context's DAL context, so a manager works only within
    * the context it was built with.
    */
   public GatewayAccessUserOrGroupManager(ViewAPIContext context) {
      this.context = context;
      this.gatewayAccessDataStore = GatewayAccessUserOrGroupEntityDefinition.GATEWAY_ACCESS_ENTITY_DEFN.getObjectStore(context.getDALContext());
      this.localFSPStore = UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF.getObjectStore(context.getDALContext());
      this.adUtil = new ADUtil(context);
   }

   /**
    * Adds data.sid to the member set once AD confirms the SID. The AD check runs before the
    * duplicate check. An unknown SID therefore gets an invalid-argument fault even if it is
    * already stored. A known SID that is already present gets an already-exists fault and nothing
    * is written. Example: members {S1}; adding S2, known to AD, writes {S1, S2}; adding S1 again
    * throws.
    */
   public UserOrGroupId create(GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData data) {
      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to create Gateway Access user or group");
      String userOrGroupSid = data.sid;
      UserOrGroupIdX idx = new UserOrGroupIdX(userOrGroupSid);
      DALObjectStore.DALPartialObject po = gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
      ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
      // A record with no member attribute yet starts from an empty set, so the first create writes
      // the attribute.
      if (members == null) {
         members = new HashChangeTrackingSet();
      }
      if (isValidADUserOrGroup(idx)) {
         if(members.contains(userOrGroupSid)) {
            throw FaultUtil.createEntityAlreadyExists(idx, "Gateway Access user or group already exists", new Object[0]);
         }
         members.add(userOrGroupSid);
         // The changed set is put back on the record before write persists it.
         po.set(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS, members);
         po.write();
         return idx;
      }
      else {
         throw FaultUtil.createInvalidArgument(userOrGroupSid, "Invalid user or group sid provided.", new Object[0]);
      }
   }

   /**
    * Returns details only for SIDs in the member set. A SID missing from the set, or a record with
    * no set at all, ends in an entity-not-found fault.
    */
   public GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo get(UserOrGroupId id) {
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(id);
      String userOrGroupSid = userOrGroupIdX.getInternalId();
      ADUserOrGroup.ADUserOrGroupSummaryView summaryView = null;
      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to get Gateway Access user or group");
      DALObjectStore.DALPartialObject po = gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
      ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
      if (members != null) {
         if (members.contains(userOrGroupSid)) {
            try {
               // The cached record is preferred. If it is incomplete, the AD view replaces the one
               // just read and the cache is updated with it.
               DALObjectStore.DALPartialObject fspPO = this.localFSPStore.get(userOrGroupSid);
               summaryView = new ADUserOrGroup.ADUserOrGroupSummaryView();
               summaryView.setId(userOrGroupIdX);
               AD_USER_SUMMARY_VIEW_UTIL.read(summaryView, UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF, fspPO);
               if (ADUserOrGroupManager.isIncompleteFSP(fspPO)) {
                  summaryView = this.adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX);
                  ADUserOrGroupManager.updateFSPs(UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF, this.context,  Arrays.asList(summaryView));
               }
            }
            catch (ObjectNotFound ex) {
               // With no cached record, AD is used directly and nothing is cached. A failed AD
               // lookup propagates from here; list depends on EntityNotFound propagating so it can
               // skip such members.
               summaryView = this.adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX);
            }
            GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo info = new GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo();
            GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData data = new GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData();
            // Only the base part of the summary view is copied into the returned data; the id
            // comes from the request, not from the view.
            populateGatewayAccessData(summaryView.base, data);
            info.data = data;
            info.userOrGroupId = userOrGroupIdX;
            return info;
         }
      }
      throw FaultUtil.createEntityNotFound(userOrGroupIdX, "Gateway Access user or group does not exist.", new Object[0]);
   }

   /**
    * Removes a SID from the member set and writes the record. An absent SID or a missing set gives
    * entity-not-found, so deleting the same SID twice fails the second time.
    */
   public void delete(UserOrGroupId id) {
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(id);
      String userOrGroupSid = userOrGroupIdX.getInternalId();
      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient privilege to delete Gateway Access user or group");
      DALObjectStore.DALPartialObject po = gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
      ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
      if (members != null) {
         if (members.contains(userOrGroupSid)) {
            members.remove(userOrGroupSid);
            po.set(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS, members);
            po.write();
            return;
         }
      }
      throw FaultUtil.createEntityNotFound(userOrGroupIdX, "Gateway Access user or group does not exist.", new Object[0]);
   }

   /**
    * Resolves every stored SID through get, so each member costs another privilege check, another
    * read of the member record and a cache or AD lookup. Members that get reports as not found are
    * logged and left out; any other fault aborts the whole list. With no member set stored the
    * result is null, while a stored empty set gives an empty array.
    */
   public GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo[] list() {
      List<GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo> results = new ArrayList<GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo>();
      PermissionUtil.enforcePrivilege(context, AdminPrivilege.GLOBAL_CONFIG_VIEW, "Insufficient privilege to create Gateway Access user or group");
      DALObjectStore.DALPartialObject po = gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
      ChangeTrackingSet<String> members = (ChangeTrackingSet<String>) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
      if (members == null) {
         return null;
      }
      for (String userOrGroupSid : members) {
         UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(userOrGroupSid);
         try {
            results.add(get(userOrGroupIdX));
         } catch (EntityNotFound e) {
            LOG.warn("User {} not found in AD", userOrGroupSid);
         }
      }
      return results.toArray(new GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo[results.size()]);
   }

   /**
    * Copies the identity and contact fields one to one, with no transformation.
    */
   private void populateGatewayAccessData(ADUserOrGroup.ADUserOrGroupBase adUserOrGroupBase, GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData gatewayAccessData) {
      gatewayAccessData.setSid(adUserOrGroupBase.getSid());
      gatewayAccessData.setName(adUserOrGroupBase.getName());
      gatewayAccessData.setDomain(adUserOrGroupBase.getDomain());
      gatewayAccessData.setGroup(adUserOrGroupBase.isGroup());
      gatewayAccessData.setEmail(adUserOrGroupBase.getEmail());
      gatewayAccessData.setPhone(adUserOrGroupBase.getPhone());
   }

   /**
    * Only EntityNotFound counts as invalid; any other failure of the AD lookup propagates to
    * create's caller.
    */
   private boolean isValidADUserOrGroup(UserOrGroupIdX idx) {
      try {
         adUtil.getUserOrGroupSummaryViewFromAD(idx);
         return true;
      } catch (EntityNotFound e) {
         return false;
      }
   }
}

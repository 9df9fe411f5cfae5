/*
 * Runs the local summary query over user and group records and attaches session data to the
 * results. setup rewrites the caller's ID-based filter terms into DN terms, checking privileges as
 * it goes. It then ANDs that filter with an OR over every pool and application entitlement DN the
 * caller may see, and stores the permitted pool, application, machine, URL redirection and data
 * disk sets in the query context. buildResult reads those sets for each record and adds the
 * record's object ID to the filter walker. doPostProcessing then looks up session data for all
 * collected IDs in one call, so setup must run before either of them.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.solbevo.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vdi.users.EntitledUserOrGroupUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query handler implementation for {@link EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView}
 */
public class EntitledUserOrGroupLocalSummaryViewQueryHandler extends DALQueryHandler<EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView> {

   /**
    * One shared utility instance, handed to the superclass constructor along with the local FSP
    * entity definition.
    */
   private static final EntitledUserOrGroupUtil.EntitledUserOrGroupLocalSummaryViewUtil LOCAL_SUMMARY_VIEW_UTIL =
            new EntitledUserOrGroupUtil.EntitledUserOrGroupLocalSummaryViewUtil();

   /**
    * Each of these keys holds a permitted set that setup stores and buildResult passes on to the
    * view builder.
    */
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_POOL_CNS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_APP_CNS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_MACHINE_CNS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_DATA_DISK_GUIDS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_URL_REDIRECTION_CNS = new ViewAPIContext.Key<Set<String>>();
   /**
    * An immutable empty set, stored under each key before any of the permission lookups run.
    */
   private static final Set<String> EMPTY_SET = Collections.emptySet();

   /**
    * The filter walker is stored under this key so that buildResult and doPostProcessing use the
    * same instance and its collected IDs.
    */
   private static final ViewAPIContext.Key<EntitledUserOrGroupLocalSummaryViewAttrFilterWalker> MY_QUERY_FILTER =
            new ViewAPIContext.Key<EntitledUserOrGroupLocalSummaryViewAttrFilterWalker>();

   /**
    * Rewrites value filters on ID-array attributes into case-insensitive contains filters on the
    * matching DN attributes, enforcing the caller's privileges for each ID.
    */
   private class EntitledUserOrGroupLocalSummaryViewAttrFilterWalker extends DALAttrFilterWalker {
      private ViewAPIContext ctx;
      /**
       * Filled with object IDs by buildResult, read as SIDs by doPostProcessing, and cleared there
       * once session data is attached.
       */
      private Set<String> localUserSIDs = new HashSet<String>();
      public EntitledUserOrGroupLocalSummaryViewAttrFilterWalker(final ViewAPIContext ctx) {
         this.ctx = ctx;
      }

      @SuppressWarnings("unchecked")
      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter) {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();

         // A single pool without POOL_VIEW fails the whole query rather than just dropping that
         // pool from the set.
         if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_POOL_IDS)) {
            enforceFilterType(filter, "PoolId arrays only support Contains filters"
                     , AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS, AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);

            Set<DesktopId> poolIdList = (Set<DesktopId>)value;
            Set<String> poolDnSet = new HashSet<String>();
            for (DesktopId poolId : poolIdList) {
               DesktopIdX poolIdX = new DesktopIdX(poolId);
               PermissionUtil.enforceEntityPrivilege(ctx, poolIdX, AdminPrivilege.POOL_VIEW,
                     "Un-permitted PoolId specified in filter");
               poolDnSet.add(LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(poolIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_POOL_DNS, poolDnSet);
         }
         else if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_APP_IDS)) {
            enforceFilterType(filter, "ApplicationId arrays only support Contains filters"
                     , AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS, AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            Set<ApplicationId> applicationIdList = (Set<ApplicationId>)value;
            Set<String> applicationDnSet = new HashSet<String>();
            for (ApplicationId applicationId : applicationIdList) {
               ApplicationIdX applicationIdX = new ApplicationIdX(applicationId);
               // Application IDs are checked against POOL_VIEW, the same privilege used for pools.
               PermissionUtil.enforceEntityPrivilege(ctx, applicationIdX, AdminPrivilege.POOL_VIEW,
                     "Un-permitted ApplicationId specified in filter");
               applicationDnSet.add(LocalLDAPObjectStoreFactories.APPLICATION.getDN(applicationIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_APP_DNS, applicationDnSet);
         }
         else if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_MACHINE_IDS)) {
            enforceFilterType(filter, "MachineId arrays only support Contains filters"
                  , AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS, AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            Set<MachineId> machineIdList = (Set<MachineId>)value;
            Set<String> machineDnSet = new HashSet<String>();
            for (MachineId machineId : machineIdList) {
               MachineIdX machineIdX = new MachineIdX(machineId);
               // Only assigned machines are accepted, and the type check throws before any
               // privilege check on that machine.
               if (machineIdX.getMachineType() != MachineIdX.MachineType.AssignedMachine) {
                  throw FaultUtil.createInvalidQuery("EntitledUserOrGroup queries only support filtering " +
                        "with Machines of type %s", MachineIdX.MachineType.AssignedMachine);
               }
               PermissionUtil.enforceEntityPrivilege(ctx, machineIdX, AdminPrivilege.DESKTOP_VIEW,
                     "Un-permitted MachineId specified in filter");
               machineDnSet.add(LocalLDAPObjectStoreFactories.MACHINE.getDN(machineIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_MACHINE_DNS, machineDnSet);
         }
         else if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_DATA_DISK_IDS)) {
            // Any filter on data disk IDs is rejected outright, whatever its kind or values.
            throw new InvalidArgument("Persistent Disks are not supported!", "");
         }
         else if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_URL_REDIRECTION_IDS)) {
            enforceFilterType(filter, "URLRedirectionId arrays only support Contains filters"
                  , AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS, AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            Set<URLRedirectionId> urlRedirectionIdList = (Set<URLRedirectionId>)value;
            Set<String> urlRedirectionDnSet = new HashSet<String>();
            // A single global privilege covers all URL redirection IDs, so it is checked once
            // before the loop, even when the set is empty.
            PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  "Insufficient privilege to read URL Redirection setting");
            for (URLRedirectionId urlRedirectionId : urlRedirectionIdList) {
               URLRedirectionIdX urlRedirectionIdX = new URLRedirectionIdX(urlRedirectionId);
               urlRedirectionDnSet.add(LocalLDAPObjectStoreFactories.URL_REDIRECTION.getDN(urlRedirectionIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_URL_REDIRECTION_DNS, urlRedirectionDnSet);
         }
         // Filters on any other attribute are kept as given.
         return filter;
      }
   }

   public EntitledUserOrGroupLocalSummaryViewQueryHandler() {
      super(LOCAL_SUMMARY_VIEW_UTIL,  UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF);
   }

   /**
    * The order of steps matters here. The caller's filter is transformed first, so filter and
    * privilege errors surface before any permission lookup. Each key holds an empty set until its
    * lookup below replaces it. If nothing is permitted, the query ends with NoPossibleResults.
    */
   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {

      EntitledUserOrGroupLocalSummaryViewAttrFilterWalker filterTransform =
            new EntitledUserOrGroupLocalSummaryViewAttrFilterWalker(ctx);
      ctx.setQueryObject(MY_QUERY_FILTER, filterTransform);

      // A null result is handled below, where only the entitlement filter is then applied.
      AttrFilter filter = filterTransform.transform(ctx.getFilter());
      ctx.setQueryObject(QUERY_CTX_POOL_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_APP_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_MACHINE_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_URL_REDIRECTION_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_DATA_DISK_GUIDS, EMPTY_SET);

      Set<String> permittedPoolCNs = EntitledUserOrGroupManager.getPermittedEntitledPoolNormalizedCNs(
            ctx, null);

      ctx.setQueryObject(QUERY_CTX_POOL_CNS, permittedPoolCNs);
      // Each permitted pool gets its own contains filter matching a single entitlement DN, which
      // are combined into an OR later.
      List<AttrFilter> poolEntitlementDNFilters = new ArrayList<AttrFilter>(permittedPoolCNs.size());
      for (String poolCN : permittedPoolCNs) {
         String poolEntitlementDN = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.getDN(poolCN);
         poolEntitlementDNFilters.add(
               AttrFilter.ContainsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_POOL_DNS,
                     Collections.singleton(poolEntitlementDN)));
      }
      Set<String> permittedAppCNs = EntitledUserOrGroupManager.getPermittedEntitledAppNormalizedCNs(
            ctx, null);
      ctx.setQueryObject(QUERY_CTX_APP_CNS, permittedAppCNs);
      List<AttrFilter> appEntitlementDNFilters = new ArrayList<AttrFilter>(permittedAppCNs.size());
      for (String appCN : permittedAppCNs) {
         String applicationEntitlementDN = LocalLDAPObjectStoreFactories.APPLICATION.getDN(appCN);
         appEntitlementDNFilters.add(
               AttrFilter.ContainsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_APP_DNS,
                     Collections.singleton(applicationEntitlementDN)));
      }
      // With no permitted pool and no permitted application, no record can match, so the query
      // stops here. The machine, disk and URL redirection lookups below are skipped in that case.
      if (poolEntitlementDNFilters.isEmpty() && appEntitlementDNFilters.isEmpty()) {
         throw new NoPossibleResults();
      }

      Set<String> permittedMachineCNs = EntitledUserOrGroupManager.getPermittedAssignedMachineCNs(
            ctx, null);
      ctx.setQueryObject(QUERY_CTX_MACHINE_CNS, permittedMachineCNs);

      Set<String> permittedDiskGuids = EntitledUserOrGroupManager.getPermittedDataDiskGuids(
            ctx, null);
      ctx.setQueryObject(QUERY_CTX_DATA_DISK_GUIDS, permittedDiskGuids);

      Set<String> permittedURLRedirectionCNs = EntitledUserOrGroupManager.getPermittedURLRedirectionCNs(
            ctx, null);
      ctx.setQueryObject(QUERY_CTX_URL_REDIRECTION_CNS, permittedURLRedirectionCNs);

      // The application filters are appended to the pool list so one OR covers both. For example,
      // two pools and one application give an OR of three contains filters.
      poolEntitlementDNFilters.addAll(appEntitlementDNFilters);
      AttrFilter permittedEntitlementsFilter = AttrFilter.Or(poolEntitlementDNFilters);

      // A record must match a permitted entitlement and also the rewritten caller filter, when the
      // caller gave one.
      ctx.setFilter(filter == null ? permittedEntitlementsFilter: AttrFilter.And(permittedEntitlementsFilter, filter));
   }

   @Override
   protected EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView buildResult(QueryContext context,
         DALObjectStore.DALPartialObject po) {

      // For an incomplete FSP record, the record is updated through the AD manager and then read
      // again from the local FSP store by internal ID. This way the view is built from the
      // refreshed attributes rather than the stale partial object.
      if (ADUserOrGroupManager.isIncompleteFSP(po)) {
         /*
          * Pool entitlements with incomplete user information.. load affected SIDs
          */
         ADUserOrGroupManager adManager = new ADUserOrGroupManager(QueryContext.get());
         final UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(po.getObjectId());
         adManager.updateFSP(po, userOrGroupIdX, false);
         po = UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF.getObjectStore(context.getDALContext()).get(userOrGroupIdX.getInternalId());
      }

      EntitledUserOrGroupLocalSummaryViewAttrFilterWalker filterTransform =
            (EntitledUserOrGroupLocalSummaryViewAttrFilterWalker)context.getQueryObject(MY_QUERY_FILTER);
      // The ID is collected here so that doPostProcessing can fetch session data for every built
      // result in a single batch call.
      filterTransform.localUserSIDs.add(po.getObjectId());
      return EntitledUserOrGroupManager.getLocalSummaryView(context, po, context.getQueryObject(QUERY_CTX_POOL_CNS),
            context.getQueryObject(QUERY_CTX_APP_CNS), context.getQueryObject(QUERY_CTX_MACHINE_CNS),
            context.getQueryObject(QUERY_CTX_URL_REDIRECTION_CNS), context.getQueryObject(QUERY_CTX_DATA_DISK_GUIDS),
            false);
   }

   /**
    * Attaches session data to each result, keyed by the base SID. When results is null, nothing is
    * looked up and the collected IDs are left in place. A result whose SID is missing from the map
    * gets null session data, since Map.get returns null for absent keys. Every result is cast to
    * the local summary view type.
    */
   @Override
   protected void doPostProcessing(ViewAPIContext ctx, Query.Results results) {
      if (results.results != null) {
         EntitledUserOrGroupLocalSummaryViewAttrFilterWalker filterTransform =
               (EntitledUserOrGroupLocalSummaryViewAttrFilterWalker)getContext().getQueryObject(MY_QUERY_FILTER);
         Map<String, EntitledUserOrGroup.UserSessionData> userToSessionData = EntitledUserOrGroupManager.getUserSessionDataBySID(
               ctx, filterTransform.localUserSIDs, false);
         for (Object summary : results.results) {
            String sid = ((EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView)summary).base.sid;
            ((EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView)summary).setSessionData(userToSessionData.get(sid));
         }
         // Clearing the set stops these IDs from being sent again the next time this walker
         // instance is post-processed.
         filterTransform.localUserSIDs.clear();
      }
   }
}

/*
 * Answers queries for local summary views of entitled users or groups by rewriting the caller's
 * filter into LDAP DN filters and limiting matches to entitlements the caller may see. setup runs
 * first: it builds the filter walker and stores it in the query context, translates id filters
 * into DN filters after privilege checks, saves the permitted pool, application, machine, data
 * disk and URL redirection sets under context keys, and ANDs an OR of permitted entitlement DNs
 * with the translated filter. buildResult turns each matching entry into a view from those saved
 * sets and records its SID on the walker. doPostProcessing then fetches session data for every
 * recorded SID in one call, attaches it to each view and clears the SID set.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.users.EntitledUserOrGroupUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntitledUserOrGroupLocalSummaryViewQueryHandler extends
                                                     DALQueryHandler<EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView> {

   /**
    * Utility handed to the superclass constructor as a ServerUtil.
    */
   private static final EntitledUserOrGroupUtil.EntitledUserOrGroupLocalSummaryViewUtil LOCAL_SUMMARY_VIEW_UTIL = new EntitledUserOrGroupUtil.EntitledUserOrGroupLocalSummaryViewUtil();

   /**
    * Keys under which setup stores the permitted sets that buildResult passes to
    * getLocalSummaryView; setup first sets each to the empty set, so a key still holds a value if
    * setup stops early.
    */
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_POOL_CNS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_APP_CNS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_MACHINE_CNS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_DATA_DISK_GUIDS = new ViewAPIContext.Key<Set<String>>();
   private static final ViewAPIContext.Key<Set<String>> QUERY_CTX_URL_REDIRECTION_CNS = new ViewAPIContext.Key<Set<String>>();
   /**
    * Collections.emptySet is immutable and shared by all five keys as their default.
    */
   private static final Set<String> EMPTY_SET = Collections.emptySet();

   /**
    * Key for the walker instance, so setup, buildResult and doPostProcessing all reach the same
    * object and its SID set.
    */
   private static final ViewAPIContext.Key<EntitledUserOrGroupLocalSummaryViewAttrFilterWalker> MY_QUERY_FILTER = new ViewAPIContext.Key<EntitledUserOrGroupLocalSummaryViewAttrFilterWalker>();
   
   /**
    * Update the poolIds or app filters to disjuction of OR all the entitlement
    * DNs for allowable pools/app 
    *
    */
   private class EntitledUserOrGroupLocalSummaryViewAttrFilterWalker extends DALAttrFilterWalker {

      /**
       * Context used for the per-id privilege checks while filters are rewritten.
       */
      private ViewAPIContext ctx;
      /**
       * Object ids of the entries built by buildResult in this query; doPostProcessing reads them
       * for the session lookup and then clears them.
       */
      private Set<String> localUserSIDs = new HashSet<String>();
      
      public EntitledUserOrGroupLocalSummaryViewAttrFilterWalker(
            ViewAPIContext ctx) {
         super();
         this.ctx = ctx;
      }

      /**
       * Rewrites one value filter: id-set filters on pools, applications, assigned machines and
       * URL redirections become case-insensitive contains filters on the matching DN attribute, a
       * data disk filter is rejected, and any other attribute passes through unchanged. A single
       * unpermitted id fails the whole query rather than being dropped.
       */
      @Override
      @SuppressWarnings("unchecked")
      protected AttrFilter handleValueFilter(AttrFilter filter) {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();

         // Since we translate query to DN, we only permit Contains filters
         if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_POOL_IDS)) {
            // Only contains kinds are accepted because the id set is matched by membership once it
            // becomes a DN set; for example pool ids {A, B} become a contains filter on {DN(A),
            // DN(B)}.
            enforceFilterType(filter,
               "PoolId arrays only support Contains filters",
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS,
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            // The unchecked cast relies on a contains filter on this attribute carrying a set of
            // DesktopId values.
            Set<DesktopId> poolIdList = (Set<DesktopId>) value;
            Set<String> poolDnSet = new HashSet<String>();
            // Check that desktop permission
            for (DesktopId poolId : poolIdList) {
               DesktopIdX poolIdX = new DesktopIdX(poolId);
               // Each pool needs POOL_VIEW on that pool; the check runs before its DN is added.
               PermissionUtil.enforceEntityPrivilege(ctx, poolIdX,
                  AdminPrivilege.POOL_VIEW,
                  "Un-permitted PoolId specified in filter");
               poolDnSet.add(LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT
                  .getDN(poolIdX.getInternalId()));
            }
            // An empty id set yields a contains filter on an empty DN set.
            return AttrFilter.ContainsIgnoreCase(
               UserOrGroupEntityDefinition.ATTR_LDAP_POOL_DNS, poolDnSet);
         } else if (attrDefn.equals(
            UserOrGroupEntityDefinition.ATTR_LDAP_APP_IDS)) {
            enforceFilterType(filter,
               "ApplicationId arrays only support Contains filters",
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS,
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            Set<ApplicationId> applicationIdList = (Set<ApplicationId>) value;
            Set<String> applicationDnSet = new HashSet<String>();
            for (ApplicationId applicationId : applicationIdList) {
               ApplicationIdX applicationIdX = new ApplicationIdX(applicationId);
               // Applications are checked with POOL_VIEW as well, not an application-specific
               // privilege.
               PermissionUtil.enforceEntityPrivilege(ctx, applicationIdX,
                  AdminPrivilege.POOL_VIEW,
                  "Un-permitted ApplicationId specified in filter");
               applicationDnSet.add(LocalLDAPObjectStoreFactories.APPLICATION
                  .getDN(applicationIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(
               UserOrGroupEntityDefinition.ATTR_LDAP_APP_DNS, applicationDnSet);
         } else if (attrDefn.equals(
            UserOrGroupEntityDefinition.ATTR_LDAP_MACHINE_IDS)) {
            enforceFilterType(filter,
               "MachineId arrays only support Contains filters",
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS,
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            Set<MachineId> machineIdList = (Set<MachineId>) value;
            Set<String> machineDnSet = new HashSet<String>();
            for (MachineId machineId : machineIdList) {
               MachineIdX machineIdX = new MachineIdX(machineId);
               // Only assigned machines are mapped to a machine DN; any other machine type ends
               // the query with an invalid-query fault.
               if (machineIdX.getMachineType() != MachineIdX.MachineType.AssignedMachine) {
                  throw FaultUtil
                     .createInvalidQuery(
                        "EntitledUserOrGroup queries only support filtering with Machines of type %s",
                        MachineIdX.MachineType.AssignedMachine);
               }
               // Machines need DESKTOP_VIEW rather than POOL_VIEW.
               PermissionUtil.enforceEntityPrivilege(ctx, machineIdX,
                  AdminPrivilege.DESKTOP_VIEW,
                  "Un-permitted MachineId specified in filter");
               machineDnSet.add(LocalLDAPObjectStoreFactories.MACHINE
                  .getDN(machineIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(
               UserOrGroupEntityDefinition.ATTR_LDAP_MACHINE_DNS, machineDnSet);
         } else if (attrDefn
            .equals(UserOrGroupEntityDefinition.ATTR_LDAP_DATA_DISK_IDS)) {
            // filtering on persistent disks is not supported
            throw new InvalidArgument("Persistent Disks are not supported!", "");
         } else if (attrDefn.equals(
            UserOrGroupEntityDefinition.ATTR_LDAP_URL_REDIRECTION_IDS)) {
            enforceFilterType(filter,
               "URLRedirectionId arrays only support Contains filters",
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS,
               AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            Set<URLRedirectionId> urlRedirectionIdList = (Set<URLRedirectionId>) value;
            Set<String> urlRedirectionDnSet = new HashSet<String>();
            // URL redirection is checked once with the global GLOBAL_CONFIG_VIEW privilege before
            // the loop, so a caller without it is refused even when the id set is empty.
            PermissionUtil.enforcePrivilege(ctx,
               AdminPrivilege.GLOBAL_CONFIG_VIEW,
               "Insufficient privilege to read URL Redirection setting");
            for (URLRedirectionId urlRedirectionId : urlRedirectionIdList) {
               URLRedirectionIdX urlRedirectionIdX = new URLRedirectionIdX(
                  urlRedirectionId);
               urlRedirectionDnSet.add(LocalLDAPObjectStoreFactories.URL_REDIRECTION
                  .getDN(urlRedirectionIdX.getInternalId()));
            }
            return AttrFilter.ContainsIgnoreCase(
               UserOrGroupEntityDefinition.ATTR_LDAP_URL_REDIRECTION_DNS,
               urlRedirectionDnSet);
         }
         // Filters on any other attribute are returned as given.
         return filter;
      }

   }

   public EntitledUserOrGroupLocalSummaryViewQueryHandler() {
      // Binds the handler to the local FSP entity definition, so queries run against that store.
      super((ServerUtil) LOCAL_SUMMARY_VIEW_UTIL, UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF);
   }

   /**
    * Prepares the query: translates the filter, saves the permitted sets for buildResult, and
    * throws NoPossibleResults when the caller may see no pool or application entitlements.
    */
   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      EntitledUserOrGroupLocalSummaryViewAttrFilterWalker filterTransform = new EntitledUserOrGroupLocalSummaryViewAttrFilterWalker(
         ctx);
      // Stored in the context so buildResult and doPostProcessing can reach its SID set later.
      ctx.setQueryObject(MY_QUERY_FILTER, filterTransform);

      // The transform runs the privilege checks above; its result may be null, which is handled
      // when the final filter is built.
      AttrFilter filter = filterTransform.transform(ctx.getFilter());

      // Defaults so each key holds a set even if a fetch below throws or setup stops at
      // NoPossibleResults.
      ctx.setQueryObject(QUERY_CTX_POOL_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_APP_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_MACHINE_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_URL_REDIRECTION_CNS, EMPTY_SET);
      ctx.setQueryObject(QUERY_CTX_DATA_DISK_GUIDS, EMPTY_SET);

      // Get the set of all entitled pool CNs
      Set<String> permittedPoolCNs = EntitledUserOrGroupManager.getPermittedEntitledPoolNormalizedCNs(ctx,
         null);
      // One single-DN contains filter per permitted pool; two pools p1 and p2 give two filters,
      // each on one entitlement DN.
      ctx.setQueryObject(QUERY_CTX_POOL_CNS, permittedPoolCNs);
      List<AttrFilter> poolEntitlementDNFilters = new ArrayList<AttrFilter>(
         permittedPoolCNs.size());
      for (String poolCN : permittedPoolCNs) {
         String poolEntitlementDN = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT
            .getDN(poolCN);
         poolEntitlementDNFilters.add(AttrFilter.ContainsIgnoreCase(
            UserOrGroupEntityDefinition.ATTR_LDAP_POOL_DNS,
            Collections.singleton(poolEntitlementDN)));
      }
      // Get the set of all entitled application CNs
      Set<String> permittedAppCNs = EntitledUserOrGroupManager.getPermittedEntitledAppNormalizedCNs(ctx,
         null);
      // If both the pool and application lists end up empty, setup throws NoPossibleResults before
      // the machine, disk and URL redirection sets are fetched, so those keys keep their empty
      // defaults.
      ctx.setQueryObject(QUERY_CTX_APP_CNS, permittedAppCNs);
      List<AttrFilter> appEntitlementDNFilters = new ArrayList<AttrFilter>(
         permittedAppCNs.size());
      for (String appCN : permittedAppCNs) {
         String applicationEntitlementDN = LocalLDAPObjectStoreFactories.APPLICATION
            .getDN(appCN);
         appEntitlementDNFilters.add(AttrFilter.ContainsIgnoreCase(
            UserOrGroupEntityDefinition.ATTR_LDAP_APP_DNS,
            Collections.singleton(applicationEntitlementDN)));
      }
      // If the list is empty, there is nothing to return
      if (poolEntitlementDNFilters.isEmpty()
            && appEntitlementDNFilters.isEmpty()) { throw new NoPossibleResults(); }

      // Get the set of all permitted assigned machine CNs
      Set<String> permittedMachineCNs = EntitledUserOrGroupManager.getPermittedAssignedMachineCNs(ctx,
         null);
      // The machine, disk and URL redirection sets do not narrow the filter; they are only passed
      // on to result building.
      ctx.setQueryObject(QUERY_CTX_MACHINE_CNS, permittedMachineCNs);

      // Get the set of all permitted data disk GUIDs
      Set<String> permittedDiskGuids = EntitledUserOrGroupManager.getPermittedDataDiskGuids(ctx, null);
      ctx.setQueryObject(QUERY_CTX_DATA_DISK_GUIDS, permittedDiskGuids);

      // Get the set of all permitted URL redirection CNs
      Set<String> permittedURLRedirectionCNs = EntitledUserOrGroupManager.getPermittedURLRedirectionCNs(
         ctx, null);
      ctx.setQueryObject(QUERY_CTX_URL_REDIRECTION_CNS,
         permittedURLRedirectionCNs);

      // Combine desktop and application filters with OR
      poolEntitlementDNFilters.addAll(appEntitlementDNFilters);
      // An entry matches if it holds at least one permitted pool or application DN; for p1, p2 and
      // a1 this is Or(p1, p2, a1), which is then ANDed with the caller's translated filter when
      // that is not null.
      AttrFilter permittedEntitlementsFilter = AttrFilter
         .Or(poolEntitlementDNFilters);

      // Combine with the original filter if required
      ctx.setFilter(filter == null ? permittedEntitlementsFilter : AttrFilter
         .And(permittedEntitlementsFilter, filter));
   }

   /**
    * Get simplified user or group attr from search user LDAP entry.
    */
   @Override
   protected EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView buildResult(QueryContext context, DALObjectStore.DALPartialObject po) {
      // An incomplete FSP entry is updated first and then read back, so the view is built from the
      // updated attributes.
      if (ADUserOrGroupManager.isIncompleteFSP(po)) {
         // lazy update of incomplete FSP entry
         ADUserOrGroupManager adManager = new ADUserOrGroupManager(
               QueryContext.get());
         // The id from the old entry is reused to reload the same object after the update.
         UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(po.getObjectId());
         adManager.updateFSP(po, userOrGroupIdX, false);
         // reload the new PO
         po = UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF
               .getObjectStore(context.getDALContext())
               .get(userOrGroupIdX.getInternalId());
      }
      // The object id is queued for the batched session lookup in doPostProcessing.
      EntitledUserOrGroupLocalSummaryViewAttrFilterWalker filterTransform = context.getQueryObject(MY_QUERY_FILTER);
      filterTransform.localUserSIDs.add(po.getObjectId());
      return EntitledUserOrGroupManager.getLocalSummaryView(context, po,
            context.getQueryObject(QUERY_CTX_POOL_CNS),
            context.getQueryObject(QUERY_CTX_APP_CNS),
            context.getQueryObject(QUERY_CTX_MACHINE_CNS),
            context.getQueryObject(QUERY_CTX_URL_REDIRECTION_CNS),
            context.getQueryObject(QUERY_CTX_DATA_DISK_GUIDS),
            false);
   }
   
   /**
    * Attaches session data to the built views after the query and empties the walker's SID set.
    */
   @Override
   protected void doPostProcessing(ViewAPIContext ctx, Query.Results results) {
      // When there are no results the SID set is left as it is.
      if (results.results != null) {
         EntitledUserOrGroupLocalSummaryViewAttrFilterWalker filterTransform = getContext().getQueryObject(MY_QUERY_FILTER);
         // One lookup covers all recorded SIDs instead of a call per view.
         Map<String, EntitledUserOrGroup.UserSessionData> userToSessionData = EntitledUserOrGroupManager.getUserSessionDataBySID(ctx, filterTransform.localUserSIDs, false);
         // A view whose SID has no entry in the map gets null session data from the map lookup.
         for (Object summary : results.results) {
            String sid = ((EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView)summary).base.sid;
            ((EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView)summary).setSessionData(userToSessionData.get(sid));
         }
         // Cleared so these SIDs are not looked up again by a later call that reuses the same
         // walker.
         filterTransform.localUserSIDs.clear();
      }
   }
}

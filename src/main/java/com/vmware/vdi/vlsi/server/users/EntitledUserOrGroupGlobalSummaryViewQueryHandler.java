package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.linkedmode.data.GlobalEntitlementCache;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.URLRedirectionId;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.PodAssignmentIdX;
import com.vmware.vdi.vlsi.server.entity.URLRedirectionIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vdi.users.EntitledUserOrGroupUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Query handler for the global summary view over global FSP entities. It rewrites filters on
 * global entitlement ids into FSP DN filters, collects the SIDs of matched users, and attaches
 * session data after the rows are built.
 */
public class EntitledUserOrGroupGlobalSummaryViewQueryHandler extends DALQueryHandler<EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView> {
   private static final EntitledUserOrGroupUtil.EntitledUserOrGroupGlobalSummaryViewUtil GLOBAL_SUMMARY_VIEW_UTIL = new EntitledUserOrGroupUtil.EntitledUserOrGroupGlobalSummaryViewUtil();

   /**
    * These query-scoped maps are keyed by user id. Setup fills them once, and buildResult reads
    * them for every row.
    */
   private static final ViewAPIContext.Key<Map<String, Set<UserHomeSiteIdX>>> QUERY_CTX_USER_ID_2_UHS_ID_SET_MAP =
         new ViewAPIContext.Key<Map<String, Set<UserHomeSiteIdX>>>();

   private static final ViewAPIContext.Key<Map<String, Set<PodAssignmentIdX>>> QUERY_CTX_USER_ID_2_POD_ASSIGNMENT_ID_SET_MAP =
         new ViewAPIContext.Key<Map<String, Set<PodAssignmentIdX>>>();

   private static final ViewAPIContext.Key<Map<String, Set<URLRedirectionIdX>>> QUERY_CTX_USER_ID_2_URL_REDIRECTION_ID_SET_MAP =
         new ViewAPIContext.Key<Map<String, Set<URLRedirectionIdX>>>();

   /**
    * The walker is stored under this key so buildResult and doPostProcessing can reach the same
    * userSIDs set.
    */
   private static final ViewAPIContext.Key<EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker> MY_QUERY_FILTER =
         new ViewAPIContext.Key<EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker>();

   /**
    * Filter walker that turns GE and GAE id filters into DN filters on the users' global
    * assignments. It records each matched user's SID in userSIDs.
    */
   private class EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker extends DALAttrFilterWalker {
      private final QueryContext ctx;

      private final Set<String> userSIDs;

      public EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker(QueryContext ctx) {
         this.ctx = ctx;
         this.userSIDs = new HashSet<String>();
      }

      @Override
      protected AttrFilter handleValueFilter(AttrFilter filter, boolean not) throws NoPossibleResults {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();

         // Only Contains filters are allowed here, because the value is cast to a Set of ids
         // below.
         if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_GA_IDS) || attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_GA_GAE_IDS)) {
            enforceFilterType(filter, "Global Entitlement Id arrays only support Contains filters", AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS,
                  AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);

            Set<String> geDnSet = new HashSet<>();
            if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_GA_IDS)) {
               // e.g. "and( id=<ge1 id> ... )"
               @SuppressWarnings("unchecked")
               Set<GlobalEntitlementId> geIdList = (Set<GlobalEntitlementId>) value;
               for (GlobalEntitlementId geId : geIdList) {
                  GlobalEntitlementIdX geIdX = GlobalEntitlementIdX.getGEIDX(geId);
  
                  // does caller have read access to the GE they inquired about?
                  FederationUtil.enforcePermission(ctx, geIdX, AdminPrivilege.FEDERATED_LDAP_VIEW,
                        "Insufficient privilege to filter by specified global entitlement");

                  geDnSet.add(GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.getDN(geIdX.getInternalId()));
               }
            } else {
               // attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_GA_GAE_IDS)
               // e.g. "and( id=<gae1 id> ... )"
               @SuppressWarnings("unchecked")
               Set<GlobalApplicationEntitlementId> gaeIdList = (Set<GlobalApplicationEntitlementId>) value;
               for (GlobalApplicationEntitlementId gaeId : gaeIdList) {
                  GlobalApplicationEntitlementIdX gaeIdX = GlobalApplicationEntitlementIdX.getGAEIDX(gaeId);
  
                  // does caller have read access to the GAE they inquired about?
                  FederationUtil.enforcePermission(ctx, gaeIdX, AdminPrivilege.FEDERATED_LDAP_VIEW,
                        "Insufficient privilege to filter by specified global application entitlement");

                  geDnSet.add(GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.getDN(gaeIdX.getInternalId()));
               }
            }

            // find GAs that match the constraints in geFilterList for each ge
            // and remove all users that don't match all.

            AttrFilter usersOnlyFilter = AttrFilter.NotEquals(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER, null);
            AttrFilter gaFilter;
            // A negated filter fetches every GA that has a member, not just those of the named
            // entitlements. That way a user's full entitlement set is known when it is checked for
            // containing all of them. Users with no GA at all are never matched either way.
            if (not) {
               gaFilter = usersOnlyFilter;
            }
            else {
               // create: and(GA.MEMBER!=null, or(GA.GEDN=<DN of GE1>, GA.GEDN=<DN of GE2>, ...))

               List<AttrFilter> geFilterList = new ArrayList<AttrFilter>(geDnSet.size());
               for (String geDn : geDnSet) {
                  AttrFilter geFilter = AttrFilter.EqualsIgnoreCase(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN, geDn);
                  geFilterList.add(geFilter);
               }
               AttrFilter orGeFilter = AttrFilter.Or(geFilterList);

               gaFilter = AttrFilter.And(new AttrFilter[]{usersOnlyFilter, orGeFilter});
            }

            // ATTENTION!!!
            //
            // This filter can be EXTREMELY RESOURCE-INTENSIVE.
            // Every matching GA is fetched and grouped by its member, so for users that
            // match many GAs or GAs with many members, the performance can be bad.
            //
            DALObjectStore gaStore = GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.
                  GA_ENTITY_DEF.getObjectStore(ctx.getDALContext());
            Map<String, Set<String>> userDn2geDnSet = new HashMap<String, Set<String>>();
            // Try-with-resources closes the paged result even if reading a GA throws. GAs are read
            // one at a time, and all of them are held in the map.
            try (DALObjectStore.DALPagedResult gas = gaStore.filter(gaFilter)) {
               while (gas.hasMore()) {
                  DALObjectStore.DALPartialObject gaPO = (DALObjectStore.DALPartialObject) gas.next(1).get(0);
                  String userSid = (String) gaPO.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_MEMBER);
                  String userDn = GlobalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL.getDN(userSid);
                  Set<String> userGeDnSet = userDn2geDnSet.get(userDn);
                  if (userGeDnSet == null) {
                     userGeDnSet = new HashSet<String>();
                     userDn2geDnSet.put(userDn, userGeDnSet);
                  }
                  userGeDnSet.add((String) gaPO.get(GlobalDataEntityDefinition.GlobalAssignmentEntityDefinition.AD_GA_GEDN));
               }
            }

            List<AttrFilter> validUserFilters = new ArrayList<AttrFilter>();
            for (Map.Entry<String, Set<String>> entry : userDn2geDnSet.entrySet()) {
               Set<String> userDnAssociations = entry.getValue();
               // Example: the filter names GE1 and GE2. A user with GAs for GE1 and GE2 matches. A
               // user with GAs only for GE1 does not match, but is kept when the filter is
               // negated.
               boolean matchesAllOfOriginalDns = userDnAssociations.containsAll(geDnSet);

               // This keeps a user exactly when the negation flag differs from
               // matchesAllOfOriginalDns.
               if ((not && !matchesAllOfOriginalDns) || (!not && matchesAllOfOriginalDns)) {
                  String userDN = entry.getKey();
                  String userSid = GlobalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL.getObjectId(userDN);
                  validUserFilters.add(AttrFilter.EqualsIgnoreCase(UserOrGroupEntityDefinition.ATTR_LDAP_FSP_DN, userDN));
                  userSIDs.add(userSid);
               }
            }

            // No qualifying users means the whole query can return nothing, so the search is cut
            // short instead of building an empty Or.
            if (validUserFilters.isEmpty()) {
               throw new NoPossibleResults();
            }

            // sync the global entitlement cache for the entitlements named in the filter
            if (!geDnSet.isEmpty()) {
               // The cache is synced only for the entitlements named in this filter.
               GlobalEntitlementCache.getInstance().manualSync(geDnSet);
            }

            return AttrFilter.Or(validUserFilters);
         } else if (attrDefn.equals(UserOrGroupEntityDefinition.ATTR_LDAP_URL_REDIRECTION_GLOBAL_IDS)) {
            enforceFilterType(filter, "URLRedirectionId arrays only support Contains filters", 
                  AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS, AttrFilter.AttrFilterKind.MULTIVALUE_CONTAINS_IGNORE_CASE);
            @SuppressWarnings("unchecked")
            Set<URLRedirectionId> urlRedirectionIdList = (Set<URLRedirectionId>) value;
            Set<String> urlRedirectionDnSet = new HashSet<String>();
            // does caller have read access to the global setting they inquired about?
            PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  "Insufficient privilege to read URL Redirection setting");
            for (URLRedirectionId urlRedirectionId : urlRedirectionIdList) {
               URLRedirectionIdX urlRedirectionIdX = new URLRedirectionIdX(urlRedirectionId);
               urlRedirectionDnSet.add(GlobalLDAPObjectStoreFactories.URL_REDIRECTION_GLOBAL.getDN(urlRedirectionIdX.getInternalId()));
            }
            AttrFilter attrFilter = AttrFilter.ContainsIgnoreCase(
                  UserOrGroupEntityDefinition.ATTR_LDAP_URL_REDIRECTION_GLOBAL_DNS, urlRedirectionDnSet);
            if (not) {
               attrFilter = AttrFilter.Not(attrFilter);
            }
            return attrFilter;
         } else if (not) {
            return AttrFilter.Not(filter);
         } else {
            return filter;
         }
      }
   }

   public EntitledUserOrGroupGlobalSummaryViewQueryHandler() {
      super((ServerUtil) GLOBAL_SUMMARY_VIEW_UTIL, UserOrGroupEntityDefinition.GLOBAL_FSP_ENTITY_DEF);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // The privilege and federation checks run before the filter is transformed or any store is
      // touched.
      PermissionUtil.enforceAtLeastOnePrivilegeOnAnyFolder(ctx, Collections.singletonList(AdminPrivilege.FEDERATED_LDAP_VIEW),
               "Insufficient privileges to read global entitlement data");

      FederationUtil.enforcePodFederationInitialized();

      // EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker constructor allocates
      // an empty set of user SIDs that will be expanded based on the new filter
      // it generates. We stash the AttrFilterWalker instance in the query context
      // via the MY_QUERY_FILTER key so that the results selected below can be
      // used to add new entries to the user SID set
      EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker filterTransform = new EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker(ctx);
      // The walker is stored here because buildResult and doPostProcessing later read and extend
      // its userSIDs.
      ctx.setQueryObject(MY_QUERY_FILTER, filterTransform);

      // transform the filter according to business rules it represents
      AttrFilter newFilter = filterTransform.transform(ctx.getFilter());

      // build a filter that ensures the FSPs listed in our summary view have at least one
      // global assignment to a global entitlement or global application entitlement.
      AttrFilter nonEmptyMemberOfFilter = AttrFilter.NotEquals(UserOrGroupEntityDefinition.ATTR_LDAP_GA_DNS, null);
      AttrFilter nonEmptyGAGEFilter   = AttrFilter.Not(Util.buildSetIsEmptyFilter(UserOrGroupEntityDefinition.ATTR_LDAP_GA_IDS));
      AttrFilter nonEmptyGAGAEFilter  = AttrFilter.Not(Util.buildSetIsEmptyFilter(UserOrGroupEntityDefinition.ATTR_LDAP_GA_GAE_IDS));
      AttrFilter nonEmptyGAFilter = AttrFilter.Or(new AttrFilter[]{nonEmptyGAGEFilter, nonEmptyGAGAEFilter});

      AttrFilter nonEmptyFilter = AttrFilter.And(new AttrFilter[]{nonEmptyMemberOfFilter, nonEmptyGAFilter});
      // A null transformed filter means no caller constraint remains. Either way, results are
      // limited to FSPs with at least one GE or GAE assignment.
      ctx.setFilter(newFilter == null ? nonEmptyFilter :  AttrFilter.And(new AttrFilter[]{nonEmptyFilter, newFilter}));

      // Now that we've completed the query transformations, stash Maps of user to
      // sets of UHS, pod assignment and URL redirection ids. These are used when
      // building each EntitledUserOrGroupGlobalSummaryView.
      // Note that filterTransform is complete, therefore filterTransform.userSIDs
      // holds every SID collected by the filter at this point.
      ctx.setQueryObject(QUERY_CTX_USER_ID_2_UHS_ID_SET_MAP,
            EntitledUserOrGroupManager.getUserHomeSiteIdsByUser(ctx, filterTransform.userSIDs));
      ctx.setQueryObject(QUERY_CTX_USER_ID_2_POD_ASSIGNMENT_ID_SET_MAP,
            EntitledUserOrGroupManager.getPodAssignmentIdsByUser(ctx, filterTransform.userSIDs));
      ctx.setQueryObject(QUERY_CTX_USER_ID_2_URL_REDIRECTION_ID_SET_MAP,
            EntitledUserOrGroupManager.getURLRedirectionIdsByUser(ctx, filterTransform.userSIDs));
   }

   @Override
   protected EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView buildResult(QueryContext context,
         DALObjectStore.DALPartialObject po) {
      // The FSP object id is the user's SID, which is also used below and in doPostProcessing.
      UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(po.getObjectId());
      // If the user has sufficient privilege, repair an incomplete FSP entity
      // and reload it before we create the global summary view.
      if (PermissionUtil.checkPrivilegeOnAnyFolder(context, AdminPrivilege.FEDERATED_LDAP_MANAGE)
            && ADUserOrGroupManager.isIncompleteFSP(po)) {
         ADUserOrGroupManager adManager = new ADUserOrGroupManager(QueryContext.get());
         adManager.updateFSP(po, userOrGroupIdX, false);
         po = UserOrGroupEntityDefinition.GLOBAL_FSP_ENTITY_DEF
               .getObjectStore(context.getDALContext()).get(userOrGroupIdX.getInternalId());
      }
      // add the SID of the newly matched user to the set of user SIDs whose
      // session data is retrieved in post-processing.
      EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker filterTransform = context.getQueryObject(MY_QUERY_FILTER);
      // Every built row adds its SID, so the session lookup in doPostProcessing covers all
      // returned users and not only those matched by the filter.
      filterTransform.userSIDs.add(po.getObjectId());

      // Create a new EntitledUserOrGroupGlobalSummaryView for this FSP
      EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView view = EntitledUserOrGroupManager.getGlobalSummaryView(
            context, userOrGroupIdX, po,
            context.getQueryObject(QUERY_CTX_USER_ID_2_UHS_ID_SET_MAP),
            context.getQueryObject(QUERY_CTX_USER_ID_2_POD_ASSIGNMENT_ID_SET_MAP),
            context.getQueryObject(QUERY_CTX_USER_ID_2_URL_REDIRECTION_ID_SET_MAP),
            false);
      return view;
   }

   @Override
   protected void doPostProcessing(ViewAPIContext ctx, Query.Results results) {
      // With no results, the session lookup is skipped and the SID set is left as is.
      if (results.results != null) {
         EntitledUserOrGroupGlobalSummaryViewAttrFilterWalker filterTransform = getContext().getQueryObject(MY_QUERY_FILTER);
         Map<String, EntitledUserOrGroup.UserSessionData> userToSessionData = EntitledUserOrGroupManager.getUserSessionDataBySID(ctx, filterTransform.userSIDs, true);
         results.results.stream().forEach(summary -> {
            // A SID with no entry in userToSessionData gets null session data.
            String sid = ((EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView) summary).base.sid;
            ((EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView) summary).setSessionData(userToSessionData.get(sid));
         });
         // The set is cleared once session data has been attached, so these SIDs are not looked up
         // again through this walker.
         filterTransform.userSIDs.clear();
      }
   }
}

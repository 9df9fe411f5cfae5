/*
 * Answers queries for user home site records held in the DAL. Each stored partial object becomes a
 * UserHomeSiteInfo with its object id attached. Before the query runs, setup checks that pod
 * federation is initialized. For a caller without the global FEDERATED_LDAP_VIEW privilege, setup
 * also rewrites the query filter in two steps. First, the nested walker checks permission on any
 * global entitlement or global application entitlement id the caller filters by. Then the filter
 * is ANDed with an OR of case-insensitive matches on the entitlement CNs the caller can list.
 */
package com.vmware.vdi.vlsi.server.federation;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.federation.UserHomeSite;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.UserHomeSiteIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.federation.UserHomeSiteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserHomeSiteQueryHandler extends DALQueryHandler<UserHomeSite.UserHomeSiteInfo> {
   /**
    * The same util instance is handed to the superclass as its ServerUtil and is also used in
    * buildResult to copy attributes into each result.
    */
   private static final UserHomeSiteUtil.UserHomeSiteInfoUtil UHS_INFO_UTIL = new UserHomeSiteUtil.UserHomeSiteInfoUtil();

   /**
    * Visits the value filters in the caller's filter. When one targets the global entitlement id
    * or the global application entitlement id attribute, it wraps the value in the matching IdX
    * type and passes it to FederationUtil.enforcePermission with FEDERATED_LDAP_VIEW and an error
    * message.
    */
   private static class UserHomeSiteAttrFilterWalker extends DALAttrFilterWalker {
      private DALQueryHandler.QueryContext ctx;

      public UserHomeSiteAttrFilterWalker(DALQueryHandler.QueryContext ctx) {
         this.ctx = ctx;
      }

      protected AttrFilter handleValueFilter(AttrFilter filter) throws DALQueryHandler.NoPossibleResults {
         AttrDefn<?> attrDefn = filter.getValueFilter().getAttrDefn();
         Object value = filter.getValueFilter().getValue();
         // A null value names no entitlement, so no per-entitlement check is made for it.
         if (value != null) {
            if (((Object) attrDefn).equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_ID)) {
               GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX((GlobalEntitlementId)value);
               FederationUtil.enforcePermission(this.ctx, geIdX, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient privilege to filter by global entitlement");
            } else if (((Object) attrDefn).equals(GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GAE_ID)) {
               GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX((GlobalApplicationEntitlementId)value);
               FederationUtil.enforcePermission(this.ctx, gaeIdX, AdminPrivilege.FEDERATED_LDAP_VIEW, "Insufficient privilege to filter by global application entitlement");
            }
         }

         // The filter is returned as it came in, because the walker only checks permissions and
         // never rewrites.
         return filter;
      }
   }

   public UserHomeSiteQueryHandler() {
      super((ServerUtil) UHS_INFO_UTIL, GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF);
   }

   protected void setup(DALQueryHandler.QueryContext ctx) throws DALQueryHandler.NoPossibleResults {
      FederationUtil.enforcePodFederationInitialized();
      if (!FederationUtil.checkPermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW)) {
         // Without global view rights, restrict results to the entitlements the caller can list.
         FederationUtil.enforcePermissionOnAnyFolder(ctx, AdminPrivilege.FEDERATED_LDAP_VIEW);
         // The walker runs on the caller's own filter before the CN restriction is added, so only
         // the entitlements the caller asked for are checked.
         AttrFilter filter = ctx.getFilter();
         filter = (new UserHomeSiteAttrFilterWalker(ctx)).transform(filter);
         Set<String> geCNs = (new GlobalEntitlementManager(ctx)).listGlobalEntitlements();
         Set<String> gaeCNs = (new GlobalApplicationEntitlementManager(ctx)).listGlobalApplicationEntitlements();
         // This mutates the set returned for global entitlements, merging in the application
         // entitlement CNs. For example, GE {"ge1"} plus GAE {"app1"} gives {"ge1", "app1"}, both
         // matched against the single AD_UHS_GE_CN attribute.
         geCNs.addAll(gaeCNs);
         filter = this.addFilter(filter, GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.AD_UHS_GE_CN, geCNs);
         // The restricted filter is stored back into the context so the rest of the query uses it.
         ctx.setFilter(filter);
      }

   }

   /**
    * Builds a new info, fills it with the attributes of the user home site entity definition read
    * from the partial object, then sets the id from the DAL object id.
    */
   protected UserHomeSite.UserHomeSiteInfo buildResult(DALQueryHandler.QueryContext ctx, DALObjectStore.DALPartialObject po) {
      UserHomeSite.UserHomeSiteInfo uhsInfo = new UserHomeSite.UserHomeSiteInfo();
      UHS_INFO_UTIL.read(uhsInfo, GlobalDataEntityDefinition.UserHomeSiteEntityDefinition.USER_HOME_SITE_ENTITY_DEF, po);
      UserHomeSiteIdX idX = new UserHomeSiteIdX(po.getObjectId());
      uhsInfo.setId(idX);
      return uhsInfo;
   }

   /**
    * Throws NoPossibleResults when the caller can list no entitlement CNs. Otherwise it builds one
    * EqualsIgnoreCase filter per CN and joins them with Or.
    */
   private AttrFilter addFilter(AttrFilter filter, AttrDefn<String> geCNAttrDefn, Set<String> geCNs) throws DALQueryHandler.NoPossibleResults {
      if (geCNs.isEmpty()) {
         throw new DALQueryHandler.NoPossibleResults();
      } else {
         List<AttrFilter> filters = new ArrayList<>();

         for (String geCN : geCNs) {
            filters.add(AttrFilter.EqualsIgnoreCase(geCNAttrDefn, geCN));
         }

         AttrFilter geFilter = AttrFilter.Or(filters);
         // With no existing filter, the CN filter stands alone. For example, CNs {"A", "B"} with
         // filter F gives And(Or(A, B), F), and with a null filter gives Or(A, B).
         return filter == null ? geFilter : AttrFilter.And(new AttrFilter[]{geFilter, filter});
      }
   }
}

/*
 * Answers application icon queries while limiting results to what the caller may see. Setup first
 * lists the applications in folders where the caller holds POOL_VIEW. It then narrows the query to
 * icons that reference at least one of those application DNs, and stores the visible ids in the
 * query context. Each returned icon is read into an ApplicationIconInfo whose application list is
 * cut down to those visible ids.
 */
package com.vmware.vdi.vlsi.server.resources;

import static com.vmware.vdi.dal.AttrFilter.And;
import static com.vmware.vdi.dal.AttrFilter.Or;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.resources.ApplicationIcon.ApplicationIconInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX.ApplicationIconType;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconBaseUtil;
import com.vmware.vdi.vlsi.server.vdi.resources.ApplicationIconUtil.ApplicationIconInfoUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationIconQueryHandler 
      extends DALQueryHandler<ApplicationIconInfo> {
   
   private static final ApplicationIconInfoUtil APPLICATION_ICON_UTIL   
          = new ApplicationIconUtil.ApplicationIconInfoUtil();
   private static final ApplicationIconBaseUtil BASE_UTIL   
          = new ApplicationIconUtil.ApplicationIconBaseUtil();

   /**
    * Carries the set of visible application ids from setup to buildResult within one query
    * context.
    */
   private final static ViewAPIContext.Key<Set<ApplicationId>> KEY_IDS = new ViewAPIContext.Key<Set<ApplicationId>>();

   public ApplicationIconQueryHandler() {
      super(APPLICATION_ICON_UTIL, ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY);
   }
   
   /**
    * If no visible application exists, it throws NoPossibleResults, so no icon search runs at all.
    */
   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      DALObjectStore applicationEntitlementStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
      
      // Restricts the application search to folders where the caller has POOL_VIEW.
      AttrFilter appFilter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, ApplicationEntityDefinition.BASE_FOLDER_DN, null,
            "Insufficient privilege to query Application Icons");
      List<AttrFilter> iconFilters = new ArrayList<>();
      Set<ApplicationId> applications = new HashSet<>();
      try (DALPagedResult appEntitlementResults = applicationEntitlementStore.filter(appFilter)) {
         // Reads the matches one at a time; each visible application adds its id and a
         // case-insensitive contains filter on the icon's application DNs.
         while (appEntitlementResults.hasMore()) {
            DALPartialObject po  = appEntitlementResults.next(1).get(0);
            String appCN = po.getObjectId();
            applications.add(new ApplicationIdX(appCN));
            ChangeTrackingSet<String> dn = new HashChangeTrackingSet<>();
            dn.add(LocalLDAPObjectStoreFactories.APPLICATION.getDN(appCN));
            AttrFilter dnFilter = AttrFilter.ContainsIgnoreCase(ApplicationIconEntityDefinition.APPLICATION_DNS, dn);
            iconFilters.add(dnFilter);
         }
      }
      
      if (iconFilters.isEmpty()) {
         // No visible applications, so no icons can match.
         throw new NoPossibleResults();
      }
      
      // buildResult reads this set back, so it must be stored during setup.
      ctx.setQueryObject(KEY_IDS, applications);
      AttrFilter filter = ctx.getFilter();
      // With a caller filter F and visible applications A and B, the result is And(F, Or(dnA,
      // dnB)); without F it is just Or(dnA, dnB).
      if (filter == null) {
         filter = Or(iconFilters);
      } else {
         filter  = And(filter, Or(iconFilters));
      }
      ctx.setFilter(filter);
   }

   @Override
   protected ApplicationIconInfo buildResult(QueryContext context,
         DALPartialObject po) {
      ApplicationIconInfo applicationIconInfo = new ApplicationIconInfo();
      // The id is built as a local Application icon from the LDAP object id; it is set after read.
      ApplicationIconIdX idX = new ApplicationIconIdX(ApplicationIconType.Application, po.getObjectId()); 
      APPLICATION_ICON_UTIL
         .read(applicationIconInfo, ApplicationIconEntityDefinition.APPLICATION_ICON_ENTITY, po);
      applicationIconInfo.setId(idX);
      
      // Unchecked cast of the APPLICATION_IDS attribute; an icon linked to applications A and C,
      // where only A was visible, reports just A, and a null attribute leaves the result
      // unchanged.
      Set<ApplicationId> applications = (Set<ApplicationId>) po.get(ApplicationIconEntityDefinition.APPLICATION_IDS);
      if (applications != null) {
         // Remove all except applications that are in the filter.
         applications.retainAll(context.getQueryObject(KEY_IDS));
         
         BASE_UTIL.setApplications(applicationIconInfo.base, applications);
      }
      return applicationIconInfo;
   }

}

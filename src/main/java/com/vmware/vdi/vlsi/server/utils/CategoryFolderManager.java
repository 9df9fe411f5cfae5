/*
 * Gathers the distinct category folder names used by desktops and applications, and by global
 * entitlements and global application entitlements when pod federation is set up, and returns them
 * sorted. The constructor binds four DAL object stores to the request's DAL context. list then
 * runs populateCategoryFolderNames over each store, which uses getFilter to keep entries whose
 * category attribute is set and, for local stores only, to limit them to folders where the caller
 * holds POOL_VIEW. The stores stay fixed to the context given at construction.
 */
package com.vmware.vdi.vlsi.server.utils;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.ApplicationEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class CategoryFolderManager {

   private final ViewAPIContext ctx;
   private final DALObjectStore appObjectStore;
   private final DALObjectStore desktopObjectStore;
   private final DALObjectStore GAEObjectStore;
   private final DALObjectStore GEObjectStore;

   public CategoryFolderManager(ViewAPIContext apictx) {
      this.ctx = apictx;
      // Each store comes from its entity definition's getObjectStore, resolved against this
      // caller's DAL context.
      this.desktopObjectStore = DesktopEntityDefinition.DESKTOP_CATEGORY_FOLDER_ENTITY.getObjectStore(ctx.getDALContext());
      this.appObjectStore = ApplicationEntityDefinition.APPLICATION_ENTITY.getObjectStore(ctx.getDALContext());
      this.GAEObjectStore = GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.GAE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
      this.GEObjectStore = GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.GE_ENTITY_DEF.getObjectStore(ctx.getDALContext());
   }

   public String[] list() {
      Set<String> categoryFolderNames = new TreeSet<String>();// TreeSet used for sorting the results
      // get all category folder names
      populateCategoryFolderNames(categoryFolderNames, appObjectStore, DesktopEntityDefinition.CATEGORY_FOLDER, ApplicationEntityDefinition.BASE_FOLDER_DN,true);
      // Both local stores pass true, so getFilter narrows their results by the caller's folder
      // privilege.
      populateCategoryFolderNames(categoryFolderNames, desktopObjectStore, ApplicationEntityDefinition.CATEGORY_FOLDER, DesktopEntityDefinition.A_FOLDER_DN,true);

      //add federation GE and GAE category
      if(FederationUtil.checkPermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW) && FederationUtil.isPodFederationInitialized()) {
         //if the pod federation is enabled, add the GE and GAE category names.
         populateCategoryFolderNames(categoryFolderNames, GAEObjectStore, GlobalDataEntityDefinition.GlobalApplicationEntitlementEntityDefinition.AD_GAE_CATEGORY_FOLDER_NAME, null, false);
         // Federated stores pass null for the folder attribute and false, so they get only the
         // not-null filter; the privilege check for them is the single FEDERATED_LDAP_VIEW test
         // above, and federation state is consulted only when that test passes.
         populateCategoryFolderNames(categoryFolderNames, GEObjectStore, GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_CATEGORY_FOLDER_NAME, null, false);
      }

      // Repeats across stores collapse in the set. A folder named Finance used by one application
      // and two desktops appears once, and with HR also present the result is [Finance, HR].
      String[] categoryFolders = categoryFolderNames.toArray(new String[categoryFolderNames.size()]);

      return categoryFolders;
   }

   private AttrFilter getFilter(DALObjectStore objStore,AttrDefn<String> attr,AttrDefn<String> folderAttr,
         boolean isLocalResource) {
      // The base filter skips entries whose category attribute is null, so resources without a
      // category add nothing.
      AttrFilter filter = AttrFilter.NotEquals(attr, null);
      if (isLocalResource) {
         // Adds a POOL_VIEW restriction tied to folderAttr and passes along the message for the
         // case where the caller lacks the privilege.
         filter = PermissionUtil.addFolderPrivilegeToFilter(ctx, AdminPrivilege.POOL_VIEW, folderAttr,
               filter, "Insufficient privilege for querying Pool");
      }
      return filter;
   }

   private void populateCategoryFolderNames(Set<String> categoryFolderNames,DALObjectStore objStore, AttrDefn<String> attr,
         AttrDefn<String> folderAttr, boolean isLocalResource) {
      DALObjectStore.DALPartialObject po = null;
      AttrFilter attrFilter = getFilter(objStore, attr, folderAttr, isLocalResource);
      // try-with-resources closes the paged result even if reading an entry fails.
      try (DALObjectStore.DALPagedResult categoryFolderInfo = objStore.filter(attrFilter)) {
         Iterator<DALObjectStore.DALPartialObject> poIterator = categoryFolderInfo.iterator();
         while (poIterator.hasNext()) {
            po = poIterator.next();
            // The cast relies on the attribute holding a String, as its AttrDefn<String> type
            // declares; adding a name already in the set changes nothing.
            categoryFolderNames.add((String) po.get(attr));
         }
      }
   }
}

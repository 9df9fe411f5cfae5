// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamFolder;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The access group folders of the pod: OU entries below the groups root of the directory.
 */
public class AdamFolderManager {
   private static final AdamFolderManager INSTANCE = new AdamFolderManager("OU=Groups," + LDAPObjectStoreFactories.LOCAL_ROOT);

   private final String rootDn;

   protected AdamFolderManager(String rootDn) {
      this.rootDn = rootDn;
   }

   public static AdamFolderManager getInstance() {
      return INSTANCE;
   }

   private String ensureRoot() {
      if (LDAPObjectStore.readEntry(rootDn) == null) {
         LDAPObjectStore.writeEntry(rootDn, "FOLDER", new LinkedHashMap<String, List<Object>>(), false);
      }
      return rootDn;
   }

   public synchronized void create(VDIContext ctx, AdamFolder folder) throws ADAMServerException {
      ensureRoot();
      if (LDAPObjectStore.readEntry(folder.getDn()) != null) {
         throw new ADAMObjectAlreadyExistsException("Folder " + folder.getDn() + " already exists");
      }
      if (LDAPObjectStore.readEntry(LDAPObjectStore.parent(folder.getDn())) == null) {
         throw new ADAMServerException("No parent folder for " + folder.getDn());
      }
      folder.setObjectGUID(LDAPObjectStore.putObject(folder.getDn(), "FOLDER", folder, null));
   }

   /** The folder at the DN, with its current members; null when there is none. */
   public synchronized AdamFolder getByDN(VDIContext ctx, String dn) throws ADAMServerException {
      Map<String, List<Object>> e = dn == null ? null : LDAPObjectStore.readEntry(dn);
      Object o = dn == null ? null : LDAPObjectStore.getObject(dn);
      if (e == null || !(o instanceof AdamFolder)) {
         return null;
      }
      AdamFolder folder = (AdamFolder) o;
      folder.getMemberDNs().clear();
      if (e.get("member") != null) {
         for (Object m : e.get("member")) {
            folder.getMemberDNs().add(String.valueOf(m));
         }
      }
      return folder;
   }

   /** The folder with the id (its name, GUID or DN). */
   public synchronized AdamFolder getById(VDIContext ctx, String id) throws ADAMServerException {
      for (AdamFolder f : getAll(ctx)) {
         if (id != null && (id.equalsIgnoreCase(f.getOu()) || id.equalsIgnoreCase(f.getObjectGUID())
               || LDAPObjectStore.normalize(id).equals(LDAPObjectStore.normalize(f.getDn())))) {
            return getByDN(ctx, f.getDn());
         }
      }
      throw new ADAMServerException("No folder " + id);
   }

   /** The GUID of the folder at the DN (null: the root). */
   public synchronized String getFolderObjectGUID(VDIContext ctx, String dn) throws ADAMServerException {
      String guid = LDAPObjectStore.guidOf(dn == null ? ensureRoot() : dn);
      if (guid == null) {
         throw new ADAMServerException("No folder " + dn);
      }
      return guid;
   }

   public synchronized List<AdamFolder> getTopLevelFolders(VDIContext ctx) throws ADAMServerException {
      List<AdamFolder> result = new ArrayList<AdamFolder>();
      for (String dn : LDAPObjectStore.children(ensureRoot())) {
         AdamFolder f = getByDN(ctx, dn);
         if (f != null) {
            result.add(f);
         }
      }
      return result;
   }

   /** Every folder below the root. */
   public synchronized List<AdamFolder> getAll(VDIContext ctx) throws ADAMServerException {
      List<AdamFolder> result = new ArrayList<AdamFolder>();
      for (String dn : LDAPObjectStore.subtree(ensureRoot())) {
         AdamFolder f = getByDN(ctx, dn);
         if (f != null) {
            result.add(f);
         }
      }
      return result;
   }
}

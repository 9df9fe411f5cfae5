// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.sessionclientapi.SessionType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads global entitlements from the global directory. No entitlement is cached here, so none is
 * found by DN.
 */
public class GlobalEntitlementManager {
   /** The folder of an entitlement that names none. */
   private static final String ROOT_FOLDER = "OU=Groups," + LDAPObjectStoreFactories.GLOBAL_ROOT;

   public GlobalEntitlement getGlobalEntitlementByDn(String dn) {
      return null;
   }

   /**
    * The global (application, for APPLICATION) entitlements in the given global folders that one of
    * the users or groups is assigned to, by the cn of their entry; one that names no folder is in the
    * root folder.
    */
   public List<GlobalEntitlement> getEntitlementsByFilter(List<String> userSids, Set<String> globalFolderDns,
         SessionType type) {
      Set<String> sids = new LinkedHashSet<>();
      userSids.forEach(sid -> sids.add(sid.toLowerCase()));
      Set<String> folders = new LinkedHashSet<>();
      globalFolderDns.forEach(dn -> folders.add(LDAPObjectStore.normalize(dn)));
      String container = LDAPObjectStore.normalize((type == SessionType.APPLICATION
            ? GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT
            : GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT).getContainerDN());
      Set<String> geDns = new LinkedHashSet<>();
      for (String dn : LDAPObjectStore.children(GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT_ASSIGNMENT.getContainerDN())) {
         Map<String, List<Object>> ga = LDAPObjectStore.readEntry(dn);
         List<Object> member = ga.get("member");
         List<Object> ge = ga.get("pae-globalentitlementdn");
         if (member != null && ge != null && sids.contains(String.valueOf(member.get(0)).toLowerCase())) {
            geDns.add(String.valueOf(ge.get(0)));
         }
      }
      List<GlobalEntitlement> result = new ArrayList<>();
      for (String dn : geDns) {
         Map<String, List<Object>> ge = LDAPObjectStore.readEntry(dn);
         List<Object> folder = ge == null ? null : ge.get("pae-adminfolderdn");
         String folderDn = folder == null ? ROOT_FOLDER : String.valueOf(folder.get(0));
         if (ge != null && LDAPObjectStore.parent(LDAPObjectStore.normalize(dn)).equals(container)
               && folders.contains(LDAPObjectStore.normalize(folderDn))) {
            result.add(new GlobalEntitlement(LDAPObjectStore.rdnValue(dn)));
         }
      }
      return result;
   }
}

// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.adam;

import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamFolder;
import com.vmware.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The roles given to members of each pod on the federation's access group folders. Each
 * assignment is an entry of the assignment container; its folder is the folder's DN or id.
 */
public class AdamPodAdminRoleAssignmentManager {
   private static final AdamPodAdminRoleAssignmentManager INSTANCE = new AdamPodAdminRoleAssignmentManager();
   private static final String CONTAINER = "OU=Role Assignments," + LDAPObjectStoreFactories.GLOBAL_ROOT;

   public static AdamPodAdminRoleAssignmentManager getInstance() {
      return INSTANCE;
   }

   private static String dn(String cn) {
      return "CN=" + cn + "," + CONTAINER;
   }

   /** The DN of the global folder with the id ("/" or null: the global root). */
   public String getGlobalAccessGroupRootDir(VDIContext ctx, String folderId) throws ADAMServerException {
      if (folderId == null || "/".equals(folderId)) {
         return "OU=Groups," + LDAPObjectStoreFactories.GLOBAL_ROOT;
      }
      AdamFolder folder = AdamGlobalFolderManager.getInstance().getById(ctx, folderId);
      return folder.getDn();
   }

   private boolean onFolder(VDIContext ctx, AdamPodAdminRoleAssignment a, String folderId) {
      if (a.getFolder() == null || folderId == null) {
         return false;
      }
      if (a.getFolder().equalsIgnoreCase(folderId)) {
         return true;
      }
      try {
         return LDAPObjectStore.normalize(a.getFolder()).equals(
            LDAPObjectStore.normalize(getGlobalAccessGroupRootDir(ctx, folderId)));
      } catch (ADAMServerException e) {
         return false;
      }
   }

   public synchronized void create(VDIContext ctx, AdamPodAdminRoleAssignment assignment) throws ADAMServerException {
      if (LDAPObjectStore.getObject(dn(assignment.getCn())) != null) {
         throw new ADAMObjectAlreadyExistsException("Assignment " + assignment.getCn() + " already exists");
      }
      LDAPObjectStore.putObject(dn(assignment.getCn()), "ROLE_ASSIGNMENT", assignment, null);
      addForeignSecurityPrincipals(assignment.getMembers());
   }

   /** As the directory does, a SID added as a member gets its global foreign security principal entry. */
   private static void addForeignSecurityPrincipals(List<String> members) {
      LDAPObjectStoreFactories.LDAPObjectStoreFactory fsp = GlobalLDAPObjectStoreFactories.FOREIGN_SECURITY_PRINCIPAL;
      for (String m : members) {
         LDAPObjectStore.writeEntry(fsp.getDN(LDAPObjectStoreFactories.getCommonName(m)), fsp.getObjectClass(),
            new HashMap<>(), false);
      }
   }

   /** The assignments on every folder. */
   public synchronized List<AdamPodAdminRoleAssignment> getAllAssignments(VDIContext ctx) {
      List<AdamPodAdminRoleAssignment> result = new ArrayList<AdamPodAdminRoleAssignment>();
      for (Object o : LDAPObjectStore.objectsIn(CONTAINER)) {
         result.add((AdamPodAdminRoleAssignment) o);
      }
      return result;
   }

   public synchronized List<AdamPodAdminRoleAssignment> getAllAssignmentsOnFolder(VDIContext ctx, String folderId)
         throws ADAMServerException {
      List<AdamPodAdminRoleAssignment> result = new ArrayList<AdamPodAdminRoleAssignment>();
      for (AdamPodAdminRoleAssignment a : getAllAssignments(ctx)) {
         if (onFolder(ctx, a, folderId)) {
            result.add(a);
         }
      }
      return result;
   }

   /** The assignments on the folder made for this pod (the only pod this directory holds). */
   public List<AdamPodAdminRoleAssignment> getLocalPodAssignmentsOnFolder(VDIContext ctx, String folderId)
         throws ADAMServerException {
      return getAllAssignmentsOnFolder(ctx, folderId);
   }

   public List<AdamPodAdminRoleAssignment> getLocalPodAssignmentsOnFolder(VDIContext ctx, String folderId,
                                                                          boolean cleanseConflicts)
         throws ADAMServerException {
      return getAllAssignmentsOnFolder(ctx, folderId);
   }

   public List<AdamPodAdminRoleAssignment> getPodAssignmentsOnFolder(VDIContext ctx, String folderId, String podGuid)
         throws ADAMServerException {
      List<AdamPodAdminRoleAssignment> result = new ArrayList<AdamPodAdminRoleAssignment>();
      for (AdamPodAdminRoleAssignment a : getAllAssignmentsOnFolder(ctx, folderId)) {
         if (podGuid != null && podGuid.equalsIgnoreCase(a.getPodGuid())) {
            result.add(a);
         }
      }
      return result;
   }

   /** The assignment of the role on the folder; null when there is none. */
   public AdamPodAdminRoleAssignment getAdamPodAdminRoleAssignment(VDIContext ctx, String folderId, String roleName)
         throws ADAMServerException {
      for (AdamPodAdminRoleAssignment a : getAllAssignmentsOnFolder(ctx, folderId)) {
         if (a.getAdminRoleName() != null && a.getAdminRoleName().equalsIgnoreCase(roleName)) {
            return a;
         }
      }
      return null;
   }

   private AdamPodAdminRoleAssignment find(VDIContext ctx, String cn, String folderId) throws ADAMServerException {
      Object o = LDAPObjectStore.getObject(dn(cn));
      if (!(o instanceof AdamPodAdminRoleAssignment) || !onFolder(ctx, (AdamPodAdminRoleAssignment) o, folderId)) {
         throw new ADAMServerException("No assignment " + cn + " on " + folderId);
      }
      return (AdamPodAdminRoleAssignment) o;
   }

   public synchronized void removePodAdminRoleAssignment(VDIContext ctx, String cn, String folderId)
         throws ADAMServerException {
      find(ctx, cn, folderId);
      LDAPObjectStore.removeEntry(dn(cn));
   }

   public synchronized void removePodAdminRoleAssignments(VDIContext ctx, List<String> cns, String folderId)
         throws ADAMServerException {
      for (String cn : cns) {
         removePodAdminRoleAssignment(ctx, cn, folderId);
      }
   }

   public synchronized void addMembers(VDIContext ctx, String cn, List<String> members, String folderId)
         throws ADAMServerException {
      AdamPodAdminRoleAssignment a = find(ctx, cn, folderId);
      for (String m : members) {
         if (!a.getMembers().contains(m)) {
            a.getMembers().add(m);
         }
      }
      addForeignSecurityPrincipals(members);
   }

   public synchronized void removeMembers(VDIContext ctx, String cn, List<String> members, String folderId)
         throws ADAMServerException {
      find(ctx, cn, folderId).getMembers().removeAll(members);
   }

   public synchronized void replaceMembers(VDIContext ctx, String cn, Set<String> members, String folderId)
         throws ADAMServerException {
      AdamPodAdminRoleAssignment a = find(ctx, cn, folderId);
      a.getMembers().clear();
      a.getMembers().addAll(members);
   }
}

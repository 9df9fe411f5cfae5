// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import com.vmware.vdi.adamwrapper.utilities.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * A role given to members on an access group folder of a pod.
 */
public class AdamPodAdminRoleAssignment {
   private final String cn;
   private final String folder;
   private final String podGuid;
   private final String adminRoleName;
   private final String roleDisplayName;
   private final List<String> members;
   private final String description;

   public AdamPodAdminRoleAssignment(String cn, String folder, String podGuid, String adminRoleName,
                                     String roleDisplayName, List<String> members, String description) {
      this.cn = cn;
      this.folder = folder;
      this.podGuid = podGuid;
      this.adminRoleName = adminRoleName;
      this.roleDisplayName = roleDisplayName;
      this.members = members == null ? new ArrayList<String>() : new ArrayList<String>(members);
      this.description = description;
   }

   public String getCn() {
      return cn;
   }

   public String getFolder() {
      return folder;
   }

   public String getPodGuid() {
      return podGuid;
   }

   /** The cn of the role (given as its cn or DN). */
   public String getAdminRoleName() {
      return Utility.getCnFromDn(adminRoleName);
   }

   public List<String> getMembers() {
      return members;
   }
}

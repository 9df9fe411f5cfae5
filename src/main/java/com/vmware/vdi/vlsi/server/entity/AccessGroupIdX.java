/*
 * Represents an access-group folder id whose full form is an LDAP-style DN under ROOT_DN, while
 * only the part before that root is kept as the entity's internal id. The constructor strips the
 * suffix with toInternalId, getInternalId adds it back with toFolderDn, and getName and
 * getAdamFolderId derive shorter names from that expanded DN. The nested transformer maps stored
 * object ids to ids and back, treating an absent (null) object id as the root folder. The three
 * transform classes share it for single, Set and ChangeTrackingSet attributes.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AccessGroupIdX extends LocalEntityIdX implements AccessGroupId, FolderIdX {
   private static final long serialVersionUID = 1L;

   public static final String ROOT_DN = "OU=Groups,DC=vdi,DC=vmware,DC=int";
   public static final String ROOT_FOLDER_NAME = "Root";
   public static final String ADAM_ROOT_ID = "/";

   /**
    * The leading comma makes the suffix match only at a component boundary of the DN, so the
    * prefix before it is a whole DN component.
    */
   private static final String FOLDER_SUFFIX = "," + AccessGroupIdX.ROOT_DN;
   private static final int FOLDER_SUFFIX_LENGTH = FOLDER_SUFFIX.length();

   /**
    * Inverse of toInternalId: "Root" maps to ROOT_DN itself, and any other value such as
    * "OU=Sales" becomes "OU=Sales,OU=Groups,DC=vdi,DC=vmware,DC=int".
    */
   public static final String toFolderDn(String internalId) {
      if (StringUtils.equals(AccessGroupIdX.ROOT_FOLDER_NAME,internalId)) {
         return AccessGroupIdX.ROOT_DN;
      }
      else {
         return String.format("%s,%s", internalId, AccessGroupIdX.ROOT_DN);
      }
   }

   public static final String toInternalId(String folderDn) {
      // Null and the root DN, compared ignoring case, both map to the root folder name.
      if ((folderDn == null) || folderDn.equalsIgnoreCase(AccessGroupIdX.ROOT_DN)) {
         return AccessGroupIdX.ROOT_FOLDER_NAME;
      }
      else {
         // Example: for "OU=Sales" plus FOLDER_SUFFIX, prefixLength is the length of "OU=Sales",
         // the tail compares equal ignoring case, and "OU=Sales" is returned. A DN not under
         // ROOT_DN, or the bare suffix, gives prefixLength <= 0 or a mismatch and is rejected.
         final int prefixLength = folderDn.length() - AccessGroupIdX.FOLDER_SUFFIX_LENGTH;
         if ((prefixLength > 0) && FOLDER_SUFFIX.equalsIgnoreCase(folderDn.substring(prefixLength))) {
            return folderDn.substring(0, prefixLength);
         }
         else {
            throw new IllegalArgumentException("Invalid folder DN");
         }
      }
   }

   public static final String getDnFromAdamFolderId(String folderId) {
       if (StringUtils.equals(folderId, AccessGroupIdX.ROOT_FOLDER_NAME)
               || StringUtils.equals(folderId, AccessGroupIdX.ADAM_ROOT_ID)) {
           return toFolderDn(AccessGroupIdX.ROOT_FOLDER_NAME);
       }
       else if (AccessGroupIdX.ADAM_ROOT_ID.equals(folderId)) {
           return AccessGroupIdX.ROOT_DN;
       }
       else {
           // Adds "OU=" only when missing, so "sales" and "OU=sales" both give
           // "OU=sales,OU=Groups,DC=vdi,DC=vmware,DC=int".
           final String dnPrefix = (folderId.startsWith("OU=")) ? folderId : "OU=" + folderId;
           return String.format("%s,%s", dnPrefix, AccessGroupIdX.ROOT_DN);
       }
   }

   @Override
   protected String getEntityType() {
      return "AccessGroup";
   }

   public AccessGroupIdX(String folderDn) {
      // Keeps only the relative part, so the serialized entity id does not repeat the shared root
      // DN.
      super(toInternalId(folderDn));
   }

   public AccessGroupIdX(AccessGroupId id) {
      super(id);
   }

   @Override
   public String getInternalId() {
      // Re-expands the stored relative part, so callers always see a full DN such as
      // "OU=Sales,OU=Groups,DC=vdi,DC=vmware,DC=int".
      return AccessGroupIdX.toFolderDn(super.getInternalId());
   }

   public boolean isRoot() {
      // Exact, case-sensitive comparison; the root stores "Root" internally, which toFolderDn
      // expands to exactly ROOT_DN.
      return ROOT_DN.equals(getInternalId());
   }

   public String getName() {
      if (isRoot()) {
         return ROOT_FOLDER_NAME;
      }

      String cn;
      String dn = getInternalId();
      // Takes the text between the first '=' and the first ',', so "OU=Sales,OU=Groups,..." yields
      // "Sales". If no '=' comes before a ',', the whole DN is returned.
      int begin = dn.indexOf("=");
      int end = dn.indexOf(",");

      if (begin > 0 && end > begin) {
         cn = dn.substring(begin + 1, end);
      } else {
         cn = dn;
      }

      return cn;
   }

    @Override
    public String getAdamFolderId() {
        String folderName = getName();
        // The root maps to "/", the same value as ADAM_ROOT_ID; other names are lowercased, so
        // "Sales" becomes "sales".
        if (ROOT_FOLDER_NAME.equals(folderName)) {
            return "/";
        }

        return folderName.toLowerCase();
    }


   private static class AccessGroupIdTransformer implements EntityIdTransformer<AccessGroupId> {

      @Override
      public AccessGroupIdX fromObjectIdToEntityId(String objectId) {
         // A missing object id stands for the root folder, mirroring fromEntityIdtoObjectId, which
         // writes null for the root.
         return objectId == null ? new AccessGroupIdX(ROOT_DN) : new AccessGroupIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(AccessGroupId entityId) {
         if (entityId == null) {
            return null;
         }
         AccessGroupIdX idX;
         if (entityId instanceof AccessGroupIdX) {
            idX = (AccessGroupIdX)entityId;
         } else {
            // Ids of another implementation are wrapped through the AccessGroupId constructor, so
            // the DN expansion in getInternalId applies to them too.
            idX = new AccessGroupIdX(entityId);
         }
         if (idX.isRoot()) {
            return null;
         }
         return idX.getInternalId();
      }
   }

   /**
    * Shared by the three transform classes below, which differ only in whether the attribute holds
    * one object id, a Set, or a ChangeTrackingSet of them.
    */
   private static EntityIdTransformer<AccessGroupId> TRANSFORMER = new AccessGroupIdTransformer();

   public static class AccessGroupIdTransform extends ObjectIdToEntityIdTransform<AccessGroupId> {
      public AccessGroupIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class AccessGroupIdSetTransform extends ObjectIdSetToEntityIdSetTransform<AccessGroupId> {
      public AccessGroupIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }

   public static class AccessGroupIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<AccessGroupId> {
      public AccessGroupIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }


   public static void mian(String[] args) {
      //test
      String s = AccessGroupIdX.toInternalId("AccessGroup/NDMxNTY5YTMtZmU5My00ZTIyLWFlOGQtNTY3NDZhMmU4ODJj/T1U9dGVzdDU1NQ,OU=Groups,DC=vdi,DC=vmware,DC=int");
      System.out.println(s);
   }

}

package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.vmware.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;
import com.vmware.vdi.vlsi.server.util.FederationUtilBase;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of {@link GlobalAccessGroupId} binding
 */
public class GlobalAccessGroupIdX extends FederatedEntityIdX implements GlobalAccessGroupId, FolderIdX {
   private static final long serialVersionUID = 1L;

   /**
    * Root folder in global access groups.
    */
   public static final String ROOT_DN = "OU=Groups,DC=vdiglobal,DC=vmware,DC=int";
   public static final String ROOT_FOLDER_NAME = "Root";
   public static final String ADAM_ROOT_ID = "/";
   /**
    * The leading comma makes a match in toInternalId end at an RDN boundary, so
    * "OU=Sales,OU=Groups,DC=vdiglobal,DC=vmware,DC=int" yields "OU=Sales".
    */
   private final static String FOLDER_SUFFIX = "," + ROOT_DN;
   private static final int FOLDER_SUFFIX_LENGTH = FOLDER_SUFFIX.length();

   /**
    * Convert internal folder id (the part of the DN before the root DN) to the global access group folder DN
    * by appending {@link #ROOT_DN}. Root folder is special, and is represented by the {@link #ROOT_FOLDER_NAME}.
    * @param internalId
    * @return folder DN
    */
   public static final String toFolderDn(String internalId) {
      // Root maps to ROOT_DN itself, not to "Root," plus ROOT_DN. Any other id, including a nested
      // one such as "OU=Sub,OU=Sales", is joined to ROOT_DN as it is.
      if (StringUtils.equals(ROOT_FOLDER_NAME, internalId)) {
         return ROOT_DN;
      }
      return String.format("%s,%s", internalId, ROOT_DN);
   }

   /**
    * Folders in global access groups may be identified by folder names lowercase, and root may be "/". Here we convert
    * that to the actual DN in subtree.
    * @param folderId
    * @return folder DN
    */
   public static final String getDnFromAdamFolderId(String folderId) {
      if (StringUtils.equals(ROOT_FOLDER_NAME, folderId) || StringUtils.equals(ADAM_ROOT_ID, folderId)) {
         return ROOT_DN;
      } else if ("/".equals(folderId)) {
         return ROOT_DN;
      } else {
         // A bare name gets "OU=" in front: "sales" becomes "OU=sales,OU=Groups,...". The check is
         // case sensitive, so "ou=sales" is kept as given. A null folderId is not expected here.
         if (!folderId.startsWith("OU=")) {
            folderId = "OU=" + folderId;
         }
         return String.format("%s,%s", folderId, ROOT_DN);            
      }
   }
   
   /**
    * Convert global access group folder DN to internal folder id, which is the part of the DN before
    * the {@link #ROOT_DN} suffix. Root folder is special, and is represented by the {@link #ROOT_FOLDER_NAME}.
    * @param folderDn
    * @return internal folder id
    */
   public static final String toInternalId(String folderDn) {
      // Both null and the root DN, compared ignoring case, map to ROOT_FOLDER_NAME, so toFolderDn
      // turns them back into ROOT_DN.
      if (folderDn == null || ROOT_DN.equalsIgnoreCase(folderDn)) {
         return ROOT_FOLDER_NAME;
      } else {
         // prefixLength must be positive, so at least one character has to come before the comma.
         // The suffix is matched ignoring case, but the returned prefix keeps its original case.
         // Any DN outside the root subtree throws.
         final int prefixLength = folderDn.length() - FOLDER_SUFFIX_LENGTH;
         if (prefixLength > 0 && FOLDER_SUFFIX.equalsIgnoreCase(folderDn.substring(prefixLength))) {
            return folderDn.substring(0, prefixLength);
         } else {
            throw new IllegalArgumentException("Invalid folder DN");
         }
      }
   }

   @Override
   protected String getEntityType() {
      return "GlobalAccessGroup";
   }
   
   @Override
   protected boolean hasClusterId() {
      // Without pod federation these ids never carry a cluster id, whatever the base class would
      // report.
      if (FederationUtilBase.isPodFederationInitialized()) {
         return super.hasClusterId();
      } else {
         return false;
      }
   }

   /**
    * Create the id from the global access group folder DN.
    * @param folderDn
    */
   public GlobalAccessGroupIdX(String folderDn) {
      // Only the part before the root DN is stored, and getInternalId appends it again.
      super(toInternalId(folderDn));
   }
   
   public GlobalAccessGroupIdX(GlobalAccessGroupId id) {
      super(id);
   }
   
   @Override
   public String getInternalId() {
      // Callers always see the full DN, never the short stored form.
      return toFolderDn(super.getInternalId());
   }
   
   public boolean isRoot() {
      // An exact match works because root is stored as ROOT_FOLDER_NAME, and toFolderDn returns
      // the ROOT_DN constant for it.
      return ROOT_DN.equals(getInternalId());
   }
   
   public String getName() {
      if (isRoot()) {
         return ROOT_FOLDER_NAME;
      }
      final String dn = getInternalId();
      // The name is the value of the first RDN: "OU=Sub,OU=Sales,OU=Groups,..." gives "Sub". If
      // there is no '=' before the first ',', the whole DN is returned.
      final int begin = dn.indexOf("=");
      final int end = dn.indexOf(",");
      final String cn;
      if (begin > 0 && end > begin) {
         cn = dn.substring(begin + 1, end);
      } else {
         cn = dn;
      }
      return cn;
   }
   
   @Override
   public String getAdamFolderId() {
      final String folderName = getName();
      // Root becomes "/" and other names are lowercased. getDnFromAdamFolderId accepts both forms,
      // but it gives back the lowercased name, so the original case is lost.
      return ROOT_FOLDER_NAME.equals(folderName) ? ADAM_ROOT_ID : folderName.toLowerCase();
   }
   
   // Transformers between object ids and entity ids
   
   private static class GlobalAccessGroupIdTransformer implements EntityIdTransformer<GlobalAccessGroupId> {
      @Override
      public GlobalAccessGroupIdX fromObjectIdToEntityId(String objectId)
      {
         // A null object id stands for the root folder. fromEntityIdtoObjectId maps root back to
         // null, so root round-trips as null.
         return objectId == null ? new GlobalAccessGroupIdX(ROOT_DN) : new GlobalAccessGroupIdX(objectId);
      }
      
      @Override
      public String fromEntityIdtoObjectId(GlobalAccessGroupId entityId) {
         if (entityId == null) {
            return null;
         }
         
         final GlobalAccessGroupIdX idX;
         if (entityId instanceof GlobalAccessGroupIdX) {
            idX = (GlobalAccessGroupIdX) entityId;
         } else {
            idX = new GlobalAccessGroupIdX(entityId);
         }
         
         if (idX.isRoot()) {
            return null;
         } else {
            return idX.getInternalId();
         }
      }
   }

   /**
    * One stateless transformer is shared by all three transform classes below.
    */
   private static EntityIdTransformer<GlobalAccessGroupId> TRANSFORMER = new GlobalAccessGroupIdTransformer();
   
   public static class GlobalAccessGroupIdTransform extends ObjectIdToEntityIdTransform<GlobalAccessGroupId> {
      public GlobalAccessGroupIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
   
   public static class GlobalAccessGroupIdSetTransform extends ObjectIdSetToEntityIdSetTransform<GlobalAccessGroupId> {
      public GlobalAccessGroupIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
   
   public static class GlobalAccessGroupIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<GlobalAccessGroupId> {
      public GlobalAccessGroupIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, TRANSFORMER);
      }
   }
   
   public static void main(String[] args) {
      String s = toInternalId("GlobalAccessGroup/NDMxNTY5YTMtZmU5My00ZTIyLWFlOGQtNTY3NDZhMmU4ODJj/T1U9dGVzdDU1NQ,OU=Groups,DC=vdiglobal,DC=vmware,DC=int");
      System.out.println(s);
   }
}

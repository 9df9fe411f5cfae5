/*
 * Exposes a user-or-group id that is read from a caller-supplied SID string attribute. On set, the
 * id is written to both that attribute and the shared member attribute so the two stay in step.
 * Each side is reached through a UserOrGroupIdTransform wrapped around the raw string attribute.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;

public class UserAssignmentIdTransform extends AbstractTransform<UserOrGroupId> {
   // The id is read from the SID string attribute; on set, both the SID string
   // attribute and the member attribute are written.
   public static final AttrDefn<String> ATTR_MEMBER = new AttrDefn<String>("$Member", "member", LDAPAttrTransform.SID, null);
   /**
    * Static and shared by all instances because the member attribute is fixed; only the SID string
    * side varies per instance.
    */
   private static final AttrDefn<UserOrGroupId> ATTR_MEMBER_ID = new AttrDefn<UserOrGroupId>("$MemberUserId", new UserOrGroupIdX.UserOrGroupIdTransform(ATTR_MEMBER));

   private final AttrDefn<UserOrGroupId> sidStringId;

   public UserAssignmentIdTransform(AttrDefn<String> sidStringAttr) {
      super(sidStringAttr, ATTR_MEMBER);
      // Built per instance because it wraps the SID string attribute given to this constructor.
      this.sidStringId = new AttrDefn<UserOrGroupId>("$SIDStringUserId", new UserOrGroupIdX.UserOrGroupIdTransform(sidStringAttr));
   }

   @Override
   public UserOrGroupId get(DALObjectStore.DALPartialObject po) {
      // Reads only the SID string side; get never consults the member attribute.
      return po.get(sidStringId);
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, UserOrGroupId id) {
      // overwrites SIDStringUserId and MemberUserId
      po.set(sidStringId, id);
      po.set(ATTR_MEMBER_ID, id);
   }

}

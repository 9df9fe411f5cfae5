/*
 * Exposes one user-or-group id backed by two stored attributes: the SID string attribute given to
 * the constructor and the shared member attribute. Reads come only from the SID string attribute.
 * Writes push the same id into both attributes, each through its own id transform.
 */
package com.solbevo.vdi.vlsi.server.util.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.transform.AbstractTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX.UserOrGroupIdTransform;

public class UserAssignmentIdTransform extends AbstractTransform<UserOrGroupId> {
   public static final AttrDefn<String> ATTR_MEMBER = new AttrDefn<String>("$Member", "member", LDAPAttrTransform.SID, null);
   /**
    * Static, so every instance writes the member attribute through this one definition.
    */
   private static final AttrDefn<UserOrGroupId> ATTR_MEMBER_ID = new AttrDefn<UserOrGroupId>("$MemberUserId", new UserOrGroupIdTransform(ATTR_MEMBER));

   private final AttrDefn<UserOrGroupId> sidStringId;

   public UserAssignmentIdTransform(final AttrDefn<String> sidStringAttr) {
      super(sidStringAttr, ATTR_MEMBER);
      // Built per instance because it wraps the attribute passed to this constructor.
      sidStringId = new AttrDefn<UserOrGroupId>("$SIDStringUserId", new UserOrGroupIdTransform(sidStringAttr));
   }

   @Override
   public UserOrGroupId get(final DALPartialObject po) {
      return po.get(sidStringId);
   }

   @Override
   public void set(final DALPartialObject po, final UserOrGroupId value) {
      po.set(sidStringId, value);
      po.set(ATTR_MEMBER_ID, value);
   }
}

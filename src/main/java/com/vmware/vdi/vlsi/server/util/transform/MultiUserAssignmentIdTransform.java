/*
 * Exposes a set of user or group ids backed by two stored SID sets: the attribute given to the
 * constructor and the LDAP member attribute. Reads come from the constructor's attribute alone.
 * Writes put the same value into both attributes, so a set through this transform leaves them
 * holding the same members.
 */
package com.vmware.vdi.vlsi.server.util.transform;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;

public class MultiUserAssignmentIdTransform extends AbstractTransform<ChangeTrackingSet<UserOrGroupId>> {
   /**
    * Maps the LDAP member attribute to a change-tracking set of SID strings under the name
    * MEMBER_DNS.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS =
                  new AttrDefn<ChangeTrackingSet<String>>(
                              "MEMBER_DNS",
                              new LDAPAttrDefn(
                                       "member",
                                       LDAPAttrTransform.SID_CHANGE_TRACKING_SET,
                                       null));
   /**
    * Wraps MEMBER_SIDS in UserOrGroupIdX.UserOrGroupIdCTSetTransform so it accepts the same
    * UserOrGroupId set that set writes.
    */
   private static final AttrDefn<ChangeTrackingSet<UserOrGroupId>> ATTR_MEMBER_IDS =
            new AttrDefn<ChangeTrackingSet<UserOrGroupId>>("$MemberUserId",
                                          new UserOrGroupIdX.UserOrGroupIdCTSetTransform(MEMBER_SIDS));
   private final AttrDefn<ChangeTrackingSet<UserOrGroupId>> sidStringIds;

   public MultiUserAssignmentIdTransform(AttrDefn<ChangeTrackingSet<String>> sidStringAttr) {
      // Both SID attributes are passed to the base class as this transform's stored attributes.
      super(sidStringAttr, MEMBER_SIDS);
      this.sidStringIds = new AttrDefn<ChangeTrackingSet<UserOrGroupId>>("$SIDStringUserId",
               new UserOrGroupIdX.UserOrGroupIdCTSetTransform(sidStringAttr));
   }

   @Override
   public ChangeTrackingSet<UserOrGroupId> get(DALObjectStore.DALPartialObject po) {
      return po.get(this.sidStringIds);
   }

   @Override
   public void set(DALObjectStore.DALPartialObject po, ChangeTrackingSet<UserOrGroupId> value) {
      po.set(this.sidStringIds, value);
      po.set(ATTR_MEMBER_IDS, value);
   }
}

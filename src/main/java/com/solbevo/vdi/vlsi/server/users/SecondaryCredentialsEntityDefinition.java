/*
 * Declares how secondary credentials are stored as an LDAP-backed DAL entity: owner, user name,
 * domain and object GUID. The owner's SID is read from LDAP as a string and exposed to clients as
 * a UserOrGroupId through a transform. The GUID reuses the shared stored definition from
 * AbstractEntityDefinition.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.cname.vdi.users.SecondaryCredentialsCName;
import com.solbevo.vdi.vlsi.server.AbstractEntityDefinition;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;

public class SecondaryCredentialsEntityDefinition {
   private static final SecondaryCredentialsCName.SecondaryCredentialsInfoCName INFO = new SecondaryCredentialsCName.SecondaryCredentialsInfoCName();

   public static final AttrDefn<String> OWNER_SID;
   public static final AttrDefn<UserOrGroupId> OWNER_USER_OR_GROUP_ID;
   public static final AttrDefn<String> USER_NAME;
   public static final AttrDefn<String> DOMAIN_NAME;
   public static final AttrDefn<String> OBJECT_GUID;
   public static final DALEntityDefinition SECONDARY_CREDENTIALS_ENTITY;

   /**
    * Private so that the class serves only as a holder of static definitions.
    */
   private SecondaryCredentialsEntityDefinition() {
   }

   static {
      OWNER_SID = new AttrDefn("$sid", "pae-DAOwnerSIDString", LDAPAttrTransform.STRING, null,
         new LDAPAttrDefn.LDAPAttrProperty[0]);
      // Built from OWNER_SID, which must be assigned first, and the entity lists this id rather
      // than the raw SID.
      OWNER_USER_OR_GROUP_ID = new AttrDefn(INFO.data.ownerId.cname(), (AttrTransform) (new UserOrGroupIdX.UserOrGroupIdTransform(OWNER_SID)));
      USER_NAME = new AttrDefn(INFO.data.username.cname(), "pae-DAUserName", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
      DOMAIN_NAME = new AttrDefn(INFO.data.domain.cname(), "pae-DADomain", LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
      // Wraps the shared stored GUID definition from AbstractEntityDefinition in an
      // ObjectGuidTransform under the $objectguid name.
      OBJECT_GUID = new AttrDefn("$objectguid", (AttrTransform) new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));
      // The entity lists the derived owner id, user name, domain and GUID, while OWNER_SID is
      // reached only through the owner-id transform.
      SECONDARY_CREDENTIALS_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SECONDARY_CREDENTIALS, (AttrDefn<?>[])new AttrDefn[]{
         OWNER_USER_OR_GROUP_ID, USER_NAME, DOMAIN_NAME, OBJECT_GUID });
   }
}

/*
 * Maps unauthenticated access user fields to LDAP attributes and groups them into entity
 * definitions for the data access layer. Plain fields pair an API field name with an LDAP
 * attribute and a string, SID or DN transform. Others stack a transform on an earlier definition:
 * member SID to user or group id, pod DN to CN to pod id, and a stored string to a SecureString
 * password. The local entity carries the password, the global one omits it, and UNAUTH_USER_ENTITY
 * reads only login name and membership.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectIdTransform;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PodId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.cname.vdi.users.UnauthenticatedAccessUserCName;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.util.transform.PasswordTransform;

/**
 * Helper class to access unauthenticated access user entity definitions.
 */
public class UnauthenticatedAccessUserEntityDefinition {
   /**
    * Holds only constants, so instantiation is blocked.
    */
   private UnauthenticatedAccessUserEntityDefinition() {}

   /**
    * Supplies the API field names used below and must stay declared first, since static fields
    * initialise in textual order and later definitions call cname() on it.
    */
   private static final UnauthenticatedAccessUserCName.UnauthenticatedAccessUserInfoCName INFO =
            new UnauthenticatedAccessUserCName.UnauthenticatedAccessUserInfoCName();

   public static final AttrDefn<String> ATTR_GUID = new AttrDefn<String>("$guid", "guid",
            LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> ATTR_CN = new AttrDefn<String>("cn", "cn",
         LDAPAttrTransform.STRING, null);

   /**
    * Raw LDAP member attribute read as a SID; kept private so callers reach it only through
    * AD_AL_MEMBER.
    */
   private static final LDAPAttrDefn<String> ATTR_LDAP_MEMBER = new LDAPAttrDefn<String>("member",
         LDAPAttrTransform.SID, null);

   public static final AttrDefn<String> AD_AL_MEMBER = new AttrDefn<String>("$member",
            new AttrDefn.StoreAttrDefn[] { ATTR_LDAP_MEMBER });

   /**
    * Depends on AD_AL_MEMBER being declared above; moving it lower would hand the transform a null
    * definition during class initialisation.
    */
   public static final AttrDefn<UserOrGroupId> AD_USER_ID = new AttrDefn<UserOrGroupId>(INFO.userData.userId.cname(), (AttrTransform) new UserOrGroupIdX.UserOrGroupIdTransform(AD_AL_MEMBER));

   public static final AttrDefn<String> ATTR_DESCRIPTION = new AttrDefn<String>(
         INFO.userData.description.cname(), "description", LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> ATTR_LOGIN_NAME = new AttrDefn<String>(
         INFO.userData.loginName.cname(), "pae-AnonymousUserName",
         LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> ATTR_HYBRID_LOGON_CONFIG = new AttrDefn<String>(
         INFO.userData.hybridLogonConfig.cname(), "pae-HybridLogonConfig",
         LDAPAttrTransform.STRING, null);

   /**
    * Raw stored password string; private so it is exposed only through the SecureString wrapper
    * below.
    */
   private static final AttrDefn<String> STORED_LOGON_PASSWORD = new AttrDefn<String>(
         "$hybridLogonPassword", "pae-HybridLogonPassword",
         LDAPAttrTransform.STRING, null);

   public static final AttrDefn<SecureString> ATTR_HYBRID_LOGON_PASSWORD = new AttrDefn<SecureString>(
         INFO.userData.hybridLogonPassword.cname(),
         new PasswordTransform(STORED_LOGON_PASSWORD));

   public static final AttrDefn<String> AD_POD_DN = new AttrDefn<String>("$podDN",
         "pae-PodDN", LDAPAttrTransform.DN, null);

   /**
    * Middle step of the pod chain: AD_POD_DN holds the stored DN, this resolves it to a CN against
    * the global pod store, and AD_POD_ID turns that CN into a PodId.
    */
   public static final AttrDefn<String> AD_POD_CN = new AttrDefn<String>("$podCN",
         (AttrTransform) new ObjectIdTransform(AD_POD_DN, GlobalLDAPObjectStoreFactories.POD));

   public static final AttrDefn<PodId> AD_POD_ID = new AttrDefn<PodId>("$podId",
         new PodIdX.PodIdTransform(AD_POD_CN));

   public static final DALEntityDefinition UNAUTHENTICATED_ACCESS_USER_ENTITY = new DALEntityDefinition(
         LocalLDAPObjectStoreFactories.UNAUTHENTICATED_ACCESS, new AttrDefn<?>[] {
                  ATTR_GUID, AD_USER_ID, ATTR_DESCRIPTION,
                  AD_AL_MEMBER, AD_POD_ID, ATTR_LOGIN_NAME, ATTR_HYBRID_LOGON_CONFIG, ATTR_HYBRID_LOGON_PASSWORD });

   public static final DALEntityDefinition UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY = new DALEntityDefinition(
         GlobalLDAPObjectStoreFactories.UNAUTHENTICATED_ACCESS_GLOBAL, new AttrDefn<?>[] {
                  ATTR_GUID, AD_USER_ID, AD_AL_MEMBER, ATTR_DESCRIPTION,
                  AD_POD_ID, ATTR_LOGIN_NAME, ATTR_HYBRID_LOGON_CONFIG });

   public static final DALEntityDefinition UNAUTH_USER_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.UNAUTHENTICATED_ACCESS,
                     new AttrDefn<?>[] { ATTR_LOGIN_NAME, AD_AL_MEMBER });
}

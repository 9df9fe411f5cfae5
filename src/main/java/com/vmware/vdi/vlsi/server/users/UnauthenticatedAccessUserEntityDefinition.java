/*
 * Declares how unauthenticated access users map between API attribute names and LDAP attributes,
 * and groups those mappings into three entity definitions. Plain attributes pair a name with an
 * LDAP attribute and a value transform. Derived attributes wrap another attribute with a
 * transform, forming chains: member SID to user id, pod DN to pod CN to PodId, and stored password
 * string to SecureString. The local-store definition carries all eight attributes. The
 * global-store definition leaves out the password. A third, narrow definition on the local store
 * holds only the login name and member.
 */
package com.vmware.vdi.vlsi.server.users;

import static com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories.POD;
import static com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories.UNAUTHENTICATED_ACCESS_GLOBAL;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.DN;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.SID;
import static com.vmware.vdi.dal.ldap.LDAPAttrTransform.STRING;
import static com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories.UNAUTHENTICATED_ACCESS;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.vdi.users.UnauthenticatedAccessUserCName;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.util.transform.PasswordTransform;

public class UnauthenticatedAccessUserEntityDefinition {

   /**
    * The private constructor blocks instances, since every member is a static constant.
    */
   private UnauthenticatedAccessUserEntityDefinition() {
   }

   /**
    * INFO supplies the cname strings used as the external names of the user-data attributes below.
    */
   private static final UnauthenticatedAccessUserCName.UnauthenticatedAccessUserInfoCName INFO =
         new UnauthenticatedAccessUserCName.UnauthenticatedAccessUserInfoCName();

   public static final AttrDefn<String> ATTR_GUID = new AttrDefn<String>("$guid", "guid", STRING, null);
   public static final AttrDefn<String> ATTR_CN = new AttrDefn<String>("cn", "cn", STRING, null);

   /**
    * Raw LDAP member value, read through the SID transform; it is private and reached only through
    * AD_AL_MEMBER.
    */
   private static final LDAPAttrDefn<String> ATTR_LDAP_MEMBER = new LDAPAttrDefn<String>("member", SID, null);
   public static final AttrDefn<String> AD_AL_MEMBER = new AttrDefn<String>("$member",
         ATTR_LDAP_MEMBER);

   /**
    * The user id has no LDAP attribute of its own; UserOrGroupIdTransform builds it from the
    * member value, so any definition that lists it also lists AD_AL_MEMBER.
    */
   public static final AttrDefn<UserOrGroupId> AD_USER_ID = new AttrDefn<UserOrGroupId>(INFO.userData.userId.cname(),
         new UserOrGroupIdX.UserOrGroupIdTransform(AD_AL_MEMBER));

   public static final AttrDefn<String> ATTR_DESCRIPTION = new AttrDefn<String>(INFO.userData.description.cname(),
         "description", STRING, null);

   public static final AttrDefn<String> ATTR_LOGIN_NAME = new AttrDefn<String>(INFO.userData.loginName.cname(),
         "pae-AnonymousUserName", STRING, null);

   public static final AttrDefn<String> ATTR_HYBRID_LOGON_CONFIG = new AttrDefn<String>(INFO.userData.hybridLogonConfig.cname(),
         "pae-HybridLogonConfig", STRING, null);

   /**
    * The password is stored as a plain STRING attribute; it is exposed only through
    * ATTR_HYBRID_LOGON_PASSWORD, which converts it with PasswordTransform.
    */
   private static final AttrDefn<String> STORED_LOGON_PASSWORD = new AttrDefn<String>("$hybridLogonPassword",
         "pae-HybridLogonPassword", STRING, null);

   public static final AttrDefn<SecureString> ATTR_HYBRID_LOGON_PASSWORD = new AttrDefn<SecureString>(
         INFO.userData.hybridLogonPassword.cname(),
         new PasswordTransform(STORED_LOGON_PASSWORD));

   /**
    * First link of the pod chain: the DN-typed pae-PodDN value.
    */
   public static final AttrDefn<String> AD_POD_DN = new AttrDefn<String>("$podDN", "pae-PodDN", DN, null);

   /**
    * ObjectIdTransform turns the pod DN into an object id, using the POD store factory.
    */
   public static final AttrDefn<String> AD_POD_CN = new AttrDefn<String>("$podCN",
         new ObjectIdTransform(AD_POD_DN, POD));

   /**
    * Final pod link; the PodId is built from the CN, so it depends on both attributes above.
    */
   public static final AttrDefn<PodId> AD_POD_ID = new AttrDefn<>("$podId",
         new PodIdX.PodIdTransform(AD_POD_CN));

   public static final DALEntityDefinition UNAUTHENTICATED_ACCESS_USER_ENTITY = new DALEntityDefinition(UNAUTHENTICATED_ACCESS,
         new AttrDefn<?>[] {
               ATTR_GUID,
               AD_USER_ID,
               ATTR_DESCRIPTION,
               AD_AL_MEMBER,
               AD_POD_ID,
               ATTR_LOGIN_NAME,
               ATTR_HYBRID_LOGON_CONFIG,
               ATTR_HYBRID_LOGON_PASSWORD
         });

   /**
    * Same attributes as the local definition, but on the global store and without the hybrid logon
    * password.
    */
   public static final DALEntityDefinition UNAUTHENTICATED_ACCESS_USER_GLOBAL_ENTITY = new DALEntityDefinition(UNAUTHENTICATED_ACCESS_GLOBAL,
         new AttrDefn<?>[] {
               ATTR_GUID,
               AD_USER_ID,
               AD_AL_MEMBER,
               ATTR_DESCRIPTION,
               AD_POD_ID,
               ATTR_LOGIN_NAME,
               ATTR_HYBRID_LOGON_CONFIG
         });

   /**
    * Shares the local store with UNAUTHENTICATED_ACCESS_USER_ENTITY but carries only the login
    * name and member, for callers that need just those two values.
    */
   public static final DALEntityDefinition UNAUTH_USER_ENTITY = new DALEntityDefinition(UNAUTHENTICATED_ACCESS,
         new AttrDefn<?>[] {
               ATTR_LOGIN_NAME,
               AD_AL_MEMBER
         });

}

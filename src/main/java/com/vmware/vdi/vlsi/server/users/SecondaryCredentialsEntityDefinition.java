/*
 * Defines the attributes of a secondary-credentials entry in its local LDAP store, namely owner,
 * user name, domain and object GUID, and groups them into one entity definition.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.cname.vdi.users.SecondaryCredentialsCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;

public class SecondaryCredentialsEntityDefinition
{
    private final static SecondaryCredentialsCName.SecondaryCredentialsInfoCName INFO = new SecondaryCredentialsCName.SecondaryCredentialsInfoCName();

    /**
     * The constructor is private so the class is used only through its static fields.
     */
    private SecondaryCredentialsEntityDefinition()
    {
    }

    /**
     * Holds the owner SID as a string. It is left out of the entity list and reached only through
     * OWNER_USER_OR_GROUP_ID, which wraps it, so it must be declared before that field.
     */
    public static final AttrDefn<String> OWNER_SID = new AttrDefn<>("$sid", "pae-DAOwnerSIDString", LDAPAttrTransform.STRING, null);

    public static final AttrDefn<UserOrGroupId> OWNER_USER_OR_GROUP_ID = new AttrDefn<>(INFO.data.ownerId.cname(), new UserOrGroupIdX.UserOrGroupIdTransform(OWNER_SID));

    public static final AttrDefn<String> USER_NAME = new AttrDefn<>(INFO.data.username.cname(), "pae-DAUserName", LDAPAttrTransform.STRING, null);

    public static final AttrDefn<String> DOMAIN_NAME = new AttrDefn<>(INFO.data.domain.cname(), "pae-DADomain", LDAPAttrTransform.STRING, null);

    /**
     * Built on the shared stored GUID attribute from AbstractEntityDefinition rather than on an
     * attribute of its own.
     */
    public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<>("$objectguid", new ObjectGuidTransform(AbstractEntityDefinition.STORED_OBJECT_GUID));

    public static final DALEntityDefinition SECONDARY_CREDENTIALS_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.SECONDARY_CREDENTIALS, OWNER_USER_OR_GROUP_ID, USER_NAME, DOMAIN_NAME, OBJECT_GUID);
}

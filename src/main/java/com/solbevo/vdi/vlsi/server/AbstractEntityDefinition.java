/*
 * Declares shared attribute definitions: the raw objectGUID bytes, the distinguished name, and a
 * "refId" attribute whose value an ObjectGuidTransform derives from the stored objectGUID
 * definition.
 */
package com.solbevo.vdi.vlsi.server;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.transform.ObjectGuidTransform;

public abstract class AbstractEntityDefinition {

   public static final AttrDefn<byte[]> STORED_OBJECT_GUID = new AttrDefn<>("$objectguid", "objectGUID",
         LDAPAttrTransform.BYTE_ARRAY, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   public static final AttrDefn<String> DISTINGUISHED_NAME = new AttrDefn<>("$distinguishedName",
         LDAPAttrDefn.DN_ATTR_DEFN);
   /**
    * Reads STORED_OBJECT_GUID, so that field must stay declared above this one or it would still
    * be null here during static initialization.
    */
   public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<>("refId",
         (AttrTransform) new ObjectGuidTransform(STORED_OBJECT_GUID));

}

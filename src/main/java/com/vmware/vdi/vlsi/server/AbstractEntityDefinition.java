/*
 * Declares two attribute definitions shared across entity definitions. The first is the directory
 * objectGUID attribute held as raw bytes. The second is a string attribute named refId whose value
 * an ObjectGuidTransform produces from that raw attribute.
 */
package com.vmware.vdi.vlsi.server;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;

/**
 * The shared attribute definitions like the object GUID.
 */
public abstract class AbstractEntityDefinition {
    /**
     * Static fields initialize in textual order, so this must stay above OBJECT_GUID, which hands
     * it to its transform; declared below, the transform would receive null.
     */
    public static final AttrDefn<byte[]> STORED_OBJECT_GUID = new AttrDefn<byte[]>("$objectguid",
                                                                                   "objectGUID",
                                                                                   LDAPAttrTransform.BYTE_ARRAY,
                                                                                   null,
                                                                                   new LDAPAttrDefn.LDAPAttrProperty[0]);
    /**
     * Has no directory attribute of its own; its value always comes from STORED_OBJECT_GUID
     * through the transform.
     */
    public static final AttrDefn<String> OBJECT_GUID = new AttrDefn<String>("refId",
                                                                            (AttrTransform) new ObjectGuidTransform(STORED_OBJECT_GUID));
}

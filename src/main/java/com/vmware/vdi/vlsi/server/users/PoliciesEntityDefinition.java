/*
 * Declares the attributes and entity definitions the data layer uses for policy settings and
 * policy override links in the local LDAP stores. Each tri-state setting is built in three steps:
 * an integer attribute bound to an LDAP name, a string transform over it, and a public string
 * attribute keyed by the settings cname. The three override-link entities share the same DN,
 * pae-DN and member attributes.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.vlsi.cname.vdi.users.PoliciesCName;

import java.util.Collections;
import java.util.Set;

public class PoliciesEntityDefinition
{
    private static final PoliciesCName.PoliciesSettingsCName SETTINGS_NAME = new PoliciesCName.PoliciesSettingsCName();

    /**
     * Builds the mapping that the three tri-state settings use. "Allow" pairs with stored 1,
     * "Deny" with 0, and "Inherit" with null, so an inherited setting has no stored integer. Each
     * call makes a new MapTransform, so each setting gets its own transform over its own stored
     * attribute.
     */
    private static MapTransform<String, Integer> createTrivalueTransform(final AttrDefn<Integer> storedAttrDefn) {
        MapTransform<String, Integer> theMap = new MapTransform<>(storedAttrDefn);
        theMap.add("Allow", 1);
        theMap.add("Deny", 0);
        theMap.add("Inherit", null);
        return theMap;
    }

    /**
     * Each _STORED attribute must stay above the transform built from it, because a static
     * initializer cannot refer ahead to a later field by its simple name.
     */
    private static final AttrDefn<Integer> ALLOW_MMR_STORED = new AttrDefn<>("$allowMultimediaRedirection", "pae-AllowMMR", LDAPAttrTransform.INT, null);
    private static final MapTransform<String, Integer> ALLOW_MMR_TRANSFORM = createTrivalueTransform(ALLOW_MMR_STORED);
    public static final AttrDefn<String> ALLOW_MMR = new AttrDefn<>(SETTINGS_NAME.allowMultimediaRedirection.cname(), ALLOW_MMR_TRANSFORM);

    private static final AttrDefn<Integer> ALLOW_USB_ACCESS_STORED = new AttrDefn<>("$allowUSBAccess", "pae-AllowUSBAccess", LDAPAttrTransform.INT, null);
    private static final MapTransform<String, Integer> ALLOW_USB_ACCESS_TRANSFORM = createTrivalueTransform(ALLOW_USB_ACCESS_STORED);
    public static final AttrDefn<String> ALLOW_USB_ACCESS = new AttrDefn<>(SETTINGS_NAME.allowUSBAccess.cname(), ALLOW_USB_ACCESS_TRANSFORM);

    private static final AttrDefn<Integer> ALLOW_REMOTE_MODE_STORED = new AttrDefn<>("$allowRemoteMode", "pae-OnlineUsageAllowed", LDAPAttrTransform.INT, null);
    private static final MapTransform<String, Integer> ALLOW_REMOTE_MODE_TRANSFORM = createTrivalueTransform(ALLOW_REMOTE_MODE_STORED);

    public static final AttrDefn<String> ALLOW_REMOTE_MODE = new AttrDefn<>(SETTINGS_NAME.allowRemoteMode.cname(), ALLOW_REMOTE_MODE_TRANSFORM);

    /**
     * Unlike the three settings above, this one is stored and exposed as a plain string, with no
     * mapping.
     */
    public static final AttrDefn<String> PCOIP_HARDWARE_ACCELERATION_STORED = new AttrDefn<>("$pcoipHardwareAccelerationPriority", "pae-HostCardAcceleration", LDAPAttrTransform.STRING, "");

    public static final AttrDefn<String> DISTINGUISHED_NAME = new AttrDefn<>("$distinguishedName", LDAPAttrDefn.DN_ATTR_DEFN);

    public static final AttrDefn<Set<String>> PAE_DN = new AttrDefn<>("$paeDN", "pae-DN", LDAPAttrTransform.SET, Collections.<String> emptySet());

    public static final AttrDefn<Integer> LINKED_OBJECT_TYPES = new AttrDefn<>("$linkedObjectTypes", "pae-LinkedObjectTypes", LDAPAttrTransform.INT, null);

    public static final AttrDefn<String> MEMBER = new AttrDefn<>("$member", "member", LDAPAttrTransform.SID, null);

    /**
     * Only this entity lists setting attributes; the MVDI and virtual profile policy entities
     * below are bound to their stores with no attributes.
     */
    public static final DALEntityDefinition VDM_POLICIES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VDM_POLICIES, ALLOW_MMR, ALLOW_USB_ACCESS, ALLOW_REMOTE_MODE, PCOIP_HARDWARE_ACCELERATION_STORED);

    /**
     * All three override-link entities pair their own store with the same PAE_DN,
     * DISTINGUISHED_NAME and MEMBER objects, so a change to one of those attributes affects all
     * three.
     */
    public static final DALEntityDefinition VDM_POLICY_OVERRIDES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VDM_POLICY_OVERRIDE_LINKS, PAE_DN, DISTINGUISHED_NAME, MEMBER);

    public static final DALEntityDefinition MVDI_POLICIES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MVDI_POLICIES);

    public static final DALEntityDefinition MVDI_POLICY_OVERRIDES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MVDI_POLICY_OVERRIDE_LINKS, PAE_DN, DISTINGUISHED_NAME, MEMBER);

    public static final DALEntityDefinition VIRTUAL_PROFILE_POLICIES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICIES);

    public static final DALEntityDefinition VIRTUAL_PROFILE_POLICY_OVERRIDES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICY_OVERRIDE_LINKS, PAE_DN, DISTINGUISHED_NAME, MEMBER);
}

/*
 * Declares how policy settings and policy-override links are mapped onto LDAP-backed DAL entities.
 * Each of the three allow settings is defined twice. An internal $-named attribute is bound to an
 * integer LDAP attribute, and a public attribute named by the PoliciesCName settings wraps it
 * through a MapTransform that turns Allow/Deny/Inherit strings into stored values. The static
 * block builds these in dependency order and then assembles them into entity definitions, one per
 * object store factory. The policies entities and override-link entities come in VDM, MVDI and
 * virtual-profile variants.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.MapTransform;
import com.solbevo.vdi.vlsi.cname.vdi.users.PoliciesCName;

import java.util.Collections;
import java.util.Set;

public class PoliciesEntityDefinition {
   private static final PoliciesCName.PoliciesSettingsCName SETTINGS_NAME = new PoliciesCName.PoliciesSettingsCName();

   /**
    * Builds the three-way mapping used by each allow setting. For example, "Allow" is stored as 1
    * and "Deny" as 0 in the wrapped integer attribute, while "Inherit" maps to null.
    */
   private static MapTransform<String, Integer> createTrivalueTransform(AttrDefn<Integer> storedAttrDefn) {
      MapTransform<String, Integer> theMap = new MapTransform<>(storedAttrDefn);
      theMap.add("Allow", Integer.valueOf(1));
      theMap.add("Deny", Integer.valueOf(0));
      theMap.add("Inherit", null);
      return theMap;
   }

   private static final AttrDefn<Integer> ALLOW_MMR_STORED;
   private static final MapTransform<String, Integer> ALLOW_MMR_TRANSFORM;
   public static final AttrDefn<String> ALLOW_MMR;
   private static final AttrDefn<Integer> ALLOW_USB_ACCESS_STORED;
   private static final MapTransform<String, Integer> ALLOW_USB_ACCESS_TRANSFORM;
   public static final AttrDefn<String> ALLOW_USB_ACCESS;
   private static final AttrDefn<Integer> ALLOW_REMOTE_MODE_STORED;
   private static final MapTransform<String, Integer> ALLOW_REMOTE_MODE_TRANSFORM;
   public static final AttrDefn<String> ALLOW_REMOTE_MODE;
   public static final AttrDefn<String> PCOIP_HARDWARE_ACCELERATION_STORED;
   public static final AttrDefn<String> DISTINGUISHED_NAME;
   public static final AttrDefn<Set<String>> PAE_DN;
   public static final AttrDefn<Integer> LINKED_OBJECT_TYPES;
   public static final AttrDefn<String> MEMBER;
   public static final DALEntityDefinition VDM_POLICIES_ENTITY;
   public static final DALEntityDefinition VDM_POLICY_OVERRIDES_ENTITY;
   public static final DALEntityDefinition MVDI_POLICIES_ENTITY;
   public static final DALEntityDefinition MVDI_POLICY_OVERRIDES_ENTITY;
   public static final DALEntityDefinition VIRTUAL_PROFILE_POLICIES_ENTITY;
   public static final DALEntityDefinition VIRTUAL_PROFILE_POLICY_OVERRIDES_ENTITY;

   static {
      // The stored attribute has an internal $-prefixed name, is read from pae-AllowMMR through
      // the INT transform, has no default and has no extra LDAP properties.
      ALLOW_MMR_STORED = new AttrDefn("$allowMultimediaRedirection", "pae-AllowMMR", LDAPAttrTransform.INT, null,
         new LDAPAttrDefn.LDAPAttrProperty[0]);
      // Each transform must be built after its stored attribute and before the public attribute
      // that wraps it, so the order of assignments in this block matters.
      ALLOW_MMR_TRANSFORM = createTrivalueTransform(ALLOW_MMR_STORED);
      ALLOW_MMR = new AttrDefn(SETTINGS_NAME.allowMultimediaRedirection.cname(), ALLOW_MMR_TRANSFORM);
      ALLOW_USB_ACCESS_STORED = new AttrDefn("$allowUSBAccess", "pae-AllowUSBAccess", LDAPAttrTransform.INT, null,
         new LDAPAttrDefn.LDAPAttrProperty[0]);
      ALLOW_USB_ACCESS_TRANSFORM = createTrivalueTransform(ALLOW_USB_ACCESS_STORED);
      ALLOW_USB_ACCESS = new AttrDefn(SETTINGS_NAME.allowUSBAccess.cname(), ALLOW_USB_ACCESS_TRANSFORM);
      ALLOW_REMOTE_MODE_STORED = new AttrDefn("$allowRemoteMode", "pae-OnlineUsageAllowed", LDAPAttrTransform.INT, null,
         new LDAPAttrDefn.LDAPAttrProperty[0]);
      ALLOW_REMOTE_MODE_TRANSFORM = createTrivalueTransform(ALLOW_REMOTE_MODE_STORED);
      ALLOW_REMOTE_MODE = new AttrDefn(SETTINGS_NAME.allowRemoteMode.cname(), ALLOW_REMOTE_MODE_TRANSFORM);
      // Unlike the three allow settings, this value uses a string transform and goes into the
      // policies entity under its $ name, with no Allow/Deny/Inherit mapping.
      PCOIP_HARDWARE_ACCELERATION_STORED = new AttrDefn("$pcoipHardwareAccelerationPriority", "pae-HostCardAcceleration",
         LDAPAttrTransform.STRING, "", new LDAPAttrDefn.LDAPAttrProperty[0]);

      // Bound to LDAPAttrDefn.DN_ATTR_DEFN rather than to a named LDAP attribute.
      DISTINGUISHED_NAME = new AttrDefn("$distinguishedName", new AttrDefn.StoreAttrDefn[] { LDAPAttrDefn.DN_ATTR_DEFN });
      // pae-DN is read as a set, with an empty set as its default.
      PAE_DN = new AttrDefn("$paeDN", "pae-DN", LDAPAttrTransform.SET, Collections.emptySet(), new LDAPAttrDefn.LDAPAttrProperty[0]);
      LINKED_OBJECT_TYPES = new AttrDefn("$linkedObjectTypes", "pae-LinkedObjectTypes", LDAPAttrTransform.INT, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
      // The LDAP member attribute is read through the SID transform.
      MEMBER = new AttrDefn("$member", "member", LDAPAttrTransform.SID, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
      // The VDM policies entity carries the three mapped allow settings plus the PCoIP value,
      // while the MVDI and virtual-profile policies entities below get empty attribute arrays.
      VDM_POLICIES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VDM_POLICIES, (AttrDefn<?>[])new AttrDefn[] {
         ALLOW_MMR, ALLOW_USB_ACCESS, ALLOW_REMOTE_MODE, PCOIP_HARDWARE_ACCELERATION_STORED });
      // All three override-link entities share the same PAE_DN, DISTINGUISHED_NAME and MEMBER
      // definitions and differ only in their object store factory.
      VDM_POLICY_OVERRIDES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VDM_POLICY_OVERRIDE_LINKS, (AttrDefn<?>[])new AttrDefn[] {
         PAE_DN, DISTINGUISHED_NAME, MEMBER });
      MVDI_POLICIES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MVDI_POLICIES, (AttrDefn<?>[])new AttrDefn[0]);
      MVDI_POLICY_OVERRIDES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.MVDI_POLICY_OVERRIDE_LINKS, (AttrDefn<?>[])new AttrDefn[] {
         PAE_DN, DISTINGUISHED_NAME, MEMBER });
      VIRTUAL_PROFILE_POLICIES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICIES, (AttrDefn<?>[])new AttrDefn[0]);
      VIRTUAL_PROFILE_POLICY_OVERRIDES_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.VIRTUAL_PROFILE_POLICY_OVERRIDE_LINKS, (AttrDefn<?>[])new AttrDefn[] {
         PAE_DN, DISTINGUISHED_NAME, MEMBER });
   }
}

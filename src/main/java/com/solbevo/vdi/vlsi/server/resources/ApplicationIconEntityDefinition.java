/*
 * Maps application icon fields to LDAP attributes and groups them into four entity definitions:
 * full and summary views, each over a local and a global icon store. The full views add the icon
 * bytes and the linked application IDs, while the summary views carry only size, hash and source.
 * Some definitions have no LDAP attribute of their own and are derived from others. Icon data is
 * exposed as Binary through a transform over the raw byte array. Application IDs come from a
 * three-step chain: a read-only DN set, then object CNs resolved against the application store,
 * then ApplicationId values.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.ldap.LDAPAttrDefn;
import com.solbevo.vdi.dal.ldap.LDAPAttrTransform;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.dal.transform.ObjectIdCTSetTransform;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.cname.vdi.resources.ApplicationIconCName;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.util.transform.BinaryTransform;
import com.vmware.vim.binding.vmodl.Binary;

/**
 * ICON definition
 */
public class ApplicationIconEntityDefinition {
   /**
    * Holds only static definitions, so it is never instantiated.
    */
   private ApplicationIconEntityDefinition() {
   }

   /**
    * Supplies the field names for the full view. Static fields initialize in textual order, so
    * INFO and SUMMARY must stay above the definitions that call cname() on them, or those calls
    * would hit null.
    */
   private static final ApplicationIconCName.ApplicationIconInfoCName INFO =
         new ApplicationIconCName.ApplicationIconInfoCName();
   private static final ApplicationIconCName.ApplicationIconSummaryViewCName SUMMARY =
         new ApplicationIconCName.ApplicationIconSummaryViewCName();

   /**
    * Raw stored bytes under an internal "$" name. It is not listed in any entity, is read only
    * through BASE_ICON_DATA, and must be declared before it for the same initialization-order
    * reason.
    */
   @SuppressWarnings("unchecked")
   private static final AttrDefn<byte[]> STORED_ICON_DATA =
         new AttrDefn<>(
               "$data",
               "pae-IconData",
               LDAPAttrTransform.BYTE_ARRAY,
               null);

   /**
    * Has no LDAP attribute of its own; its value goes through BinaryTransform over
    * STORED_ICON_DATA.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<Binary> BASE_ICON_DATA =
         new AttrDefn<>(
               INFO.base.data.cname(),
               new BinaryTransform(STORED_ICON_DATA));

   /**
    * Width and height pass 0L in the fourth argument, where the string and byte definitions pass
    * null.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<Long> BASE_WIDTH =
         new AttrDefn<>(
               INFO.base.width.cname(),
               "pae-IconWidth",
               LDAPAttrTransform.LONG,
               0L);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<Long> BASE_HEIGHT =
         new AttrDefn<>(
               INFO.base.height.cname(),
               "pae-IconHeight",
               LDAPAttrTransform.LONG,
               0L);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> BASE_MD5HASH =
         new AttrDefn<>(
               INFO.base.iconHash.cname(),
               "pae-IconHash",
               LDAPAttrTransform.STRING,
               null);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> BASE_ICONSOURCE =
         new AttrDefn<>(
               INFO.base.iconSource.cname(),
               "pae-IconSource",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Start of the application link chain. It is marked READONLY and holds DNs from pae-IconDNOf as
    * a change-tracking set.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<ChangeTrackingSet<String>> APPLICATION_DNS =
         new AttrDefn<>(
               "$applicationDNs",
               "pae-IconDNOf",
               LDAPAttrTransform.DN_CHANGE_TRACKING_SET,
               null,
               LDAPAttrDefn.LDAPAttrProperty.READONLY);

   /**
    * Derives object CNs from APPLICATION_DNS using the local APPLICATION store factory. It must be
    * declared after APPLICATION_DNS.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<ChangeTrackingSet<String>> APPLICATION_CNS =
         new AttrDefn<>(
               "$applicationCNs",
               new ObjectIdCTSetTransform(APPLICATION_DNS, LocalLDAPObjectStoreFactories.APPLICATION));

   /**
    * End of the chain and the only link listed in an entity. It converts the CN set into
    * ApplicationId values.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<ChangeTrackingSet<ApplicationId>> APPLICATION_IDS =
         new AttrDefn<>(
               "$applicationIDs",
               new ApplicationIdX.ApplicationIdCTSetTransform(APPLICATION_CNS));

   /**
    * The summary definitions bind the same pae-IconWidth, pae-IconHeight, pae-IconHash and
    * pae-IconSource attributes as the full ones, but under SUMMARY field names, so both views read
    * the same stored values.
    */
   @SuppressWarnings("unchecked")
   public static final AttrDefn<Long> BASE_SUMMARY_WIDTH =
         new AttrDefn<>(
               SUMMARY.base.width.cname(),
               "pae-IconWidth",
               LDAPAttrTransform.LONG,
               0L);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<Long> BASE_SUMMARY_HEIGHT =
         new AttrDefn<>(
               SUMMARY.base.height.cname(),
               "pae-IconHeight",
               LDAPAttrTransform.LONG,
               0L);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> BASE_SUMMARY_MD5HASH =
         new AttrDefn<>(
               SUMMARY.base.iconHash.cname(),
               "pae-IconHash",
               LDAPAttrTransform.STRING,
               null);

   @SuppressWarnings("unchecked")
   public static final AttrDefn<String> BASE_SUMMARY_ICONSOURCE =
         new AttrDefn<>(
               SUMMARY.base.iconSource.cname(),
               "pae-IconSource",
               LDAPAttrTransform.STRING,
               null);

   public static final DALEntityDefinition APPLICATION_ICON_ENTITY =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.APPLICATION_ICON,
               BASE_ICON_DATA,
               BASE_WIDTH,
               BASE_HEIGHT,
               BASE_MD5HASH,
               BASE_ICONSOURCE,
               APPLICATION_IDS);

   /**
    * Same local store as the full entity, but without the icon bytes or application IDs.
    */
   public static final DALEntityDefinition APPLICATION_ICON_SUMMARY_VIEW_ENTITY =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.APPLICATION_ICON,
               BASE_SUMMARY_WIDTH,
               BASE_SUMMARY_HEIGHT,
               BASE_SUMMARY_MD5HASH,
               BASE_SUMMARY_ICONSOURCE);

   /**
    * Global counterpart, with the same attributes over
    * GlobalLDAPObjectStoreFactories.APPLICATION_ICONS.
    */
   public static final DALEntityDefinition GLOBAL_APPLICATION_ICON_ENTITY =
         new DALEntityDefinition(
               GlobalLDAPObjectStoreFactories.APPLICATION_ICONS,
               BASE_ICON_DATA,
               BASE_WIDTH,
               BASE_HEIGHT,
               BASE_MD5HASH,
               BASE_ICONSOURCE,
               APPLICATION_IDS);

   public static final DALEntityDefinition GLOBAL_APPLICATION_ICON_SUMMARY_VIEW_ENTITY =
         new DALEntityDefinition(
               GlobalLDAPObjectStoreFactories.APPLICATION_ICONS,
               BASE_SUMMARY_WIDTH,
               BASE_SUMMARY_HEIGHT,
               BASE_SUMMARY_MD5HASH,
               BASE_SUMMARY_ICONSOURCE);
}

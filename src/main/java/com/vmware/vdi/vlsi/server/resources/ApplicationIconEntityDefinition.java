package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.ObjectIdCTSetTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.cname.vdi.resources.ApplicationIconCName;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.util.transform.BinaryTransform;
import com.vmware.vim.binding.vmodl.Binary;

/** Attribute and entities definition for Application Icon objects. */

public class ApplicationIconEntityDefinition {

   /**
    * Holds only static definitions and is never instantiated.
    */
   private ApplicationIconEntityDefinition() {
   }

   /**
    * INFO and SUMMARY supply the attribute names below. Static fields initialise top-down, so
    * these must stay above every definition that uses them.
    */
   private static final ApplicationIconCName.ApplicationIconInfoCName INFO = new ApplicationIconCName.ApplicationIconInfoCName();
   private static final ApplicationIconCName.ApplicationIconSummaryViewCName SUMMARY = new ApplicationIconCName.ApplicationIconSummaryViewCName();

   /**
    * Raw icon bytes, kept private. Callers see them only through BASE_ICON_DATA, which wraps them
    * in a Binary.
    */
   private static final AttrDefn<byte[]> STORED_ICON_DATA =
            new AttrDefn<>("$data", //$NON-NLS-1$
                           "pae-IconData", //$NON-NLS-1$
                           LDAPAttrTransform.BYTE_ARRAY,
                           null);

   public static final AttrDefn<Binary> BASE_ICON_DATA =
            new AttrDefn<>(INFO.base.data.cname(),
                           new BinaryTransform(STORED_ICON_DATA));

   public static final AttrDefn<Long> BASE_WIDTH =
            new AttrDefn<>(INFO.base.width.cname(), "pae-IconWidth", //$NON-NLS-1$
                           LDAPAttrTransform.LONG, 0L);

   public static final AttrDefn<Long> BASE_HEIGHT =
            new AttrDefn<>(INFO.base.height.cname(), "pae-IconHeight", //$NON-NLS-1$
                           LDAPAttrTransform.LONG, 0L);

   public static final AttrDefn<String> BASE_MD5HASH =
            new AttrDefn<>(INFO.base.iconHash.cname(), "pae-IconHash", //$NON-NLS-1$
                           LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> BASE_ICONSOURCE =
            new AttrDefn<>(INFO.base.iconSource.cname(), "pae-IconSource", //$NON-NLS-1$
                           LDAPAttrTransform.STRING, null);

   /**
    * These are the DNs of the application objects that store the
    * application info. ApplicationIcons store a link to this to identify
    * which application they represent.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> APPLICATION_DNS =
            new AttrDefn<>("$applicationDNs", //$NON-NLS-1$
                           "pae-IconDNOf", //$NON-NLS-1$
                           LDAPAttrTransform.DN_CHANGE_TRACKING_SET,
                           null,
                           LDAPAttrDefn.LDAPAttrProperty.READONLY);

   /**
    * Derived from APPLICATION_DNS, resolved against the local APPLICATION store. APPLICATION_IDS
    * is in turn derived from this set, giving a DN to CN to ApplicationId chain. Each link must be
    * declared after the one it reads, or it would be built from a null field.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> APPLICATION_CNS =
            new AttrDefn<>("$applicationCNs",
                           (AttrTransform) new ObjectIdCTSetTransform(APPLICATION_DNS, LocalLDAPObjectStoreFactories.APPLICATION));

   public static final AttrDefn<ChangeTrackingSet<ApplicationId>> APPLICATION_IDS =
            new AttrDefn<>("$applicationIDs",
                           (AttrTransform) new ApplicationIdX.ApplicationIdCTSetTransform(APPLICATION_CNS));

   //
   // The following attributes duplicate the ones that are in the detailed view
   // for use in the summary view.
   //
   public static final AttrDefn<Long> BASE_SUMMARY_WIDTH =
            new AttrDefn<>(SUMMARY.base.width.cname(), "pae-IconWidth", //$NON-NLS-1$
                           LDAPAttrTransform.LONG, 0L);

   /**
    * These summary attributes map to the same LDAP attributes as the detailed ones. Renaming an
    * attribute in one group needs the same change in the other.
    */
   public static final AttrDefn<Long> BASE_SUMMARY_HEIGHT =
            new AttrDefn<>(SUMMARY.base.height.cname(), "pae-IconHeight", //$NON-NLS-1$
                           LDAPAttrTransform.LONG, 0L);

   public static final AttrDefn<String> BASE_SUMMARY_MD5HASH =
            new AttrDefn<>(SUMMARY.base.iconHash.cname(), "pae-IconHash", //$NON-NLS-1$
                           LDAPAttrTransform.STRING, null);

   public static final AttrDefn<String> BASE_SUMMARY_ICONSOURCE =
            new AttrDefn<>(SUMMARY.base.iconSource.cname(), "pae-IconSource", //$NON-NLS-1$
                           LDAPAttrTransform.STRING, null);

   //
   // Note that this entity definition is used to define queries, updates, etc. related to
   // per-pod application icon database. So the store reference in this definition must refer
   // to a store in local pod as well.
   //
   public static final DALEntityDefinition APPLICATION_ICON_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION_ICON,
                                    BASE_ICON_DATA,
                                    BASE_WIDTH,
                                    BASE_HEIGHT,
                                    BASE_MD5HASH,
                                    BASE_ICONSOURCE,
                                    APPLICATION_IDS);

   /**
    * The summary view lists neither the icon data nor the application ids, so only the size, hash
    * and source are part of it.
    */
   public static final DALEntityDefinition APPLICATION_ICON_SUMMARY_VIEW_ENTITY =
            new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION_ICON,
                                    BASE_SUMMARY_WIDTH,
                                    BASE_SUMMARY_HEIGHT,
                                    BASE_SUMMARY_MD5HASH,
                                    BASE_SUMMARY_ICONSOURCE);

   //
   // Note that this entity definition is used to define queries, updates, etc. related to
   // global application icon database. So the store reference in this definition must refer
   // to a store in global pod as well.
   //
   public static final DALEntityDefinition GLOBAL_APPLICATION_ICON_ENTITY =
            new DALEntityDefinition(GlobalLDAPObjectStoreFactories.APPLICATION_ICONS,
                                    BASE_ICON_DATA,
                                    BASE_WIDTH,
                                    BASE_HEIGHT,
                                    BASE_MD5HASH,
                                    BASE_ICONSOURCE,
                                    APPLICATION_IDS);

   /**
    * Same attribute set as the local summary view, but bound to the global icon store. The two
    * must be kept in step.
    */
   public static final DALEntityDefinition GLOBAL_APPLICATION_ICON_SUMMARY_VIEW_ENTITY =
            new DALEntityDefinition(GlobalLDAPObjectStoreFactories.APPLICATION_ICONS,
                                    BASE_SUMMARY_WIDTH,
                                    BASE_SUMMARY_HEIGHT,
                                    BASE_SUMMARY_MD5HASH,
                                    BASE_SUMMARY_ICONSOURCE);
}

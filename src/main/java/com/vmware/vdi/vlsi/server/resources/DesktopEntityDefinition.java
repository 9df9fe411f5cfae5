/*
 * Declares, entirely as static constants, how desktop pool data is read and written through the
 * DAL. Each AttrDefn names an exposed attribute and binds it to one of three things: an LDAP
 * attribute with a conversion, a Desktop Tracker getter on PoolInformation, or a transform layered
 * on another AttrDefn. Chains of transforms derive values step by step, for example a stored DN
 * becoming an object id and then a typed id, or a stored pool type code becoming a MANUAL, RDS or
 * AUTOMATED string. The definitions are grouped into DALEntityDefinition objects. Some of these
 * read LDAP pool or entitlement stores and some read Desktop Tracker stores, whose reads are
 * bracketed by a per-pool read lock. Several are joined through the entitlement's pae-Servers DN
 * resolved to a pool id. Everything is built once during static initialization in textual order,
 * so any constant, set or table must be declared and filled above the definitions that read it.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.adam.AdamPoolManager;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrTransform;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.desktoptracker.DTObjectStore;
import com.vmware.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.CollectionSizeTransform;
import com.vmware.vdi.dal.transform.IntegerToStringTransform;
import com.vmware.vdi.dal.transform.LongToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.PoolType;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.transform.DayMinuteTransform;
import com.vmware.vdi.vlsi.server.util.transform.DisplayNameTransform;
import com.vmware.vdi.vlsi.server.util.transform.EscapeXml10Transform;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entity definition for ViewPool and ViewPoolSummary
 */
public class DesktopEntityDefinition {
   /**
    * Each view's CName instance supplies the dotted field paths whose cname() strings become the
    * public attribute names below. The summary view instance names most of the tracker- and
    * LDAP-backed summary attributes. The three that follow do the same for the provisioning,
    * assignment and detail views.
    */
   private static final DesktopCName.DesktopSummaryViewCName
   DESKTOP_SUMMARY_VIEW_CNAME = new DesktopCName.DesktopSummaryViewCName();

   private static final DesktopCName.DesktopProvisioningViewCName DESKTOP_PROVISIONING_VIEW_CNAME =
      new DesktopCName.DesktopProvisioningViewCName();

   private static final DesktopCName.DesktopAssignmentViewCName DESKTOP_ASSIGNMENT_VIEW_CNAME =
      new DesktopCName.DesktopAssignmentViewCName();

   private static final DesktopCName.DesktopDetailViewCName DESKTOP_DETAIL_VIEW_CNAME =
      new DesktopCName.DesktopDetailViewCName();

   private DesktopEntityDefinition() {
      // This class contains only a collection of static definitions and
      // should never be instantiated.
   }

   /**
    * Maps a stored DesktopPool.Type to the exposed pool type string by its delivery model. It
    * gives the same strings as getPoolType, but it works on a Type that is already resolved and
    * does not apply the IndividualVC and IndividualUnmanaged remapping done in mapPoolType. It is
    * read-only, so it has no update path.
    */
   private static class DesktopTypeTransform
   extends AbstractReadOnlySingleAttrTransform<String, DesktopPool.Type> {
      public DesktopTypeTransform(final AttrDefn<DesktopPool.Type> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(final DesktopPool.Type storedValue) {
         // A null stored type yields null rather than falling through to AUTOMATED.
         if (storedValue == null) {
            return null;
         }
         // Only the delivery model is consulted; the Type's source and persistence play no part in
         // this result.
         switch (storedValue.getModel()) {
         case Manual:
            return "MANUAL";
         case TerminalService:
            return "RDS";
         default:
            return "AUTOMATED";
         }
      }
   }

   /**
    * Maps a stored DesktopPool.Type to the provisioning source string. Unlike getPoolSource, which
    * throws for a source it does not list, the default branch here returns RDS. So
    * TerminalService, TerminalServiceSVI and any other source value not named here all read as
    * RDS.
    */
   private static class DesktopSourceTransform
   extends AbstractReadOnlySingleAttrTransform<String, DesktopPool.Type> {
      public DesktopSourceTransform(final AttrDefn<DesktopPool.Type> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(final DesktopPool.Type storedValue) {
         if (storedValue == null) {
            return null;
         }
         switch (storedValue.getSource()) {
         case VC:
            return "VIRTUAL_CENTER";
         case SVI:
            return "VIEW_COMPOSER";
         case INSTANT:
            return "INSTANT_CLONE_ENGINE";
         case AWSCORE:
            return "AWS_CORE";
         case UNMANAGED:
            return "UNMANAGED";
         // Catch-all branch: every source not named above, including both terminal service
         // sources, ends here.
         default:
            return "RDS";
         }
      }
   }

   /**
    * Collapses persistence to two strings. Persistent becomes DEDICATED, and every other
    * persistence value, not just NonPersistent, becomes FLOATING. A null Type yields null.
    */
   private static class DesktopAssignmentTransform
   extends AbstractReadOnlySingleAttrTransform<String, DesktopPool.Type> {
      public DesktopAssignmentTransform(final AttrDefn<DesktopPool.Type> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected String get(final DesktopPool.Type storedValue) {
         if (storedValue == null) {
            return null;
         }
         // Unlike getPoolAssignment, no persistence value makes this throw.
         switch (storedValue.getPersistence()) {
         case Persistent:
            return "DEDICATED";
         default:
            return "FLOATING";
         }
      }
   }

   /**
    * Resolves a Desktop Tracker PoolType to its source string through mapPoolType. As a result,
    * IndividualVC and IndividualUnmanaged pools report the source of the type they are remapped
    * to. DTA_SOURCE calls this once for each tracked pool it reads.
    */
   public static String getPoolSource(final PoolType poolType) {
      DesktopPool.Type type = mapPoolType(poolType);
      // The switch sees the remapped Type, never IndividualVC or IndividualUnmanaged.
      switch(type.getSource()) {
      case VC:
         return "VIRTUAL_CENTER";

      case SVI:
         return "VIEW_COMPOSER";

      case INSTANT:
         return "INSTANT_CLONE_ENGINE";

      case AWSCORE:
         return "AWS_CORE";

      case UNMANAGED:
         return "UNMANAGED";

      // Both terminal service sources fold into one RDS value, which matches what the default
      // branch of DesktopSourceTransform returns for them.
      case TerminalServiceSVI:
      case TerminalService:
         return "RDS";

      // An unlisted source is reported as a FaultUtil invalid-argument exception on "source", with
      // the value formatted into the message, for example: Invalid value for source = "X".
      // DTA_SOURCE does not catch it, so the exception leaves the attribute read.
      default:
         throw FaultUtil.createInvalidArgument("source",
               "Invalid value for source = \"%s\"",
               new Object[] {type.getSource() });
      }
   }

   /**
    * Resolves a PoolType to DEDICATED or FLOATING through mapPoolType. It feeds
    * DTA_USER_ASSIGNMENT, which serves both the summary and the assignment views.
    */
   public static String getPoolAssignment(final PoolType poolType) {
      DesktopPool.Type type = mapPoolType(poolType);
      switch(type.getPersistence()) {
      case Persistent:
         return "DEDICATED";

      case NonPersistent:
         return "FLOATING";

      // Any persistence other than the two named above raises an invalid-argument exception on
      // "persistence". For the same Type, DesktopAssignmentTransform on the LDAP path would report
      // FLOATING instead.
      default:
         throw FaultUtil.createInvalidArgument("persistence",
               "Invalid value for persistence = \"%s\"",
               new Object[] {type.getPersistence() });
      }
   }

   /**
    * Supplies the whole pool collection to POOL_FACTORY and DESKTOP_ASSIGNMENT_POOL_FACTORY. It
    * holds no fields, and every refresh asks the DesktopTracker singleton for all pools; unlike
    * PoolInfoAccessor, it offers no single-pool lookup.
    */
   private static class PoolInfoRefresher implements DTObjectStore.DTRefresher<PoolInformation> {

      @Override
      public Collection<PoolInformation> refresh() {
         return DesktopTracker.getInstance().getAllPools();
      }
   }

   /**
    * Desktop Tracker side of A_ITEM_CN: reads the pool cn directly from PoolInformation, under the
    * read lock taken by POOL_INFO_CBS.
    */
   private static final DTAttrDefn<String, PoolInformation> DTA_ITEM_CN = new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return poolInfo.getCn();
      }
   };

   /**
    * LDAP side of A_ITEM_CN, reusing the shared cn attribute definition.
    */
   private static final LDAPAttrDefn<String> LDAPA_ITEM_CN = LDAPAttrDefn.CN_ATTR_DEFN;

   /**
    * Exposes the entitlement's LDAP cn as the summary view's name. It is also the cn input to
    * three of the four DisplayNameTransform instances in this class.
    */
   public static final AttrDefn<String> ITEM_CN_ENTITLEMENT =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.name.cname(),
                           LDAPAttrDefn.CN_ATTR_DEFN);

   /**
    * The same LDAP cn, named for the provisioning view's base.name field and read by
    * DESKTOP_PV_ENTITY_READ.
    */
   public static final AttrDefn<String> DESKTOP_PV_NAME =
      new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.base.name.cname(),
                           LDAPAttrDefn.CN_ATTR_DEFN);

   /**
    * The same LDAP cn under the assignment view's name.
    * A_DESKTOP_ASSIGNMENT_DISPLAY_NAME_STORED_TRANSFORM pairs it with the stored display name.
    */
   public static final AttrDefn<String> ITEM_CN_DESKTOP_ASSIGNMENT_ENTITLEMENT =
      new AttrDefn<String>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.name.cname(),
                           LDAPAttrDefn.CN_ATTR_DEFN);

   /**
    * Object id that keys every Desktop Tracker factory in this class. It carries both a
    * PoolInformation getter and the LDAP cn definition, which lets the same definition appear in
    * attrDefns, ldapAttrDefns and DESKTOP_NAME_ENTITY.
    */
   public static final AttrDefn<String> A_ITEM_CN =
      new AttrDefn<String>("$itemCn",
                           DTA_ITEM_CN,
                           LDAPA_ITEM_CN);

   /**
    * Reads the entitlement attribute pae-Servers as a DN, the first link of the chain that joins
    * an entitlement to its pool. POOL_DN binds the same LDAP attribute under the same name.
    */
   public static final AttrDefn<String> FARM_DN_STORED_IN_ENTITLEMENT =
      new AttrDefn<String>("$serverPoolDn",
                           "pae-Servers",
                           LDAPAttrTransform.DN,
                           null);

   /**
    * Resolves the pae-Servers DN against the pool object store factory, giving the pool's object
    * id. This id is the foreign key in every keyed join below (POOL_INFO_ED,
    * POOL_INFO_ED_READ_ONLY and both joins of DESKTOP_QUERY_ENTITY). It is how an entitlement row
    * finds its pool.
    */
   public static final AttrDefn<String> FARM_CN_FROM_ENTITLEMENT =
      new AttrDefn<String>("$farmCN",
                           new ObjectIdTransform(FARM_DN_STORED_IN_ENTITLEMENT, LocalLDAPObjectStoreFactories.POOL));

   /**
    * Third link of the chain: the pool object id is wrapped as a FarmId for the summary view's
    * farm field. The full path is pae-Servers DN → pool object id → FarmId.
    */
   public static final AttrDefn<FarmId> FARM_ID_FROM_ENTITLEMENT_SV =
      new AttrDefn<FarmId>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.farm.cname(),
                           new FarmIdX.FarmIdTransform(FARM_CN_FROM_ENTITLEMENT));

   /**
    * Tracker-side display name of a pool, read under the pool's read lock.
    */
   private static final DTAttrDefn<String, PoolInformation> DTA_DISPLAY_NAME =
      new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return poolInfo.getDisplayName();
      }
   };

   /**
    * The entitlement's pae-DisplayName, read as a plain string with null as the last argument.
    */
   private static final LDAPAttrDefn<String> LDAP_DISPLAY_NAME_ENTITLEMENT =
      new LDAPAttrDefn<String>("pae-DisplayName", LDAPAttrTransform.STRING, null);

   /**
    * Stored display name with both an LDAP source and a Desktop Tracker source. It is never
    * exposed on its own. Instead it is fed, together with a cn attribute, into the two
    * DisplayNameTransform instances below.
    */
   private static final AttrDefn<String> A_DISPLAY_NAME_STORED =
      new AttrDefn<String>("$desktopSummaryData.displayName",
                           LDAP_DISPLAY_NAME_ENTITLEMENT,
                           DTA_DISPLAY_NAME);

   /**
    * Combines the summary-view cn with the stored display name. One instance is shared by
    * A_DISPLAY_NAME and DESKTOP_PV_DISPLAY_NAME, so both views derive the name through the same
    * object.
    */
   private static final DisplayNameTransform A_DISPLAY_NAME_STORED_TRANSFORM =
      new DisplayNameTransform(ITEM_CN_ENTITLEMENT, A_DISPLAY_NAME_STORED);

   /**
    * The same combination, but keyed on the assignment view's cn attribute, for
    * A_DESKTOP_ASSIGNMENT_DISPLAY_NAME.
    */
   private static final DisplayNameTransform A_DESKTOP_ASSIGNMENT_DISPLAY_NAME_STORED_TRANSFORM =
      new DisplayNameTransform(ITEM_CN_DESKTOP_ASSIGNMENT_ENTITLEMENT, A_DISPLAY_NAME_STORED);

   /**
    * Summary view display name. It is listed in attrDefns, in
    * LDAP_DESKTOP_SV_ENTITLEMENT_ENTITY_DEF and in LDAP_POOL_DN_ENTITLEMENT_ENTITY.
    */
   public static final AttrDefn<String> A_DISPLAY_NAME =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.displayName.cname(),
                           A_DISPLAY_NAME_STORED_TRANSFORM);

   public static final AttrDefn<String> DESKTOP_PV_DISPLAY_NAME =
      new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.base.displayName.cname(),
                           A_DISPLAY_NAME_STORED_TRANSFORM);

   /**
    * The stored flag is pae-Disabled, given false as its last argument. The exposed enabled value
    * is produced by NegateBooleanTransform from this flag. That single transform instance backs
    * both ENABLED and DESKTOP_ASSIGNMENT_ENABLED.
    */
   private static final AttrDefn<Boolean> ENABLED_STORED =
      new AttrDefn<Boolean>("$desktopSummaryData.enabled",
                            "pae-Disabled",
                            LDAPAttrTransform.BOOLEAN,
                            false);

   private static final NegateBooleanTransform ENABLED_TRANSFORM =
      new NegateBooleanTransform(ENABLED_STORED);

   public static final AttrDefn<Boolean> ENABLED =
      new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.enabled.cname(),
                            ENABLED_TRANSFORM);

   /**
    * The assignment view's enabled field. Because it shares ENABLED_TRANSFORM, it reports the same
    * value as the summary view for a given entitlement.
    */
   private static final AttrDefn<Boolean> DESKTOP_ASSIGNMENT_ENABLED =
      new AttrDefn<Boolean>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.enabled.cname(),
                            ENABLED_TRANSFORM);

   /**
    * Looks a Desktop Tracker PoolType up in AdamPoolManager by its numeric code as a decimal
    * string; for example, code 12 is passed as "12". Every PoolType helper in this class
    * (getPoolSource, getPoolAssignment and getPoolType) goes through here before reading source,
    * model or persistence.
    */
   private static DesktopPool.Type mapPoolType(final PoolType poolType) {
      DesktopPool.Type type = AdamPoolManager.getInstance().getPoolType(Integer.toString(poolType.getCode()));
      // IndividualVC pools are treated as Manual, and IndividualUnmanaged pools as
      // ManualUnmanagedNonPersistent.
      if (type == DesktopPool.Type.IndividualVC) {
         // This runs before any caller inspects the Type. So an IndividualVC pool reports
         // Type.Manual's source, model and persistence, and an IndividualUnmanaged pool reports
         // those of ManualUnmanagedNonPersistent.
         type = DesktopPool.Type.Manual;
      } else if (type == DesktopPool.Type.IndividualUnmanaged){
         type = DesktopPool.Type.ManualUnmanagedNonPersistent;
      }
      return type;
   }

   /**
    * Derives the summary type string for a tracked pool from the remapped Type's delivery model:
    * Manual gives MANUAL, TerminalService gives RDS, and every other model gives AUTOMATED.
    * DTA_POOL_TYPE calls it for each PoolInformation.
    */
   public static String getPoolType(final PoolType poolType) {
      DesktopPool.Type type = mapPoolType(poolType);
      if (type.getModel() == DesktopPool.DeliveryModel.Manual) {
         return "MANUAL";
      } else if (type.getModel() == DesktopPool.DeliveryModel.TerminalService) {
         return "RDS";
      } else {
         return "AUTOMATED";
      }
   }

   /**
    * Desktop Tracker reader that converts a pool's PoolType to the type string. It is shared by
    * A_POOL_TYPE and A_DESKTOP_ASSIGNEMNT_POOL_TYPE.
    */
   private static final DTAttrDefn<String, PoolInformation> DTA_POOL_TYPE =
      new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return getPoolType(poolInfo.getPoolType());
      }
   };

   /**
    * Tracker-backed type for the summary view. A_LDAP_ONLY_POOL_TYPE exposes the same cname from
    * LDAP alone.
    */
   public static final AttrDefn<String> A_POOL_TYPE =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.type.cname(),
                           DTA_POOL_TYPE);

   private static final AttrDefn<String> A_DESKTOP_ASSIGNEMNT_POOL_TYPE =
      new AttrDefn<String>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.type.cname(),
                           DTA_POOL_TYPE);

   /**
    * The raw pae-ServerPoolType code string as stored in LDAP. The MapTransform below turns it
    * into a DesktopPool.Type.
    */
   private static final AttrDefn<String> LDAP_POOL_TYPE =
      new AttrDefn<String>("$typeStored",
                           "pae-ServerPoolType",
                           LDAPAttrTransform.STRING,
                           null);

   /**
    * Pairs each DesktopPool.Type with its stored code string. POOL_TYPE_TRANSFORM holds the same
    * table over its own stored definition. The two tables are read independently, so a code added
    * to only one of them is unknown to the other.
    */
   private static final MapTransform<DesktopPool.Type, String> LDAP_POOL_TYPE_TRANSFORM =
      new MapTransform<DesktopPool.Type, String>(LDAP_POOL_TYPE);

   static {
      // The entries are added after the transform is built but before LDAP_POOL_TYPE_CONSTANT and
      // its derived transforms are created below. The codes run from "0" to "23", each Type listed
      // once, so stored "8" pairs with TerminalService and "17" with InstantPersistent.
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.Persistent, "1");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.NonPersistent, "2");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.SviPersistent, "3");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.SviNonPersistent, "4");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.Manual, "0");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.ManualVCPersistent, "5");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.ManualUnmanagedPersistent, "6");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.ManualUnmanagedNonPersistent, "7");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.TerminalService, "8");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.IndividualVC, "9");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.IndividualUnmanaged, "10");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.TransferServer, "11");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestVcPersistent, "12");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestVcNonPersistent, "13");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestSviPersistent, "14");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestSviNonPersistent, "15");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.TerminalServiceSviNonPersistent, "16");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.InstantPersistent, "17");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.InstantNonPersistent, "18");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.InstantTerminalServiceNonPersistent, "19");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestInstantPersistent, "20");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestInstantNonPersistent, "21");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.AWSCoreNonPersistent, "22");
      LDAP_POOL_TYPE_TRANSFORM.add(DesktopPool.Type.AWSCorePersistent, "23");
   }

   /**
    * Stored pool type decoded to a DesktopPool.Type. It is the single input of the
    * DesktopTypeTransform, DesktopSourceTransform and DesktopAssignmentTransform instances below,
    * so on the LDAP path type, source and assignment all come from one attribute.
    */
   protected static final AttrDefn<DesktopPool.Type> LDAP_POOL_TYPE_CONSTANT =
      new AttrDefn<DesktopPool.Type>("$desktopSummaryData.type", LDAP_POOL_TYPE_TRANSFORM);

   /**
    * Shared by A_LDAP_ONLY_POOL_TYPE and A_DETAIL_POOL_TYPE, so the summary and detail views
    * produce the type string the same way.
    */
   private static final DesktopTypeTransform LDAP_POOL_TYPE_CONSTANT_TRANSFORM =
      new DesktopTypeTransform(LDAP_POOL_TYPE_CONSTANT);

   /**
    * LDAP-only counterpart of A_POOL_TYPE under the same summary cname. It depends on nothing from
    * the Desktop Tracker. It is listed in ldapAttrDefns, poolAttrDefns and DESKTOP_PV_ENTITY_READ.
    */
   public static final AttrDefn<String> A_LDAP_ONLY_POOL_TYPE =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.type.cname(),
                           LDAP_POOL_TYPE_CONSTANT_TRANSFORM);

   /**
    * One source transform backs both the summary source and the provisioning view's
    * provisioningType, so both report the same string for a pool.
    */
   private static final DesktopSourceTransform LDAP_POOL_SOURCE_CONSTANT_TRANSFORM =
      new DesktopSourceTransform(LDAP_POOL_TYPE_CONSTANT);

   public static final AttrDefn<String> A_LDAP_ONLY_POOL_SOURCE =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.source.cname(),
                           LDAP_POOL_SOURCE_CONSTANT_TRANSFORM);

   public static final AttrDefn<String> DESKTOP_PV_PROVISIONING_TYPE =
      new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.provisioningType.cname(),
                           LDAP_POOL_SOURCE_CONSTANT_TRANSFORM);

   private static final DesktopAssignmentTransform LDAP_POOL_ASSIGNMENT_CONSTANT_TRANSFORM =
      new DesktopAssignmentTransform(LDAP_POOL_TYPE_CONSTANT);

   /**
    * LDAP-only assignment string. A stored type whose persistence is anything but Persistent reads
    * FLOATING here, while A_USER_ASSIGNMENT on the tracker path throws for persistence values it
    * does not list.
    */
   public static final AttrDefn<String> A_LDAP_ONLY_POOL_ASSIGNMENT =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.userAssignment.cname(),
                           LDAP_POOL_ASSIGNMENT_CONSTANT_TRANSFORM);

   /**
    * Tracker reader for source. For a source outside its switch, getPoolSource throws rather than
    * returning a value.
    */
   private static final DTAttrDefn<String, PoolInformation> DTA_SOURCE =
      new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return getPoolSource(poolInfo.getPoolType());
      }
   };

   /**
    * Tracker-backed summary source. A_LDAP_ONLY_POOL_SOURCE carries the same cname on the LDAP
    * path.
    */
   public static final AttrDefn<String> A_SOURCE =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.source.cname(),
                           DTA_SOURCE);

   private static final AttrDefn<String> A_DESKTOP_ASSIGNMENT_SOURCE =
      new AttrDefn<String>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.source.cname(),
                           DTA_SOURCE);

   /**
    * Tracker reader for user assignment, used by both A_USER_ASSIGNMENT and
    * A_DESKTOP_USER_ASSIGNMENT.
    */
   private static final DTAttrDefn<String, PoolInformation> DTA_USER_ASSIGNMENT =
      new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return getPoolAssignment(poolInfo.getPoolType());
      }
   };

   public static final AttrDefn<String> A_USER_ASSIGNMENT =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.userAssignment.cname(),
                           DTA_USER_ASSIGNMENT);

   /**
    * Public tracker reader for the pool's virtual center DN, taken from getVmVCDN.
    */
   public static final DTAttrDefn<String, PoolInformation> DTA_VIRTUAL_CENTER_DN =
      new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return poolInfo.getVmVCDN();
      }
   };

   /**
    * Tracker-backed virtual center DN, placed in attrDefns. VIRTUAL_CENTER_DN uses the same name
    * but reads LDAP pae-VCDN instead.
    */
   public static final AttrDefn<String> A_DT_VIRTUAL_CENTER_DN =
      new AttrDefn<String>("$virtualCenterDn",
            DTA_VIRTUAL_CENTER_DN);

   private static final LDAPAttrDefn<String> LDAPA_VIRTUAL_CENTER_DN =
      new LDAPAttrDefn<String>("pae-VCDN", LDAPAttrTransform.DN, null);

   /**
    * LDAP virtual center DN, the first link of the id chain below. It is not placed in any
    * attribute set on its own.
    */
   private static final AttrDefn<String> VIRTUAL_CENTER_DN =
      new AttrDefn<String>("$virtualCenterDn",
            LDAPA_VIRTUAL_CENTER_DN);

   /**
    * The chain for the virtual center id is pae-VCDN DN → object id in the virtual center store →
    * VirtualCenterId. The final transform is one instance shared by A_VIRTUAL_CENTER_ID and
    * DESKTOP_PV_VIRTUAL_CENTER_ID.
    */
   private static final ObjectIdTransform VIRTUAL_CENTER_CN_TRANSFORM =
      new ObjectIdTransform(VIRTUAL_CENTER_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER);

   private static final AttrDefn<String> VIRTUAL_CENTER_CN =
      new AttrDefn<String>("$virtualCenterCn", VIRTUAL_CENTER_CN_TRANSFORM);

   private static final VirtualCenterIdX.VirtualCenterIdTransform VIRTUAL_CENTER_ID_TRANSFORM =
      new VirtualCenterIdX.VirtualCenterIdTransform(VIRTUAL_CENTER_CN);

   /**
    * Summary view virtual center id, listed in ldapAttrDefns. It has no tracker counterpart in
    * attrDefns.
    */
   public static final AttrDefn<VirtualCenterId> A_VIRTUAL_CENTER_ID =
      new AttrDefn<VirtualCenterId>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.virtualCenter.cname(),
                                    VIRTUAL_CENTER_ID_TRANSFORM);

   public static final AttrDefn<VirtualCenterId> DESKTOP_PV_VIRTUAL_CENTER_ID =
      new AttrDefn<VirtualCenterId>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.virtualCenter.cname(),
                                    VIRTUAL_CENTER_ID_TRANSFORM);
   /**
    * Tracker reader for the provisioning flag; it returns the boxed result of
    * isProvisioningEnabled.
    */
   private static final DTAttrDefn<Boolean, PoolInformation> DTA_PROVISIONING_ENABLED =
      new DTAttrDefn<Boolean, PoolInformation>() {
      @Override
      public Boolean getFromObject(final PoolInformation poolInfo) {
         return poolInfo.isProvisioningEnabled();
      };
   };

   /**
    * Public LDAP side of A_PROVISIONING_ENABLED: pae-VmProvEnabled as a boolean, given false as
    * its last argument. VM_PROV_ENABLED reads the same LDAP attribute but is given true.
    */
   public static final LDAPAttrDefn<Boolean> LDAPA_ENABLED =
      new LDAPAttrDefn<Boolean>("pae-VmProvEnabled", LDAPAttrTransform.BOOLEAN, false);

   /**
    * Carries both a tracker getter and the LDAP attribute, which is why the same definition sits
    * in both attrDefns and ldapAttrDefns.
    */
   public static final AttrDefn<Boolean> A_PROVISIONING_ENABLED =
      new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.provisioningEnabled.cname(),
                            DTA_PROVISIONING_ENABLED,
                            LDAPA_ENABLED);

   /**
    * Cloud flags are read straight from LDAP. The assignment view has its own copies below because
    * its cnames differ.
    */
   public static final AttrDefn<Boolean> CLOUD_MANAGED =
      new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.cloudManaged.cname(),
            "pae-CloudManaged",
            LDAPAttrTransform.BOOLEAN,
            false);

   public static final AttrDefn<Boolean> CLOUD_ASSIGNED =
      new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.cloudAssigned.cname(),
            "pae-CloudAssigned",
            LDAPAttrTransform.BOOLEAN,
            false);


   /**
    * Assignment view copies of the two cloud flags, bound to the same LDAP attributes and used in
    * DESKTOP_ASSIGNMENT_ENTITY_DEF.
    */
   private static final AttrDefn<Boolean> DESKTOP_ASSIGNMENT_VIEW_CLOUD_MANAGED =
      new AttrDefn<Boolean>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.cloudManaged.cname(),
            "pae-CloudManaged",
            LDAPAttrTransform.BOOLEAN,
            false);

   private static final AttrDefn<Boolean> DESKTOP_ASSIGNMENT_VIEW_CLOUD_ASSIGNED =
         new AttrDefn<Boolean>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.cloudAssigned.cname(),
               "pae-CloudAssigned",
               LDAPAttrTransform.BOOLEAN,
               false);



   /**
    * Counts a pool's machines as the size of the tracker's machine collection; for example, a pool
    * tracking three machines gives 3.
    */
   private static final DTAttrDefn<Integer, PoolInformation> DTA_NUM_MACHINES =
      new DTAttrDefn<Integer, PoolInformation>() {
      @Override
      public Integer getFromObject(final PoolInformation poolInfo) {
         return poolInfo.getMachines().size();
      };
   };

   public static final AttrDefn<Integer> A_NUM_MACHINES =
      new AttrDefn<Integer>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.numMachines.cname(),
                            DTA_NUM_MACHINES);

   /**
    * Pool members as a set of DNs from pae-MemberDN. Because it is a Set, identical DN strings
    * count only once.
    */
   private static final LDAPAttrDefn<Set<String>> LDAPA_MACHINES =
      new LDAPAttrDefn<Set<String>>("pae-MemberDN", LDAPAttrTransform.DN_SET, null);

   private static final AttrDefn<Set<String>> LDAPA_MACHINE_LIST =
      new AttrDefn<Set<String>>("$numMachines",
                                LDAPA_MACHINES);

   /**
    * LDAP machine count: the size of the member DN set. It is shared by A_LDAP_ONLY_MACHINES and
    * A_DETAIL_MACHINES, which therefore count the same way.
    */
   private static final CollectionSizeTransform<Set<String>> LDAPA_MACHINES_SIZE_TRANSFORM =
      new CollectionSizeTransform<Set<String>>(LDAPA_MACHINE_LIST);

   /**
    * LDAP-only machine count under the same summary cname as the tracker-backed A_NUM_MACHINES.
    */
   public static final AttrDefn<Integer> A_LDAP_ONLY_MACHINES =
      new AttrDefn<Integer>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.numMachines.cname(), LDAPA_MACHINES_SIZE_TRANSFORM);

   /**
    * Assignment view machine count, which reuses the tracker reader DTA_NUM_MACHINES.
    */
   private static final AttrDefn<Integer> A_DESKTOP_ASSIGNMENT_NUM_MACHINES =
      new AttrDefn<Integer>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.numMachines.cname(),
                            DTA_NUM_MACHINES);

   /**
    * Assignment view display name, derived from the assignment cn and the shared stored display
    * name.
    */
   private static final AttrDefn<String> A_DESKTOP_ASSIGNMENT_DISPLAY_NAME =
      new AttrDefn<String>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.displayName.cname(),
                           A_DESKTOP_ASSIGNMENT_DISPLAY_NAME_STORED_TRANSFORM);

   private static final AttrDefn<String> A_DESKTOP_ASSIGNMENT_NAME =
      new AttrDefn<String>("$name",
                           "name",
                           LDAPAttrTransform.STRING,
                           null);

   /**
    * Assignment view user assignment, which reuses the tracker reader and so shares
    * getPoolAssignment's exception for unlisted persistence.
    */
   private static final AttrDefn<String> A_DESKTOP_USER_ASSIGNMENT =
      new AttrDefn<String>(DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.userAssignment.cname(),
                           DTA_USER_ASSIGNMENT);


   /**
    * Stored session type code: pae-ApplicationRemotingEnabled as an int, given 0 as its last
    * argument. Both SUPPORTED_SESSION_TYPE and ENABLE_APP_REMOTING are derived from this one
    * attribute.
    */
   public static final AttrDefn<Integer> SUPPORTED_SESSION_TYPE_STORED =
      new AttrDefn<Integer>("$supportedSessionTypeStored",
                            "pae-ApplicationRemotingEnabled",
                            LDAPAttrTransform.INT,
                            0);

   public static final AttrDefn<Boolean> ICE_PENDING_IMAGE_HELD =
      new AttrDefn<Boolean>("$pendingImageHeld",
            "pae-PendingParentImageHeld",
            LDAPAttrTransform.BOOLEAN,
            false);


   /**
    * Pairs each exposed session type name with its stored int.
    */
   private static final MapTransform<String, Integer> SUPPORTED_SESSION_TYPE_TRANSFORM =
      new MapTransform<String, Integer>(SUPPORTED_SESSION_TYPE_STORED);
   static {
      // Worked example: for a stored 2, SUPPORTED_SESSION_TYPE is DESKTOP_AND_APPLICATION and
      // ENABLE_APP_REMOTING reads true. For a stored 0, they are DESKTOP and false.
      SUPPORTED_SESSION_TYPE_TRANSFORM.add("DESKTOP", 0);
      SUPPORTED_SESSION_TYPE_TRANSFORM.add("APPLICATION", 1);
      SUPPORTED_SESSION_TYPE_TRANSFORM.add("DESKTOP_AND_APPLICATION", 2);
   }

   public static final AttrDefn<String> SUPPORTED_SESSION_TYPE =
      new AttrDefn<String>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.supportedSessionType.cname(),
                           SUPPORTED_SESSION_TYPE_TRANSFORM);


   /**
    * pae-DirtyVmPolicy as an int, given 0 as its last argument. USED_VM_POLICY exposes it by name
    * through the table below; for example, stored 2 pairs with AUTO_REFRESH and stored 0 with
    * BLOCK_ACCESS.
    */
   private static final AttrDefn<Integer> USED_VM_POLICY_STORED =
         new AttrDefn<Integer>("$usedVMPolicyStored",
               "pae-DirtyVmPolicy",
               LDAPAttrTransform.INT,
               0);

   private static final MapTransform<String, Integer> USED_VM_POLICY_TRANSFORM =
         new MapTransform<String, Integer>(USED_VM_POLICY_STORED);
   static {
      USED_VM_POLICY_TRANSFORM.add("BLOCK_ACCESS", 0);
      USED_VM_POLICY_TRANSFORM.add("ALLOW_WITHOUT_REFRESH", 1);
      USED_VM_POLICY_TRANSFORM.add("AUTO_REFRESH", 2);
   }

   /**
    * Exposed used-VM policy, listed in poolAttrDefns and ldapAttrDefns.
    */
   public static final AttrDefn<String> USED_VM_POLICY =
         new AttrDefn<String>("usedVMPolicy",
                              USED_VM_POLICY_TRANSFORM);

   /**
    * Reads true whenever the stored session type is non-zero, so both APPLICATION (1) and
    * DESKTOP_AND_APPLICATION (2) count as enabled. The transform is read-only, so this flag cannot
    * be written back.
    */
   public static final AttrDefn<Boolean> ENABLE_APP_REMOTING =
      new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.enableAppRemoting.cname(),
                            new EnableApplicationRemotingTransform(SUPPORTED_SESSION_TYPE_STORED));

   /**
    * Tracker reader for the pool's admin folder DN.
    */
   private static final DTAttrDefn<String, PoolInformation> DTA_FOLDER_DN =
      new DTAttrDefn<String, PoolInformation>() {
      @Override
      public String getFromObject(final PoolInformation poolInfo) {
         return poolInfo.getAdminFolderDN();
      }
   };

   public static final LDAPAttrDefn<String> LDAPA_FOLDER_DN =
      new LDAPAttrDefn<String>("pae-AdminFolderDN", LDAPAttrTransform.DN, null);

   /**
    * Admin folder DN from either the tracker or LDAP pae-AdminFolderDN. It is the input of
    * A_ACCESS_GROUP and is also listed directly in ldapAttrDefns and DESKTOP_PV_ENTITY_READ.
    */
   public static final AttrDefn<String> A_FOLDER_DN =
      new AttrDefn<String>("$folderDN",
                           DTA_FOLDER_DN,
                           LDAPA_FOLDER_DN);


   /**
    * Access group id derived from the folder DN by AccessGroupIdTransform. It is listed in
    * attrDefns, where the folder DN comes from the tracker getter.
    */
   public static final AttrDefn<AccessGroupId> A_ACCESS_GROUP =
      new AttrDefn<AccessGroupId>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.accessGroup.cname(),
                                  new AccessGroupIdX.AccessGroupIdTransform(A_FOLDER_DN));

   /**
    * Attribute set for the tracker pool entity. It is filled in the static block below before
    * POOL_FACTORY, POOL_ENTITY and DT_LIVE_POOL_ENTITY read it. Being a HashSet, it keeps no order
    * and stores a repeated definition once.
    */
   private static final Collection<AttrDefn<?>> attrDefns = new HashSet<AttrDefn<?>>();

   static {
      attrDefns.add(A_DISPLAY_NAME);
      attrDefns.add(A_ITEM_CN);
      attrDefns.add(A_POOL_TYPE);
      attrDefns.add(A_SOURCE);
      attrDefns.add(A_USER_ASSIGNMENT);
      attrDefns.add(A_DT_VIRTUAL_CENTER_DN);
      attrDefns.add(A_PROVISIONING_ENABLED);
      attrDefns.add(A_NUM_MACHINES);
      attrDefns.add(A_ACCESS_GROUP);
   }

   /**
    * Smaller tracker attribute set for the assignment view: type, source, user assignment and
    * machine count under assignment cnames.
    */
   private static final Collection<AttrDefn<?>> attrDefnsDesktopAssignment = new HashSet<AttrDefn<?>>();

   static {
      attrDefnsDesktopAssignment.add(A_DESKTOP_ASSIGNEMNT_POOL_TYPE);
      attrDefnsDesktopAssignment.add(A_DESKTOP_ASSIGNMENT_SOURCE);
      attrDefnsDesktopAssignment.add(A_DESKTOP_USER_ASSIGNMENT);
      attrDefnsDesktopAssignment.add(A_DESKTOP_ASSIGNMENT_NUM_MACHINES);
   }

   /**
    * The Desktop Tracker manipulates the PoolInformation objects concurrently,so we must obtain a lock
    * on each object before we begin reading any of their state.  This implementation of the
    * DTProcessingCallbacks interface handles this locking automatically.
    *
    */
   private static final DTObjectStore.DTProcessingCallbacks<PoolInformation> POOL_INFO_CBS =
      new DTObjectStore.DTProcessingCallbacks<PoolInformation>() {
      // Called before any attribute of a pool is read. A failed lock aborts with an
      // IllegalStateException naming the pool's normalized DN, so no attribute is read from that
      // pool.
      @Override
      public void beginProcessing(final PoolInformation poolInfo) {
         if (!poolInfo.lockForRead()) {
            throw new IllegalStateException("Unable to acquire read lock on pool - " + poolInfo.getNormalizedItemDn());
         }
      }

      // Releases the lock unconditionally, so it must only follow a beginProcessing that acquired
      // it.
      @Override
      public void endProcessing(final PoolInformation poolInfo) {
         poolInfo.releaseReadLock();
      }
   };

   /**
    * Tracker store keyed by A_ITEM_CN. It reloads every pool through PoolInfoRefresher, wraps each
    * read in POOL_INFO_CBS, and is given attrDefns.
    */
   private static final DALObjectStoreFactory POOL_FACTORY =
      new DTObjectStoreFactory(A_ITEM_CN, new PoolInfoRefresher(), POOL_INFO_CBS, attrDefns);

   /**
    * Public tracker pool entity built over POOL_FACTORY with attrDefns.
    */
   public static final DALEntityDefinition POOL_ENTITY =
      new DALEntityDefinition(POOL_FACTORY, attrDefns);

   /**
    * Uses the same refresher type and lock callbacks as POOL_FACTORY but is limited to the
    * assignment attribute set. A separate PoolInfoRefresher instance is created, though that class
    * holds no state.
    */
   private static final DALObjectStoreFactory DESKTOP_ASSIGNMENT_POOL_FACTORY =
         new DTObjectStoreFactory(A_ITEM_CN, new PoolInfoRefresher(), POOL_INFO_CBS, attrDefnsDesktopAssignment);

   /**
    * Joined into DESKTOP_ASSIGNMENT_VIEW_QUERY_ENTITY; it has no other use in this class.
    */
   private static final DALEntityDefinition POOL_DESKTOP_ASSIGNMENT_ENTITY =
      new DALEntityDefinition(DESKTOP_ASSIGNMENT_POOL_FACTORY, attrDefnsDesktopAssignment);


   /**
    * pae-MarkedForDelete as an int, given 0 as its last argument. MarkedForDeleteTransform turns
    * it into the deleting flag for both A_IS_DELETING and IS_DELETING. The raw int is also listed
    * in entitlementAttrDefns.
    */
   public static final AttrDefn<Integer> DELETING_TYPE =
      new AttrDefn<Integer>("$deletingType",
                            "pae-MarkedForDelete",
                            LDAPAttrTransform.INT,
                            0);

   /**
    * Summary view deleting flag: null when nothing is stored, otherwise true for any non-zero
    * value. It is listed in ldapAttrDefns.
    */
   public static final AttrDefn<Boolean> A_IS_DELETING =
      new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.deleting.cname(),
                            new MarkedForDeleteTransform(DELETING_TYPE));

   /**
    * Entitlement members from the LDAP member attribute as a change-tracking set of SIDs. It is
    * listed in both the summary entitlement entity and entitlementAttrDefns.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS =
      new AttrDefn<ChangeTrackingSet<String>>(
            "$members",
            new LDAPAttrDefn<ChangeTrackingSet<String>>(
                  "member",
                  LDAPAttrTransform.SID_CHANGE_TRACKING_SET,
                  null));

   /**
    * pae-CategoryFolder as a string. It appears in the summary entitlement entity,
    * entitlementAttrDefns and DESKTOP_CATEGORY_FOLDER_ENTITY.
    */
   public static final AttrDefn<String> CATEGORY_FOLDER =
         new AttrDefn<String>("categoryFolderName",
                              "pae-CategoryFolder",
                              LDAPAttrTransform.STRING,
                              null);

   /**
    * Reads the same pae-CloudBrokered attribute as CLOUD_BROKERED. This summary version is given
    * null as its last argument, while CLOUD_BROKERED is given false.
    */
   public static final AttrDefn<Boolean> SUMMARY_VIEW_CLOUD_BROKERED =
         new AttrDefn<Boolean>(DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.cloudBrokered.cname(),
               "pae-CloudBrokered",
               LDAPAttrTransform.BOOLEAN,
               null);

   /**
    * Placeholder attribute that allows filtering on "globalEntitlement".
    */
   public static final AttrDefn<GlobalEntitlementId> SUMMARY_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID =
         new DALAttrFilterWalker.FakeAttribute<GlobalEntitlementId>(
               DESKTOP_SUMMARY_VIEW_CNAME.desktopSummaryData.globalEntitlement );

   /**
    * Filter-only placeholder for the assignment view, matching the summary placeholder above, and
    * listed in DESKTOP_ASSIGNEMNT_ENTITLEMENT_ENTITY_DEF.
    */
   public static final AttrDefn<GlobalEntitlementId> ASSIGNMENT_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID =
         new DALAttrFilterWalker.FakeAttribute<GlobalEntitlementId>(
               DESKTOP_ASSIGNMENT_VIEW_CNAME.desktopAssignmentData.globalEntitlement );

   /**
    * Base of DESKTOP_QUERY_ENTITY, holding the entitlement-side summary attributes, including the
    * farm id chain and member SIDs. Pool-side data is joined later through
    * FARM_CN_FROM_ENTITLEMENT.
    */
   public static final DALEntityDefinition LDAP_DESKTOP_SV_ENTITLEMENT_ENTITY_DEF =
      new DALEntityDefinition(
            LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
            AttrDefn.asList(
               A_DISPLAY_NAME, ENABLED, ITEM_CN_ENTITLEMENT, FARM_ID_FROM_ENTITLEMENT_SV,
               AbstractEntityDefinition.OBJECT_GUID,
               SUMMARY_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID,
               CATEGORY_FOLDER,
               SUMMARY_VIEW_CLOUD_BROKERED,
               MEMBER_SIDS
            ));

   /**
    * Unlike PoolInfoRefresher, it can fetch one pool: the POOL factory turns the object id into a
    * DN, which is then looked up in the DesktopTracker. Its list() returns all pools, like the
    * refresher.
    */
   private static class PoolInfoAccessor implements DTObjectStore.DTAccessor<PoolInformation> {
      @Override
      public PoolInformation get(final String objectId) {
         return DesktopTracker.getInstance().getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(objectId));
      }

      @Override
      public Collection<PoolInformation> list() {
         return DesktopTracker.getInstance().getAllPools();
      }
   }

   /**
    * Tracker store using PoolInfoAccessor and the same lock callbacks, but built without an
    * attribute set. DT_LIVE_POOL_ENTITY supplies attrDefns when it wraps this factory.
    */
   private static final DALObjectStoreFactory DT_LIVE_POOL_FACTORY =
      new DTObjectStoreFactory(A_ITEM_CN, new PoolInfoAccessor(), POOL_INFO_CBS);


   /**
    * Joined into DESKTOP_QUERY_ENTITY beside the LDAP pool entity, so the summary query can draw
    * values from the tracker as well as from LDAP.
    */
   public static final DALEntityDefinition DT_LIVE_POOL_ENTITY =
         new DALEntityDefinition(DT_LIVE_POOL_FACTORY, attrDefns);


   /**
    * Both stored display-name definitions here read pae-DisplayName under the same name. Each has
    * its own DisplayNameTransform keyed on the entitlement cn: this one serves poolAttrDefns and
    * the next serves entitlementAttrDefns.
    */
   private static final AttrDefn<String> DISPLAY_NAME_POOL_STORED =
      new AttrDefn<String>("$$desktopIdentification.displayName",
                           "pae-DisplayName",
                           LDAPAttrTransform.STRING,
                           null);
   private static final DisplayNameTransform DISPLAY_NAME_POOL_STORED_TRANSFORM =
      new DisplayNameTransform(ITEM_CN_ENTITLEMENT, DISPLAY_NAME_POOL_STORED);

   public static final AttrDefn<String> DISPLAY_NAME_POOL =
      new AttrDefn<String>("$desktopIdentification.displayName",
                           DISPLAY_NAME_POOL_STORED_TRANSFORM);

   /**
    * Entitlement-side twin of DISPLAY_NAME_POOL_STORED, with an identical LDAP binding.
    */
   private static final AttrDefn<String> DISPLAY_NAME_ENTITLEMENT_STORED =
      new AttrDefn<String>("$$desktopIdentification.displayName",
                           "pae-DisplayName",
                           LDAPAttrTransform.STRING,
                           null);
   private static final DisplayNameTransform DISPLAY_NAME_ENTITLEMENT_STORED_TRANSFORM =
      new DisplayNameTransform(ITEM_CN_ENTITLEMENT, DISPLAY_NAME_ENTITLEMENT_STORED);

   public static final AttrDefn<String> DISPLAY_NAME_ENTITLEMENT =
      new AttrDefn<String>("$desktopIdentification.displayName",
                           DISPLAY_NAME_ENTITLEMENT_STORED_TRANSFORM);

   /**
    * The pool and entitlement views of pae-AdminFolderDN share an identical DN binding but have
    * different exposed names, one for each attribute set.
    */
   public static final AttrDefn<String> VIEW_FOLDER_POOL =
      new AttrDefn<String>("$desktopIdentification.viewFolder",
                           "pae-AdminFolderDN",
                           LDAPAttrTransform.DN,
                           null);
   public static final AttrDefn<String> VIEW_FOLDER_ENTITLEMENT =
      new AttrDefn<String>("viewFolder",
                           "pae-AdminFolderDN",
                           LDAPAttrTransform.DN,
                           null);

   /**
    * The description follows the same pattern: one LDAP attribute exposed under a pool name and
    * under an entitlement name.
    */
   public static final AttrDefn<String> DESCRIPTION_POOL =
      new AttrDefn<String>("$desktopIdentification.description",
                           "Description",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> DESCRIPTION_ENTITLEMENT =
      new AttrDefn<String>("description",
                           "Description",
                           LDAPAttrTransform.STRING,
                           null);

   /**
    * pae-VmPowerPolicy raw string, given "remainon" as its last argument. That is the stored form
    * paired with TAKE_NO_POWER_ACTION below.
    */
   private static final AttrDefn<String> POWER_POLICY_STORED =
      new AttrDefn<String>("$desktopIdentification.logoffSettings.powerPolicy",
                           "pae-VmPowerPolicy",
                           LDAPAttrTransform.STRING,
                           "remainon");

   private static final MapTransform<String, String> POWER_POLICY_TRANSFORM =
      new MapTransform<String, String>(POWER_POLICY_STORED);
   static {
      // Each exposed name pairs with one stored string; for example, stored "poweroff" pairs with
      // POWER_OFF and stored "alwayson" with ALWAYS_POWERED_ON.
      POWER_POLICY_TRANSFORM.add("ALWAYS_POWERED_ON",  "alwayson");
      POWER_POLICY_TRANSFORM.add("POWER_OFF", "poweroff");
      POWER_POLICY_TRANSFORM.add("SUSPEND", "suspend");
      POWER_POLICY_TRANSFORM.add("TAKE_NO_POWER_ACTION", "remainon");
   }

   public static final AttrDefn<String> POWER_POLICY =
      new AttrDefn<String>("powerPolicy",
                           POWER_POLICY_TRANSFORM);

   /**
    * pae-OptEmptyLimitTimeout as an int, given 1 as its last argument, listed in poolAttrDefns.
    */
   public static final AttrDefn<Integer> EMPTY_SESSION_TIMEOUT =
         new AttrDefn<Integer>("$emptySessionTimeout",
               "pae-OptEmptyLimitTimeout",
               LDAPAttrTransform.INT,
               1);

   public static final AttrDefn<Boolean> LOGOFF_AFTER_TIMEOUT =
         new AttrDefn<Boolean>("$logoffAterTimeout",
               "pae-OptLogoffEmptySessionOnTimeout",
               LDAPAttrTransform.BOOLEAN,
               false);

   public static final AttrDefn<Integer> AUTO_LOGOFF_TIME =
      new AttrDefn<Integer>("$automaticLogoffTime",
                            "pae-OptDisconnectLimitTimeout",
                            LDAPAttrTransform.INT,
                            0);

   public static final AttrDefn<Boolean> USER_RESET_ALLOWED =
      new AttrDefn<Boolean>("allowUsersToResetMachines",
                            "pae-UserResetAllowed",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   public static final AttrDefn<Boolean> MULTI_SESSION_ALLOWED =
      new AttrDefn<Boolean>("allowMultipleSessionsPerUser",
                            "pae-MultiSessionAllowed",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   public static final AttrDefn<Boolean> MACHINE_SELECTION_ALLOWED =
      new AttrDefn<Boolean>("$allowUsersToChooseMachine",
                            "pae-MachineSelectionAllowed",
                            LDAPAttrTransform.BOOLEAN,
                            false);

   /**
    * Stored delete policy string, given null as its last argument, which is the value NEVER pairs
    * with below.
    */
   private static final AttrDefn<String> DELETE_POLICY_STORED =
      new AttrDefn<String>("$desktopIdentification.logoffSettings.deleteMachineAfterLogoff",
                           "pae-VmDeletePolicy",
                           LDAPAttrTransform.STRING,
                           null);

   private static final MapTransform<String, String> DELETE_POLICY_TRANSFORM =
      new MapTransform<String, String>(DELETE_POLICY_STORED);

   static {
      DELETE_POLICY_TRANSFORM.add("NEVER", null); // VM won't be deleted
      // Only "deleteonuse", "refreshonuse" and null have a pairing in this table.
      DELETE_POLICY_TRANSFORM.add("DELETE", "deleteonuse");
      DELETE_POLICY_TRANSFORM.add("REFRESH", "refreshonuse");
   }

   public static final AttrDefn<String> DELETE_POLICY =
      new AttrDefn<String>("deleteOrRefreshMachineAfterLogoff",
                           DELETE_POLICY_TRANSFORM);

   public static final AttrDefn<String> SVI_VM_REFRESH_POLICY =
         new AttrDefn<String>("$SVIVmRefreshPolicy",
               "pae-SVIVmRefreshPolicy",
               LDAPAttrTransform.STRING,
               null);

   /**
    * Value passed as the last argument of DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT.
    */
   private static final int DEFAULT_PRE_LAUNCH_SESSION_TIMEOUT_MINUTES = 10;

   public static final AttrDefn<Integer> DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT =
      new AttrDefn<Integer>("$preLaunchSessionTimeout",
                            "pae-OptPreLaunchLimitTimeout",
                            LDAPAttrTransform.INT,
                            DEFAULT_PRE_LAUNCH_SESSION_TIMEOUT_MINUTES);

   /**
    * pae-VirtualCenterGraphicsType as an int, given 0 as its last argument. It is listed in
    * poolAttrDefns and DESKTOP_ASSIGNMENT_ENTITY_DEF.
    */
   public static final AttrDefn<Integer> VCENTER_GRAPHICS_TYPE =
         new AttrDefn<Integer>("$virtualCenterGraphicsType",
               "pae-VirtualCenterGraphicsType",
               LDAPAttrTransform.INT,
               0);

   /**
    * pae-VirtualCenterExtraConfig read as a string map. ENABLE_3D_STORED, RENDERER_3D_STORED,
    * VGPU_PROFILE, VRAM_SIZE_STORED, MAX_MONITOR_STORED, MAX_WIDTH_STORED and MAX_HEIGHT_STORED
    * each pick one key out of it through MapEntryTransform.
    */
   public static final AttrDefn<Map<String, String>> VCENTER_EXTRA_CONFIG =
         new AttrDefn<Map<String, String>>("$vcExtraConfig",
               "pae-VirtualCenterExtraConfig",
               LDAPAttrTransform.MAP,
               null);

   public static final AttrDefn<Integer> SESSION_TIMEOUT =
         new AttrDefn<Integer>("$sessionTimeoutMinutes",
               "pae-UserIdleTimeout",
               LDAPAttrTransform.INT,
               -1);

   /*
    * VmGraphicsInfo.enable3d
    */
   public static final AttrDefn<String> ENABLE_3D_STORED =
         new AttrDefn<String>("$$enable3d",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "mks.enable3d"));

   /**
    * Converts the "mks.enable3d" map entry between String and Boolean, with false passed as the
    * second constructor argument.
    */
   public static final BooleanToStringTransform ENABLE_3D_TRANSFORM =
         new BooleanToStringTransform(ENABLE_3D_STORED, false);

   public static final AttrDefn<Boolean> ENABLE_3D =
         new AttrDefn<Boolean>("$enable3d",
               ENABLE_3D_TRANSFORM);

   /*
    * VmGraphicsInfo.renderer3d
    */
   public static final AttrDefn<String> RENDERER_3D_STORED =
         new AttrDefn<String>("$renderer3dStored",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "mks.use3dRenderer"));

   /**
    * The raw "vgpu.Profile" entry from the extra config map, exposed as a string without
    * conversion.
    */
   public static final AttrDefn<String> VGPU_PROFILE =
         new AttrDefn<String>("$vgpuProfile",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "vgpu.Profile"));

   /**
    * Exposes the "mks.use3dRenderer" entry by name; for example, stored "hardware" pairs with
    * HARDWARE. RENDERER_3D appears in poolAttrDefns, DESKTOP_DETAIL_ENTITY and
    * DESKTOP_ASSIGNMENT_ENTITY_DEF.
    */
   private static final MapTransform<String, String> RENDERER_3D_TRANSFORM =
         new MapTransform<String, String>(RENDERER_3D_STORED);

   static {
      RENDERER_3D_TRANSFORM.add("AUTOMATIC", "automatic");
      RENDERER_3D_TRANSFORM.add("HARDWARE", "hardware");
      RENDERER_3D_TRANSFORM.add("SOFTWARE", "software");
   }

   public static final AttrDefn<String> RENDERER_3D =
         new AttrDefn<String>("renderer3d",
               RENDERER_3D_TRANSFORM);

   /*
    * VmGraphicsInfo.vRamSizeMB
    */
   private static final AttrDefn<String> VRAM_SIZE_STORED =
         new AttrDefn<String>("$vRamSize",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.vramSize"));
   /**
    * Parses the "svga.vramSize" entry as a Long, with 96L passed as the second constructor
    * argument.
    */
   private static final LongToStringTransform VRAM_SIZE_TRANSFORM =
         new LongToStringTransform(VRAM_SIZE_STORED, 96L);
   public static final AttrDefn<Long> VRAM_SIZE =
         new AttrDefn<Long>("$$vRamSizeMB",
               VRAM_SIZE_TRANSFORM);

   /*
    * VmGraphicsInfo.maxNumberOfMonitors
    */
   private static final AttrDefn<String> MAX_MONITOR_STORED =
         new AttrDefn<String>("$maxNumberOfMonitors",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.numDisplays"));
   /**
    * Integer view of the "svga.numDisplays" entry with 2 as the second argument. MAX_WIDTH and
    * MAX_HEIGHT use the same transform class but pass null.
    */
   private static final IntegerToStringTransform MAX_MONITOR_TRANSFORM =
         new IntegerToStringTransform(MAX_MONITOR_STORED, 2);
   public static final AttrDefn<Integer> MAX_MONITOR =
         new AttrDefn<Integer>("maxNumberOfMonitors",
               MAX_MONITOR_TRANSFORM);

   /*
    * VmGraphicsInfo.maxWidth
    */
   private static final AttrDefn<String> MAX_WIDTH_STORED =
         new AttrDefn<String>("$$maxWidth",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.maxWidth"));
   private static final IntegerToStringTransform MAX_WIDTH_TRANSFORM =
         new IntegerToStringTransform(MAX_WIDTH_STORED, null);
   public static final AttrDefn<Integer> MAX_WIDTH =
         new AttrDefn<Integer>("$maxWidth",
               MAX_WIDTH_TRANSFORM);

   /*
    * VmGraphicsInfo.maxHeight
    */
   private static final AttrDefn<String> MAX_HEIGHT_STORED =
         new AttrDefn<String>("$$maxHeight",
               new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.maxHeight"));
   private static final IntegerToStringTransform MAX_HEIGHT_TRANSFORM =
         new IntegerToStringTransform(MAX_HEIGHT_STORED, null);
   public static final AttrDefn<Integer> MAX_HEIGHT =
         new AttrDefn<Integer>("$maxHeight",
               MAX_HEIGHT_TRANSFORM);

   private static final AttrDefn<String> SERVER_PROTOCOL_DEFAULT_STORED =
      new AttrDefn<String>("$desktopIdentification.displayProtocolSettings.defaultDisplayProtocol",
                           "pae-ServerProtocolDefault",
                           LDAPAttrTransform.STRING,
                           null);

   /**
    * Stored and exposed protocol names are spelled identically for RDP, PCOIP, BLAST and ULTRA, so
    * for these four values the transform leaves the text unchanged.
    */
   private static final MapTransform<String, String> SERVER_PROTOCOL_DEFAULT_TRANSFORM =
         new MapTransform<String, String>(SERVER_PROTOCOL_DEFAULT_STORED);

   static {
      SERVER_PROTOCOL_DEFAULT_TRANSFORM.add("RDP", "RDP");
      SERVER_PROTOCOL_DEFAULT_TRANSFORM.add("PCOIP", "PCOIP");
      SERVER_PROTOCOL_DEFAULT_TRANSFORM.add("BLAST", "BLAST");
      SERVER_PROTOCOL_DEFAULT_TRANSFORM.add("ULTRA", "ULTRA");
   }

   /**
    * These two definitions share one name and one transform. SERVER_PROTOCOL_DEFAULT is used in
    * entitlement-side sets; SERVER_PROTOCOL_DEFAULT_SG is used in poolAttrDefns.
    */
   public static final AttrDefn<String> SERVER_PROTOCOL_DEFAULT =
         new AttrDefn<String>("defaultDisplayProtocol",
                              SERVER_PROTOCOL_DEFAULT_TRANSFORM);

   public static final AttrDefn<String> SERVER_PROTOCOL_DEFAULT_SG =
      new AttrDefn<String>("defaultDisplayProtocol",
                           SERVER_PROTOCOL_DEFAULT_TRANSFORM);

   /**
    * pae-ServerProtocolAllowOverride, given true as its last argument. The _SG twin has the same
    * binding and sits in poolAttrDefns. This one is in entitlementAttrDefns,
    * LDAP_POOL_DN_ENTITLEMENT_ENTITY and DESKTOP_ASSIGNMENT_ENTITY_DEF.
    */
   public static final AttrDefn<Boolean> SERVER_PROTOCOL_ALLOW_OVERRIDE =
      new AttrDefn<Boolean>("allowUsersToChooseProtocol",
                            "pae-ServerProtocolAllowOverride",
                            LDAPAttrTransform.BOOLEAN,
                            true);
   public static final AttrDefn<Boolean> SERVER_PROTOCOL_ALLOW_OVERRIDE_SG =
      new AttrDefn<Boolean>("allowUsersToChooseProtocol",
                            "pae-ServerProtocolAllowOverride",
                            LDAPAttrTransform.BOOLEAN,
                            true);

   /**
    * The protocol level list from pae-ServerProtocolLevel follows the same split: this one for
    * entitlementAttrDefns, the _SG twin for poolAttrDefns.
    */
   public static final AttrDefn<List<String>> SERVER_PROTOCOL_LEVEL =
      new AttrDefn<List<String>>("$serverProtocolLevel",
                                 "pae-ServerProtocolLevel",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<List<String>> SERVER_PROTOCOL_LEVEL_SG =
      new AttrDefn<List<String>>("$serverProtocolLevel",
                                 "pae-ServerProtocolLevel",
                                 LDAPAttrTransform.LIST,
                                 null);

   /**
    * pae-SessionCollaborationEnabled, given false as its last argument. It is listed in
    * poolAttrDefns and DESKTOP_ASSIGNMENT_ENTITY_DEF.
    */
   public static final AttrDefn<Boolean> COLLABORATION_ENABLED =
      new AttrDefn<Boolean>("$enableCollaboration",
                            "pae-SessionCollaborationEnabled",
                            LDAPAttrTransform.BOOLEAN,
                            false);

   /**
    * The stored int from pae-HTMLAccessEnabled, given 1 as its last argument. HTML_ACCESS_ENABLED
    * wraps it under the same name "$enableHTMLAccess" through HTMLAccessEnabledTransform.
    */
   public static final AttrDefn<Integer> HTML_ACCESS_ENABLED_STORED =
         new AttrDefn<Integer>("$enableHTMLAccess",
                               "pae-HTMLAccessEnabled",
                               LDAPAttrTransform.INT,
                               1);

   public static final AttrDefn<Boolean> HTML_ACCESS_ENABLED =
         new AttrDefn<Boolean>("$enableHTMLAccess",
                               new HTMLAccessEnabledTransform(HTML_ACCESS_ENABLED_STORED));

   /**
    * Flash quality is stored as an int from 0 to 3 and exposed as NO_CONTROL, LOW, MEDIUM or HIGH;
    * for example, a stored 2 pairs with MEDIUM.
    */
   private static final AttrDefn<Integer> FLASH_QUALITY_STORED =
      new AttrDefn<Integer>("$desktopSettings.flashSettings.quality",
                            "pae-FlashQuality",
                            LDAPAttrTransform.INT,
                            0);
   private static final MapTransform<String, Integer> FLASH_QUALITY_TRANSFORM =
      new MapTransform<String, Integer>(FLASH_QUALITY_STORED);

   static {
      FLASH_QUALITY_TRANSFORM.add("NO_CONTROL", 0);
      FLASH_QUALITY_TRANSFORM.add("LOW", 1);
      FLASH_QUALITY_TRANSFORM.add("MEDIUM", 2);
      FLASH_QUALITY_TRANSFORM.add("HIGH", 3);
   }

   public static final AttrDefn<String> FLASH_QUALITY =
         new AttrDefn<String>("quality", FLASH_QUALITY_TRANSFORM);

   private static final AttrDefn<Integer> FLASH_THROTTLING_STORED =
      new AttrDefn<Integer>("$desktopSettings.flashSettings.throttling",
                            "pae-FlashThrottling",
                            LDAPAttrTransform.INT,
                            0);
   /**
    * Throttling follows the same pattern: stored 0 to 3 pairs with DISABLED, CONSERVATIVE,
    * MODERATE and AGGRESSIVE in that order, so a stored 3 is AGGRESSIVE.
    */
   private static final MapTransform<String, Integer> FLASH_THROTTLING_TRANSFORM =
      new MapTransform<String, Integer>(FLASH_THROTTLING_STORED);

   static {
      FLASH_THROTTLING_TRANSFORM.add("DISABLED", 0);
      FLASH_THROTTLING_TRANSFORM.add("CONSERVATIVE", 1);
      FLASH_THROTTLING_TRANSFORM.add("MODERATE", 2);
      FLASH_THROTTLING_TRANSFORM.add("AGGRESSIVE", 3);
   }
   public static final AttrDefn<String> FLASH_THROTTLING =
         new AttrDefn<String>("throttling", FLASH_THROTTLING_TRANSFORM);

   /**
    * Pool-side pae-Disabled, given false as its last argument. DISABLED_TRANSFORM_POOL is shared
    * with A_DETAIL_DISABLED_POOL, so the detail view's enabled flag is derived the same way.
    */
   private static final AttrDefn<Boolean> DISABLED_STORED_POOL =
      new AttrDefn<Boolean> ("$desktopSettings.enabledStored",
                             "pae-Disabled",
                             LDAPAttrTransform.BOOLEAN,
                             false);

   private static final NegateBooleanTransform DISABLED_TRANSFORM_POOL =
         new NegateBooleanTransform(DISABLED_STORED_POOL);

   public static final AttrDefn<Boolean> DISABLED_POOL =
         new AttrDefn<Boolean> ("$desktopSettings.enabled",
               DISABLED_TRANSFORM_POOL);

   /**
    * Entitlement-side twin with its own name and its own NegateBooleanTransform, exposed as
    * enabled in entitlementAttrDefns.
    */
   private static final AttrDefn<Boolean> DISABLED_STORED_ENTITLEMENT =
      new AttrDefn<Boolean>("$$desktopSettings.enabledStored",
                            "pae-Disabled",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   private static final NegateBooleanTransform DISABLED_TRANSFORM_ENTITLEMENT =
      new NegateBooleanTransform(DISABLED_STORED_ENTITLEMENT);

   public static final AttrDefn<Boolean> DISABLED_ENTITLEMENT =
      new AttrDefn<Boolean>("enabled",
                            DISABLED_TRANSFORM_ENTITLEMENT);
   public static final AttrDefn<List<String>> CS_RESTRICTION_TAGS =
      new AttrDefn<List<String>>("$connectionServerRestrictions",
                                 "pae-EntitlementsTagString",
                                 LDAPAttrTransform.LIST,
                                 null);

   public static final AttrDefn<Boolean> CLIENT_RESTRICTIONS =
         new AttrDefn<Boolean>("clientRestrictions",
                               "pae-ClientRestrictions",
                               LDAPAttrTransform.BOOLEAN,
                               false);
   public static final AttrDefn<List<String>> SHORTCUT_LOCATIONS =
         new AttrDefn<List<String>>("$shortcutLocations",
                                    "pae-ShortcutLocation",
                                    LDAPAttrTransform.LIST,
                                    null);

   public static final AttrDefn<Boolean> RDS_MULTI_SESSION_ALLOWED =
         new AttrDefn<Boolean>("allowMultipleSessionsPerUserRDS",
               "pae-MultiSessionAllowed",
               LDAPAttrTransform.BOOLEAN,
               false);
   public static final AttrDefn<Boolean> DISPLAY_ASSIGNED_MACHINE_NAME =
         new AttrDefn<Boolean>("$desktopSettings.displayAssignedMachineName",
               "pae-DisplayAssignedMachineName",
               LDAPAttrTransform.BOOLEAN,
               false);
   public static final AttrDefn<Boolean> DISPLAY_MACHINE_ALIAS =
         new AttrDefn<Boolean>("$desktopSettings.displayMachineAlias",
               "pae-DisplayMachineAlias",
               LDAPAttrTransform.BOOLEAN,
               false);
   public static final AttrDefn<Boolean> CLOUD_BROKERED =
         new AttrDefn<Boolean>("cloudBrokered",
               "pae-CloudBrokered",
               LDAPAttrTransform.BOOLEAN,
               false);

   public static final AttrDefn<String> NAME_PREFIX =
      new AttrDefn<String>("$VmNamePrefix",
                           "pae-VmNamePrefix",
                           LDAPAttrTransform.STRING,
                           null);
   /**
    * pae-VmMaximumCount, given 1 as its last argument. VM_HEADROOM_COUNT is also given 1, while
    * VM_MIN_COUNT is given 0.
    */
   public static final AttrDefn<Integer> VM_MAX_COUNT =
      new AttrDefn<Integer>("maxNumberOfMachines",
                            "pae-VmMaximumCount",
                            LDAPAttrTransform.INT,
                            1);
   public static final AttrDefn<Integer> VM_HEADROOM_COUNT =
         new AttrDefn<Integer>("$vmHeadRoomCount",
                               "pae-VmHeadroomCount",
                               LDAPAttrTransform.INT,
                               1);

   public static final AttrDefn<Boolean> CBRC_ENABLE =
      new AttrDefn<Boolean>("useViewStorageAccelerator",
                            "pae-CBRCEnable",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   public static final AttrDefn<List<String>> CBRC_CACHED_DISK_TYPES =
      new AttrDefn<List<String>>("$advancedStorageSettings.diskType",
                                 "pae-CBRCCachedDiskTypes",
                                 LDAPAttrTransform.LIST,
                                 null);
   /**
    * Stored refresh interval int, given 10080 as its last argument. DayMinuteTransform converts it
    * for the exposed regenerateViewStorageAccelerator value.
    */
   private static final AttrDefn<Integer> CBRC_CACHE_REFRESH_INTERVAL_STORED =
      new AttrDefn<Integer>("$advancedStorageSettings.regenerateViewStorageAcceleratorStored",
                            "pae-CBRCCacheRefreshInterval",
                            LDAPAttrTransform.INT,
                            10080);
   private static final DayMinuteTransform CBRC_CACHE_REFRESH_INTERVAL_TRANSFORM =
      new DayMinuteTransform(CBRC_CACHE_REFRESH_INTERVAL_STORED);
   public static final AttrDefn<Integer> CBRC_CACHE_REFRESH_INTERVAL =
      new AttrDefn<Integer>("regenerateViewStorageAccelerator",
                            CBRC_CACHE_REFRESH_INTERVAL_TRANSFORM);
   /**
    * Stored blackout entries as a list of strings. BlackoutToStringTransform turns them into
    * Desktop.BlackoutTime values for CBRC_CACHE_REFRESH_BLACKOUT.
    */
   private static final AttrDefn<List<String>> CBRC_CACHE_REFRESH_BLACKOUT_STORED =
      new AttrDefn<List<String>>("$$advancedStorageSettings.blackoutTimes",
                                 "pae-CBRCCacheRefreshBlackout",
                                 LDAPAttrTransform.LIST,
                                 null);
   private static final com.vmware.vdi.vlsi.server.util.transform.BlackoutToStringTransform CBRC_CACHE_REFRESH_BLACKOUT_TRANSFORM =
      new com.vmware.vdi.vlsi.server.util.transform.BlackoutToStringTransform(CBRC_CACHE_REFRESH_BLACKOUT_STORED);
   public static final AttrDefn<List<Desktop.BlackoutTime>> CBRC_CACHE_REFRESH_BLACKOUT =
      new AttrDefn<List<Desktop.BlackoutTime>>("$advancedStorageSettings.blackoutTimes",
                                               CBRC_CACHE_REFRESH_BLACKOUT_TRANSFORM);
   public static final AttrDefn<Boolean> USE_NATIVE_SNAPSHOT =
         new AttrDefn<Boolean>("useNativeSnapshot",
                               "pae-UseNativeSnapshot",
                               LDAPAttrTransform.BOOLEAN,
                               false);
   public static final AttrDefn<Boolean> USE_SESPARSE_FORMAT =
         new AttrDefn<Boolean>("reclaimVmDiskSpace",
               "pae-UseSeSparseFormat",
               LDAPAttrTransform.BOOLEAN,
               false);
   public static final AttrDefn<Long> SESPARSE_THRESHOLD =
         new AttrDefn<Long>("$reclamationThresholdInGB",
               "pae-SeSparseThreshold",
               LDAPAttrTransform.LONG,
               1073741824L);
   /**
    * Raw pae-VmProvError string. VM_PROV_ERROR exposes it through EscapeXml10Transform and is the
    * definition listed in poolAttrDefns and DESKTOP_DETAIL_ENTITY.
    */
   public static final AttrDefn<String> VM_PROV_ERROR_ADLDS =
      new AttrDefn<String>("$vmProvErroradlds",
                           "pae-VmProvError",
                           LDAPAttrTransform.STRING,
                           null);

   public static final AttrDefn<String> VM_PROV_ERROR =
      new AttrDefn<String>("$VmProvError",
                           new EscapeXml10Transform(VM_PROV_ERROR_ADLDS));

   /**
    * pae-VmProvErrorTime as a long, given null as its last argument, listed in poolAttrDefns.
    */
   public static final AttrDefn<Long> VM_PROV_ERROR_SECONDS_FROM_EPOCH =
      new AttrDefn<Long>("$vmProvErrorTime",
                         "pae-VmProvErrorTime",
                         LDAPAttrTransform.LONG,
                         null);

   /**
    * Same LDAP attribute as LDAPA_ENABLED, but given true as its last argument where that one is
    * given false.
    */
   public static final AttrDefn<Boolean> VM_PROV_ENABLED =
      new AttrDefn<Boolean>("enableProvisioning",
                            "pae-VmProvEnabled",
                            LDAPAttrTransform.BOOLEAN,
                            true);
   public static final AttrDefn<Boolean> VM_ADD_VIRTUAL_TPM =
         new AttrDefn<Boolean>("enableVirtualTPM",
               "pae-AddVirtualTPM",
               LDAPAttrTransform.BOOLEAN,
               false);
   public static final AttrDefn<String> VGPU_RAM_THRESHOLD =
         new AttrDefn<String>("hostRamThresholdForVgpuPool",
               "pae-HostRamThresholdForVgpuPool",
               LDAPAttrTransform.STRING,
               null);
   public static final AttrDefn<String> PRIMING_COMPUTER_ACCOUNT =
      new AttrDefn<String>("primingComputerAccount",
                           "pae-PrimingComputerAccount",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<Boolean> VM_PROV_SUSPEND_ON_ERROR =
      new AttrDefn<Boolean>("stopProvisioningOnError",
                            "pae-VmProvSuspendOnError",
                            LDAPAttrTransform.BOOLEAN,
                            true);

   // Instant Clone Engine from here to end of this section
   public static final AttrDefn<String> ICE_PENDING_PARENT_IMAGE_STATE =
      new AttrDefn<String>("$instantClonePendingImageState",
                           "pae-PendingParentImageState",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> ICE_CURRENT_PARENT_IMAGE_STATE =
         new AttrDefn<String>("$instantCloneCurrentImageState",
                              "pae-CurrentParentImageState",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<String> ICE_CURRENT_PARENT_VM_MOID =
         new AttrDefn<String>("$instantCloneCurrentParentVmMOID",
                              "pae-CurrentParentVmMOID",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<String> ICE_PENDING_PARENT_IMAGE_ERROR =
         new AttrDefn<String>("$instantClonePendingImageError",
                              "pae-PendingParentImageErrorMessage",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<String> ICE_CURRENT_PARENT_VM_INSTANCE_UUID =
      new AttrDefn<String>("$instantCloneCurrentParentVmInstanceUuid",
                           "pae-CurrentParentVmInstanceUuid",
                            LDAPAttrTransform.STRING,
                            null);
   public static final AttrDefn<Integer> ICE_CURRENT_PARENT_SNAPSHOT_ID =
      new AttrDefn<Integer>("$instantCloneCurrentParentSnapshotId",
                            "pae-CurrentParentSnapshotId",
                            LDAPAttrTransform.INT,
                            null);
   public static final AttrDefn<String> ICE_PENDING_PARENT_VM_MOID =
         new AttrDefn<String>("$instantClonePendingParentVmMOID",
                              "pae-PendingParentVmMOID",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<String> ICE_PENDING_PARENT_VM_INSTANCE_UUID =
      new AttrDefn<String>("$instantClonePendingParentVmInstanceUuid",
                           "pae-PendingParentVmInstanceUuid",
                            LDAPAttrTransform.STRING,
                            null);
   public static final AttrDefn<String> ICE_PENDING_PARENT_VM_PATH =
      new AttrDefn<String>("$instantClonePendingParentVmPath",
                           "pae-PendingParentVMPath",
                            LDAPAttrTransform.STRING,
                            null);
   /**
    * Provisioning-view copy of pae-PendingParentVMPath under a cname. ICE_PENDING_PARENT_VM_PATH
    * binds the same attribute for poolAttrDefns.
    */
   public static final AttrDefn<String> ICE_PV_PENDING_PARENT_VM_PATH =
      new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.pendingImageParentVmPath.cname(),
                           "pae-PendingParentVMPath",
                            LDAPAttrTransform.STRING,
                            null);
   public static final AttrDefn<String> ICE_PENDING_PARENT_VM_SNAPSHOT_MOID =
      new AttrDefn<String>("$instantClonePendingParentVmSnapshotMOID",
                           "pae-PendingParentVMSnapshotMOID",
                            LDAPAttrTransform.STRING,
                            null);
   public static final AttrDefn<Integer> ICE_PENDING_PARENT_VM_SNAPSHOT_ID =
      new AttrDefn<Integer>("$instantClonePendingParentVmSnapshotId",
                            "pae-PendingParentSnapshotId",
                            LDAPAttrTransform.INT,
                            null);
   public static final AttrDefn<String> ICE_PENDING_PARENT_VM_SNAPSHOT_PATH =
         new AttrDefn<String>("$instantClonePendingParentVmSnapshotPath",
                              "pae-PendingParentVMSnapshotPath",
                              LDAPAttrTransform.STRING,
                              null);
   /**
    * Provisioning-view copy of pae-PendingParentVMSnapshotPath, paired the same way with
    * ICE_PENDING_PARENT_VM_SNAPSHOT_PATH.
    */
   public static final AttrDefn<String> ICE_PV_PENDING_PARENT_VM_SNAPSHOT_PATH =
         new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.pendingImageSnapshotPath.cname(),
                              "pae-PendingParentVMSnapshotPath",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<Integer> ICE_PENDING_PARENT_IMAGE_PROGRESS =
      new AttrDefn<Integer>("$instantClonePendingImageProgress",
                            "pae-PendingImageProgress",
                            LDAPAttrTransform.INT,
                            null);

   public static final AttrDefn<List<String>> ICE_PENDING_COMPUTE_PROFILE =
      new AttrDefn<List<String>>("$pendingComputeProfile",
                                 "pae-PendingComputeProfile",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<String> ICE_AD_CONTAINER_RDN =
      new AttrDefn<String>("$instantCloneAdContainerRdn",
                           "pae-ContainterPath",
                           LDAPAttrTransform.STRING,
                           null);
   /**
    * The domain administrator chain is pae-NgvcAdDN DN → object id in the domain administrator
    * store → typed id. Only the final id is placed in poolAttrDefns.
    */
   private static final AttrDefn<String> ICE_DOMAIN_ADMIN_DN =
      new AttrDefn<String>("$instantCloneEngineDomainAdministratorDN",
                           "pae-NgvcAdDN",
                           LDAPAttrTransform.DN,
                           null);
   private static final AttrDefn<String> ICE_DOMAIN_ADMIN_CN =
      new AttrDefn<String>("$instantCloneEngineDomainAdministratorCN",
                           new ObjectIdTransform(ICE_DOMAIN_ADMIN_DN, LocalLDAPObjectStoreFactories.ICE_DOMAIN_ADMINISTRATOR));
   public static final AttrDefn<InstantCloneEngineDomainAdministratorId> ICE_DOMAIN_ADMIN_ID =
      new AttrDefn<InstantCloneEngineDomainAdministratorId>("$instantCloneEngineDomainAdministratorID",
                                                            new InstantCloneEngineDomainAdministratorIdX.InstantCloneEngineDomainAdministratorIdTransform(ICE_DOMAIN_ADMIN_CN));
   public static final AttrDefn<Boolean> ICE_ENABLE_SYSPREP_DOMAIN_JOIN =
      new AttrDefn<Boolean>("$icSysprepDomainJoinEnabled",
                            "pae-icSysprepDomainJoinEnabled",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   public static final AttrDefn<String> ICE_UNPRIMED_CLUSTER_PATH =
      new AttrDefn<String>("$instantCloneUnprimedClusterPath",
                           "pae-UnprimedCluster",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<List<String>> ICE_UNPRIMED_DATASTORE_SPECS =
      new AttrDefn<List<String>>("$instantCloneUnprimedDatastoreSpecs",
                                 "pae-UnprimedDatastores",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<String> ICE_CUST_POWEROFF_SCRIPT =
      new AttrDefn<String>("$powerOffScriptAndParams",
                           "pae-PowerOffScriptAndParams",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> ICE_CUST_POSTSYNC_SCRIPT =
      new AttrDefn<String>("$postSyncScriptAndParams",
                           "pae-PostSyncScriptAndParams",
                           LDAPAttrTransform.STRING,
                           null);
   /**
    * Pending operation string from pae-NgvcPoolPendingOperation, given null as its last argument.
    */
   private static final AttrDefn<String> ICE_OPERATION_TYPE_STORED =
      new AttrDefn<String>("$iceOperationStored",
                           "pae-NgvcPoolPendingOperation",
                           LDAPAttrTransform.STRING,
                           null);
   /**
    * The only MapTransform in this class given a second constructor argument, "NONE". That is also
    * the name paired with a null stored value on the next lines.
    */
   private static final MapTransform<String, String> ICE_OPERATION_TYPE_TRANSFORM =
      new MapTransform<String, String>(ICE_OPERATION_TYPE_STORED, "NONE");
   static {
   ICE_OPERATION_TYPE_TRANSFORM.add("NONE", null);
      // The remaining names pair with the toString of DesktopPool.NgvcOperationType constants, so
      // the stored strings follow those constants' toString output.
      ICE_OPERATION_TYPE_TRANSFORM.add("INITIAL_PUBLISH", DesktopPool.NgvcOperationType.InitialPublish.toString());
      ICE_OPERATION_TYPE_TRANSFORM.add("SCHEDULE_PUSH_IMAGE", DesktopPool.NgvcOperationType.SchedulePushImage.toString());
      ICE_OPERATION_TYPE_TRANSFORM.add("CANCEL_SCHEDULED_PUSH_IMAGE", DesktopPool.NgvcOperationType.CancelScheduledPushImage.toString());
      ICE_OPERATION_TYPE_TRANSFORM.add("INFRASTRUCTURE_CHANGE", DesktopPool.NgvcOperationType.InfrastructureChange.toString());
      ICE_OPERATION_TYPE_TRANSFORM.add("FINAL_UNPUBLISH", DesktopPool.NgvcOperationType.NgvcFinalUnpublish.toString());
   }
   public static final AttrDefn<String> ICE_OPERATION_TYPE =
      new AttrDefn<String>("$iceOperation",
                           ICE_OPERATION_TYPE_TRANSFORM);
   /**
    * The push operation settings reuse definitions from ViewComposerOperationEntityDefinition
    * instead of declaring new ones. Reading them here initializes that class first if it is not
    * already initialized. The first three are listed in poolAttrDefns.
    */
   public static final AttrDefn<String> ICE_PUSH_OPERATION_LOGOFF_POLICY =
      ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY;
   public static final AttrDefn<Date> ICE_OPERATION_START_TIME =
      ViewComposerOperationEntityDefinition.SCHEDULED_TIME;
   public static final AttrDefn<Boolean> ICE_PUSH_OPERATION_IS_STOP_ON_ERROR =
      ViewComposerOperationEntityDefinition.STOP_ON_ERROR;
   public static final AttrDefn<Boolean> ICE_PUSH_OPERATION_VIRTUALTPM =
         ViewComposerOperationEntityDefinition.ICE_PUSH_VIRTUALTPM;
   // Instant Clone Engine until here

   public static final AttrDefn<Integer> VM_MIN_COUNT =
      new AttrDefn<Integer>("minNumberOfMachines",
                            "pae-VmMinimumCount",
                            LDAPAttrTransform.INT,
                            0);
   /**
    * pae-SVIRollingRefitMinReadyVM as an int, given 0 as its last argument.
    */
   public static final AttrDefn<Integer> SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT =
         new AttrDefn<Integer>("minReadyVMsOnVComposerMaintenance",
               "pae-SVIRollingRefitMinReadyVM",
               LDAPAttrTransform.INT,
               0);
   public static final AttrDefn<List<String>> SVI_PERSISTENT_DISK_SPEC =
      new AttrDefn<List<String>>("$SVIVmPersistentDiskSpec",
                                 "pae-SVIVmPersistentDiskSpec",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<String> RESOURCEPOOL_PATH =
      new AttrDefn<String>("$VmResourcePool",
                           "pae-VmResourcePool",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<List<String>> DATASTORE_PATH =
      new AttrDefn<List<String>>("$datastores",
                                 "pae-VmDatastore",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<String> SDRS_CLUSTER_PATH =
      new AttrDefn<String>("$VmSdrsCluster",
                           "pae-VmSdrsCluster",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<List<String>> SVI_DATASTORE_SPEC =
      new AttrDefn<List<String>>("$SVIVmDatastore",
                                 "pae-SVIVmDatastore",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<Set<String>> NETWORK_LABELS =
      new AttrDefn<Set<String>>("$networkLabels",
                                "pae-VMNetworkLabel",
                                LDAPAttrTransform.SET,
                                null);
   public static final AttrDefn<List<String>> NETWORK_LABEL_SPECS =
      new AttrDefn<List<String>>("$networkLabelSpecs",
                                 "pae-VMNetworkLabelAttributes",
                                 LDAPAttrTransform.LIST,
                                 null);
   public static final AttrDefn<String> TEMPLATE_PATH =
      new AttrDefn<String>("$VmTemplateName",
                           "pae-VmTemplateName",
                           LDAPAttrTransform.STRING,
                           null);
   /**
    * PV_TEMPLATE_PATH, SVI_PV_PARENTVM_PATH and SVI_PV_SNAPSHOT_PATH bind the same LDAP attributes
    * as TEMPLATE_PATH, SVI_PARENTVM_PATH and SVI_SNAPSHOT_PATH, but under provisioning view cnames
    * for DESKTOP_PV_ENTITY_READ.
    */
   public static final AttrDefn<String> PV_TEMPLATE_PATH =
         new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.templatePath.cname(),
                              "pae-VmTemplateName",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<String> SVI_PARENTVM_PATH =
      new AttrDefn<String>("$SVIVmParentVM",
                           "pae-SVIVmParentVM",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> SVI_PV_PARENTVM_PATH =
      new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.parentVmPath.cname(),
                           "pae-SVIVmParentVM",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> SVI_SNAPSHOT_PATH =
      new AttrDefn<String>("$SVIVmSnapshot",
                           "pae-SVIVmSnapshot",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> SVI_PV_SNAPSHOT_PATH =
         new AttrDefn<String>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.snapshotPath.cname(),
                              "pae-SVIVmSnapshot",
                              LDAPAttrTransform.STRING,
                              null);
   public static final AttrDefn<String> SVI_SNAPSHOT_MOID =
      new AttrDefn<String>("$SVIVmSnapshotMOID",
                           "pae-SVIVmSnapshotMOID",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> VM_FOLDER_PATH =
      new AttrDefn<String>("$VmPath",
                           "pae-VmPath",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<List<String> > COMPUTE_PROFILE =
      new AttrDefn<List<String>>("$computeProfile",
                                 "pae-ComputeProfile",
                                 LDAPAttrTransform.LIST,
                                 null);
   /**
    * Current and pending image stream and tag DNs. Each feeds one of the four id chains below and
    * is also listed raw in poolAttrDefns.
    */
   public static final AttrDefn<String> CURRENT_IMAGE_STREAM_DN =
      new AttrDefn<String>("$currentImageStreamDn",
                           "pae-CurrentImageStreamDN",
                           LDAPAttrTransform.DN,
                           null);
   public static final AttrDefn<String> CURRENT_IMAGE_TAG_DN =
      new AttrDefn<String>("$currentImageTagDn",
                           "pae-CurrentImageTagDN",
                           LDAPAttrTransform.DN,
                           null);
   public static final AttrDefn<String> PENDING_IMAGE_STREAM_DN =
      new AttrDefn<String>("$pendingImageStreamDn",
                           "pae-PendingImageStreamDN",
                           LDAPAttrTransform.DN,
                           null);
   public static final AttrDefn<String> PENDING_IMAGE_TAG_DN =
      new AttrDefn<String>("$pendingImageTagDn",
                           "pae-PendingImageTagDN",
                           LDAPAttrTransform.DN,
                           null);

   /**
    * There are four parallel chains, each DN → object id in the image management stream or tag
    * store → typed id. Each id transform is shared by two definitions, for example
    * IM_CURRENT_STREAM_ID and PV_IMAGE_MANAGEMENT_STREAM_ID.
    */
   private static final ObjectIdTransform IM_CURRENT_STREAM_CN_TRANSFORM =
      new ObjectIdTransform(CURRENT_IMAGE_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);

   private static final AttrDefn<String> IM_CURRENT_STREAM_CN =
      new AttrDefn<String>("$currentIMStreamCn", IM_CURRENT_STREAM_CN_TRANSFORM);

   private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform IM_CURRENT_STREAM_ID_TRANSFORM =
      new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IM_CURRENT_STREAM_CN);

   /**
    * IM_CURRENT_STREAM_ID and IM_PENDING_STREAM_ID are listed in ldapAttrDefns.
    */
   public static final AttrDefn<ImageManagementStreamId> IM_CURRENT_STREAM_ID =
      new AttrDefn<ImageManagementStreamId>("$currentIMStreamId",
                                            IM_CURRENT_STREAM_ID_TRANSFORM);

   public static final AttrDefn<ImageManagementStreamId> PV_IMAGE_MANAGEMENT_STREAM_ID =
         new AttrDefn<ImageManagementStreamId>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.imageManagementStream.cname(),
                                               IM_CURRENT_STREAM_ID_TRANSFORM);

   private static final ObjectIdTransform IM_CURRENT_TAG_CN_TRANSFORM =
      new ObjectIdTransform(CURRENT_IMAGE_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG);

   private static final AttrDefn<String> IM_CURRENT_TAG_CN =
      new AttrDefn<String>("$currentIMTagCn", IM_CURRENT_TAG_CN_TRANSFORM);

   private static final ImageManagementTagIdX.ImageManagementTagIdTransform IM_CURRENT_TAG_ID_TRANSFORM =
      new ImageManagementTagIdX.ImageManagementTagIdTransform(IM_CURRENT_TAG_CN);

   public static final AttrDefn<ImageManagementTagId> IM_CURRENT_TAG_ID =
      new AttrDefn<ImageManagementTagId>("$currentIMTagId",
                                         IM_CURRENT_TAG_ID_TRANSFORM);

   public static final AttrDefn<ImageManagementTagId> PV_IMAGE_MANAGEMENT_TAG_ID =
         new AttrDefn<ImageManagementTagId>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.imageManagementTag.cname(),
                                            IM_CURRENT_TAG_ID_TRANSFORM);

   private static final ObjectIdTransform IM_PENDING_STREAM_CN_TRANSFORM =
      new ObjectIdTransform(PENDING_IMAGE_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);

   private static final AttrDefn<String> IM_PENDING_STREAM_CN =
      new AttrDefn<String>("$pendingIMStreamCn", IM_PENDING_STREAM_CN_TRANSFORM);

   private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform IM_PENDING_STREAM_ID_TRANSFORM =
      new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IM_PENDING_STREAM_CN);

   public static final AttrDefn<ImageManagementStreamId> IM_PENDING_STREAM_ID =
      new AttrDefn<ImageManagementStreamId>("$pendingIMStreamId",
                                            IM_PENDING_STREAM_ID_TRANSFORM);

   public static final AttrDefn<ImageManagementStreamId> PV_IMAGE_MANAGEMENT_PENDING_STREAM_ID =
         new AttrDefn<ImageManagementStreamId>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.pendingImageManagementStream.cname(),
                                               IM_PENDING_STREAM_ID_TRANSFORM);

   private static final ObjectIdTransform IM_PENDING_TAG_CN_TRANSFORM =
      new ObjectIdTransform(PENDING_IMAGE_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG);

   private static final AttrDefn<String> IM_PENDING_TAG_CN =
      new AttrDefn<String>("$pendingIMTagCn", IM_PENDING_TAG_CN_TRANSFORM);

   private static final ImageManagementTagIdX.ImageManagementTagIdTransform IM_PENDING_TAG_ID_TRANSFORM =
      new ImageManagementTagIdX.ImageManagementTagIdTransform(IM_PENDING_TAG_CN);

   public static final AttrDefn<ImageManagementTagId> IM_PENDING_TAG_ID =
      new AttrDefn<ImageManagementTagId>("$pendingIMTagId",
                                         IM_PENDING_TAG_ID_TRANSFORM);

   public static final AttrDefn<ImageManagementTagId> PV_IMAGE_MANAGEMENT_PENDING_TAG_ID =
         new AttrDefn<ImageManagementTagId>(DESKTOP_PROVISIONING_VIEW_CNAME.virtualCenterData.pendingImageManagementTag.cname(),
                                            IM_PENDING_TAG_ID_TRANSFORM);

   /**
    * The current and pending customization spec names come from separate LDAP attributes, and both
    * are listed in poolAttrDefns.
    */
   public static final AttrDefn<String> CUSTOM_SPEC_NAME =
      new AttrDefn<String>("$VmTemplateCustomizeSpec",
                           "pae-VmTemplateCustomizeSpec",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> ICE_CUSTOM_SPEC_NAME =
      new AttrDefn<String>("$PendingVmTemplateCustomizeSpec",
                           "pae-PendingVmTemplateCustomizeSpec",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> AD_DOMAIN_SITE =
      new AttrDefn<String>("$adDomainSite",
                           "pae-AdDomainSite",
                           LDAPAttrTransform.STRING,
                           null);

   /**
    * pae-ServerPoolAssignOnFirstLogon, given true as its last argument.
    */
   public static final AttrDefn<Boolean> ASSIGN_ON_FIRST_LOGON =
      new AttrDefn<Boolean>("$userAssignment.automaticAssignment",
                            "pae-ServerPoolAssignOnFirstLogon",
                            LDAPAttrTransform.BOOLEAN,
                            true);

   public static final AttrDefn<Boolean> ALLOW_MULTIPLE_ASSIGNMENTS =
         new AttrDefn<Boolean>("$userAssignment.allowMultipleAssignments",
                               "pae-AllowMultipleAssignments",
                               LDAPAttrTransform.BOOLEAN,
                               false);

   /**
    * Second copy of the pool type code table, over its own stored definition, which has the same
    * name and LDAP attribute as LDAP_POOL_TYPE. It feeds POOL_TYPE, which exposes the
    * DesktopPool.Type itself rather than a string.
    */
   private static final AttrDefn<String> POOL_TYPE_STORED =
      new AttrDefn<String>("$typeStored",
                           "pae-ServerPoolType",
                           LDAPAttrTransform.STRING,
                           null);
   private static final MapTransform<DesktopPool.Type, String> POOL_TYPE_TRANSFORM =
      new MapTransform<DesktopPool.Type, String>(POOL_TYPE_STORED);

   static {
      // Same 24 pairs as the LDAP_POOL_TYPE_TRANSFORM block, entry for entry.
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.Persistent, "1");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.NonPersistent, "2");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.SviPersistent, "3");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.SviNonPersistent, "4");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.Manual, "0");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.ManualVCPersistent, "5");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.ManualUnmanagedPersistent, "6");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.ManualUnmanagedNonPersistent, "7");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.TerminalService, "8");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.IndividualVC, "9");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.IndividualUnmanaged, "10");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.TransferServer, "11");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestVcPersistent, "12");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestVcNonPersistent, "13");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestSviPersistent, "14");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestSviNonPersistent, "15");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.TerminalServiceSviNonPersistent, "16");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.InstantPersistent, "17");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.InstantNonPersistent, "18");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.InstantTerminalServiceNonPersistent, "19");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestInstantPersistent, "20");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.OnRequestInstantNonPersistent, "21");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.AWSCoreNonPersistent, "22");
      POOL_TYPE_TRANSFORM.add(DesktopPool.Type.AWSCorePersistent, "23");
   }

   public static final AttrDefn<DesktopPool.Type> POOL_TYPE =
      new AttrDefn<DesktopPool.Type>("$type", POOL_TYPE_TRANSFORM);

   /**
    * Pool members from pae-MemberDN again, this time as a change-tracking DN set rather than the
    * plain set behind the counts. It is used by poolAttrDefns and POOL_INFO_MACHINE_DNS.
    */
   public static final AttrDefn<ChangeTrackingSet<String>> MACHINE_DNS =
      new AttrDefn<ChangeTrackingSet<String>>("$machineDns",
                                              "pae-MemberDN",
                                              LDAPAttrTransform.DN_CHANGE_TRACKING_SET,
                                              null);
   public static final AttrDefn<String> VC_DN =
      new AttrDefn<String>("$VCDn",
                           "pae-VCDN",
                           LDAPAttrTransform.DN,
                           null);
   public static final AttrDefn<String> CAPACITY_PROVIDER_DN =
      new AttrDefn<String>("$capProviderDn",
                           "pae-CapacityServerDN",
                           LDAPAttrTransform.DN,
                           null);

   /**
    * pae-VmStartClone, given true as its last argument. It is exposed through
    * NegateBooleanTransform as VM_START_CLONE.
    */
   private static final AttrDefn<Boolean> VM_START_CLONE_STORED =
      new AttrDefn<Boolean>("$vmStartClone",
                            "pae-VmStartClone",
                            LDAPAttrTransform.BOOLEAN,
                            true);
   private static final NegateBooleanTransform VM_START_CLONE_TRANSFORM =
      new NegateBooleanTransform(VM_START_CLONE_STORED);
   public static final AttrDefn<Boolean> VM_START_CLONE =
      new AttrDefn<Boolean>("$$vmStartClone",
                            VM_START_CLONE_TRANSFORM);
   public static final AttrDefn<Boolean> VM_CALCULATED_VALUES =
      new AttrDefn<Boolean>("$vmPoolCalculatedValues",
                            "pae-VmPoolCalculatedValues",
                            LDAPAttrTransform.BOOLEAN,
                            null);
   public static final AttrDefn<Boolean> USE_VSAN =
      new AttrDefn<Boolean>("$useVsan",
                            "pae-UseVSAN",
                            LDAPAttrTransform.BOOLEAN,
                            false);
   /**
    * Stored post-provisioning state string. It is paired with VM.VmState constants whose names
    * match the stored text, for example READY with "READY".
    */
   private static final AttrDefn<String> POST_PROVISION_STATE_STORED =
      new AttrDefn<String>("$serverPoolPostProvisioningState",
                           "pae-ServerPoolPostProvisioningState",
                           LDAPAttrTransform.STRING,
                           null);
   private static final MapTransform<VM.VmState, String> POST_PROVISION_STATE_TRANSFORM =
      new MapTransform<VM.VmState, String>(POST_PROVISION_STATE_STORED);
   static {
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.UNDEFINED, "UNDEFINED");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.PRE_PROVISIONED, "PRE_PROVISIONED");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.CLONING, "CLONING");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.CLONINGERROR, "CLONINGERROR");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.CUSTOMIZING, "CUSTOMIZING");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.READY, "READY");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.DELETING, "DELETING");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.MAINTENANCE, "MAINTENANCE");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.ERROR, "ERROR");
      POST_PROVISION_STATE_TRANSFORM.add(VM.VmState.LOGOUT, "LOGOUT");
   }
   public static final AttrDefn<VM.VmState> POST_PROVISION_STATE =
      new AttrDefn<VM.VmState>("$serverPoolPostProvisioningState",
                               POST_PROVISION_STATE_TRANSFORM);
   /**
    * Pool flags map from pae-ServerPoolFlags. POOL_FLAG_USE40API and REUSE_COMPUTER_ACCOUNT each
    * pick one key, "usesvi40api" and "ReuseComputerAccount", as raw strings.
    */
   public static final AttrDefn<Map<String, String>> POOL_FLAGS =
      new AttrDefn<Map<String, String>>("$ServerPoolFlags", "pae-ServerPoolFlags", LDAPAttrTransform.MAP, null);
   public static final AttrDefn<String> POOL_FLAG_USE40API =
      new AttrDefn<String>("$use40Api",
                           new MapEntryTransform(POOL_FLAGS, "usesvi40api"));
   public static final AttrDefn<String> REUSE_COMPUTER_ACCOUNT =
      new AttrDefn<String>("$reuseCompAccount",
                           new MapEntryTransform(POOL_FLAGS, "ReuseComputerAccount"));
   public static final AttrDefn<Boolean> REUSE_VMNAME_ALLOWED =
         new AttrDefn<Boolean>("$vmNameReuseAllowed",
                               "pae-VmNameReuseAllowed",
                               LDAPAttrTransform.BOOLEAN,
                               false);
   public static final AttrDefn<String> SVI_DEPLOYMENT_GROUP =
      new AttrDefn<String>("$SVIVmDeploymentGroup",
                           "pae-SVIVmDeploymentGroup",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<List<String>> SVI_DGS_IN_USE =
         new AttrDefn<List<String>>("$SVIVmDeploymentGroupsInUse",
                                    "pae-SVIVmDeploymentGroupsInUse",
                                    LDAPAttrTransform.LIST,
                                    null);
   /**
    * Same binding as FARM_DN_STORED_IN_ENTITLEMENT (pae-Servers as a DN, named "$serverPoolDn").
    * It is listed in entitlementAttrDefns and LDAP_POOL_DN_ENTITLEMENT_ENTITY.
    */
   public static final AttrDefn<String> POOL_DN =
      new AttrDefn<String>("$serverPoolDn",
                           "pae-Servers",
                           LDAPAttrTransform.DN,
                           null);

   /**
    * Exposed as deleting through a second MarkedForDeleteTransform over the same DELETING_TYPE
    * that A_IS_DELETING uses.
    */
   public static final AttrDefn<Boolean> IS_DELETING =
      new AttrDefn<Boolean>("deleting",
                            new MarkedForDeleteTransform(DELETING_TYPE));
   /**
    * pae-url string, given a last argument whose Java literal holds a single backslash character.
    */
   public static final AttrDefn<String> MACHINE_URL =
      new AttrDefn<String>("$url",
                           "pae-url",
                           LDAPAttrTransform.STRING,
                           "\\");
   public static final AttrDefn<String> MACHINE_ICON =
      new AttrDefn<String>("$icon",
                           "pae-icon",
                           LDAPAttrTransform.STRING, "/thinapp/icons/desktop.gif");
   public static final AttrDefn<Boolean> MIRAGE_SERVER_OVERRIDDEN =
         new AttrDefn<Boolean>("$mirageServerOverridden",
                               "pae-MirageOverrideURL",
                               LDAPAttrTransform.BOOLEAN,
                               false);
   public static final AttrDefn<String> MIRAGE_SERVER_URL =
         new AttrDefn<String>("$mirageServerURL",
                              "pae-MirageServerURL",
                              LDAPAttrTransform.STRING,
                              null);
   /**
    * Stored transparent page sharing scope, given null as its last argument.
    */
   private static final AttrDefn<String> TPS_SCOPE_STORED =
      new AttrDefn<String>("$tpsScopeStored",
                           "pae-TransparentPageSharingScope",
                           LDAPAttrTransform.STRING,
                           null);
   private static final MapTransform<String, String> TPS_SCOPE_TRANSFORM =
      new MapTransform<String, String>(TPS_SCOPE_STORED);
   static {
      TPS_SCOPE_TRANSFORM.add("VM", PoolInformation.TpsScope.VM.name());
      // Every exposed name matches its TpsScope constant's name except DESKTOP, which pairs with
      // the POOL constant.
      TPS_SCOPE_TRANSFORM.add("DESKTOP", PoolInformation.TpsScope.POOL.name());
      TPS_SCOPE_TRANSFORM.add("POD", PoolInformation.TpsScope.POD.name());
      TPS_SCOPE_TRANSFORM.add("GLOBAL", PoolInformation.TpsScope.GLOBAL.name());
   }
   public static final AttrDefn<String> TPS_SCOPE =
      new AttrDefn<String>("tpsScope", TPS_SCOPE_TRANSFORM);

   public static final AttrDefn<String> BUNDLE =
      new AttrDefn<String>("$bundle",
                           "pae-Bundle",
                           LDAPAttrTransform.STRING,
                           null);

   public static final AttrDefn<String> DIRECTORY =
      new AttrDefn<String>("$directory",
                           "pae-Directory",
                           LDAPAttrTransform.STRING,
                           null);

   public static final AttrDefn<String> WORKSPACE_RUNNING_MODE =
      new AttrDefn<String>("$runningMode",
                           "pae-RunningMode",
                           LDAPAttrTransform.STRING,
                           null);

   public static final AttrDefn<Map<String, String>> POWER_SCHDEULE =
      new AttrDefn<Map<String, String>>("$powerSchedule",
                                      "pae-PowerSchedule",
                                      LDAPAttrTransform.MAP,
                                      null);
   // Attributes stored on the pool object.
   public static final Collection<AttrDefn<?>> poolAttrDefns =
      AttrDefn.asList(VC_DN,
                      POOL_TYPE,
                      MACHINE_DNS,
                      DISPLAY_NAME_POOL,
                      VIEW_FOLDER_POOL,
                      DESCRIPTION_POOL,
                      DISABLED_POOL,
                      IS_DELETING,
                      POWER_POLICY,
                      AUTO_LOGOFF_TIME,
                      USER_RESET_ALLOWED,
                      MULTI_SESSION_ALLOWED,
                      DELETE_POLICY,
                      SVI_VM_REFRESH_POLICY,
                      VCENTER_GRAPHICS_TYPE,
                      VCENTER_EXTRA_CONFIG,
                      ENABLE_3D,
                      RENDERER_3D,
                      VRAM_SIZE,
                      MAX_MONITOR,
                      MAX_WIDTH,
                      MAX_HEIGHT,
                      CBRC_ENABLE,
                      CBRC_CACHE_REFRESH_INTERVAL,
                      CBRC_CACHED_DISK_TYPES,
                      CBRC_CACHE_REFRESH_BLACKOUT,
                      USE_NATIVE_SNAPSHOT,
                      USE_SESPARSE_FORMAT,
                      USE_SESPARSE_FORMAT,
                      SESPARSE_THRESHOLD,
                      ASSIGN_ON_FIRST_LOGON,
                      NAME_PREFIX,
                      VM_MAX_COUNT,
                      VM_MIN_COUNT,
                      SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT,
                      SVI_PERSISTENT_DISK_SPEC,
                      VM_HEADROOM_COUNT,
                      RESOURCEPOOL_PATH,
                      DATASTORE_PATH,
                      SVI_DATASTORE_SPEC,
                      NETWORK_LABELS,
                      NETWORK_LABEL_SPECS,
                      TEMPLATE_PATH,
                      SVI_PARENTVM_PATH,
                      SVI_SNAPSHOT_PATH,
                      SVI_SNAPSHOT_MOID,
                      VM_PROV_ERROR,
                      ICE_PENDING_PARENT_IMAGE_STATE,
                      ICE_CURRENT_PARENT_IMAGE_STATE,
                      ICE_CURRENT_PARENT_VM_MOID,
                      ICE_PENDING_PARENT_VM_MOID,
                      ICE_CURRENT_PARENT_VM_INSTANCE_UUID,
                      ICE_CURRENT_PARENT_SNAPSHOT_ID,
                      ICE_PENDING_PARENT_VM_INSTANCE_UUID,
                      ICE_PENDING_PARENT_VM_PATH,
                      ICE_PENDING_PARENT_VM_SNAPSHOT_MOID,
                      ICE_PENDING_PARENT_VM_SNAPSHOT_ID,
                      ICE_PENDING_PARENT_VM_SNAPSHOT_PATH,
                      ICE_AD_CONTAINER_RDN,
                      ICE_DOMAIN_ADMIN_ID,
                      ICE_UNPRIMED_CLUSTER_PATH,
                      ICE_UNPRIMED_DATASTORE_SPECS,
                      ICE_CUST_POWEROFF_SCRIPT,
                      ICE_CUST_POSTSYNC_SCRIPT,
                      ICE_OPERATION_TYPE,
                      ICE_PUSH_OPERATION_LOGOFF_POLICY,
                      ICE_OPERATION_START_TIME,
                      ICE_PUSH_OPERATION_IS_STOP_ON_ERROR,
                      VM_PROV_ERROR_SECONDS_FROM_EPOCH,
                      VM_PROV_ENABLED,
                      VM_PROV_SUSPEND_ON_ERROR,
                      VM_START_CLONE,
                      VM_CALCULATED_VALUES,
                      USE_VSAN,
                      POST_PROVISION_STATE,
                      VM_FOLDER_PATH,
                      CUSTOM_SPEC_NAME,
                      ICE_CUSTOM_SPEC_NAME,
                      COMPUTE_PROFILE,
                      ICE_PENDING_COMPUTE_PROFILE,
                      POOL_FLAGS,
                      POOL_FLAG_USE40API,
                      REUSE_COMPUTER_ACCOUNT,
                      REUSE_VMNAME_ALLOWED,
                      SVI_DEPLOYMENT_GROUP,
                      SVI_DGS_IN_USE,
                      A_LDAP_ONLY_POOL_TYPE,
                      A_LDAP_ONLY_POOL_SOURCE,
                      A_LDAP_ONLY_POOL_ASSIGNMENT,
                      MIRAGE_SERVER_OVERRIDDEN,
                      MIRAGE_SERVER_URL,
                      SERVER_PROTOCOL_DEFAULT_SG,
                      SERVER_PROTOCOL_ALLOW_OVERRIDE_SG,
                      SERVER_PROTOCOL_LEVEL_SG,
                      TPS_SCOPE,
                      HTML_ACCESS_ENABLED,
                      SDRS_CLUSTER_PATH,
                      COLLABORATION_ENABLED,
                      VM_ADD_VIRTUAL_TPM,
                      ICE_PENDING_PARENT_IMAGE_ERROR,
                      PRIMING_COMPUTER_ACCOUNT,
                      ENABLE_APP_REMOTING,
                      EMPTY_SESSION_TIMEOUT,
                      LOGOFF_AFTER_TIMEOUT,
                      SUPPORTED_SESSION_TYPE,
                      CURRENT_IMAGE_STREAM_DN,
                      CURRENT_IMAGE_TAG_DN,
                      PENDING_IMAGE_STREAM_DN,
                      PENDING_IMAGE_TAG_DN,
                      CLOUD_ASSIGNED,
                      CLOUD_MANAGED,
                      ICE_PENDING_PARENT_IMAGE_PROGRESS,
                      DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT,
                      ALLOW_MULTIPLE_ASSIGNMENTS,
                      SESSION_TIMEOUT,
                      AD_DOMAIN_SITE,
                      VGPU_RAM_THRESHOLD,
                      ICE_ENABLE_SYSPREP_DOMAIN_JOIN,
                      USED_VM_POLICY,
                      BUNDLE,
                      DIRECTORY,
                      WORKSPACE_RUNNING_MODE,
                      POWER_SCHDEULE,
                      CAPACITY_PROVIDER_DN);

   // Attributes stored on the desktop entitlement object.
   public static final Collection<AttrDefn<?>> entitlementAttrDefns =
      AttrDefn.asList(DISPLAY_NAME_ENTITLEMENT,
                        VIEW_FOLDER_ENTITLEMENT,
                        DESCRIPTION_ENTITLEMENT,
                        DISABLED_ENTITLEMENT,
                        CS_RESTRICTION_TAGS,
                        SERVER_PROTOCOL_DEFAULT,
                        SERVER_PROTOCOL_ALLOW_OVERRIDE,
                        FLASH_QUALITY,
                        FLASH_THROTTLING,
                        SERVER_PROTOCOL_LEVEL,

                        POOL_DN,
                        DELETING_TYPE,
                        IS_DELETING,
                        MACHINE_URL,
                        MACHINE_ICON,
                        FARM_CN_FROM_ENTITLEMENT,
                        ITEM_CN_ENTITLEMENT,
                        CATEGORY_FOLDER,
                        CLIENT_RESTRICTIONS,
                        SHORTCUT_LOCATIONS,
                        RDS_MULTI_SESSION_ALLOWED,
                        DISPLAY_ASSIGNED_MACHINE_NAME,
                        DISPLAY_MACHINE_ALIAS,
                        CLOUD_BROKERED,
                        MACHINE_SELECTION_ALLOWED,
                        MEMBER_SIDS
        );

   /**
    * Detail view attributes all read the pool object from LDAP. The enabled flag, type and machine
    * count reuse the pool transforms declared above.
    */
   public static final AttrDefn<String> A_DETAIL_NAME =
           new AttrDefn<String>(DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.name.cname(),
                                LDAPAttrDefn.CN_ATTR_DEFN);
   public static final AttrDefn<String> A_DETAIL_DISPLAY_NAME =
           new AttrDefn<String>(DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.displayName.cname(),
                                "pae-DisplayName",
                                LDAPAttrTransform.STRING,
                                null);
   public static final AttrDefn<Boolean> A_DETAIL_DISABLED_POOL =
           new AttrDefn<Boolean> (DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.enabled.cname(),
                                  DISABLED_TRANSFORM_POOL);

   /**
    * The detail type comes from the same DesktopTypeTransform instance as A_LDAP_ONLY_POOL_TYPE.
    */
   public static final AttrDefn<String> A_DETAIL_POOL_TYPE =
           new AttrDefn<String>(DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.type.cname(),
                                LDAP_POOL_TYPE_CONSTANT_TRANSFORM);
   public static final AttrDefn<Calendar> A_DETAIL_CREATE =
           new AttrDefn<Calendar>(DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.creationTime.cname(),
                                 "whenCreated",
                                 LDAPAttrTransform.DATE_TIME,
                                 null);
   public static final AttrDefn<Calendar> A_DETAIL_MODIFY =
           new AttrDefn<Calendar>(DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.lastModifiedTime.cname(),
                                 "whenChanged",
                                 LDAPAttrTransform.DATE_TIME,
                                 null);
   /**
    * Counts member DNs with the same size transform as A_LDAP_ONLY_MACHINES; for example, five
    * distinct member DNs give 5.
    */
   public static final AttrDefn<Integer> A_DETAIL_MACHINES =
           new AttrDefn<Integer>(DESKTOP_DETAIL_VIEW_CNAME.desktopDetailData.numMachines.cname(),
                                 LDAPA_MACHINES_SIZE_TRANSFORM);

   // This entity definition can query all of the data required for a detail view
   public static final DALEntityDefinition DESKTOP_DETAIL_ENTITY = new DALEntityDefinition(
           LocalLDAPObjectStoreFactories.POOL,
           AttrDefn.asList(A_DETAIL_NAME,
                           A_DETAIL_DISPLAY_NAME,
                           A_DETAIL_DISABLED_POOL,
                           A_DETAIL_POOL_TYPE,
                           RENDERER_3D,
                           VC_DN,
                           A_DETAIL_CREATE,
                           A_DETAIL_MODIFY,
                           A_DETAIL_MACHINES, // really a count
                           VM_PROV_ERROR,
                           VCENTER_EXTRA_CONFIG,
                           ALLOW_MULTIPLE_ASSIGNMENTS
                           ) );


   /**
    * Copy of entitlementAttrDefns plus OBJECT_GUID. Copying into a new ArrayList leaves
    * entitlementAttrDefns itself without the guid.
    */
   private static final Collection<AttrDefn<?>> entitlementAttrDefnsReadOnly =
      new ArrayList<AttrDefn<?>>(entitlementAttrDefns);

   static {
      entitlementAttrDefnsReadOnly.add(AbstractEntityDefinition.OBJECT_GUID);
   }

   /**
    * The two entitlement definitions both read DESKTOP_ENTITLEMENT and differ only in the guid
    * attribute. Each gets its own pool join in the static block below.
    */
   public static final DALEntityDefinition POOL_INFO_ED_READ_ONLY =
      new DALEntityDefinition(
                      LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
                      entitlementAttrDefnsReadOnly);
   public static final DALEntityDefinition POOL_INFO_ED =
      new DALEntityDefinition(
                      LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
                      entitlementAttrDefns);

   static {
      // Joins each entitlement to its pool through the object id that FARM_CN_FROM_ENTITLEMENT
      // derives from pae-Servers, reading poolAttrDefns from the POOL store. Each call builds its
      // own pool definition instead of sharing one.
      POOL_INFO_ED.addEntityDefinition(FARM_CN_FROM_ENTITLEMENT,
                                       DALEntityDefinition.ForeignKeyType.REQUIRED,
                                       new DALEntityDefinition(LocalLDAPObjectStoreFactories.POOL, poolAttrDefns));
      POOL_INFO_ED_READ_ONLY.addEntityDefinition(FARM_CN_FROM_ENTITLEMENT,
                                                 DALEntityDefinition.ForeignKeyType.REQUIRED,
                                                 new DALEntityDefinition(LocalLDAPObjectStoreFactories.POOL, poolAttrDefns));
   }

   // Poolmember attributes
   public static final AttrDefn<String> MACHINE_FOLDER_DN =
      new AttrDefn<String>("$dn",
                           "pae-AdminFolderDN",
                           LDAPAttrTransform.DN,
                           null);
   /**
    * The machine SID is available as a single string and as a change-tracking set, both read from
    * pae-SIDString; only the set is in pmAttrDefns.
    */
   public static final AttrDefn<String> MACHINE_SID_STRING =
      new AttrDefn<String>("$machineSID",
                           "pae-SIDString",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<ChangeTrackingSet<String>> MACHINE_SID_STRINGS =
         new AttrDefn<ChangeTrackingSet<String>>("$SIDStrings",
               new LDAPAttrDefn<ChangeTrackingSet<String>>(
                        "pae-SIDString",
                        LDAPAttrTransform.CHANGE_TRACKING_SET,
                        null));

   public static final AttrDefn<String> MACHINE_ALIAS_STRING =
      new AttrDefn<String>("$machineAliases",
                           "pae-MachineAlias",
                           LDAPAttrTransform.STRING,
                           null);
   public static final AttrDefn<String> DISPLAY_NAME =
      new AttrDefn<String>("$machineDisplayName",
                           "pae-DisplayName",
                           LDAPAttrTransform.STRING,
                           null);
   /**
    * Attribute set for pool member machine objects. Its folder DN reads the same pae-AdminFolderDN
    * that the pool's folder definitions read.
    */
   public static final Collection<AttrDefn<?>> pmAttrDefns =
      AttrDefn.asList(MACHINE_FOLDER_DN,
                      MACHINE_SID_STRINGS,
                      MACHINE_ALIAS_STRING,
                      DISPLAY_NAME);


   /**
    * Minimal entitlement projection: the pool DN, summary display name and protocol settings.
    */
   public static final DALEntityDefinition LDAP_POOL_DN_ENTITLEMENT_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
                              new AttrDefn<?>[] {
                                 POOL_DN,
                                 A_DISPLAY_NAME,
                                 SERVER_PROTOCOL_DEFAULT,
                                 SERVER_PROTOCOL_ALLOW_OVERRIDE
                              });
   /**
    * Entitlement projection holding only the category folder.
    */
   public static final DALEntityDefinition DESKTOP_CATEGORY_FOLDER_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
                              new AttrDefn<?>[] {
                                 CATEGORY_FOLDER,
                              });
   /**
    * Pool store projection of the name prefix and object id. A_ITEM_CN's LDAP side supplies the cn
    * here.
    */
   public static final DALEntityDefinition DESKTOP_NAME_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.POOL,
                              new AttrDefn<?>[] {
                                 NAME_PREFIX,
                                 A_ITEM_CN
                              });


   /**
    * Entitlement side of the assignment view query: guid, enabled flag, cn, display name, default
    * protocol, and the filter-only global entitlement placeholder.
    */
   private static final DALEntityDefinition DESKTOP_ASSIGNEMNT_ENTITLEMENT_ENTITY_DEF =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
               AttrDefn.asList(AbstractEntityDefinition.OBJECT_GUID,

                               DESKTOP_ASSIGNMENT_ENABLED,
                               ITEM_CN_DESKTOP_ASSIGNMENT_ENTITLEMENT,
                               A_DESKTOP_ASSIGNMENT_DISPLAY_NAME, SERVER_PROTOCOL_DEFAULT,
                               ASSIGNMENT_VIEW_DUMMY_GLOBAL_ENTITLEMENT_ID
                  ));
   /**
    * Pool-side LDAP attributes for the assignment view. They include the graphics settings derived
    * from VCENTER_EXTRA_CONFIG, and the map itself is listed as well.
    */
   private static final DALEntityDefinition DESKTOP_ASSIGNMENT_ENTITY_DEF =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.POOL,
               AttrDefn.asList(COLLABORATION_ENABLED, USER_RESET_ALLOWED,
                     MULTI_SESSION_ALLOWED, SERVER_PROTOCOL_ALLOW_OVERRIDE,
                     VC_DN, POOL_TYPE, VCENTER_EXTRA_CONFIG,
                     VCENTER_GRAPHICS_TYPE, ENABLE_3D, RENDERER_3D,
                     DESKTOP_ASSIGNMENT_VIEW_CLOUD_MANAGED,
                     DESKTOP_ASSIGNMENT_VIEW_CLOUD_ASSIGNED
                                   ));

   /**
    * Starts from the assignment entitlement definition, then adds the tracker-backed pool entity
    * and the LDAP pool definition.
    */
   public static final DALEntityDefinition DESKTOP_ASSIGNMENT_VIEW_QUERY_ENTITY =
         new DALEntityDefinition(DESKTOP_ASSIGNEMNT_ENTITLEMENT_ENTITY_DEF);
   static {
      // Unlike the other joins in this class, these two calls pass no key attribute and no foreign
      // key type.
      DESKTOP_ASSIGNMENT_VIEW_QUERY_ENTITY.addEntityDefinition(POOL_DESKTOP_ASSIGNMENT_ENTITY);
      DESKTOP_ASSIGNMENT_VIEW_QUERY_ENTITY.addEntityDefinition(DESKTOP_ASSIGNMENT_ENTITY_DEF);
   }

   /**
    * Read-only provisioning view over the pool store. Each attribute comes from an LDAP attribute
    * or from one of the DN → id chains declared above.
    */
   public static final DALEntityDefinition DESKTOP_PV_ENTITY_READ =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.POOL,
               AttrDefn.asList(DESKTOP_PV_NAME, DESKTOP_PV_DISPLAY_NAME, DESKTOP_PV_PROVISIONING_TYPE,
                     DESKTOP_PV_VIRTUAL_CENTER_ID,
                     PV_TEMPLATE_PATH, SVI_PV_PARENTVM_PATH, SVI_PV_SNAPSHOT_PATH,
                     ICE_PV_PENDING_PARENT_VM_PATH, ICE_PV_PENDING_PARENT_VM_SNAPSHOT_PATH,
                     A_FOLDER_DN,
                     A_LDAP_ONLY_POOL_TYPE, VC_DN,
                     PV_IMAGE_MANAGEMENT_PENDING_STREAM_ID,
                     PV_IMAGE_MANAGEMENT_PENDING_TAG_ID, PV_IMAGE_MANAGEMENT_STREAM_ID,
                     PV_IMAGE_MANAGEMENT_TAG_ID));


   /**
    * Pool projection holding only the change-tracking member DN set.
    */
   public static final DALEntityDefinition POOL_INFO_MACHINE_DNS =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.POOL,
                              new AttrDefn<?>[] {
                                 MACHINE_DNS
                              });

   /**
    * LDAP-only attribute set for the summary view. It carries LDAP-backed definitions under the
    * tracker set's cnames for cn, type, source, assignment, provisioning flag and machine count,
    * plus further pool settings. It is filled before LDAP_POOL_ENTITY is built.
    */
   private static final Collection<AttrDefn<?>> ldapAttrDefns = new HashSet<AttrDefn<?>>();
   static {
      ldapAttrDefns.add(A_ITEM_CN);
      ldapAttrDefns.add(A_LDAP_ONLY_POOL_TYPE);
      ldapAttrDefns.add(A_LDAP_ONLY_POOL_SOURCE);
      ldapAttrDefns.add(A_LDAP_ONLY_POOL_ASSIGNMENT);
      ldapAttrDefns.add(A_VIRTUAL_CENTER_ID);
      ldapAttrDefns.add(A_PROVISIONING_ENABLED);
      ldapAttrDefns.add(A_LDAP_ONLY_MACHINES);
      ldapAttrDefns.add(A_FOLDER_DN);
      ldapAttrDefns.add(A_IS_DELETING);
      ldapAttrDefns.add(ENABLE_APP_REMOTING);
      ldapAttrDefns.add(SUPPORTED_SESSION_TYPE);
      ldapAttrDefns.add(IM_CURRENT_STREAM_ID);
      ldapAttrDefns.add(IM_PENDING_STREAM_ID);
      ldapAttrDefns.add(CLOUD_MANAGED);
      ldapAttrDefns.add(CLOUD_ASSIGNED);
      ldapAttrDefns.add(ICE_CURRENT_PARENT_VM_MOID);
      ldapAttrDefns.add(USED_VM_POLICY);
   }

   public static final DALEntityDefinition LDAP_POOL_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.POOL,
                              ldapAttrDefns);

   /**
    * The summary query: the entitlement definition joined twice on the same foreign key, once to
    * the LDAP pool entity and once to the tracker entity.
    */
   public static final DALEntityDefinition DESKTOP_QUERY_ENTITY =
      new DALEntityDefinition(LDAP_DESKTOP_SV_ENTITLEMENT_ENTITY_DEF);
   static {
      DESKTOP_QUERY_ENTITY.addEntityDefinition(FARM_CN_FROM_ENTITLEMENT,
                                       DALEntityDefinition.ForeignKeyType.REQUIRED,
                                       LDAP_POOL_ENTITY);
      // Both joined sides define type, source, user assignment and machine count under the same
      // summary cnames.
      DESKTOP_QUERY_ENTITY.addEntityDefinition(FARM_CN_FROM_ENTITLEMENT,
            DALEntityDefinition.ForeignKeyType.REQUIRED,
            DT_LIVE_POOL_ENTITY);
   }
   /**
    * The entitlement cn exposed under the name "$rdsPoolName"; it is the only attribute of
    * RDS_NAME_ENTITY.
    */
   public static final AttrDefn<String> POOL_NAME =
           new AttrDefn<String>("$rdsPoolName",
                                LDAPAttrDefn.CN_ATTR_DEFN);

   public static final DALEntityDefinition RDS_NAME_ENTITY =
           new DALEntityDefinition(LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT,
                                                 new AttrDefn<?>[] {
                                                    POOL_NAME
                                                 });

   /**
    * Read-only. It returns true for any non-zero stored session type and false for both 0 and
    * null, so a missing value reads as not enabled.
    */
   private static class EnableApplicationRemotingTransform
   extends AbstractReadOnlySingleAttrTransform<Boolean, Integer> {
      public EnableApplicationRemotingTransform(final AttrDefn<Integer> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected Boolean get(final Integer storedValue) {
         return storedValue != null && storedValue.intValue() != 0;
      }
   }

   /**
    * Read-only. Unlike EnableApplicationRemotingTransform, a null stored value stays null. Any
    * non-zero value, for example 3, reads true, and 0 reads false.
    */
   private static class MarkedForDeleteTransform
   extends AbstractReadOnlySingleAttrTransform<Boolean, Integer> {
      public MarkedForDeleteTransform(final AttrDefn<Integer> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected Boolean get(final Integer storedValue) {
         if (storedValue == null) {
            return null;
         }
         return storedValue.intValue() != 0;
      }
   }

   // HTML access is always reported as enabled and always stored as enabled.
   private static class HTMLAccessEnabledTransform
   extends AbstractSingleAttrTransform<Boolean, Integer> {
      public HTMLAccessEnabledTransform(final AttrDefn<Integer> storedAttr) {
         super(storedAttr);
      }

      @Override
      protected Boolean get(final Integer storedValue) {
         // The stored value is not consulted at all, even when it is null or 0.
         return true;
      }

      @Override
      protected Integer update(final Boolean newValue, final Integer storedValue) {
         // newValue is ignored, so a write of false still stores 1.
         return Integer.valueOf(1);
      }
   }
}

/*
 * Maps an application record between its directory (LDAP) attributes and the API fields of the
 * application info and application summary view. Each static AttrDefn pairs an API field name, or
 * an internal name starting with "$", with a stored attribute and a transform. Several are
 * chained, so a stored DN is resolved to an object id and then to a typed id. The definitions are
 * grouped into DALEntityDefinition sets for writing, full reads, the summary view and
 * single-attribute lookups. Two nested transforms convert file-type records to and from the
 * delimited strings kept in multi-valued attributes. All members are static and are built once, in
 * textual order, when the class initializes, so each definition must appear after the definitions
 * it wraps.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.transform.CollectionIsNotEmptyTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectIdSetTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationIconId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.cname.vdi.resources.ApplicationCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIconIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Schema of application object.
 */
public class ApplicationEntityDefinition {
   /**
    * Holds only static definitions; the private constructor keeps the class from being
    * instantiated.
    */
   private ApplicationEntityDefinition() {
   }

   /**
    * Field-name helpers for the info and summary-view shapes; their cname() results are the keys
    * that the attribute definitions below are registered under.
    */
   private static final ApplicationCName.ApplicationInfoCName INFO = new ApplicationCName.ApplicationInfoCName();
   private static final ApplicationCName.ApplicationSummaryViewCName SUMMARY_VIEW = new ApplicationCName.ApplicationSummaryViewCName();

   private static final String delimiter = "?";

   /**
    * Used only by OtherFileTypeDataSetTransform, to record malformed entries at debug level.
    */
   private static final Logger log = Logger.getLogger(ApplicationEntityDefinition.class);

   /**
    * The name comes from the shared CN attribute definition rather than a named attribute of its
    * own; BASE_SV_NAME and CN_NAME reuse the same definition.
    */
   public final static AttrDefn<String> BASE_NAME = new AttrDefn<>(INFO.data.name.cname(), LDAPAttrDefn.CN_ATTR_DEFN);
   public final static AttrDefn<String> BASE_DISPLAY_NAME = new AttrDefn<>(INFO.data.displayName.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null);

   /**
    * Built as a DALAttrFilterWalker.FakeAttribute from the info field itself, with no stored
    * attribute given here, so the global entitlement field still has an entry in
    * APPLICATION_ENTITY.
    */
   public final static AttrDefn<GlobalApplicationEntitlementId> DUMMY_GLOBAL_ENTITLEMENT_ID =
           new DALAttrFilterWalker.FakeAttribute<GlobalApplicationEntitlementId>(
                 INFO.data.globalApplicationEntitlement);

   /**
    * The internal "$" name holds the raw folder DN. BASE_FOLDER_ID derives the AccessGroupId from
    * it, and APPLICATION_FOLDER_ENTITY reads it on its own.
    */
   public final static AttrDefn<String> BASE_FOLDER_DN = new AttrDefn<>("$folderDN", new LDAPAttrDefn("pae-adminFolderDN", LDAPAttrTransform.DN, null));
   public final static AttrDefn<AccessGroupId> BASE_FOLDER_ID = new AttrDefn<>(INFO.accessGroup.cname(), new AccessGroupIdX.AccessGroupIdTransform(BASE_FOLDER_DN));

   public final static AttrDefn<String> BASE_DESCRIPTION = new AttrDefn<>(INFO.data.description.cname(), "description", LDAPAttrTransform.STRING, null);

   public final static AttrDefn<Set<String>> BASE_ANTIAFFINITY_PATTERNS = new AttrDefn<>(INFO.data.antiAffinityPatterns.cname(), "pae-AppAffinityPattern", LDAPAttrTransform.SET, null);
   public final static AttrDefn<Integer> BASE_ANTIAFFINITY_COUNT = new AttrDefn<>(INFO.data.antiAffinityCount.cname(), "pae-AppAffinityCount", LDAPAttrTransform.INT, null);
   /**
    * Has no attribute of its own: it reads true when the stored anti-affinity pattern set has at
    * least one entry, and an empty set gives false.
    */
   public final static AttrDefn<Boolean> BASE_ENABLE_ANTIAFFINITY_RULES =
         new AttrDefn<>(INFO.data.enableAntiAffinityRules.cname(), new CollectionIsNotEmptyTransform(BASE_ANTIAFFINITY_PATTERNS));

   public final static AttrDefn<String> BASE_VERSION = new AttrDefn<>(INFO.executionData.version.cname(), "pae-Version", LDAPAttrTransform.STRING, null);
   public final static AttrDefn<String> BASE_PUBLISHER = new AttrDefn<>(INFO.executionData.publisher.cname(), "pae-Publisher", LDAPAttrTransform.STRING, null);
   public final static AttrDefn<String> BASE_EXECUTABLE_PATH = new AttrDefn<>(INFO.executionData.executablePath.cname(), "pae-ApplicationExecutablePath", LDAPAttrTransform.STRING, null);
   public final static AttrDefn<String> BASE_START_FOLDER = new AttrDefn<>(INFO.executionData.startFolder.cname(), "pae-ApplicationLaunchFolder", LDAPAttrTransform.STRING, null);
   public final static AttrDefn<String> BASE_ARGS = new AttrDefn<>(INFO.executionData.args.cname(), "pae-Params", LDAPAttrTransform.STRING, null);

   /**
    * Stored disabled flag, default false. It appears in no entity set directly and is exposed only
    * through the negation below.
    */
   public final static AttrDefn<Boolean> APPLICATIONINFO_STORED_DISABLED = new AttrDefn<>("$disabled", "pae-Disabled", LDAPAttrTransform.BOOLEAN, false);

   /**
    * One negation is shared by BASE_ENABLED and BASE_SV_ENABLED, so both views report enabled as
    * the inverse of the stored flag: a stored false reads as enabled true.
    */
   private final static NegateBooleanTransform APPLICATION_NEGATE_DISABLED = new NegateBooleanTransform(APPLICATIONINFO_STORED_DISABLED);
   public final static AttrDefn<Boolean> BASE_ENABLED = new AttrDefn<>(INFO.data.enabled.cname(), APPLICATION_NEGATE_DISABLED);

   /**
    * The farm DN and BASE_DESKTOP_DN both read the same pae-Servers attribute. They are told apart
    * only by the object store each DN is resolved against: FARM here, POOL for the desktop.
    */
   public final static AttrDefn<String> BASE_FARM_DN = new AttrDefn<>("$farmDN", new LDAPAttrDefn("pae-Servers", LDAPAttrTransform.DN, null));
   /**
    * Chain step: the DN from BASE_FARM_DN becomes a farm object id, which BASE_FARM_ID and
    * BASE_SV_FARM_ID then wrap as a FarmId.
    */
   public final static AttrDefn<String> BASE_FARM_OBJECT_ID = new AttrDefn<>("$farmObjectId", new ObjectIdTransform(BASE_FARM_DN, LocalLDAPObjectStoreFactories.FARM));
   public final static AttrDefn<FarmId> BASE_FARM_ID = new AttrDefn<>(INFO.executionData.farm.cname(), new FarmIdX.FarmIdTransform(BASE_FARM_OBJECT_ID));

   public final static AttrDefn<String> BASE_DESKTOP_DN = new AttrDefn<>("$desktopDN", new LDAPAttrDefn("pae-Servers", LDAPAttrTransform.DN, null));
   private final static AttrDefn<String> BASE_DESKTOP_OBJECT_ID = new AttrDefn<>("$desktopObjectId", new ObjectIdTransform(BASE_DESKTOP_DN, LocalLDAPObjectStoreFactories.POOL));
   public final static AttrDefn<DesktopId> BASE_DESKTOP_ID = new AttrDefn<>(INFO.executionData.desktop.cname(), new DesktopIdX.DesktopIdTransform(BASE_DESKTOP_OBJECT_ID));

   public final static AttrDefn<Boolean> BASE_PRE_LAUNCH_ENABLED = new AttrDefn<>(INFO.data.enablePreLaunch.cname(), "pae-PreLaunchEnabled", LDAPAttrTransform.BOOLEAN, false);

   public final static AttrDefn<List<String>> CS_RESTRICTION_TAGS = new AttrDefn<>(INFO.data.connectionServerRestrictions.cname(), "pae-EntitlementsTagString", LDAPAttrTransform.LIST, null);
   public final static AttrDefn<String> CATEGORY_FOLDER = new AttrDefn<>(INFO.data.categoryFolderName.cname(), "pae-CategoryFolder", LDAPAttrTransform.STRING, null);
   public final static AttrDefn<Boolean> CLIENT_RESTRICTIONS = new AttrDefn<>(INFO.data.clientRestrictions.cname(), "pae-ClientRestrictions", LDAPAttrTransform.BOOLEAN, false);
   /**
    * Internal source type, stored as an integer with default 0. It is in both the write and read
    * sets but has no API field name.
    */
   public final static AttrDefn<Integer> SOURCE_TYPE = new AttrDefn<>("$sourceType","pae-SourceType", LDAPAttrTransform.INT, 0);
   public final static AttrDefn<List<String>> SHORTCUT_LOCATIONS = new AttrDefn<>(INFO.data.shortcutLocations.cname(), "pae-ShortcutLocation", LDAPAttrTransform.LIST, null);

   /**
    * Multi-session mode is stored as an integer (default 0) and exposed as a string through the
    * map transform, which the static block below fills in.
    */
   public final static AttrDefn<Integer> MULTISESSION_MODE_STORED = new AttrDefn<>("$multiSessionMode", "pae-MultiSessionMode", LDAPAttrTransform.INT, 0);
   public final static MapTransform<String, Integer> MULTISESSION_MODE_TRANSFORM = new MapTransform<>(MULTISESSION_MODE_STORED);
   static {
      // Each name is paired with its stored integer, so a stored 2 reads as "ENABLED_DEFAULT_ON"
      // and writing "ENABLED_ENFORCED" stores 3. These entries are added during class
      // initialization, before the class can be used from outside.
      MULTISESSION_MODE_TRANSFORM.add("DISABLED",           0);
      MULTISESSION_MODE_TRANSFORM.add("ENABLED_DEFAULT_OFF",1);
      MULTISESSION_MODE_TRANSFORM.add("ENABLED_DEFAULT_ON", 2);
      MULTISESSION_MODE_TRANSFORM.add("ENABLED_ENFORCED",   3);
   }
   public  final static AttrDefn<String> MULTISESSION_MODE  = new AttrDefn<>(INFO.data.multiSessionMode.cname(),  MULTISESSION_MODE_TRANSFORM);
   public  final static AttrDefn<Integer> MAX_MULTISESSIONS = new AttrDefn<>(INFO.data.maxMultiSessions.cname(), "pae-MaxMultiSessions", LDAPAttrTransform.INT, null);
   public  final static AttrDefn<Boolean> CLOUD_BROKERED = new AttrDefn<>(INFO.data.cloudBrokered.cname(), "pae-CloudBrokered", LDAPAttrTransform.BOOLEAN, false);
   /**
    * These two internal ids are in APPLICATION_ENTITY only; APPLICATION_ENTITY_WRITE does not
    * include them.
    */
   public  final static AttrDefn<String> AVM_APP_GUID = new AttrDefn<>("$avmAppGUID", "pae-AVMAppGUID", LDAPAttrTransform.STRING, null);
   public  final static AttrDefn<String> APP_SHORTCUT_ID = new AttrDefn<>("$avmShortcutId", "pae-AppShortcutId", LDAPAttrTransform.STRING, null);
   public  final static AttrDefn<Boolean> APP_LAUNCH_LIMIT_ENABLED = new AttrDefn<>(INFO.data.appLaunchLimitEnabled.cname(), "pae-AppLaunchLimitEnabled", LDAPAttrTransform.BOOLEAN, false);
   public  final static AttrDefn<Boolean> MACHINE_SELECTION_ALLOWED = new AttrDefn<>(INFO.data.allowUsersToChooseMachine.cname(), "pae-MachineSelectionAllowed", LDAPAttrTransform.BOOLEAN, false);

   /**
    * Raw extension entries are stored as "type" or "type/description"; FileTypeDataSetTransform
    * turns them into the records of BASE_FILE_TYPES.
    */
   private final static AttrDefn<Set<String>> BASE_FILE_TYPES_STORED = new AttrDefn<>("$fileTypesStored", new LDAPAttrDefn("pae-RegisteredExtensions", LDAPAttrTransform.SET, null));
   public final static AttrDefn<Set<Application.FileTypeData>> BASE_FILE_TYPES = new AttrDefn<>(INFO.executionData.fileTypes.cname(), new FileTypeDataSetTransform(BASE_FILE_TYPES_STORED));
   /**
    * Both auto-update flags, this one and BASE_AUTO_UPDATE_OTHER_FILE_TYPES, default to true;
    * every other boolean here defaults to false.
    */
   public final static AttrDefn<Boolean> BASE_AUTO_UPDATE_FILE_TYPES = new AttrDefn<>(INFO.executionData.autoUpdateFileTypes.cname(), "pae-RegisteredExtensionsAutoUpdate", LDAPAttrTransform.BOOLEAN, true);
   /**
    * Raw entries are stored as "type?name" or "type?name?description" and parsed by
    * OtherFileTypeDataSetTransform.
    */
   private final static AttrDefn<Set<String>> BASE_OTHER_FILE_TYPES_STORED = new AttrDefn<>("$otherFileTypesStored", new LDAPAttrDefn("pae-OtherFileType", LDAPAttrTransform.SET, null));
   public final static AttrDefn<Set<Application.OtherFileTypeData>> BASE_OTHER_FILE_TYPES = new AttrDefn<>(INFO.executionData.otherFileTypes.cname(), new OtherFileTypeDataSetTransform(BASE_OTHER_FILE_TYPES_STORED));
   public final static AttrDefn<Boolean> BASE_AUTO_UPDATE_OTHER_FILE_TYPES = new AttrDefn<>(INFO.executionData.autoUpdateOtherFileTypes.cname(), "pae-OtherFileTypeAutoUpdate", LDAPAttrTransform.BOOLEAN, true);

   /**
    * Icons use a three-step chain: a DN set, then object ids in the APPLICATION_ICON store, then
    * ApplicationIconId values. The write set holds ICON_DNS, while the full read set holds
    * ICON_IDS.
    */
   public final static AttrDefn<Set<String>> ICON_DNS = new AttrDefn<>("$iconDNs", "pae-IconDN", LDAPAttrTransform.DN_SET, null);
   public final static AttrDefn<Set<String>> ICON_OBJECT_IDS = new AttrDefn<>("$iconObjIds", new ObjectIdSetTransform(ICON_DNS, LocalLDAPObjectStoreFactories.APPLICATION_ICON));
   public final static AttrDefn<Set<ApplicationIconId>> ICON_IDS = new AttrDefn<>(INFO.icons.cname(), new ApplicationIconIdX.ApplicationIconIdSetTransform(ICON_OBJECT_IDS));
   /**
    * Membership is read from the member attribute as a change-tracking set of SID strings, under
    * the internal name MEMBER_DNS. It appears in both the write and read sets.
    */
   public final static AttrDefn<ChangeTrackingSet<String>> MEMBER_SIDS = new AttrDefn<>("MEMBER_DNS", new LDAPAttrDefn("member", LDAPAttrTransform.SID_CHANGE_TRACKING_SET, null));

   /**
    * Summary-view definitions map the same stored attributes as their info counterparts, only
    * under summary-view field names. A change to a stored attribute name must therefore be made in
    * both places.
    */
   public final static AttrDefn<String> BASE_SV_NAME = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.name.cname(), LDAPAttrDefn.CN_ATTR_DEFN);
   public final static AttrDefn<String> BASE_SV_DISPLAY_NAME = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.displayName.cname(), "pae-DisplayName", LDAPAttrTransform.STRING, null);

   public final static AttrDefn<String> BASE_SV_DESCRIPTION = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.description.cname(), "description", LDAPAttrTransform.STRING, null);

   public final static AttrDefn<Boolean> BASE_SV_ENABLED = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.enabled.cname(), APPLICATION_NEGATE_DISABLED);

   public final static AttrDefn<String> BASE_SV_VERSION = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.version.cname(), "pae-Version", LDAPAttrTransform.STRING, null);
   public final static AttrDefn<String> BASE_SV_PUBLISHER = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.publisher.cname(), "pae-Publisher", LDAPAttrTransform.STRING, null);


   /**
    * Reuses the farm object id chain from BASE_FARM_OBJECT_ID; the desktop id below reuses
    * BASE_DESKTOP_OBJECT_ID in the same way.
    */
   public final static AttrDefn<FarmId> BASE_SV_FARM_ID = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.farm.cname(), new FarmIdX.FarmIdTransform(BASE_FARM_OBJECT_ID));
   private final static AttrDefn<DesktopId> BASE_SV_DESKTOP_ID = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.desktop.cname(), new DesktopIdX.DesktopIdTransform(BASE_DESKTOP_OBJECT_ID));

   /**
    * Summary-view counterpart of DUMMY_GLOBAL_ENTITLEMENT_ID, built the same way from the
    * summary-view field.
    */
   public final static AttrDefn<GlobalApplicationEntitlementId> DUMMY_SV_GLOBAL_ENTITLEMENT_ID = new DALAttrFilterWalker.FakeAttribute<GlobalApplicationEntitlementId>(SUMMARY_VIEW.applicationSummaryData.globalApplicationEntitlement);
   public final static AttrDefn<Boolean> SV_CLOUD_BROKERED = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.cloudBrokered.cname(), "pae-CloudBrokered", LDAPAttrTransform.BOOLEAN, false);
   public final static AttrDefn<Boolean> SV_APP_LAUNCH_LIMIT_ENABLED = new AttrDefn<>(SUMMARY_VIEW.applicationSummaryData.appLaunchLimitEnabled.cname(), "pae-AppLaunchLimitEnabled", LDAPAttrTransform.BOOLEAN, false);


   /** Attributes for creating and updating applications */
   public final static DALEntityDefinition APPLICATION_ENTITY_WRITE = new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION,
                                                                                              BASE_NAME,
                                                                                              BASE_DISPLAY_NAME,
                                                                                              BASE_DESCRIPTION,
                                                                                              BASE_VERSION,
                                                                                              BASE_PUBLISHER,
                                                                                              BASE_EXECUTABLE_PATH,
                                                                                              BASE_START_FOLDER,
                                                                                              BASE_ARGS,
                                                                                              BASE_ENABLED,
                                                                                              BASE_FILE_TYPES,
                                                                                              BASE_AUTO_UPDATE_FILE_TYPES,
                                                                                              MEMBER_SIDS,
                                                                                              ICON_DNS,
                                                                                              BASE_ANTIAFFINITY_PATTERNS,
                                                                                              BASE_ANTIAFFINITY_COUNT,
                                                                                              BASE_ENABLE_ANTIAFFINITY_RULES,
                                                                                              BASE_OTHER_FILE_TYPES,
                                                                                              BASE_AUTO_UPDATE_OTHER_FILE_TYPES,
                                                                                              BASE_PRE_LAUNCH_ENABLED,
                                                                                              CS_RESTRICTION_TAGS,
                                                                                              CATEGORY_FOLDER,
                                                                                              CLIENT_RESTRICTIONS,
                                                                                              SHORTCUT_LOCATIONS,
                                                                                              MULTISESSION_MODE,
                                                                                              MAX_MULTISESSIONS,
                                                                                              SOURCE_TYPE,
                                                                                              CLOUD_BROKERED,
                                                                                              APP_LAUNCH_LIMIT_ENABLED,
                                                                                              MACHINE_SELECTION_ALLOWED
                                                                                               );


   /**
    * Full read set. Compared with APPLICATION_ENTITY_WRITE, it adds the object GUID, the folder,
    * farm and desktop ids, the global entitlement entry and the two internal AVM ids. It also
    * carries icons as typed ids instead of raw DNs.
    */
   public final static DALEntityDefinition APPLICATION_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION,
                                                                                        AbstractEntityDefinition.OBJECT_GUID,
                                                                                        BASE_NAME,
                                                                                        BASE_DISPLAY_NAME,
                                                                                        BASE_FOLDER_ID,
                                                                                        BASE_DESCRIPTION,
                                                                                        BASE_VERSION,
                                                                                        BASE_PUBLISHER,
                                                                                        BASE_EXECUTABLE_PATH,
                                                                                        BASE_START_FOLDER,
                                                                                        BASE_ARGS,
                                                                                        BASE_ENABLED,
                                                                                        BASE_FARM_ID,
                                                                                        BASE_FILE_TYPES,
                                                                                        BASE_AUTO_UPDATE_FILE_TYPES,
                                                                                        DUMMY_GLOBAL_ENTITLEMENT_ID,
                                                                                        MEMBER_SIDS,
                                                                                        ICON_IDS,
                                                                                        BASE_ANTIAFFINITY_PATTERNS,
                                                                                        BASE_ANTIAFFINITY_COUNT,
                                                                                        BASE_ENABLE_ANTIAFFINITY_RULES,
                                                                                        BASE_OTHER_FILE_TYPES,
                                                                                        BASE_AUTO_UPDATE_OTHER_FILE_TYPES,
                                                                                        BASE_PRE_LAUNCH_ENABLED,
                                                                                        CS_RESTRICTION_TAGS,
                                                                                        CATEGORY_FOLDER,
                                                                                        CLIENT_RESTRICTIONS,
                                                                                        SHORTCUT_LOCATIONS,
                                                                                        MULTISESSION_MODE,
                                                                                        MAX_MULTISESSIONS,
                                                                                        SOURCE_TYPE,
                                                                                        BASE_DESKTOP_ID,
                                                                                        CLOUD_BROKERED,
                                                                                        AVM_APP_GUID,
                                                                                        APP_SHORTCUT_ID,
                                                                                        APP_LAUNCH_LIMIT_ENABLED,
                                                                                        MACHINE_SELECTION_ALLOWED
                                                                                  );

   /**
    * Narrow sets that each read a single attribute: the icon DNs here and the folder DN below.
    */
   public final static DALEntityDefinition APPLICATION_ICON_DNS_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION, ICON_DNS);

   public final static DALEntityDefinition APPLICATION_FOLDER_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION, BASE_FOLDER_DN);

   /**
    * Attributes for the application summary view
    */
   public final static DALEntityDefinition APPLICATION_SUMMARY_VIEW_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION,
                                                                                                     BASE_SV_NAME,
                                                                                                     BASE_SV_DISPLAY_NAME,
                                                                                                     AbstractEntityDefinition.OBJECT_GUID,
                                                                                                     BASE_SV_DESCRIPTION,
                                                                                                     BASE_SV_ENABLED,
                                                                                                     BASE_SV_VERSION,
                                                                                                     BASE_SV_PUBLISHER,
                                                                                                     BASE_SV_FARM_ID,
                                                                                                     DUMMY_SV_GLOBAL_ENTITLEMENT_ID,
                                                                                                     BASE_SV_DESKTOP_ID,
                                                                                                     SV_CLOUD_BROKERED,
                                                                                                     SV_APP_LAUNCH_LIMIT_ENABLED);

   /**
    * Name-only lookup through the CN definition, under the internal name CN_NAME.
    */
   public static final AttrDefn<String> CN_NAME = new AttrDefn<>("CN_NAME", LDAPAttrDefn.CN_ATTR_DEFN);
   public final static DALEntityDefinition APPLICATION_NAME_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.APPLICATION, CN_NAME);

   /**
    * Converts between FileTypeData records and the strings of the form "type" or
    * "type/description" held in pae-RegisteredExtensions.
    */
   private static class FileTypeDataSetTransform extends AbstractSingleAttrTransform<Set<Application.FileTypeData>, Set<String>> {
      public FileTypeDataSetTransform(AttrDefn<Set<String>> storedAttr) {
         super(storedAttr);
      }

      /**
       * A null stored set reads as null. Each entry is split at its first "/" only: "docx/Word
       * Document" gives type "docx" with that description, "a/b/c" gives type "a" and description
       * "b/c", "txt/" gives type "txt" with no description set, and "pdf" gives type "pdf".
       */
      @Override
      protected Set<Application.FileTypeData> get(Set<String> storedValue) {
         if (storedValue == null) {
            return null;
         } else {
            Set<Application.FileTypeData> retVal = new HashSet<Application.FileTypeData>(storedValue.size());
            for (String value : storedValue) {
               Application.FileTypeData fileTypeData = new Application.FileTypeData();
               String[] split = value.split("/", 2);
               if (split.length > 1) {
                  fileTypeData.fileType = split[0];
                  if (!StringUtils.isEmpty(split[1])) {
                     fileTypeData.description = split[1];
                  }
               } else {
                  fileTypeData.fileType = value;
               }
               // Records are gathered in a HashSet, so the returned set has no defined order.
               retVal.add(fileTypeData);
            }
            return retVal;
         }
      }

      /**
       * Rebuilds the whole stored set from newValue and ignores the current stored value; null
       * input yields null, and null records are skipped. The TreeSet uses case-insensitive order,
       * so "DOCX" and "docx" collapse into one entry, and the one kept is whichever comes first in
       * newValue's iteration.
       */
      @Override
      protected Set<String> update(Set<Application.FileTypeData> newValue, Set<String> storedValue) {
         if (newValue == null) {
            return null;
         } else {
            Set<String> retVal = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (Application.FileTypeData value : newValue) {
               if (value == null) {
                  continue;
               }
               // An empty or null description is written as the bare type, which get reads back as
               // a record with no description.
               if (StringUtils.isEmpty(value.description)) {
                  retVal.add(value.fileType);
               } else {
                  retVal.add(value.fileType + "/" + value.description);
               }
            }
            return retVal;
         }
      }
   }

   /**
    * Converts between OtherFileTypeData records and the "?"-delimited strings held in
    * pae-OtherFileType.
    */
   private static class OtherFileTypeDataSetTransform extends AbstractSingleAttrTransform<Set<Application.OtherFileTypeData>, Set<String>> {
      public OtherFileTypeDataSetTransform(AttrDefn<Set<String>> storedAttr) {
         super(storedAttr);
      }

      /**
       * A null stored set reads as null. The "?" is escaped because split takes a regular
       * expression, and the limit of 3 keeps any further "?" in the description: "a?b?c?d" gives
       * type "a", name "b" and description "c?d".
       */
      @Override
      protected Set<Application.OtherFileTypeData> get(Set<String> storedValue) {
         if (storedValue == null) {
            return null;
         } else {
            Set<Application.OtherFileTypeData> retVal = new HashSet<Application.OtherFileTypeData>(storedValue.size());
            for (String value : storedValue) {
               Application.OtherFileTypeData otherFileTypeData = new Application.OtherFileTypeData();
               // stored as type?name or type?name?description
               String[] split = value.split("\\?", 3);
               // A trailing "?" still yields three parts, so "x?y?" sets the description to an
               // empty string rather than leaving it unset.
               if (split.length == 3) {
                  otherFileTypeData.type = split[0];
                  otherFileTypeData.name = split[1];
                  otherFileTypeData.description = split[2];
               } else if (split.length == 2) {
                  otherFileTypeData.type = split[0];
                  otherFileTypeData.name = split[1];
               } else {
                  // Entries with no "?" at all are logged and dropped, so they are missing from
                  // the value read back.
                  log.debug("Invalid other file data in LDAP: " + value);
                  continue;
               }
               retVal.add(otherFileTypeData);
            }
            return retVal;
         }
      }

      /**
       * Rebuilds the stored set from newValue and ignores storedValue; null input gives null, and
       * null records are skipped. Case-insensitive ordering merges entries that differ only in
       * case, keeping the first one iterated.
       */
      @Override
      protected Set<String> update(Set<Application.OtherFileTypeData> newValue, Set<String> storedValue) {
         if (newValue == null) {
            return null;
         } else {
            Set<String> retVal = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            for (Application.OtherFileTypeData value : newValue) {
               if (value == null) {
                  continue;
               }
               // Type and name are both required; a record missing either is logged and left out,
               // so it is not written at all.
               if (!StringUtils.isEmpty(value.type) && !StringUtils.isEmpty(value.name)) {
                  if (StringUtils.isEmpty(value.description)) {
                     retVal.add(value.type + "?" + value.name);
                  } else {
                     retVal.add(value.type + "?" + value.name + "?" + value.description);
                  }
               } else {
                  log.debug("Invalid TYPE or NAME for OtherFileType Data");
               }
            }
            return retVal;
         }
      }
   }

}

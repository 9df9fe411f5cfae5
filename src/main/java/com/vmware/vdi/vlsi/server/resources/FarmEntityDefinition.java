/*
 * Maps the fields a farm exposes onto attributes kept on the farm's LDAP object, all as static
 * constants. The fields are named by the info, summary-view and provisioning-view paths of
 * FarmCName. Plain fields bind one stored pae-* attribute through an LDAPAttrTransform. Derived
 * fields stack a transform on another definition: one key of a map-valued attribute, a lookup
 * table, a NegateBooleanTransform over a stored flag, or a chain from a stored DN to a CN to a
 * typed id. The DALEntityDefinition constants at the end group these definitions for each use, all
 * against the LocalLDAPObjectStoreFactories.FARM store. A wrapping definition receives the
 * definitions it wraps when it is built, and static blocks fill the lookup tables, so the textual
 * order of the static initializers matters.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractReadOnlyMultiAttrTransform;
import com.vmware.vdi.dal.transform.AbstractReadOnlySingleAttrTransform;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.IntegerToStringTransform;
import com.vmware.vdi.dal.transform.LongToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.transform.ObjectGuidTransform;
import com.vmware.vdi.dal.transform.ObjectIdTransform;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.cname.vdi.resources.FarmCName;
import com.vmware.vdi.vlsi.server.AbstractEntityDefinition;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.query.DALAttrFilterWalker;
import com.vmware.vdi.vlsi.server.util.transform.DisplayNameTransform;
import com.vmware.vdi.vlsi.server.util.transform.EscapeXml10Transform;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members, and the private constructor prevents instances, so callers reach each
 * definition as FarmEntityDefinition.X. STORED_OBJECT_GUID and OBJECT_GUID, used below, come from
 * AbstractEntityDefinition.
 */
public class FarmEntityDefinition extends AbstractEntityDefinition {
      private FarmEntityDefinition() {}

      /**
       * These CName holders supply the dotted API names: INFO.data.* for info fields,
       * SUMMARY_VIEW.data.* for summary fields, and PROVISIONING_VIEW.base.* or
       * .virtualCenterData.* for provisioning fields. Definitions without such a path use literal
       * names, mostly beginning with "$".
       */
      private static final FarmCName.FarmInfoCName INFO = new FarmCName.FarmInfoCName();

      private static final FarmCName.FarmSummaryViewCName SUMMARY_VIEW = new FarmCName.FarmSummaryViewCName();

      private static final FarmCName.FarmProvisioningViewCName PROVISIONING_VIEW = new FarmCName.FarmProvisioningViewCName();

      /**
       * Used only by MarkedForDeleteTransform, which logs a warning for deletion codes 1 and for
       * codes outside 0 to 2.
       */
      private static final Logger log = Logger.getLogger(FarmEntityDefinition.class);

      /**
       * CN_ATTR_DEFN makes the farm name the object's cn. The summary and provisioning name
       * definitions reuse it under their own paths, so all three report one stored value. Of the
       * groups, only FARM_INFO_ENTITY_READ lists this info name.
       */
      public static final AttrDefn<String> FARMINFO_NAME
         = new AttrDefn<String>(INFO.data.name.cname(),
                                LDAPAttrDefn.CN_ATTR_DEFN);

      /**
       * Wraps the inherited STORED_OBJECT_GUID in an ObjectGuidTransform under "$objectguid". The
       * summary and provisioning read groups list the inherited OBJECT_GUID instead of this
       * constant.
       */
      public static final AttrDefn<String> FARM_OBJECT_GUID =
            new AttrDefn<String> ("$objectguid", new ObjectGuidTransform(STORED_OBJECT_GUID));

      /**
       * Summary-view twin of FARMINFO_NAME: the same cn attribute under a different API name.
       */
      public static final AttrDefn<String> FARM_SV_NAME
      = new AttrDefn<String>(SUMMARY_VIEW.data.name.cname(),
                             LDAPAttrDefn.CN_ATTR_DEFN);

      /**
       * The provisioning view keeps its name under base rather than data, unlike the info and
       * summary views.
       */
      public static final AttrDefn<String> FARM_PV_NAME
      = new AttrDefn<String>(PROVISIONING_VIEW.base.name.cname(),
                             LDAPAttrDefn.CN_ATTR_DEFN);

      /**
       * The single stored pae-DisplayName definition that each DisplayNameTransform below pairs
       * with a cn-backed name, so all three views share one stored display name.
       */
      public static final AttrDefn<String> DISPLAY_NAME_STORED =
            new AttrDefn<String>("$displayName",
                                 "pae-DisplayName",
                                 LDAPAttrTransform.STRING,
                                 null);

      /**
       * Each view builds its own DisplayNameTransform from its own name definition plus
       * DISPLAY_NAME_STORED. Both arguments must already be initialized when this line runs, which
       * holds because both are declared above.
       */
      public static final AttrDefn<String> FARMINFO_DISPLAY_NAME =
            new AttrDefn<String>(INFO.data.displayName.cname(),
                                 new DisplayNameTransform(FARMINFO_NAME, DISPLAY_NAME_STORED));

      public static final AttrDefn<String> FARM_SV_DISPLAY_NAME =
            new AttrDefn<String>(SUMMARY_VIEW.data.displayName.cname(),
                                 new DisplayNameTransform(FARM_SV_NAME, DISPLAY_NAME_STORED));

      public static final AttrDefn<String> FARM_PV_DISPLAY_NAME =
            new AttrDefn<String>(PROVISIONING_VIEW.base.displayName.cname(),
                                 new DisplayNameTransform(FARM_PV_NAME, DISPLAY_NAME_STORED));

      /**
       * Stores the administrative folder as a DN in pae-adminFolderDN. Both access-group
       * definitions derive from this one DN, and FARM_PV_ENTITY_READ lists the raw DN itself.
       */
      public static final AttrDefn<String> FARMINFO_FOLDER_DN
         = new AttrDefn<String>("$folderDN",
                                new LDAPAttrDefn("pae-adminFolderDN", LDAPAttrTransform.DN, null));

      /**
       * The AccessGroupIdTransform turns the folder DN into an AccessGroupId, so the info and
       * summary access groups follow the same stored folder.
       */
      public static final AttrDefn<AccessGroupId> FARMINFO_ACCESS_GROUP
         = new AttrDefn<AccessGroupId>(INFO.data.accessGroup.cname(),
                                       new AccessGroupIdX.AccessGroupIdTransform(FARMINFO_FOLDER_DN));

      public static final AttrDefn<AccessGroupId> FARM_SV_ACCESS_GROUP
      = new AttrDefn<AccessGroupId>(SUMMARY_VIEW.data.accessGroup.cname(),
                                    new AccessGroupIdX.AccessGroupIdTransform(FARMINFO_FOLDER_DN));

      /**
       * The info and summary descriptions both map to the LDAP "description" attribute, with
       * STRING conversion and a null trailing argument.
       */
      public static final AttrDefn<String> FARMINFO_DESCRIPTION =
         new AttrDefn<String>(INFO.data.description.cname(),
                              "description",
                              LDAPAttrTransform.STRING,
                              null);

      public static final AttrDefn<String> FARM_SV_DESCRIPTION =
      new AttrDefn<String>(SUMMARY_VIEW.data.description.cname(),
                           "description",
                           LDAPAttrTransform.STRING,
                           null);

      /**
       * Stored flag pae-Disabled. No entity group lists it directly; the info and summary enabled
       * fields reach it only through FARM_NEGATE_DISABLED.
       */
      public static final AttrDefn<Boolean> FARMINFO_STORED_DISABLED =
            new AttrDefn<Boolean>("$disabled", "pae-Disabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

      /**
       * One NegateBooleanTransform instance is shared by FARMINFO_ENABLED and FARM_SV_ENABLED, so
       * both convert pae-Disabled the same way.
       */
      private static final NegateBooleanTransform FARM_NEGATE_DISABLED = new NegateBooleanTransform(FARMINFO_STORED_DISABLED);

      public static final AttrDefn<Boolean> FARMINFO_ENABLED =
            new AttrDefn<Boolean>(INFO.data.enabled.cname(), FARM_NEGATE_DISABLED);

      public static final AttrDefn<Boolean> FARM_SV_ENABLED =
      new AttrDefn<Boolean>(SUMMARY_VIEW.data.enabled.cname(),
                            FARM_NEGATE_DISABLED);

      /**
       * Reads pae-VmProvEnabled, the attribute VM_PROV_ENABLED exposes in the info groups, here
       * under the summary name provisioningEnabled with Boolean.FALSE as the trailing argument.
       */
      public static final AttrDefn<Boolean> FARM_SV_PROVISIONING_ENABLED =
            new AttrDefn<Boolean>(SUMMARY_VIEW.data.provisioningEnabled.cname(),
                                  "pae-VmProvEnabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

      /**
       * Multi-valued pae-MemberDN list. It is listed in FARM_INFO_ENTITY and in
       * FARM_INFO_RDS_SERVER_DNS_ENTITY, which holds nothing else, but not in
       * FARM_INFO_ENTITY_READ.
       */
      public static final AttrDefn<List<String>> FARMINFO_RDS_SERVER_DNS =
            new AttrDefn<List<String>>("$rdsServerDNs", "pae-MemberDN", LDAPAttrTransform.LIST, null);

      /**
       * Integer kept in pae-VirtualCenterGraphicsType, listed directly in both info groups.
       */
      public static final AttrDefn<Integer> VCENTER_GRAPHICS_TYPE =
            new AttrDefn<Integer>("$virtualCenterGraphicsType", "pae-VirtualCenterGraphicsType",
                  LDAPAttrTransform.INT, 0);

      /**
       * Map-valued pae-VirtualCenterExtraConfig. Each 3D, renderer, vGPU profile, video RAM,
       * monitor count, width and height definition reads one key of it through MapEntryTransform.
       * Those views and the whole map, which the info groups also list, therefore edit one stored
       * attribute. None of these entry views passes a map factory, unlike the load-balancing
       * entries.
       */
      public static final AttrDefn<Map<String, String>> VCENTER_EXTRA_CONFIG =
            new AttrDefn<Map<String, String>>("$vcExtraConfig", "pae-VirtualCenterExtraConfig",
                  LDAPAttrTransform.MAP, null);

      // 3D
      public static final AttrDefn<String> ENABLE_3D_STORED = new AttrDefn<String>("$$enable3d",
            new MapEntryTransform(VCENTER_EXTRA_CONFIG, "mks.enable3d"));

      /**
       * Second layer over the mks.enable3d string entry. It converts that string to and from
       * Boolean for ENABLE_3D and is constructed with Boolean.FALSE as its second argument.
       */
      public static final BooleanToStringTransform ENABLE_3D_TRANSFORM = new BooleanToStringTransform(
            ENABLE_3D_STORED, Boolean.FALSE);

      public static final AttrDefn<Boolean> ENABLE_3D = new AttrDefn<Boolean>("$enable3d", ENABLE_3D_TRANSFORM);

      // Renderer3d
      private static final AttrDefn<String> RENDERER_3D_STORED = new AttrDefn<String>("$renderer3dStored",
            new MapEntryTransform(VCENTER_EXTRA_CONFIG, "mks.use3dRenderer"));
      /**
       * The vgpu.Profile entry of the extra-config map, exposed as a raw string with no conversion
       * layer.
       */
      public static final AttrDefn<String> VGPU_PROFILE =
              new AttrDefn<String>("$vgpuProfile", new MapEntryTransform(VCENTER_EXTRA_CONFIG, "vgpu.Profile"));
      /**
       * Lookup table between API values and the strings stored under mks.use3dRenderer. In add,
       * the first argument is the exposed value and the second the stored one, as the typed
       * POST_PROVISION_STATE_TRANSFORM below shows. Example: an API value of "HARDWARE" is kept as
       * "hardware".
       */
      private static final MapTransform<String, String> RENDERER_3D_TRANSFORM =
            new MapTransform<String, String>(RENDERER_3D_STORED);

      static {
         // Java runs static blocks and field initializers in textual order, so these pairs exist
         // before RENDERER_3D and the entity groups are created. Only these three values have a
         // mapping.
         RENDERER_3D_TRANSFORM.add("AUTOMATIC", "automatic");
         RENDERER_3D_TRANSFORM.add("HARDWARE", "hardware");
         RENDERER_3D_TRANSFORM.add("SOFTWARE", "software");
      }

      /**
       * Uses the plain name "renderer3d" rather than a "$" name or a CName path.
       */
      public static final AttrDefn<String> RENDERER_3D = new AttrDefn<String>("renderer3d", RENDERER_3D_TRANSFORM);

      // vRamSize
      private static final AttrDefn<String> VRAM_SIZE_STORED = new AttrDefn<String>("$vRamSize",
            new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.vramSize"));
      /**
       * Converts the svga.vramSize string entry to a Long for VRAM_SIZE, constructed with 96L as
       * its second argument.
       */
      private static final LongToStringTransform VRAM_SIZE_TRANSFORM = new LongToStringTransform(VRAM_SIZE_STORED, 96L);
      public static final AttrDefn<Long> VRAM_SIZE = new AttrDefn<Long>("$$vRamSizeMB", VRAM_SIZE_TRANSFORM);

      // MaxNumberOfMonitors
      private static final AttrDefn<String> MAX_MONITOR_STORED = new AttrDefn<String>("$maxNumberOfMonitors",
            new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.numDisplays"));
      /**
       * Converts the svga.numDisplays entry to an Integer, constructed with 2 as its second
       * argument; the width and height transforms below get null there.
       */
      private static final IntegerToStringTransform MAX_MONITOR_TRANSFORM = new IntegerToStringTransform(
         MAX_MONITOR_STORED, 2);
      public static final AttrDefn<Integer> MAX_MONITOR = new AttrDefn<Integer>("maxNumberOfMonitors", MAX_MONITOR_TRANSFORM);

      // MaxResolutionOfAnyOneMonitor
      private static final AttrDefn<String> MAX_WIDTH_STORED = new AttrDefn<String>("$$maxWidth",
            new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.maxWidth"));
      /**
       * Width and height follow the same two-layer pattern, over svga.maxWidth and svga.maxHeight.
       */
      private static final IntegerToStringTransform MAX_WIDTH_TRANSFORM = new IntegerToStringTransform(
            MAX_WIDTH_STORED, null);
      public static final AttrDefn<Integer> MAX_WIDTH = new AttrDefn<Integer>("$maxWidth", MAX_WIDTH_TRANSFORM);

      private static final AttrDefn<String> MAX_HEIGHT_STORED = new AttrDefn<String>("$$maxHeight",
           new MapEntryTransform(VCENTER_EXTRA_CONFIG, "svga.maxHeight"));
      private static final IntegerToStringTransform MAX_HEIGHT_TRANSFORM = new IntegerToStringTransform(
            MAX_HEIGHT_STORED, null);
      public static final AttrDefn<Integer> MAX_HEIGHT = new AttrDefn<Integer>("$maxHeight", MAX_HEIGHT_TRANSFORM);


      /**
       * Arrays.asList returns a fixed-size list backed by its array. Add or remove on it throws
       * UnsupportedOperationException, while set changes the shared list that
       * FARMINFO_DISPLAY_PROTOCOLS is built with.
       */
      public static final List<String> DEFAULT_PROTOCOL_LEVELS =
         Arrays.asList("PCOIP", "RDP", "BLAST");

      /**
       * <p>
       * A list of {@link String}s listing the legal values for an {@link Farm}'s
       * <code>protocol</code> attribute
       */
      public static final AttrDefn<List<String>> FARMINFO_DISPLAY_PROTOCOLS =
            new AttrDefn<List<String>>("$displayProtocols",
                                 "pae-ServerProtocolLevel",
                                 LDAPAttrTransform.LIST,
                                 DEFAULT_PROTOCOL_LEVELS);
      /**
       * <p>
       * The {@link Farm}'s default <code>protocol</code> attribute
       */
      public static final AttrDefn<String> FARMINFO_DEFAULT_DISPLAY_PROTOCOL =
         new AttrDefn<String>(INFO.data.displayProtocolSettings.defaultDisplayProtocol.cname(),
                              "pae-ServerProtocolDefault",
                              LDAPAttrTransform.STRING,
                              null);

      /**
       * GET-only transform that returns the default Desktop {@link Farm}'s <code>protocol</code>
       */
      public static final AttrDefn<String> FARMINFOQUERY_DEFAULT_DISPLAY_PROTOCOL =
         new AttrDefn<String>(INFO.data.displayProtocolSettings.defaultDisplayProtocol.cname(),
                              new DefaultDisplayProtocolQueryTransform());

      /**
       * <p>
       * Whether or not the client can choose the display protocol
       */
      public static final AttrDefn<Boolean> FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE =
         new AttrDefn<Boolean>(INFO.data.displayProtocolSettings.allowDisplayProtocolOverride.cname(),
                              "pae-ServerProtocolAllowOverride",
                              LDAPAttrTransform.BOOLEAN,
                              null);

      /**
       * <p>
       * GET-only transform to fetch whether the client can choose the display protocol
       */
      public static final AttrDefn<Boolean> FARMINFOQUERY_SERVER_PROTOCOL_ALLOW_OVERRIDE =
         new AttrDefn<Boolean>(INFO.data.displayProtocolSettings.allowDisplayProtocolOverride.cname(),
                               new AllowProtocolOverrideQueryTransform());

      /**
       * Integer pae-HTMLAccessEnabled. FARMINFO_HTML_ACCESS_ENABLED reaches it only through
       * HTMLAccessEnabledTransform, which ignores the stored number when reading and writes 1 on
       * update.
       */
      public static final AttrDefn<Integer> HTML_ACCESS_ENABLED_STORED =
            new AttrDefn<Integer>("$enableHTMLAccess", "pae-HTMLAccessEnabled",
                  LDAPAttrTransform.INT, 1);

      // HTML Access is always true regardless of set or get
      public static final AttrDefn<Boolean> FARMINFO_HTML_ACCESS_ENABLED =
            new AttrDefn<Boolean>(INFO.data.displayProtocolSettings.enableHTMLAccess.cname(),
                  new HTMLAccessEnabledTransform(HTML_ACCESS_ENABLED_STORED));

      /**
       * Plain boolean pae-SessionCollaborationEnabled, listed in both info groups.
       */
      public static final AttrDefn<Boolean> FARMINFO_COLLABORATION_ENABLED =
            new AttrDefn<Boolean>(INFO.data.displayProtocolSettings.enableCollaboration.cname(),
                                  "pae-SessionCollaborationEnabled",
                                  LDAPAttrTransform.BOOLEAN,
                                  Boolean.FALSE);
      /**
       * Contains the number of minutes an <em>empty</em> session (ie, a session with no
       * applications running) can survive before its terminated.
       */
      public static final AttrDefn<Integer> FARMINFO_EMPTY_SESSION_TIMEOUT =
            new AttrDefn<Integer>("$emptySessionTimeout",
                                  "pae-OptEmptyLimitTimeout",
                                  LDAPAttrTransform.INT,
                                  Integer.valueOf(1));
      /**
       * <p>
       * Contains the number of minutes a <em>disconnected</em> session can survive before its
       * terminated.
       */
      public static final AttrDefn<Integer> FARMINFO_DISCONNECT_SESSION_TIMEOUT =
            new AttrDefn<Integer>("$disconnectedSessionTimeout",
                                  "pae-OptDisconnectLimitTimeout",
                                  LDAPAttrTransform.INT,
                                  Integer.valueOf(0));

      /**
       * <p>
       * True if empty sessions that timeout are log off, false if they're only disconnected
       */
      public static final AttrDefn<Boolean> FARMINFO_LOGOFF_AFTER_TIMEOUT =
            new AttrDefn<Boolean>(INFO.data.settings.logoffAfterTimeout.cname(),
                                  "pae-OptLogoffEmptySessionOnTimeout",
                                  LDAPAttrTransform.BOOLEAN,
                                  Boolean.FALSE);


      /**
       * <p>
       * Default pre-launch session timeout policy.
       */
      public static final String DEFAULT_PRE_LAUNCH_SESSION_TIMEOUT_POLICY = "AFTER";

      /**
       * Boxed by Integer.valueOf into the trailing argument of
       * FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT, so that definition always carries this number.
       */
      public static final int DEFAULT_PRE_LAUNCH_SESSION_TIMEOUT_MINUTES = 10;

      /**
       * Exposed under INFO.data.settings.preLaunchSessionTimeoutMinutes and stored as the int
       * pae-OptPreLaunchLimitTimeout.
       */
      public static final AttrDefn<Integer> FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT =
            new AttrDefn<Integer>(INFO.data.settings.preLaunchSessionTimeoutMinutes.cname(),
                                  "pae-OptPreLaunchLimitTimeout",
                                  LDAPAttrTransform.INT,
                                  Integer.valueOf(DEFAULT_PRE_LAUNCH_SESSION_TIMEOUT_MINUTES));

      /**
       * Change-tracking map stored in pae-RDSLoadBalancingSettings. Each lb-* definition below
       * views one key of it. No entity group lists the map itself, so load-balancing settings
       * reach the groups only through those entry views.
       */
      public static final AttrDefn<ChangeTrackingMap<String, String>> LOAD_BALANCE_NAME_VALUE_PAIR =
            new AttrDefn<ChangeTrackingMap<String, String>>
            ("$loadbalacingsettings", "pae-RDSLoadBalancingSettings", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);

      /**
       * Passed to every MapEntryTransform over LOAD_BALANCE_NAME_VALUE_PAIR. It comes from
       * getChangeTrackingMapFactory, which matches the ChangeTrackingMap type of that stored
       * attribute.
       */
      private static MapEntryTransform.Factory<ChangeTrackingMap<String, String>> emptyMapFactory =
      MapEntryTransform.getChangeTrackingMapFactory();
      /*
       * Desktop pool metrics start here
       */
      public static final AttrDefn<Integer> SESSION_TIMEOUT = new AttrDefn<Integer>(
         "$sessionTimeout",
         "pae-UserIdleTimeout",
         LDAPAttrTransform.INT,
         Integer.valueOf(-1));

      /**
       * The lb-includeSessionCount string entry, which INCLUDE_SESSION_COUNT turns into a Boolean.
       */
      public static final AttrDefn<String> INCLUDE_SESSION_COUNT_STORED = new AttrDefn<String>(
         "$includeSessionCount",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-includeSessionCount", emptyMapFactory));

       /**
        * Converts through a BooleanToStringTransform constructed with true, whereas
        * USE_CUSTOM_SCRIPT uses false. The API name sits under lbSettings.lbMetricsSettings.
        */
       public static final AttrDefn<Boolean> INCLUDE_SESSION_COUNT = new AttrDefn<Boolean>(
          INFO.data.lbSettings.lbMetricsSettings.includeSessionCount.cname(),
          new BooleanToStringTransform(INCLUDE_SESSION_COUNT_STORED, true));

       /**
        * The lb-useCustomScript string entry for USE_CUSTOM_SCRIPT, whose API name sits directly
        * under lbSettings rather than lbMetricsSettings.
        */
       public static final AttrDefn<String> USE_CUSTOM_SCRIPT_STORED = new AttrDefn<String>(
          "$useCustomScript",
          new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-useCustomScript", emptyMapFactory));

       public static final AttrDefn<Boolean> USE_CUSTOM_SCRIPT = new AttrDefn<Boolean>(
          INFO.data.lbSettings.useCustomScript.cname(),
          new BooleanToStringTransform(USE_CUSTOM_SCRIPT_STORED, false));

      /**
       * Each threshold below repeats one pattern. A private string entry of the load-balancing map
       * feeds a public Integer view built with IntegerToStringTransform and 0 as its second
       * argument. A new metric needs both halves, and the public half must be listed in the entity
       * groups.
       */
      private static final AttrDefn<String> CONNECTING_SESSION_THRESHOLD_STORED = new AttrDefn<String>(
         "$connectingSessionThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-connectingSessionThreshold", emptyMapFactory));

      /**
       * The connecting-session and load-index thresholds sit under lbSettings. The CPU, memory and
       * disk thresholds sit under lbSettings.lbMetricsSettings.
       */
      public static final AttrDefn<Integer> CONNECTING_SESSION_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.connectingSessionThreshold.cname(),
         new IntegerToStringTransform(CONNECTING_SESSION_THRESHOLD_STORED, 0));

      private static final AttrDefn<String> LOAD_INDEX_THRESHOLD_STORED = new AttrDefn<String>(
         "$loadIndexThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-loadIndexThreshold", emptyMapFactory));

      public static final AttrDefn<Integer> LOAD_INDEX_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.loadIndexThreshold.cname(),
         new IntegerToStringTransform(LOAD_INDEX_THRESHOLD_STORED, 0));


      /**
       * The lb-cpuThreshold entry. Its Integer view, CPU_THRESHOLD, is listed in both info groups
       * alongside the other metrics.
       */
      private static final AttrDefn<String> CPU_THRESHOLD_STORED = new AttrDefn<String>(
         "$cpuThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-cpuThreshold", emptyMapFactory));

      public static final AttrDefn<Integer> CPU_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.lbMetricsSettings.cpuThreshold.cname(),
         new IntegerToStringTransform(CPU_THRESHOLD_STORED, 0));

      private static final AttrDefn<String> MEMORY_THRESHOLD_STORED = new AttrDefn<String>(
         "$memThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-memThreshold", emptyMapFactory));

      public static final AttrDefn<Integer> MEMORY_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.lbMetricsSettings.memThreshold.cname(),
         new IntegerToStringTransform(MEMORY_THRESHOLD_STORED, 0));

      /**
       * The "$diskQueueLenThreshold" entry feeds the API field diskQueueLengthThreshold; the key
       * and API names differ in spelling.
       */
      private static final AttrDefn<String> DISK_QUEUE_LEN_STORED = new AttrDefn<String>(
         "$diskQueueLenThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-diskQueueLenThreshold", emptyMapFactory));

      public static final AttrDefn<Integer> DISK_QUEUE_LEN_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.lbMetricsSettings.diskQueueLengthThreshold.cname(),
         new IntegerToStringTransform(DISK_QUEUE_LEN_STORED, 0));

      /**
       * Disk read and write latency each get their own lb-* key, kept separate from the
       * queue-length threshold.
       */
      private static final AttrDefn<String> DISK_SEC_READ_STORED = new AttrDefn<String>(
         "$diskReadLatencyThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-diskReadLatencyThreshold", emptyMapFactory));

      /**
       * <p>
       * Stores the I/O latency threshold for disk reads
       */
      public static final AttrDefn<Integer> DISK_READ_LATENCY_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.lbMetricsSettings.diskReadLatencyThreshold.cname(),
         new IntegerToStringTransform(DISK_SEC_READ_STORED, 0));

      private static final AttrDefn<String> DISK_SEC_WRITE_STORED = new AttrDefn<String>(
         "$diskWriteLatencyThreshold",
         new MapEntryTransform(LOAD_BALANCE_NAME_VALUE_PAIR, "lb-diskWriteLatencyThreshold", emptyMapFactory));

      /**
       * <p>
       * Stores the I/O latency threshold for disk writes
       */
      public static final AttrDefn<Integer> DISK_WRITE_LATENCY_THRESHOLD = new AttrDefn<Integer>(
         INFO.data.lbSettings.lbMetricsSettings.diskWriteLatencyThreshold.cname(),
         new IntegerToStringTransform(DISK_SEC_WRITE_STORED, 0));

         /**
          * Integer pae-ServerPoolType with 8 as its trailing argument.
          * FarmTypeToServerPoolTypeTransform maps 8 to "MANUAL", and FarmSourceTransform maps it
          * to "VIEW_COMPOSER". FARM_INFO_ENTITY_READ and FARM_SV_ENTITY_READ list this raw integer
          * beside the derived strings.
          */
         public static final AttrDefn<Integer> FARMINFO_SERVERPOOLTYPE =
            new AttrDefn<Integer>("$serverPoolType",
                                  "pae-ServerPoolType",
                                  LDAPAttrTransform.INT,
                                  Integer.valueOf(8));

      /**
       * The info and summary types each get their own FarmTypeToServerPoolTypeTransform over the
       * same stored integer, so both yield the same string.
       */
      public static final AttrDefn<String> FARMINFO_TYPE =
      new AttrDefn<String>(INFO.type.cname(),
                           new FarmTypeToServerPoolTypeTransform(FARMINFO_SERVERPOOLTYPE));

      public static final AttrDefn<String> FARM_SV_TYPE =
      new AttrDefn<String>(SUMMARY_VIEW.data.type.cname(),
                           new FarmTypeToServerPoolTypeTransform(FARMINFO_SERVERPOOLTYPE));

      /**
       * Read-only source string derived from the same pool-type integer, listed in
       * FARM_PV_ENTITY_READ.
       */
      public static final AttrDefn<String> FARM_PV_PROVISIONING_TYPE =
      new AttrDefn<String>(PROVISIONING_VIEW.provisioningType.cname(),
                           new FarmSourceTransform(FARMINFO_SERVERPOOLTYPE));

      /**
       * <p>
       * The <code>serverErrorThreshold</code> attribute determines the
       * number of protocol errors a terminal server can see before
       * it's flagged as an unrecoverable failure and taken out of
       * the pool of available servers.
       */
      public static final AttrDefn<Integer> FARMINFO_SERVER_ERROR_THRESHOLD
         = new AttrDefn<Integer>(INFO.data.serverErrorThreshold.cname(),
                                 "pae-ServerErrorThreshold",
                                 LDAPAttrTransform.INT,
                                 Integer.valueOf(0));

      /**
       * <p>
       * The ID of the desktop associated with the {@link Farm}
       */
      public static final AttrDefn<DesktopId> FARMINFO_DESKTOP_ID =
         new DALAttrFilterWalker.FakeAttribute<DesktopId>(INFO.data.desktop);

      /**
       * <p>
       * The ID of the desktop associated with the {@link Farm}
       */
      public static final AttrDefn<DesktopId> FARM_SV_DESKTOP_ID =
         new DALAttrFilterWalker.FakeAttribute<DesktopId>(SUMMARY_VIEW.data.desktop);


      /**
       * Boolean pae-MirageOverrideURL, paired with the string pae-MirageServerURL that follows;
       * both info groups list both.
       */
      public static final AttrDefn<Boolean> MIRAGE_SERVER_OVERRIDDEN =
      new AttrDefn<Boolean>("$mirageServerOverridden",
                            "pae-MirageOverrideURL",
                            LDAPAttrTransform.BOOLEAN,
                            Boolean.FALSE);

      public static final AttrDefn<String> MIRAGE_SERVER_URL =
      new AttrDefn<String>("$mirageServerURL",
                           "pae-MirageServerURL",
                           LDAPAttrTransform.STRING,
                           null);
      /*
       * RDS Pool
       */
      public static final AttrDefn<Integer> RDS_MAX_SESSIONS =
            new AttrDefn<Integer>("$rdsMaxSessions", "pae-RDSMaxSessions", LDAPAttrTransform.INT, Integer.valueOf(1));

      /*
       * Automated pools properties start here
       */
      public static final AttrDefn<String> POWER_POLICY = new AttrDefn<String>(
         "$powerPolicy",
         "pae-VmPowerPolicy",
         LDAPAttrTransform.STRING,
         "alwayson");

      /**
       * From here on, each boolean and policy setting binds one pae-* attribute directly, with its
       * conversion and trailing argument given in the constructor.
       */
      public static final AttrDefn<Boolean> USER_RESET_ALLOWED = new AttrDefn<Boolean>(
         "$allowUsersToResetMachines",
         "pae-UserResetAllowed",
         LDAPAttrTransform.BOOLEAN,
         Boolean.FALSE);

      public static final AttrDefn<String> DELETE_POLICY = new AttrDefn<String>(
         "$deleteMachineAfterLogoff",
         "pae-VmDeletePolicy",
         LDAPAttrTransform.STRING,
         "never");

      public static final AttrDefn<String> SVI_VM_REFRESH_POLICY = new AttrDefn<String>(
         "$SVIVmRefreshPolicy",
         "pae-SVIVmRefreshPolicy",
         LDAPAttrTransform.STRING,
         "never");

      public static final AttrDefn<Boolean> MULTI_SESSION_ALLOWED = new AttrDefn<Boolean>(
         "$allowMultipleSessionsPerUser",
         "pae-MultiSessionAllowed",
         LDAPAttrTransform.BOOLEAN,
         Boolean.FALSE);

      public static final AttrDefn<Boolean> CBRC_ENABLE = new AttrDefn<Boolean>(
         "$useViewStorageAccelerator",
         "pae-CBRCEnable",
         LDAPAttrTransform.BOOLEAN,
         Boolean.FALSE);

      /**
       * The machine name prefix, a plain string with a null trailing argument.
       */
      public static final AttrDefn<String> NAME_PREFIX = new AttrDefn<String>(
         "$VmNamePrefix",
         "pae-VmNamePrefix",
         LDAPAttrTransform.STRING,
         null);

      /**
       * VM_MAX_COUNT and VM_MIN_COUNT use plain names without "$" and both take Integer 1 as the
       * trailing argument; VM_HEADROOM_COUNT takes 0.
       */
      public static final AttrDefn<Integer> VM_MAX_COUNT = new AttrDefn<Integer>(
         "maxNumberOfMachines",
         "pae-VmMaximumCount",
         LDAPAttrTransform.INT,
         Integer.valueOf(1));

      public static final AttrDefn<Integer> VM_MIN_COUNT = new AttrDefn<Integer>(
         "minNumberOfMachines",
         "pae-VmMinimumCount",
         LDAPAttrTransform.INT,
         Integer.valueOf(1));

      public static final AttrDefn<Integer> VM_HEADROOM_COUNT = new AttrDefn<Integer>(
         "$vmHeadRoomCount",
         "pae-VmHeadroomCount",
         LDAPAttrTransform.INT,
         Integer.valueOf(0));

      /**
       * useNativeSnapshot and reclaimVmDiskSpace are plain names that do not match their pae-*
       * attribute names.
       */
      public static final AttrDefn<Boolean> USE_NATIVE_SNAPSHOT = new AttrDefn<Boolean>(
         "useNativeSnapshot",
         "pae-UseNativeSnapshot",
         LDAPAttrTransform.BOOLEAN,
         Boolean.FALSE);

      public static final AttrDefn<Boolean> USE_SESPARSE_FORMAT = new AttrDefn<Boolean>(
         "reclaimVmDiskSpace",
         "pae-UseSeSparseFormat",
         LDAPAttrTransform.BOOLEAN,
         Boolean.FALSE);

      public static final AttrDefn<Long> SESPARSE_THRESHOLD = new AttrDefn<Long>(
         "$reclamationThresholdInGB",
         "pae-SeSparseThreshold",
         LDAPAttrTransform.LONG,
         1073741824L);

      /**
       * Stored string list in pae-CBRCCacheRefreshBlackout, kept private like its transform.
       */
      private static final AttrDefn<List<String>> SPACE_RECLAMATION_BLACKOUT_STORED =
         new AttrDefn<List<String>>("$$blackoutTimes", "pae-CBRCCacheRefreshBlackout", LDAPAttrTransform.LIST, null);
      /**
       * BlackoutToStringTransform converts the stored string list to a List of Farm.BlackoutTime
       * for SPACE_RECLAMATION_BLACKOUT, the only public view of it.
       */
      private static final BlackoutToStringTransform SPACE_RECLAMATION_BLACKOUT_TRANSFORM =
         new BlackoutToStringTransform(SPACE_RECLAMATION_BLACKOUT_STORED);

      public static final AttrDefn<List<Farm.BlackoutTime>> SPACE_RECLAMATION_BLACKOUT = new AttrDefn<List<Farm.BlackoutTime>>(
         "$blackoutTimes",
         SPACE_RECLAMATION_BLACKOUT_TRANSFORM);


      /**
       * Raw pae-VmProvError text. No entity group lists it; they list VM_PROV_ERROR.
       */
      public static final AttrDefn<String> VM_PROV_ERROR_ADLDS = new AttrDefn<String>(
         "$vmProvErroradlds",
         "pae-VmProvError",
         LDAPAttrTransform.STRING,
         null);
      /**
       * Applies EscapeXml10Transform over the raw error text. This escaped view is the one both
       * info groups expose.
       */
      public static final AttrDefn<String> VM_PROV_ERROR = new AttrDefn<String>(
         "$VmProvError",
         new EscapeXml10Transform(VM_PROV_ERROR_ADLDS));

      /**
       * Long pae-VmProvErrorTime with a null trailing argument.
       */
      public static final AttrDefn<Long> VM_PROV_ERROR_SECONDS_FROM_EPOCH = new AttrDefn<Long>(
         "$vmProvErrorTime", "pae-VmProvErrorTime", LDAPAttrTransform.LONG, null);

      /**
       * Same pae-VmProvEnabled attribute that FARM_SV_PROVISIONING_ENABLED reads, here with
       * Boolean.TRUE as the trailing argument and the plain name enableProvisioning.
       */
      public static final AttrDefn<Boolean> VM_PROV_ENABLED = new AttrDefn<Boolean>(
         "enableProvisioning", "pae-VmProvEnabled", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);

      /**
       * Plain name stopProvisioningOnError over pae-VmProvSuspendOnError.
       */
      public static final AttrDefn<Boolean> VM_PROV_SUSPEND_ON_ERROR = new AttrDefn<Boolean>(
         "stopProvisioningOnError", "pae-VmProvSuspendOnError", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);

      public static final AttrDefn<Integer> SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT = new AttrDefn<Integer>(
         "minReadyVMsOnVComposerMaintenance",
         "pae-SVIRollingRefitMinReadyVM",
         LDAPAttrTransform.INT,
         Integer.valueOf(0));

      /**
       * Resource pool path as a single string.
       */
      public static final AttrDefn<String> RESOURCEPOOL_PATH = new AttrDefn<String>(
         "$VmResourcePool",
         "pae-VmResourcePool",
         LDAPAttrTransform.STRING,
         null);

      /**
       * Datastore paths as a list in pae-VmDatastore, separate from the SVI datastore specs that
       * follow.
       */
      public static final AttrDefn<List<String>> DATASTORE_PATH = new AttrDefn<List<String>>(
         "$datastores",
         "pae-VmDatastore",
         LDAPAttrTransform.LIST,
         null);

      public static final AttrDefn<List<String>> SVI_DATASTORE_SPEC = new AttrDefn<List<String>>(
         "$SVIVmDatastore",
         "pae-SVIVmDatastore",
         LDAPAttrTransform.LIST,
         null);

      /**
       * Kept as a Set, so it holds no duplicate labels; NETWORK_LABEL_SPECS keeps a List instead.
       */
      public static final AttrDefn<Set<String>> NETWORK_LABELS = new AttrDefn<Set<String>>(
         "$networkLabels",
         "pae-VMNetworkLabel",
         LDAPAttrTransform.SET,
         null);

      public static final AttrDefn<List<String>> NETWORK_LABEL_SPECS = new AttrDefn<List<String>>(
         "$networkLabelSpecs",
         "pae-VMNetworkLabelAttributes",
         LDAPAttrTransform.LIST,
         null);

      /**
       * Parent VM path, read in the info groups under this "$" name.
       */
      public static final AttrDefn<String> SVI_PARENTVM_PATH = new AttrDefn<String>(
         "$SVIVmParentVM",
         "pae-SVIVmParentVM",
         LDAPAttrTransform.STRING,
         null);

      /**
       * Same pae-SVIVmParentVM attribute as SVI_PARENTVM_PATH, exposed under
       * virtualCenterData.parentVmPath. The info groups use the "$" twin, and FARM_PV_ENTITY_READ
       * uses this one.
       */
      public static final AttrDefn<String> SVI_PV_PARENTVM_PATH =
            new AttrDefn<String>(PROVISIONING_VIEW.virtualCenterData.parentVmPath.cname(), "pae-SVIVmParentVM",
                  LDAPAttrTransform.STRING, null);

      public static final AttrDefn<String> SVI_SNAPSHOT_PATH = new AttrDefn<String>(
         "$SVIVmSnapshot",
         "pae-SVIVmSnapshot",
         LDAPAttrTransform.STRING,
         null);

      /**
       * The same pairing for pae-SVIVmSnapshot: the "$" twin for the info groups, this name for
       * the provisioning view.
       */
      public static final AttrDefn<String> SVI_PV_SNAPSHOT_PATH =
            new AttrDefn<String>(PROVISIONING_VIEW.virtualCenterData.snapshotPath.cname(), "pae-SVIVmSnapshot",
                  LDAPAttrTransform.STRING, null);

      /**
       * Snapshot MOID string, listed only in the info groups.
       */
      public static final AttrDefn<String> SVI_SNAPSHOT_MOID = new AttrDefn<String>(
         "$SVIVmSnapshotMOID",
         "pae-SVIVmSnapshotMOID",
         LDAPAttrTransform.STRING,
         null);

      public static final AttrDefn<String> VM_FOLDER_PATH = new AttrDefn<String>(
         "$VmPath",
         "pae-VmPath",
         LDAPAttrTransform.STRING,
         null);

      /**
       * Current and pending compute profiles are parallel lists, in pae-ComputeProfile and
       * pae-PendingComputeProfile.
       */
      public static final AttrDefn<List<String>> COMPUTE_PROFILE =  new AttrDefn<List<String>>(
            "$computeProfile",
            "pae-ComputeProfile",
            LDAPAttrTransform.LIST,
            null);

      public static final AttrDefn<List<String>> ICE_PENDING_COMPUTE_PROFILE =  new AttrDefn<List<String>>(
            "$pendingComputeProfile",
            "pae-PendingComputeProfile",
            LDAPAttrTransform.LIST,
            null);

      /**
       * Current and pending customization spec names are parallel strings.
       */
      public static final AttrDefn<String> CUSTOM_SPEC_NAME = new AttrDefn<String>(
         "$VmTemplateCustomizeSpec",
         "pae-VmTemplateCustomizeSpec",
         LDAPAttrTransform.STRING,
         null);

      public static final AttrDefn<String> ICE_CUSTOM_SPEC_NAME = new AttrDefn<String>(
         "$PendingVmTemplateCustomizeSpec",
         "pae-PendingVmTemplateCustomizeSpec",
         LDAPAttrTransform.STRING,
         null);

      public static final AttrDefn<String> AD_DOMAIN_SITE = new AttrDefn<String>(
         "$adDomainSite",
         "pae-AdDomainSite",
         LDAPAttrTransform.STRING,
         null);

      /**
       * Virtual center DN in pae-VCDN, the first link of a chain. ObjectIdTransform resolves it
       * against the VIRTUAL_CENTER store into a CN, and VirtualCenterIdTransform turns that CN
       * into a VirtualCenterId.
       */
      public static final AttrDefn<String> VIRTUAL_CENTER_DN = new AttrDefn<String>("$virtualCenterDn", "pae-VCDN",
                  LDAPAttrTransform.DN, null);
     /**
      * The intermediate CN layer is private, so only the raw DN and the typed id are visible
      * outside.
      */
     private static final ObjectIdTransform VIRTUAL_CENTER_CN_TRANSFORM = new ObjectIdTransform(
        VIRTUAL_CENTER_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER);
     private static final AttrDefn<String> VIRTUAL_CENTER_CN =
           new AttrDefn<String>("$virtualCenterCn", VIRTUAL_CENTER_CN_TRANSFORM);

     private static final VirtualCenterIdX.VirtualCenterIdTransform VIRTUAL_CENTER_ID_TRANSFORM =
           new VirtualCenterIdX.VirtualCenterIdTransform(VIRTUAL_CENTER_CN);

     /**
      * Typed end of the chain, listed only in FARM_PV_ENTITY_READ; the info groups carry the raw
      * VIRTUAL_CENTER_DN instead.
      */
     public static final AttrDefn<VirtualCenterId> VIRTUAL_CENTER_ID =
           new AttrDefn<VirtualCenterId>(PROVISIONING_VIEW.virtualCenterData.virtualCenter.cname(), VIRTUAL_CENTER_ID_TRANSFORM);

      /**
       * Boolean pae-UseVSAN, listed in both info groups.
       */
      public static final AttrDefn<Boolean> USE_VSAN =
         new AttrDefn<Boolean>("$useVsan",
                              "pae-UseVSAN",
                              LDAPAttrTransform.BOOLEAN,
                              Boolean.FALSE);

     /**
      * Stored string that POST_PROVISION_STATE exposes as VM.VmState through the table below; both
      * definitions use the name string "$serverPoolPostProvisioningState".
      */
     private static final AttrDefn<String> POST_PROVISION_STATE_STORED = new AttrDefn<String>("$serverPoolPostProvisioningState",
        "pae-ServerPoolPostProvisioningState", LDAPAttrTransform.STRING, null); // Defaults to null

     /**
      * pae-AppVolumesManagerGUID is listed in FARM_INFO_ENTITY_READ and FARM_SV_ENTITY_READ but
      * not in FARM_INFO_ENTITY.
      */
     public static final AttrDefn<String> APP_VOLUMES_MANAGER_GUID =
           new AttrDefn<String>("$appVolumesManagerGUID",
                                "pae-AppVolumesManagerGUID",
                                LDAPAttrTransform.STRING,
                                null);

     /**
      * Table from VM.VmState constants to the strings stored in
      * pae-ServerPoolPostProvisioningState.
      */
     private static final MapTransform<VM.VmState, String> POST_PROVISION_STATE_TRANSFORM =
         new MapTransform<VM.VmState, String>(POST_PROVISION_STATE_STORED);

     static {
       // Each constant is stored as its own name spelled out; for example, VM.VmState.READY is
       // written as "READY". A state not added here has no mapping in this table.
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

     /**
      * Typed VM.VmState view over the stored string, listed in both info groups.
      */
     public static final AttrDefn<VM.VmState> POST_PROVISION_STATE =
         new AttrDefn<VM.VmState>("$serverPoolPostProvisioningState", POST_PROVISION_STATE_TRANSFORM);

     // TPS Scope
     private static final AttrDefn<String> TPS_SCOPE_STORED = new AttrDefn<String>("$tpsScopeStored",
        "pae-TransparentPageSharingScope", LDAPAttrTransform.STRING, null);

     /**
      * Table from exposed scope strings to PoolInformation.TpsScope names stored in
      * pae-TransparentPageSharingScope.
      */
     private static final MapTransform<String, String> TPS_SCOPE_TRANSFORM =
        new MapTransform<String, String>(TPS_SCOPE_STORED);

     static {
       // The names line up except one: the exposed "FARM" is stored as TpsScope.POOL.name(), while
       // VM, POD and GLOBAL store their own enum names. Example: setting tpsScope to "FARM" writes
       // POOL's name.
       TPS_SCOPE_TRANSFORM.add("VM", PoolInformation.TpsScope.VM.name());
       TPS_SCOPE_TRANSFORM.add("FARM", PoolInformation.TpsScope.POOL.name());
       TPS_SCOPE_TRANSFORM.add("POD", PoolInformation.TpsScope.POD.name());
       TPS_SCOPE_TRANSFORM.add("GLOBAL", PoolInformation.TpsScope.GLOBAL.name());
     }

     /**
      * Uses the plain name "tpsScope".
      */
     public static final AttrDefn<String> TPS_SCOPE = new AttrDefn<String>("tpsScope", TPS_SCOPE_TRANSFORM);

  /**
   * Map pae-ServerPoolFlags. The two flag definitions below each read one key without a map
   * factory, and both info groups list the map and both entries.
   */
  public static final AttrDefn<Map<String, String>> POOL_FLAGS =
      new AttrDefn<Map<String, String>>("$ServerPoolFlags", "pae-ServerPoolFlags", LDAPAttrTransform.MAP, null);

  /**
   * The "usesvi40api" key of the pool flags, as a raw string.
   */
  public static final AttrDefn<String> POOL_FLAG_USE40API =
      new AttrDefn<String>("$use40Api", new MapEntryTransform(POOL_FLAGS, "usesvi40api"));

  /**
   * The "ReuseComputerAccount" key of the pool flags, as a raw string.
   */
  public static final AttrDefn<String> REUSE_COMPUTER_ACCOUNT =
      new AttrDefn<String>("$reuseCompAccount", new MapEntryTransform(POOL_FLAGS, "ReuseComputerAccount"));

  /**
   * Of the groups, only FARM_INFO_ENTITY_READ lists the priming computer account.
   */
  public static final AttrDefn<String> PRIMING_COMPUTER_ACCOUNT =
            new AttrDefn<String>("$primingAccountName", "pae-PrimingComputerAccount",
                  LDAPAttrTransform.STRING, null);

  /**
   * The deployment group and the list of groups in use sit in separate attributes.
   */
  public static final AttrDefn<String> SVI_DEPLOYMENT_GROUP =
      new AttrDefn<String>("$SVIVmDeploymentGroup", "pae-SVIVmDeploymentGroup", LDAPAttrTransform.STRING, null);

  public static final AttrDefn<List<String>> SVI_DGS_IN_USE =
      new AttrDefn<List<String>>("$SVIVmDeploymentGroupsInUse", "pae-SVIVmDeploymentGroupsInUse", LDAPAttrTransform.LIST, null);

  /**
   * Boolean with a null trailing argument.
   */
  public static final AttrDefn<Boolean> VM_CALCULATED_VALUES =
      new AttrDefn<Boolean>("$vmPoolCalculatedValues", "pae-VmPoolCalculatedValues", LDAPAttrTransform.BOOLEAN, null);

  /**
   * Integer pae-MarkedForDelete. The info and summary views each wrap it in their own
   * MarkedForDeleteTransform, and the groups that hold those views also list this raw integer.
   */
  public static final AttrDefn<Integer> DELETING_TYPE =
      new AttrDefn<Integer>("$deletingType", "pae-MarkedForDelete", LDAPAttrTransform.INT, null);

  /**
   * Read-only boolean derived through MarkedForDeleteTransform, which maps 0 to false and 1 or 2
   * to true.
   */
  public static final AttrDefn<Boolean> FARMINFO_DELETING =
      new AttrDefn<Boolean>(INFO.data.deleting.cname(), new MarkedForDeleteTransform(DELETING_TYPE));

  public static final AttrDefn<Boolean> FARM_SV_DELETING =
        new AttrDefn<Boolean>(SUMMARY_VIEW.data.deleting.cname(), new MarkedForDeleteTransform(DELETING_TYPE));

  /**
   * The ICE_* definitions from here hold parallel current and pending values for the parent image
   * state, VM, snapshot and path.
   */
  public static final AttrDefn<String> ICE_PENDING_PARENT_IMAGE_STATE =
      new AttrDefn<String>("$instantClonePendingImageState", "pae-PendingParentImageState",
            LDAPAttrTransform.STRING, null);

  public static final AttrDefn<String> ICE_CURRENT_PARENT_IMAGE_STATE =
      new AttrDefn<String>("$instantCloneCurrentImageState", "pae-CurrentParentImageState",
            LDAPAttrTransform.STRING, null);

  public static final AttrDefn<String> ICE_CURRENT_PARENT_VM_MOID =
      new AttrDefn<String>("$instantCloneCurrentParentVmMOID", "pae-CurrentParentVmMOID",
            LDAPAttrTransform.STRING, null);

  public static final AttrDefn<String> ICE_CURRENT_PARENT_VM_INSTANCE_UUID =
      new AttrDefn<String>("$instantCloneCurrentParentVmInstanceUuid", "pae-CurrentParentVmInstanceUuid",
            LDAPAttrTransform.STRING, null);

  /**
   * Snapshot ids are stored as INT, while the MOIDs and paths are STRING.
   */
  public static final AttrDefn<Integer> ICE_CURRENT_PARENT_SNAPSHOT_ID =
      new AttrDefn<Integer>("$instantCloneCurrentParentSnapshotId", "pae-CurrentParentSnapshotId",
            LDAPAttrTransform.INT, null);

  public static final AttrDefn<String> ICE_PENDING_PARENT_VM_MOID =
      new AttrDefn<String>("$instantClonePendingParentVmMOID", "pae-PendingParentVmMOID",
            LDAPAttrTransform.STRING, null);

  public static final AttrDefn<String> ICE_PENDING_PARENT_VM_INSTANCE_UUID =
      new AttrDefn<String>("$instantClonePendingParentVmInstanceUuid", "pae-PendingParentVmInstanceUuid",
            LDAPAttrTransform.STRING, null);

  public static final AttrDefn<String> ICE_PENDING_PARENT_VM_PATH =
        new AttrDefn<String>("$instantClonePendingParentVmPath", "pae-PendingParentVMPath",
              LDAPAttrTransform.STRING, null);

  /**
   * Same pae-PendingParentVMPath as ICE_PENDING_PARENT_VM_PATH, under the provisioning-view name
   * pendingImageParentVmPath.
   */
  public static final AttrDefn<String> ICE_PV_PENDING_PARENT_VM_PATH =
  new AttrDefn<String>(PROVISIONING_VIEW.virtualCenterData.pendingImageParentVmPath.cname(),
                       "pae-PendingParentVMPath",
                       LDAPAttrTransform.STRING,
                       null);

  public static final AttrDefn<String> ICE_PENDING_PARENT_VM_SNAPSHOT_MOID =
      new AttrDefn<String>("$instantClonePendingParentVmSnapshotMOID", "pae-PendingParentVMSnapshotMOID",
            LDAPAttrTransform.STRING, null);

  public static final AttrDefn<Integer> ICE_PENDING_PARENT_VM_SNAPSHOT_ID =
      new AttrDefn<Integer>("$instantClonePendingParentVmSnapshotId", "pae-PendingParentSnapshotId",
            LDAPAttrTransform.INT, null);

  public static final AttrDefn<String> ICE_PENDING_PARENT_VM_SNAPSHOT_PATH =
    new AttrDefn<String>("$instantClonePendingParentVmSnapshotPath", "pae-PendingParentVMSnapshotPath",
          LDAPAttrTransform.STRING, null);

  /**
   * Same pae-PendingParentVMSnapshotPath as the "$" twin above, under the provisioning-view name.
   */
  public static final AttrDefn<String> ICE_PV_PENDING_PARENT_VM_SNAPSHOT_PATH =
  new AttrDefn<String>(PROVISIONING_VIEW.virtualCenterData.pendingImageSnapshotPath.cname(),
                       "pae-PendingParentVMSnapshotPath",
                       LDAPAttrTransform.STRING,
                       null);

  /**
   * AD container RDN as a string, stored in pae-ContainterPath.
   */
  public static final AttrDefn<String> ICE_AD_CONTAINER_RDN =
      new AttrDefn<String>("$instantCloneAdContainerRdn", "pae-ContainterPath", LDAPAttrTransform.STRING, null);

  /**
   * Start of a DN to CN to id chain. ObjectIdTransform resolves the DN against the
   * ICE_DOMAIN_ADMINISTRATOR store, and the IdX transform turns the CN into a typed id. The DN and
   * CN layers are private.
   */
  private static final AttrDefn<String> ICE_DOMAIN_ADMIN_DN =
      new AttrDefn<String>("$instantCloneEngineDomainAdministratorDN", "pae-NgvcAdDN", LDAPAttrTransform.DN, null);

  private static final AttrDefn<String> ICE_DOMAIN_ADMIN_CN =
      new AttrDefn<String>("$instantCloneEngineDomainAdministratorCN",
            new ObjectIdTransform(ICE_DOMAIN_ADMIN_DN, LocalLDAPObjectStoreFactories.ICE_DOMAIN_ADMINISTRATOR));

  /**
   * Typed domain administrator id, exposed under a "$" name and listed in both info groups.
   */
  public static final AttrDefn<InstantCloneEngineDomainAdministratorId> ICE_DOMAIN_ADMIN_ID =
      new AttrDefn<InstantCloneEngineDomainAdministratorId>("$instantCloneEngineDomainAdministratorID",
            new InstantCloneEngineDomainAdministratorIdX.InstantCloneEngineDomainAdministratorIdTransform(ICE_DOMAIN_ADMIN_CN));

  /**
   * Boolean sysprep domain-join flag.
   */
  public static final AttrDefn<Boolean> ICE_ENABLE_SYSPREP_DOMAIN_JOIN =
        new AttrDefn<Boolean>("$icSysprepDomainJoinEnabled", "pae-icSysprepDomainJoinEnabled",
              LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

  /**
   * Unprimed cluster path as a string, alongside a list of unprimed datastore specs.
   */
  public static final AttrDefn<String> ICE_UNPRIMED_CLUSTER_PATH =
      new AttrDefn<String>("$instantCloneUnprimedClusterPath", "pae-UnprimedCluster", LDAPAttrTransform.STRING, null);

  public static final AttrDefn<List<String>> ICE_UNPRIMED_DATASTORE_SPECS =
      new AttrDefn<List<String>>("$instantCloneUnprimedDatastoreSpecs", "pae-UnprimedDatastores",
            LDAPAttrTransform.LIST, null);

  /**
   * Each script and its parameters are kept together as one string.
   */
  public static final AttrDefn<String> ICE_CUST_POWEROFF_SCRIPT = new AttrDefn<String>(
      "$powerOffScriptAndParams",
      "pae-PowerOffScriptAndParams",
      LDAPAttrTransform.STRING,
      null);

  public static final AttrDefn<String> ICE_CUST_POSTSYNC_SCRIPT = new AttrDefn<String>(
      "$postSyncScriptAndParams",
      "pae-PostSyncScriptAndParams",
      LDAPAttrTransform.STRING,
      null);

  /**
   * Raw pae-NgvcPoolPendingOperation string with a null trailing argument.
   */
  private static final AttrDefn<String> ICE_OPERATION_TYPE_STORED = new AttrDefn<String>("$iceOperationStored",
      "pae-NgvcPoolPendingOperation", LDAPAttrTransform.STRING, null); // Defaults to null

  /**
   * Table built with "NONE" as an extra constructor argument, in addition to the pair for NONE
   * added below.
   */
  private static final MapTransform<String, String> ICE_OPERATION_TYPE_TRANSFORM =
      new MapTransform<String, String>(ICE_OPERATION_TYPE_STORED, "NONE");

  static {
    // "NONE" is paired with a stored null, so a missing stored operation corresponds to NONE in
    // this table. Each other exposed value is stored as the toString() of a
    // DesktopPool.NgvcOperationType constant; for example, "INITIAL_PUBLISH" is stored as
    // InitialPublish.toString().
    ICE_OPERATION_TYPE_TRANSFORM.add("NONE", null);
    ICE_OPERATION_TYPE_TRANSFORM.add("INITIAL_PUBLISH", DesktopPool.NgvcOperationType.InitialPublish.toString());
    ICE_OPERATION_TYPE_TRANSFORM.add("RECURRING_SCHEDULED_MAINTENANCE", DesktopPool.NgvcOperationType.RecurringSchedulePushImage.toString());
    ICE_OPERATION_TYPE_TRANSFORM.add("CANCEL_SCHEDULED_MAINTENANCE", DesktopPool.NgvcOperationType.CancelScheduledPushImage.toString());
    ICE_OPERATION_TYPE_TRANSFORM.add("INFRASTRUCTURE_CHANGE", DesktopPool.NgvcOperationType.InfrastructureChange.toString());
    ICE_OPERATION_TYPE_TRANSFORM.add("FINAL_UNPUBLISH", DesktopPool.NgvcOperationType.NgvcFinalUnpublish.toString());
  }

  /**
   * Exposed operation-type string, listed in both info groups.
   */
  public static final AttrDefn<String> ICE_OPERATION_TYPE =
      new AttrDefn<String>("$iceOperation", ICE_OPERATION_TYPE_TRANSFORM);

  /**
   * Not a new definition but the same object as
   * ViewComposerOperationEntityDefinition.SCHEDULED_TIME. ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME
   * names it too, so both constants read and write one attribute.
   */
  public static final AttrDefn<Date> ICE_OPERATION_START_TIME =
        ViewComposerOperationEntityDefinition.SCHEDULED_TIME;

  /**
   * Pending-image error message string, paired with the integer progress value that follows.
   */
  public static final AttrDefn<String> ICE_PENDING_PARENT_IMAGE_ERROR =
        new AttrDefn<String>("$instantClonePendingImageError", "pae-PendingParentImageErrorMessage",
              LDAPAttrTransform.STRING, null);

  public static final AttrDefn<Integer> ICE_PENDING_PARENT_IMAGE_PROGRESS =
      new AttrDefn<Integer>("$instantClonePendingImageProgress", "pae-PendingImageProgress",
            LDAPAttrTransform.INT, null);

  /**
   * The same object as ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY.
   */
  public static final AttrDefn<String> ICE_RECURRING_MAINTENANCE_LOGOFF_POLICY =
      ViewComposerOperationEntityDefinition.PENDING_OPERATION_POLICY;

  public static final AttrDefn<Date> ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME =
        ViewComposerOperationEntityDefinition.SCHEDULED_TIME;

  /**
   * The same object as ViewComposerOperationEntityDefinition.STOP_ON_ERROR.
   */
  public static final AttrDefn<Boolean> ICE_RECURRING_MAINTENANCE_IS_STOP_ON_ERROR =
  ViewComposerOperationEntityDefinition.STOP_ON_ERROR;

  /**
   * Boolean pae-PendingParentImageHeld with Boolean.FALSE as the trailing argument.
   */
  public static final AttrDefn<Boolean> ICE_PENDING_IMAGE_HELD =
      new AttrDefn<Boolean>("$pendingImageHeld", "pae-PendingParentImageHeld",
            LDAPAttrTransform.BOOLEAN, Boolean.FALSE);


  /**
   * The maintenance start is kept both as a string and, separately, as an int in the next
   * definition.
   */
  public static final AttrDefn<String> ICE_RECURRING_MAINTENANCE_START_TIME=
  new AttrDefn<String>("$iceMaintenanceStartTime",
                       "pae-RecurringMaintenanceStartTime",
                       LDAPAttrTransform.STRING,
                       null);

  public static final AttrDefn<Integer> ICE_RECURRING_MAINTENANCE_START_INT =
  new AttrDefn<Integer>("$iceMaintenanceStartInt",
                        "pae-RecurringMaintenanceStartInt",
                        LDAPAttrTransform.INT,
                        null);

  /**
   * Repeat interval as an int with Integer 1 as the trailing argument.
   */
  public static final AttrDefn<Integer> ICE_RECURRING_MAINTENANCE_EVERY_INT =
  new AttrDefn<Integer>("$iceMaintenanceEveryInt",
                        "pae-RecurringMaintenanceEveryInt",
                        LDAPAttrTransform.INT,
                        Integer.valueOf(1));

  /**
   * Raw period string with a null trailing argument.
   */
  private static final AttrDefn<String> ICE_RECURRING_MAINTENANCE_PERIOD_STORED = new AttrDefn<String>(
      "$iceMaintenancePeriodStored",
      "pae-RecurringMaintenancePeriod", LDAPAttrTransform.STRING, null); // Defaults to null


  private static final MapTransform<String, String> ICE_RECURRING_MAINTENANCE_PERIOD_TRANSFORM =
      new MapTransform<String, String>(ICE_RECURRING_MAINTENANCE_PERIOD_STORED);

  static {
    // Each exposed period, DAILY, WEEKLY or MONTHLY, is stored as the toString() of the matching
    // NgvcRecurringMaintenancePeriod constant.
    ICE_RECURRING_MAINTENANCE_PERIOD_TRANSFORM.add("DAILY",
        DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.DAILY.toString());
    ICE_RECURRING_MAINTENANCE_PERIOD_TRANSFORM.add("WEEKLY",
        DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.WEEKLY.toString());
    ICE_RECURRING_MAINTENANCE_PERIOD_TRANSFORM.add("MONTHLY",
        DesktopPool.NgvcOperation.NgvcRecurringMaintenancePeriod.MONTHLY.toString());
  }

  public static final AttrDefn<String> ICE_RECURRING_MAINTENANCE_PERIOD =
      new AttrDefn<String>("$iceMaintenancePeriod", ICE_RECURRING_MAINTENANCE_PERIOD_TRANSFORM);

  /**
   * The maintenance mode lives in the "maintenanceMode" key of the OPERATION_FLAGS map of
   * ViewComposerOperationEntityDefinition, read with that class's FACTORY.
   */
  public static final AttrDefn<String> ICE_RECURRING_MAINTENANCE_MODE =
      new AttrDefn<String>("$iceMaintenanceMode", new MapEntryTransform(ViewComposerOperationEntityDefinition.OPERATION_FLAGS,
            "maintenanceMode", ViewComposerOperationEntityDefinition.FACTORY));


     /**
      * Four DN attributes cover the current and pending image stream and tag. Each starts its own
      * DN to CN to id chain below.
      */
     public static final AttrDefn<String> CURRENT_IMAGE_STREAM_DN =
           new AttrDefn<String>("$currentImageStreamDn", "pae-CurrentImageStreamDN", LDAPAttrTransform.DN, null);

     public static final AttrDefn<String> CURRENT_IMAGE_TAG_DN =
           new AttrDefn<String>("$currentImageTagDn", "pae-CurrentImageTagDN", LDAPAttrTransform.DN, null);

     public static final AttrDefn<String> PENDING_IMAGE_STREAM_DN =
           new AttrDefn<String>("$pendingImageStreamDn", "pae-PendingImageStreamDN", LDAPAttrTransform.DN, null);

     public static final AttrDefn<String> PENDING_IMAGE_TAG_DN =
           new AttrDefn<String>("$pendingImageTagDn", "pae-PendingImageTagDN", LDAPAttrTransform.DN, null);


      /**
       * <p>
       * Farm -> Image Management Stream
       */
     private static final ObjectIdTransform IM_CURRENT_STREAM_CN_TRANSFORM =
           new ObjectIdTransform(CURRENT_IMAGE_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);
     /**
      * CN layer for the current stream, resolved against the IMAGE_MANAGEMENT_STREAM store.
      */
     private static final AttrDefn<String> IM_CURRENT_STREAM_CN =
           new AttrDefn<String>("$currentIMStreamCn", IM_CURRENT_STREAM_CN_TRANSFORM);

     private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform IM_CURRENT_STREAM_ID_TRANSFORM =
           new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IM_CURRENT_STREAM_CN);
     /**
      * Typed id for the current stream, exposed under a "$" name.
      */
     public static final AttrDefn<ImageManagementStreamId> IM_CURRENT_STREAM_ID =
           new AttrDefn<ImageManagementStreamId>("$currentIMStreamId", IM_CURRENT_STREAM_ID_TRANSFORM);

     /**
      * Reuses the IM_CURRENT_STREAM_ID_TRANSFORM instance under the provisioning-view name.
      * FARM_PV_ENTITY_READ lists both views, so both derive one value.
      */
     public static final AttrDefn<ImageManagementStreamId> PV_IMAGE_MANAGEMENT_STREAM_ID =
           new AttrDefn<ImageManagementStreamId>(PROVISIONING_VIEW.virtualCenterData.imageManagementStream.cname(), IM_CURRENT_STREAM_ID_TRANSFORM);

     private static final ObjectIdTransform IM_CURRENT_TAG_CN_TRANSFORM =
           new ObjectIdTransform(CURRENT_IMAGE_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG);
     /**
      * CN layer for the current tag, resolved against the IMAGE_MANAGEMENT_TAG store.
      */
     private static final AttrDefn<String> IM_CURRENT_TAG_CN =
           new AttrDefn<String>("$currentIMTagCn", IM_CURRENT_TAG_CN_TRANSFORM);


     private static final ImageManagementTagIdX.ImageManagementTagIdTransform IM_CURRENT_TAG_ID_TRANSFORM =
           new ImageManagementTagIdX.ImageManagementTagIdTransform(IM_CURRENT_TAG_CN);
     public static final AttrDefn<ImageManagementTagId> IM_CURRENT_TAG_ID =
           new AttrDefn<ImageManagementTagId>("$currentIMTagId", IM_CURRENT_TAG_ID_TRANSFORM);

     /**
      * Shares IM_CURRENT_TAG_ID_TRANSFORM with IM_CURRENT_TAG_ID.
      */
     public static final AttrDefn<ImageManagementTagId> PV_IMAGE_MANAGEMENT_TAG_ID =
           new AttrDefn<ImageManagementTagId>(PROVISIONING_VIEW.virtualCenterData.imageManagementTag.cname(), IM_CURRENT_TAG_ID_TRANSFORM);

     private static final ObjectIdTransform IM_PENDING_STREAM_CN_TRANSFORM =
           new ObjectIdTransform(PENDING_IMAGE_STREAM_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM);
     /**
      * Pending-stream chain, built like the current one but over PENDING_IMAGE_STREAM_DN.
      */
     private static final AttrDefn<String> IM_PENDING_STREAM_CN =
           new AttrDefn<String>("$pendingIMStreamCn", IM_PENDING_STREAM_CN_TRANSFORM);

     private static final ImageManagementStreamIdX.ImageManagementStreamIdTransform IM_PENDING_STREAM_ID_TRANSFORM =
           new ImageManagementStreamIdX.ImageManagementStreamIdTransform(IM_PENDING_STREAM_CN);
     public static final AttrDefn<ImageManagementStreamId> IM_PENDING_STREAM_ID =
           new AttrDefn<ImageManagementStreamId>("$pendingIMStreamId", IM_PENDING_STREAM_ID_TRANSFORM);

     public static final AttrDefn<ImageManagementStreamId> PV_IMAGE_MANAGEMENT_PENDING_STREAM_ID =
           new AttrDefn<ImageManagementStreamId>(PROVISIONING_VIEW.virtualCenterData.pendingImageManagementStream.cname(), IM_PENDING_STREAM_ID_TRANSFORM);

     private static final ObjectIdTransform IM_PENDING_TAG_CN_TRANSFORM =
           new ObjectIdTransform(PENDING_IMAGE_TAG_DN, LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG);
     /**
      * Pending-tag chain, built over PENDING_IMAGE_TAG_DN.
      */
     private static final AttrDefn<String> IM_PENDING_TAG_CN =
           new AttrDefn<String>("$pendingIMTagCn", IM_PENDING_TAG_CN_TRANSFORM);

     private static final ImageManagementTagIdX.ImageManagementTagIdTransform IM_PENDING_TAG_ID_TRANSFORM =
           new ImageManagementTagIdX.ImageManagementTagIdTransform(IM_PENDING_TAG_CN);
     public static final AttrDefn<ImageManagementTagId> IM_PENDING_TAG_ID =
           new AttrDefn<ImageManagementTagId>("$pendingIMTagId", IM_PENDING_TAG_ID_TRANSFORM);

     public static final AttrDefn<ImageManagementTagId> PV_IMAGE_MANAGEMENT_PENDING_TAG_ID =
           new AttrDefn<ImageManagementTagId>(PROVISIONING_VIEW.virtualCenterData.pendingImageManagementTag.cname(), IM_PENDING_TAG_ID_TRANSFORM);

     /**
      * Host RAM threshold kept as a STRING rather than a number.
      */
     public static final AttrDefn<String> VGPU_RAM_THRESHOLD =
           new AttrDefn<String>("$hostRamThresholdForVgpuPool", "pae-hostRamThresholdForVgpuPool", LDAPAttrTransform.STRING, null);

     /**
      * Info definitions for the FARM store. Compared with FARM_INFO_ENTITY_READ, this group lacks
      * FARMINFO_NAME, FARMINFO_DESKTOP_ID, FARMINFO_SERVERPOOLTYPE, PRIMING_COMPUTER_ACCOUNT and
      * APP_VOLUMES_MANAGER_GUID, and adds FARMINFO_RDS_SERVER_DNS. It lists maps beside their
      * entry views, such as VCENTER_EXTRA_CONFIG with ENABLE_3D and POOL_FLAGS with its flags.
      * ICE_OPERATION_START_TIME and ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME are the same object.
      */
     public static final DALEntityDefinition FARM_INFO_ENTITY
      = new DALEntityDefinition(LocalLDAPObjectStoreFactories.FARM,
                                FARMINFO_TYPE,
                                FARMINFO_DISPLAY_NAME,
                                FARMINFO_ACCESS_GROUP,
                                FARMINFO_DESCRIPTION,
                                FARMINFO_ENABLED,
                                FARMINFO_DISPLAY_PROTOCOLS,
                                FARMINFO_DEFAULT_DISPLAY_PROTOCOL,
                                FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE,
                                VCENTER_GRAPHICS_TYPE,
                                VCENTER_EXTRA_CONFIG,
                                ENABLE_3D,
                                RENDERER_3D,
                                VRAM_SIZE,
                                MAX_MONITOR,
                                MAX_WIDTH,
                                MAX_HEIGHT,
                                FARMINFO_EMPTY_SESSION_TIMEOUT,
                                FARMINFO_DISCONNECT_SESSION_TIMEOUT,
                                FARMINFO_LOGOFF_AFTER_TIMEOUT,
                                FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT,
                                FARMINFO_SERVER_ERROR_THRESHOLD,
                                MIRAGE_SERVER_OVERRIDDEN,
                                MIRAGE_SERVER_URL,
                                NAME_PREFIX,
                                VM_MAX_COUNT,
                                VM_MIN_COUNT,
                                VM_HEADROOM_COUNT,
                                POST_PROVISION_STATE,
                                SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT,
                                VM_PROV_ENABLED,
                                VM_PROV_SUSPEND_ON_ERROR,
                                VM_PROV_ERROR,
                                VM_PROV_ERROR_SECONDS_FROM_EPOCH,
                                VIRTUAL_CENTER_DN,
                                COMPUTE_PROFILE,
                                ICE_PENDING_COMPUTE_PROFILE,
                                CUSTOM_SPEC_NAME,
                                ICE_CUSTOM_SPEC_NAME,
                                VM_FOLDER_PATH,
                                SVI_PARENTVM_PATH,
                                SVI_SNAPSHOT_PATH,
                                SVI_SNAPSHOT_MOID,
                                RESOURCEPOOL_PATH,
                                DATASTORE_PATH,
                                NETWORK_LABELS,
                                NETWORK_LABEL_SPECS,
                                USE_VSAN,
                                USE_SESPARSE_FORMAT,
                                USE_NATIVE_SNAPSHOT,
                                SESPARSE_THRESHOLD,
                                SVI_DATASTORE_SPEC,
                                SVI_DEPLOYMENT_GROUP,
                                SVI_DGS_IN_USE,
                                POOL_FLAGS,
                                POOL_FLAG_USE40API,
                                REUSE_COMPUTER_ACCOUNT,
                                VM_CALCULATED_VALUES,
                                TPS_SCOPE,
                                RDS_MAX_SESSIONS,
                                SPACE_RECLAMATION_BLACKOUT,
                                POWER_POLICY,
                                USER_RESET_ALLOWED,
                                DELETE_POLICY,
                                SVI_VM_REFRESH_POLICY,
                                MULTI_SESSION_ALLOWED,
                                CBRC_ENABLE,
                                FARMINFO_RDS_SERVER_DNS,
                                DELETING_TYPE,
                                FARMINFO_DELETING,
                                FARMINFO_HTML_ACCESS_ENABLED,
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
                                ICE_RECURRING_MAINTENANCE_MODE,
                                ICE_OPERATION_START_TIME,
                                ICE_RECURRING_MAINTENANCE_LOGOFF_POLICY,
                                ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME,
                                ICE_RECURRING_MAINTENANCE_IS_STOP_ON_ERROR,
                                ICE_RECURRING_MAINTENANCE_PERIOD,
                                ICE_RECURRING_MAINTENANCE_START_TIME,
                                ICE_RECURRING_MAINTENANCE_START_INT,
                                ICE_RECURRING_MAINTENANCE_EVERY_INT,
                                FARMINFO_COLLABORATION_ENABLED,
                                INCLUDE_SESSION_COUNT,
                                USE_CUSTOM_SCRIPT,
                                CONNECTING_SESSION_THRESHOLD,
                                LOAD_INDEX_THRESHOLD,
                                CPU_THRESHOLD,
                                MEMORY_THRESHOLD,
                                DISK_QUEUE_LEN_THRESHOLD,
                                DISK_READ_LATENCY_THRESHOLD,
                                DISK_WRITE_LATENCY_THRESHOLD,
                                ICE_PENDING_PARENT_IMAGE_ERROR,
                                CURRENT_IMAGE_STREAM_DN,
                                CURRENT_IMAGE_TAG_DN,
                                PENDING_IMAGE_STREAM_DN,
                                PENDING_IMAGE_TAG_DN,
                                ICE_PENDING_PARENT_IMAGE_PROGRESS,
                                SESSION_TIMEOUT,
                                AD_DOMAIN_SITE,
                                VGPU_RAM_THRESHOLD,
                                ICE_ENABLE_SYSPREP_DOMAIN_JOIN);

     /**
      * Read-side info group: the FARM_INFO_ENTITY set plus the cn name, desktop id, raw pool type,
      * priming account and App Volumes GUID, without the RDS server DNs. A new info field usually
      * needs adding to both lists.
      */
     public static final DALEntityDefinition FARM_INFO_ENTITY_READ
         = new DALEntityDefinition(LocalLDAPObjectStoreFactories.FARM,
                                   FARMINFO_TYPE,
                                   FARMINFO_NAME,
                                   FARMINFO_DISPLAY_NAME,
                                   FARMINFO_ACCESS_GROUP,
                                   FARMINFO_DESCRIPTION,
                                   FARMINFO_ENABLED,
                                   FARMINFO_DISPLAY_PROTOCOLS,
                                   FARMINFO_DEFAULT_DISPLAY_PROTOCOL,
                                   FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE,
                                   VCENTER_GRAPHICS_TYPE,
                                   VCENTER_EXTRA_CONFIG,
                                   ENABLE_3D,
                                   RENDERER_3D,
                                   VRAM_SIZE,
                                   MAX_MONITOR,
                                   MAX_WIDTH,
                                   MAX_HEIGHT,
                                   FARMINFO_EMPTY_SESSION_TIMEOUT,
                                   FARMINFO_DISCONNECT_SESSION_TIMEOUT,
                                   FARMINFO_LOGOFF_AFTER_TIMEOUT,
                                   FARMINFO_PRE_LAUNCH_SESSION_TIMEOUT,
                                   FARMINFO_DESKTOP_ID,
                                   FARMINFO_SERVER_ERROR_THRESHOLD,
                                   FARMINFO_SERVERPOOLTYPE,
                                   MIRAGE_SERVER_OVERRIDDEN,
                                   MIRAGE_SERVER_URL,
                                   NAME_PREFIX,
                                   VM_MAX_COUNT,
                                   VM_MIN_COUNT,
                                   VM_HEADROOM_COUNT,
                                   POST_PROVISION_STATE,
                                   SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT,
                                   VM_PROV_ENABLED,
                                   VM_PROV_SUSPEND_ON_ERROR,
                                   VM_PROV_ERROR,
                                   VM_PROV_ERROR_SECONDS_FROM_EPOCH,
                                   VIRTUAL_CENTER_DN,
                                   COMPUTE_PROFILE,
                                   ICE_PENDING_COMPUTE_PROFILE,
                                   CUSTOM_SPEC_NAME,
                                   ICE_CUSTOM_SPEC_NAME,
                                   VM_FOLDER_PATH,
                                   SVI_PARENTVM_PATH,
                                   SVI_SNAPSHOT_PATH,
                                   SVI_SNAPSHOT_MOID,
                                   RESOURCEPOOL_PATH,
                                   DATASTORE_PATH,
                                   NETWORK_LABELS,
                                   NETWORK_LABEL_SPECS,
                                   USE_VSAN,
                                   USE_SESPARSE_FORMAT,
                                   USE_NATIVE_SNAPSHOT,
                                   SESPARSE_THRESHOLD,
                                   SVI_DATASTORE_SPEC,
                                   SVI_DEPLOYMENT_GROUP,
                                   SVI_DGS_IN_USE,
                                   POOL_FLAGS,
                                   POOL_FLAG_USE40API,
                                   REUSE_COMPUTER_ACCOUNT,
                                   VM_CALCULATED_VALUES,
                                   TPS_SCOPE,
                                   RDS_MAX_SESSIONS,
                                   SPACE_RECLAMATION_BLACKOUT,
                                   POWER_POLICY,
                                   USER_RESET_ALLOWED,
                                   DELETE_POLICY,
                                   SVI_VM_REFRESH_POLICY,
                                   MULTI_SESSION_ALLOWED,
                                   CBRC_ENABLE,
                                   DELETING_TYPE,
                                   FARMINFO_DELETING,
                                   FARMINFO_HTML_ACCESS_ENABLED,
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
                                   ICE_RECURRING_MAINTENANCE_MODE,
                                   ICE_OPERATION_START_TIME,
                                   ICE_RECURRING_MAINTENANCE_LOGOFF_POLICY,
                                   ICE_RECURRING_MAINTENANCE_SCHEDULED_TIME,
                                   ICE_RECURRING_MAINTENANCE_IS_STOP_ON_ERROR,
                                   ICE_RECURRING_MAINTENANCE_PERIOD,
                                   ICE_RECURRING_MAINTENANCE_START_TIME,
                                   ICE_RECURRING_MAINTENANCE_START_INT,
                                   ICE_RECURRING_MAINTENANCE_EVERY_INT,
                                   FARMINFO_COLLABORATION_ENABLED,
                                   INCLUDE_SESSION_COUNT,
                                   USE_CUSTOM_SCRIPT,
                                   CONNECTING_SESSION_THRESHOLD,
                                   LOAD_INDEX_THRESHOLD,
                                   CPU_THRESHOLD,
                                   MEMORY_THRESHOLD,
                                   DISK_QUEUE_LEN_THRESHOLD,
                                   DISK_READ_LATENCY_THRESHOLD,
                                   DISK_WRITE_LATENCY_THRESHOLD,
                                   ICE_PENDING_PARENT_IMAGE_ERROR,
                                   PRIMING_COMPUTER_ACCOUNT,
                                   CURRENT_IMAGE_STREAM_DN,
                                   CURRENT_IMAGE_TAG_DN,
                                   PENDING_IMAGE_STREAM_DN,
                                   PENDING_IMAGE_TAG_DN,
                                   ICE_PENDING_PARENT_IMAGE_PROGRESS,
                                   SESSION_TIMEOUT,
                                   APP_VOLUMES_MANAGER_GUID,
                                   AD_DOMAIN_SITE,
                                   VGPU_RAM_THRESHOLD,
                                   ICE_ENABLE_SYSPREP_DOMAIN_JOIN);


     /**
      * Summary-view group. It pairs derived values with their raw sources, such as FARM_SV_TYPE
      * with FARMINFO_SERVERPOOLTYPE and FARM_SV_DELETING with DELETING_TYPE, and adds the current
      * and pending stream ids, the object GUID and the current parent VM MOID.
      */
     public static final DALEntityDefinition FARM_SV_ENTITY_READ
         = new DALEntityDefinition(LocalLDAPObjectStoreFactories.FARM,
                                   FARM_SV_TYPE,
                                   FARM_SV_NAME,
                                   FARM_SV_DISPLAY_NAME,
                                   FARM_SV_DESCRIPTION,
                                   FARM_SV_ACCESS_GROUP,
                                   FARM_SV_DESKTOP_ID,
                                   FARM_SV_ENABLED,
                                   FARM_SV_PROVISIONING_ENABLED,
                                   FARMINFO_SERVERPOOLTYPE,
                                   RDS_MAX_SESSIONS,
                                   DELETING_TYPE,
                                   FARM_SV_DELETING,
                                   IM_CURRENT_STREAM_ID,
                                   IM_PENDING_STREAM_ID,
                                   OBJECT_GUID,
                                   ICE_CURRENT_PARENT_VM_MOID,
                                   APP_VOLUMES_MANAGER_GUID);




     /**
      * Provisioning-view group. It includes FARMINFO_TYPE from the info paths, and both the "$"
      * image-management ids and the PV_* ids that share their transforms.
      */
     public static final DALEntityDefinition FARM_PV_ENTITY_READ
         = new DALEntityDefinition(LocalLDAPObjectStoreFactories.FARM,
                                   FARM_PV_NAME,
                                   FARM_PV_DISPLAY_NAME,
                                   SVI_PV_PARENTVM_PATH,
                                   SVI_PV_SNAPSHOT_PATH,
                                   ICE_PV_PENDING_PARENT_VM_PATH,
                                   ICE_PV_PENDING_PARENT_VM_SNAPSHOT_PATH,
                                   VIRTUAL_CENTER_ID,
                                   FARM_PV_PROVISIONING_TYPE,
                                   FARMINFO_FOLDER_DN,
                                   FARMINFO_TYPE,
                                   VIRTUAL_CENTER_DN,
                                   IM_CURRENT_STREAM_ID,
                                   IM_CURRENT_TAG_ID,
                                   IM_PENDING_STREAM_ID,
                                   IM_PENDING_TAG_ID,
                                   PV_IMAGE_MANAGEMENT_PENDING_STREAM_ID,
                                   PV_IMAGE_MANAGEMENT_PENDING_TAG_ID,
                                   PV_IMAGE_MANAGEMENT_STREAM_ID,
                                   PV_IMAGE_MANAGEMENT_TAG_ID,
                                   OBJECT_GUID);

     /**
      * Holds only the RDS server DN list, for reading that one attribute without the others.
      */
     public static final DALEntityDefinition FARM_INFO_RDS_SERVER_DNS_ENTITY
     = new DALEntityDefinition(LocalLDAPObjectStoreFactories.FARM,
                               FARMINFO_RDS_SERVER_DNS);

    /**
     * <p>
     * GET-only transform for a farm's default desktop display protocol
     */
    private static class DefaultDisplayProtocolQueryTransform
       extends AbstractReadOnlyMultiAttrTransform<String>
    {
       /**
        * Passes FARMINFO_DEFAULT_DISPLAY_PROTOCOL as the attribute this transform reads. The
        * instance is created while FARMINFOQUERY_DEFAULT_DISPLAY_PROTOCOL initializes, which comes
        * after that field, so the reference is already set. Moving the query field above it would
        * pass null.
        */
       public DefaultDisplayProtocolQueryTransform() {
          super(FARMINFO_DEFAULT_DISPLAY_PROTOCOL);
       }

       @Override
       public String get(DALObjectStore.DALPartialObject po) {
          // Resolves in three tiers: the farm's own stored value, then
          // FarmQueryHandler.getDefaultProtocol, then the literal "PCOIP". The first non-null
          // result wins.
          String defaultProtocol =
             (String)po.get(FARMINFO_DEFAULT_DISPLAY_PROTOCOL);
          if (defaultProtocol != null) {
             return defaultProtocol;
          }
          // Used only when the farm has no stored default; a null result falls through to the
          // literal.
          defaultProtocol = FarmQueryHandler.getDefaultProtocol(po);
          if (defaultProtocol != null) {
             return defaultProtocol;
          }
          // Final fallback, matching the first entry of DEFAULT_PROTOCOL_LEVELS. Example: with
          // nothing stored and the handler returning null, the result is "PCOIP".
          return "PCOIP";
       }
    }

    /**
     * <p>
     * Fetches whether or not a farm can override the default desktop
     * display protocol.
     */
    private static class AllowProtocolOverrideQueryTransform
       extends AbstractReadOnlyMultiAttrTransform<Boolean>
    {
       public AllowProtocolOverrideQueryTransform() {
          // Reads FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE, declared above the query field that
          // creates this instance, so the reference is set.
          super(FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE);
       }

       @Override
       public Boolean get(DALObjectStore.DALPartialObject po) {
          // Same three tiers as the protocol query: the stored flag, then
          // FarmQueryHandler.getAllowProtocolOverride, then true. A stored false is returned as
          // is, because only null falls through.
          Boolean allowOverride =
             (Boolean)po.get(FARMINFO_SERVER_PROTOCOL_ALLOW_OVERRIDE);
          if (allowOverride != null) {
             return allowOverride;
          }
          allowOverride = FarmQueryHandler.getAllowProtocolOverride(po);
          if (allowOverride != null) {
             return allowOverride;
          }
          // Autoboxed to Boolean.TRUE when neither the farm nor the handler gives a value.
          return true;
       }
    }
    /**
     * Pins HTML access on in both directions, whatever is stored or requested.
     */
    private static class HTMLAccessEnabledTransform extends AbstractSingleAttrTransform<Boolean, Integer> {

          public HTMLAccessEnabledTransform(final AttrDefn<Integer> storedAttr) {
             super(storedAttr);
          }

          @Override
          protected Boolean get(final Integer storedValue) {
             // Ignores storedValue, so a stored 0 or null still reads as true.
             return true;
          }

          @Override
          protected Integer update(final Boolean newValue, final Integer storedValue) {
             // Ignores newValue, so setting the field to false still writes 1 to
             // pae-HTMLAccessEnabled.
             return new Integer(1);
          }
       }

    /**
     * Converts between the stored pool-type integer and the exposed farm type string. The mapping
     * is not symmetric: two stored codes read as "AUTOMATED".
     */
    private static class FarmTypeToServerPoolTypeTransform extends AbstractSingleAttrTransform<String, Integer>
     {
         public FarmTypeToServerPoolTypeTransform(AttrDefn<Integer> storedAttr)
         {
             super(storedAttr);
         }

         @Override
         protected String get(Integer serverPoolType)
         {
             // Guard needed because the switch unboxes the Integer, and a null would throw
             // NullPointerException.
             if (null == serverPoolType) return null;
             switch (serverPoolType) {
             // 8 reads as "MANUAL", 16 and 19 both read as "AUTOMATED", and any other code reads
             // as null.
             case 8:
                 return "MANUAL";
             case 16:
             case 19:
                 return "AUTOMATED";
            default:
                return null;
             }
         }

         @Override
         protected Integer update(String newFarmType, Integer storedFarmType)
         {
             // A switch on a null String throws NullPointerException, so callers must not pass
             // null. An unknown string returns null.
             switch (newFarmType) {
             case "MANUAL":
                 return 8;
             case "AUTOMATED":
                 return 16;
             // Round trip: writing "AUTOMATED_IC" stores 19, which reads back as "AUTOMATED"
             // through get above.
             case "AUTOMATED_IC":
                 return 19;
             default:
                 return null;
             }
         }
     }

     /**
      * Read-only: derives the provisioning source from the pool-type integer and offers no update.
      */
     private static class FarmSourceTransform extends AbstractReadOnlySingleAttrTransform<String, Integer>
     {
         public FarmSourceTransform(AttrDefn<Integer> storedAttr)
         {
             super(storedAttr);
         }

         @Override
         protected String get(Integer storedValue)
         {
            // A null pool type yields null, without reaching the switch and its unboxing.
            if (storedValue == null)
            {
               return null;
            }
            switch (storedValue)
            {
               // Only 19 reads as "INSTANT_CLONE_ENGINE"; every other code, including 8 and 16,
               // reads as "VIEW_COMPOSER".
               case 19:
                  return "INSTANT_CLONE_ENGINE";
               default:
                  return "VIEW_COMPOSER";
            }
         }
     }

     /**
      * Read-only view turning the stored deletion code into a boolean, shared by the info and
      * summary deleting fields.
      */
     private static class MarkedForDeleteTransform extends AbstractReadOnlySingleAttrTransform<Boolean, Integer>
     {
         public MarkedForDeleteTransform(AttrDefn<Integer> storedAttr)
         {
             super(storedAttr);
         }

         @Override
         protected Boolean get(Integer storedValue)
         {
            // An absent deletion code means not deleting.
            if (storedValue == null)
            {
               return false;
            }
            // 0 gives false and 2 gives true. 1 also gives true but logs a warning. Any other code
            // logs and gives false; for example, 3 reads as false.
            switch (storedValue.intValue())
            {
               case 0:
                  return false;
               case 1:
                  log.warn("DELETE_FROM_BROKER_ONLY is not valid for automated farms!");
                  return true;
               case 2:
                  return true;
               default:
                  log.warn("Invalid deletion value set!");
                  return false;
            }
         }
     }
}

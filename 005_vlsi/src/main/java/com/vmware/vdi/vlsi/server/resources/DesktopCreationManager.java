package com.vmware.vdi.vlsi.server.resources;
import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidLicense;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.users.entitlement.LocalDesktopEntitlementEntityDefinition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;
import com.vmware.vdi.vlsi.server.vdi.resources.DesktopUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class used for processing desktop create and update requests. The logic
 * executed upon create and update requests is content-based, i.e. not all the
 * execution steps happen in each case, depending on the contents of the create
 * and update specs.
 *
 * For example, instant clone related operations take place only for Automated
 * desktops with instant clone desktops
 */

public class DesktopCreationManager {

   private static final Logger          log              = Logger.getLogger(DesktopCreationManager.class);

   private static final DesktopUtil.DesktopInfoUtil       INFO_UTIL        = new DesktopUtil.DesktopInfoUtil();
   private static final DesktopCName.DesktopInfoCName      DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
   private static final DesktopCName.DesktopSpecCName      DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

   private static final String CBRC_DISKTYPES_OS = "OS";

   public static final String CBRC_DISKTYPES_UDD = "UDD";

   private static final String CN_COMPUTERS = "CN=Computers";

   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Kept as long so that a size in gigabytes multiplied by it is computed in long arithmetic. For
    * example, 2 GB is 2,147,483,648 bytes, which is already past Integer.MAX_VALUE.
    */
   public static final long     GIGABYTE_FACTOR  = 1024L * 1024L * 1024L;

   public static final String    POWERPOLICY_ALWAYSON  = "alwayson";

   public static final String    POWERPOLICY_SUSPEND   = "suspend";

   public static final String    POWERPOLICY_POWEROFF  = "poweroff";

   public static final String    POWERPOLICY_REMAINON  = "remainon";

   public static final String    DELETE_POLICY_NEVER   = "never";

   public static final String    DELETE_POLICY_DELETE  = "deleteonuse";

   public static final String    DELETE_POLICY_REFRESH = "refreshonuse";

   public static final String    CPU                   = "CPU";

   public static final String    RAM                   = "RAM";

   public static final String    CORES_PER_SOCKET      = "CORES_PER_SOCKET";

   private static final String   SEPARATOR             = "-";

   private final DALObjectStore nonRDSServerGroupObjectStore;

   private final DALObjectStore entitlementObjectStore;

   private final DALObjectStore vmObjectStore;

   private final DALObjectStore updateObjectStore;

   private final DALObjectStore desktopMultiObjectStore;

   private final DALObjectStore localDesktopEntitlementStore;

   private final ViewAPIContext  apiCtx;

   private final DesktopAddRemoveMachineManager addRemoveMachineMan;

   private final IVirtualCenter virtualCenter;

   private final DesktopUtil.DesktopSpecUtil desktopSpecUtil;

   // Global variables initialized upon calling 'create' or 'update', and not
   // passed around -->
   private DesktopIdX desktopIdX;

   private boolean isUpdate;

   private Map<String, Object> updateMap;

   private String type;

   private String source;

   private String userAssignment;

   private boolean automaticAssignment = false;

   private String originalInstantCloneOperateState;

   private String originalInstantCloneCurrentImageState;

   private String originalInstantClonePendingImageState;

   private List<String> originalSviDatastoreSpecs = new ArrayList<>();

   private String capacityProviderId;

   private DALObjectStore.DALPartialObject nonRDSServerGroupPO=null;

   private DALObjectStore.DALPartialObject entitlementPO=null;

   private final List<DALObjectStore.DALPartialObject>serverPOs=new ArrayList<>();

   private DesktopVCValidationUtil vcValidationUtil=null;

   // Global variables used for cname tracking -->
   private DesktopCName.DesktopSettingsCName desktopSettingsCName;

   private DesktopCName.VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;

   private DesktopCName.VirtualCenterNetworkingSettingsCName vcNetworkingSettingsCName;

   private DesktopCName.CustomizationSettingsCName customizationSettingsCName;

   private boolean imageManagementEnabled = false;

   /**
    * If the desktop has a VC source, this field points to the VC ID.
    */
   private VirtualCenterId virtualCenterId = null;

   private final ApplicationManagerUtil applicationManagerUtil;
   private final ApplicationManager applicationManager;

   /**
    * All object stores are bound to the DAL context of ctx. The instance also keeps per-request
    * state in fields, so one instance should serve one create or update at a time.
    */
   public DesktopCreationManager(final ViewAPIContext ctx) {
      this.apiCtx = ctx;
      this.addRemoveMachineMan = new DesktopAddRemoveMachineManager(ctx);

      this.nonRDSServerGroupObjectStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(ctx.getDALContext(),DesktopEntityDefinition.poolAttrDefns);
      this.entitlementObjectStore = LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.createObjectStore(ctx.getDALContext(),DesktopEntityDefinition.entitlementAttrDefns);
      this.desktopMultiObjectStore = DesktopEntityDefinition.POOL_INFO_ED_READ_ONLY.getObjectStore(ctx.getDALContext());
      this.localDesktopEntitlementStore = LocalDesktopEntitlementEntityDefinition.LOCAL_DESKTOP_ENTITLEMENT_ENTITY.getObjectStore(ctx.getDALContext());
      this.virtualCenter = new VirtualCenter();
      this.desktopSpecUtil = new DesktopUtil.DesktopSpecUtil();
      this.vmObjectStore = LocalLDAPObjectStoreFactories.VM.createObjectStore(ctx.getDALContext(),VirtualMachineEntityDefinition.vmAttrDefns);
      this.updateObjectStore = MachineEntityDefinition.MACHINE_LDAP_UPDATE_ENTITY.getObjectStore(ctx.getDALContext());

      this.applicationManagerUtil = new ApplicationManagerUtil(ctx);
      this.applicationManager = new ApplicationManager(ctx);
   }

   private void initGlobalsForCreate(final DesktopIdX desktopIdX, final Desktop.DesktopSpec spec) {
      this.desktopIdX = desktopIdX;
      this.isUpdate = false;
      this.updateMap = new HashMap<String, Object>();
      this.type = spec.type;

      // The type decides which sub-spec must be present. That sub-spec supplies the source and
      // user assignment, and an unknown type is rejected as an invalid argument.
      switch (type) {
         case "AUTOMATED":
            if (spec.automatedDesktopSpec == null) {
               throw FaultUtil.createInvalidArgument((CName) DESKTOP_SPEC_CNAME.automatedDesktopSpec, "Automated desktop spec must be set for Automated desktops");
            }
            this.source = spec.automatedDesktopSpec.provisioningType;
            this.userAssignment = spec.automatedDesktopSpec.userAssignment.userAssignment;
            // A null automaticAssignment counts as false.
            this.automaticAssignment = BooleanUtils.isTrue(spec.automatedDesktopSpec.userAssignment.automaticAssignment);
            if (isVCManaged()) {
               this.virtualCenterId = spec.automatedDesktopSpec.virtualCenter;
            }
            if (isCapacityProviderSource()) {
               this.capacityProviderId = spec.automatedDesktopSpec.partnerDesktopSetting.capacityProviderId;
            }
            break;
         case "MANUAL":
            if (spec.manualDesktopSpec == null) {
               throw FaultUtil.createInvalidArgument((CName) DESKTOP_SPEC_CNAME.manualDesktopSpec, "Manual desktop spec must be set for Manual desktops");
            }
            this.source = spec.manualDesktopSpec.source;
            this.userAssignment = spec.manualDesktopSpec.userAssignment.userAssignment;
            this.automaticAssignment = BooleanUtils.isTrue(spec.manualDesktopSpec.userAssignment.automaticAssignment);
            this.virtualCenterId = spec.manualDesktopSpec.virtualCenter;
            break;
         case "RDS":
            if (spec.rdsDesktopSpec == null) {
               throw FaultUtil.createInvalidArgument((CName) DESKTOP_SPEC_CNAME.rdsDesktopSpec, "RDS desktop spec must be set for RDS desktops");
            }
            // The RDS sub-spec is not read for these, so the values are fixed and RDS desktops are
            // always floating.
            this.source = "RDS";
            this.userAssignment = "FLOATING";
            break;
         default:
            throw FaultUtil.createInvalidArgument(DESKTOP_SPEC_CNAME.type, "Invalid type");
      }

      // RDS desktops get no server group object. create() pairs this null with its own
      // !isRDSType() check before calling create on it.
      if (isRDSType()) {
         this.nonRDSServerGroupPO = null;
      }else {
         this.nonRDSServerGroupPO = nonRDSServerGroupObjectStore.createPartialObject(spec.base.name);
      }
      this.entitlementPO = entitlementObjectStore.createPartialObject(spec.base.name);

      // vcValidationUtil is built only when a VC ID is known; otherwise it stays null.
      if (virtualCenterId != null) {
         this.vcValidationUtil=new DesktopVCValidationUtil(new VirtualCenterIdX(virtualCenterId));
      }

      // Initializing cnames for spec translation tracking, taken from the spec
      this.desktopSettingsCName = DESKTOP_SPEC_CNAME.desktopSettings;
      // Create-time faults point at paths under DesktopSpec, while initGlobalsForUpdate points the
      // same fields at DesktopInfo paths. This way the same checks report the right field for
      // either request.
      this.virtualCenterProvisioningSettingsCName = DESKTOP_SPEC_CNAME.automatedDesktopSpec.virtualCenterProvisioningSettings;
      this.customizationSettingsCName = DESKTOP_SPEC_CNAME.automatedDesktopSpec.customizationSettings;
   }

   private void initGlobalsForUpdate(final DesktopIdX desktopIdX, final Map<String, Object> updateMap) {
      this.desktopIdX = desktopIdX;
      this.isUpdate = true;
      this.updateMap = updateMap;

      DALObjectStore.DALPartialObject multistorePO = null;
      try {
         // A missing desktop is reported as an entity-not-found fault for the requested ID instead
         // of surfacing the store exception.
         multistorePO = desktopMultiObjectStore.get(desktopIdX.getInternalId());
      }catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
      }

      // On update, type, source and the instant clone states are read from the stored desktop
      // rather than from the update map.
      this.type = (String) multistorePO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE);
      this.source = (String) multistorePO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE);
      this.originalInstantCloneOperateState = (String) multistorePO.get(DesktopEntityDefinition.ICE_OPERATION_TYPE);
      this.originalInstantCloneCurrentImageState = (String) multistorePO.get(DesktopEntityDefinition.ICE_CURRENT_PARENT_IMAGE_STATE);
      this.originalInstantClonePendingImageState = (String) multistorePO.get(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE);
      this.originalSviDatastoreSpecs = (List) multistorePO.get(DesktopEntityDefinition.SVI_DATASTORE_SPEC);
      if (isRDSType()) {
         // RDS desktops are treated as floating
         this.userAssignment = "FLOATING";
         this.nonRDSServerGroupPO = null;
      } else {
         this.userAssignment = (String) multistorePO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_ASSIGNMENT);
         this.automaticAssignment = (Boolean) multistorePO.get(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON);
         this.nonRDSServerGroupPO = nonRDSServerGroupObjectStore.get(desktopIdX.getInternalId());
      }
      this.entitlementPO = entitlementObjectStore.get(desktopIdX.getInternalId());
      // For VC-managed desktops with no stored VC DN, virtualCenterId becomes null and
      // vcValidationUtil is not rebuilt.
      if(isVCManaged()) {
         final String vcDn =(String) multistorePO.get(DesktopEntityDefinition.VC_DN);
         VirtualCenterIdX vcIdX = null;
         if (vcDn != null) {
            // The stored value is a DN, so it is converted to the VC object ID before building
            // VirtualCenterIdX.
            vcIdX =new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn));
            vcValidationUtil=new DesktopVCValidationUtil(vcIdX);
         }
         virtualCenterId=vcIdX;
      }

      this.desktopSettingsCName = DESKTOP_INFO_CNAME.desktopSettings;
      this.virtualCenterProvisioningSettingsCName = DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings;
      this.customizationSettingsCName = DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings;

   }


   public DesktopId create(final Desktop.DesktopSpec spec) throws InvalidLicense {
      final DesktopIdX desktopIdX = new DesktopIdX(spec.base.name);
      final AccessGroupIdX accessGroupIdX = new AccessGroupIdX(spec.base.accessGroup);
      boolean success = false;
      try {
         // create pool with the name, check for permissions on the accessgroup
         PermissionUtil.enforceEntityPrivilege(this.apiCtx, accessGroupIdX,AdminPrivilege.POOL_MANAGEMENT,"Insufficient privileges to create desktop in the given access group");

         // Normalized before validation so the validator and the stored object see the final
         // value. A null, empty or whitespace-only display name falls back to the desktop name,
         // and "  Sales  " becomes "Sales".
         if (StringUtils.isBlank(spec.base.displayName)) {
            spec.base.displayName = spec.base.name;
         } else {
            spec.base.displayName = spec.base.displayName.trim();
         }
         desktopSpecUtil.validate(spec);

         // Runs after validate, so a spec that fails validation never sets type, source or the
         // partial objects on this instance.
         initGlobalsForCreate(desktopIdX, spec);

         // check if the pool name is valid against licensing/name uniqueness
         // and name vaildity, throw exception if it is not ok.
         validateDesktopId(spec.base.name);

         defaultIfNullCreationSpec(spec);
         validateAndFillCreatePOsWithDesktopSpec(spec);

         // For manual desktops with managed machines, create the server objects
         if (isManualType() && isManagedDesktop()) {
            // These server objects are created ahead of the server group and the entitlement, and
            // only for manual managed desktops.
            for (final DALObjectStore.DALPartialObject serverPO : serverPOs) {
               serverPO.create();
            }
         }

         // server group creation before entitlement
         if (!isRDSType()) {
            // nonRDSServerGroupPO is null for RDS desktops, so this guard must match the RDS
            // branch in initGlobalsForCreate.
            nonRDSServerGroupPO.create();
         }
         entitlementPO.create();


         // SPECIFIED machine names are recorded only for automated desktops not using the AWS core
         // source, and only after the entitlement exists.
         if (!isAWSCoreSource()) {
            if (isAutomatedType()) {
               if ("SPECIFIED".equals(spec.automatedDesktopSpec.vmNamingSpec.namingMethod)) {
                  this.addRemoveMachineMan.updateAutoSpecifiedNamingDesktop(desktopIdX,Arrays.asList(spec.automatedDesktopSpec.vmNamingSpec.specificNamingSpec.specifiedNames));
               }
            }
         }
         // The farm is passed only for RDS desktops; other types pass null.
         commitAdditionalForCreateAndUpdate((isRDSType()?spec.rdsDesktopSpec.farm:null),spec.base,spec.globalEntitlementData,desktopIdX);
         success = true;
      } finally {
         // Read from the spec at this point, so the event carries the normalized display name when
         // normalization ran, and the caller's raw value when an earlier step threw.
         String desktopDisplayName = spec.base.displayName;
         final Map<EventAttribute, String> commonAttrs =   events.getDesktopAttributes(desktopIdX, desktopDisplayName);
         if (success) {
            events.createAndSend(EventType.ADMIN_DESKTOP_ADDED, this.apiCtx,commonAttrs);
         } else {
            events.createAndSend(EventType.ADMIN_POOL_ADD_FAILED, this.apiCtx,commonAttrs);
         }
      }

      return desktopIdX;
   }

   private void defaultIfNullCreationSpec(final Desktop.DesktopSpec spec) {
      // Defaults apply only when desktopSettings is absent as a whole. A desktopSettings supplied
      // by the caller is kept as given, apart from the PCoIP and flag defaults below. RDS desktops
      // get only the enabled and deleting flags.
      if (spec.desktopSettings == null) {
         spec.desktopSettings = new Desktop.DesktopSettings();
         spec.desktopSettings.enabled = true;
         spec.desktopSettings.deleting = false;
         if(!isRDSType()) {

            spec.desktopSettings.logoffSettings = new Desktop.LogoffSettings();
            // Instant clone desktops default to staying powered on and deleting the machine after
            // logoff. Other sources take no power action and never delete or refresh.
            spec.desktopSettings.logoffSettings.powerPolicy =(isInstantCloneEngineSource()?"ALWAYS_POWERED_ON":"TAKE_NO_POWER_ACTION");
            spec.desktopSettings.logoffSettings.automaticLogoffPolicy = "NEVER";
            spec.desktopSettings.logoffSettings.allowUsersToResetMachines = false;
            spec.desktopSettings.logoffSettings.allowMultipleSessionsPerUser = false;
            spec.desktopSettings.logoffSettings.deleteOrRefreshMachineAfterLogoff =(isInstantCloneEngineSource()?"DELETE":"NEVER");
            spec.desktopSettings.logoffSettings.refreshOsDiskAfterLogoff = "NEVER";
            spec.desktopSettings.logoffSettings.sessionTimeoutPolicy = "DEFAULT";

            spec.desktopSettings.displayProtocolSettings = new Desktop.DisplayProtocolSettings();
            spec.desktopSettings.displayProtocolSettings.supportedDisplayProtocols = DesktopUtil.DisplayProtocolSettingsUtil.DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS;
            // Managed desktops default to PCoIP, unmanaged ones to RDP.
            spec.desktopSettings.displayProtocolSettings.defaultDisplayProtocol =(isManagedDesktop()?"PCOIP":"RDP");
            spec.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol = true;
            if(isAWSCoreSource()) {
               spec.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol = false;
            }
            spec.desktopSettings.displayProtocolSettings.enableHTMLAccess = true;
            spec.desktopSettings.displayProtocolSettings.enableCollaboration = false;

            spec.desktopSettings.mirageConfigurationOverrides = new Desktop.MirageConfigurationOverrides();
            spec.desktopSettings.mirageConfigurationOverrides.overrideGlobalSetting = false;

            spec.desktopSettings.supportedSessionType = "DESKTOP";
            spec.desktopSettings.logoffSettings.usedVMPolicy = "BLOCK_ACCESS";
         }
      }

      // Fills PCoIP display defaults for non-RDS desktops whether or not the settings above were
      // defaulted. This requires displayProtocolSettings to be set.
      if (!isRDSType() && spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings == null) {
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.renderer3D = "DISABLED";
            spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs = false;
            spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.maxNumberOfMonitors = 2;
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.maxResolutionOfAnyOneMonitor = "WUXGA";
      }

      // AWS core source desktops get an empty PCoIP settings object here. This discards the
      // defaults filled in just above and any values the caller supplied. The GRID and Ultra
      // defaults below also skip this source, so those fields stay null.
      if(isAWSCoreSource()) {
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
      }

      if (spec.globalEntitlementData == null) {
         spec.globalEntitlementData = new Desktop.GlobalEntitlementData();
      }

      // The storage accelerator stays off unless the caller set it.
      if (spec.manualDesktopSpec != null) {
         if (spec.manualDesktopSpec.viewStorageAcceleratorSettings == null) {
            spec.manualDesktopSpec.viewStorageAcceleratorSettings = new Desktop.ViewStorageAcceleratorSettings();
            spec.manualDesktopSpec.viewStorageAcceleratorSettings.useViewStorageAccelerator = false;
         }
      }

      if (spec.desktopSettings.displayProtocolSettings != null) {
         if (!isAWSCoreSource() && null == spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs) {
            spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs = false;
         }
        if (!isAWSCoreSource() && null == spec.desktopSettings.displayProtocolSettings.enablePcoipUltraProtocol) {
            spec.desktopSettings.displayProtocolSettings.enablePcoipUltraProtocol = false;
        }
      }

      // Automated non-AWS specs must already have virtualCenterProvisioningSettings, since its
      // nested networking settings are filled here. A null or empty page sharing scope becomes
      // "VM".
      if (isAutomatedType() && !isAWSCoreSource()) {
         if (spec.automatedDesktopSpec.virtualCenterManagedCommonSettings == null) {
            spec.automatedDesktopSpec.virtualCenterManagedCommonSettings = new Desktop.VirtualCenterManagedCommonSettings();
         }
         if (StringUtils.isEmpty(spec.automatedDesktopSpec.virtualCenterManagedCommonSettings.transparentPageSharingScope)) {
            spec.automatedDesktopSpec.virtualCenterManagedCommonSettings.transparentPageSharingScope = "VM";
         }

         if (spec.automatedDesktopSpec.virtualCenterProvisioningSettings.virtualCenterNetworkingSettings == null) {
            spec.automatedDesktopSpec.virtualCenterProvisioningSettings.virtualCenterNetworkingSettings = new Desktop.VirtualCenterNetworkingSettings();
         }

         // Instant clone specs must already have the storage settings chain down to
         // viewComposerStorageSettings; only the persistent disk settings are created here.
         if (isInstantCloneEngineSource()) {
            if (spec.automatedDesktopSpec.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings == null) {
               spec.automatedDesktopSpec.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings = new Desktop.PersistentDiskSettings();
            }
         }
      } else if(isManualType() && isVCSource()) {
         if (spec.manualDesktopSpec.virtualCenterManagedCommonSettings == null) {
            spec.manualDesktopSpec.virtualCenterManagedCommonSettings = new Desktop.VirtualCenterManagedCommonSettings();
         }
         if (StringUtils.isEmpty(spec.manualDesktopSpec.virtualCenterManagedCommonSettings.transparentPageSharingScope)) {
            spec.manualDesktopSpec.virtualCenterManagedCommonSettings.transparentPageSharingScope = "VM";
         }
      }

   }



}

/*
 * Validates desktop pool create and update requests and turns them into attribute writes on
 * LDAP-backed DAL partial objects: a pool object for non-RDS desktops, an entitlement object for
 * all desktops, and machine objects for VC-managed manual desktops. create takes a whole
 * DesktopSpec, while update applies CName-keyed changes to a freshly read DesktopInfo and
 * revalidates the merged result. Both first load per-request fields (type, source, user
 * assignment, VC id, CName roots) through initGlobalsForCreate or initGlobalsForUpdate, and the
 * validate and handle methods then branch on those fields. Afterwards
 * commitAdditionalForCreateAndUpdate moves the access group and global entitlement links, and
 * events are sent from finally blocks.
 */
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
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore.DALPagedResult;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopBase;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopInfo;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.GlobalEntitlementData;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.AWSCoreDesktopSettingsCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.PartnerDesktopSettingsCName;
import com.vmware.vdi.vlsi.server.ServerUtil;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.query.QueryManager;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.Util;
import java.util.Collection;
import com.vmware.vdi.adamwrapper.objects.SVIRefreshPolicy;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalAssignmentUtil;
import java.util.Set;
import com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsManager;
import java.util.Collections;
import com.vmware.vdi.adamwrapper.objects.VM.VmState;
import com.vmware.vdi.commonutils.vmnameparser.VmNameTemplateException;
import com.vmware.vdi.commonutils.vmnameparser.VmNameTemplateParser;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.DesktopSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.PatternNamingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.SpecificNamingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.SpecificNamingSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.SpecifiedName;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualMachineNamingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualMachineNamingSpec;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec;
import com.vmware.vdi.adamwrapper.objects.SVIPersistentDiskSpec;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.DatastoreIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import java.util.TreeSet;
import org.apache.commons.lang3.ArrayUtils;
import static com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition.*;
import static org.apache.commons.lang3.BooleanUtils.isTrue;
import com.vmware.vdi.adamwrapper.objects.NetworkLabelSpec;
import com.vmware.vdi.adamwrapper.objects.SVIDataStoreSpec.Overcommit;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.NetworkInterfaceCardSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.NetworkLabelAssignmentSpec;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.ProvisioningStatusData;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterNetworkingSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterProvisioningSettings;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop.VirtualCenterStorageSettings;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.DesktopInfoCName;
import com.vmware.vdi.vlsi.cname.vdi.resources.DesktopCName.VirtualCenterProvisioningSettingsCName;
import com.vmware.vdi.vlsi.server.entity.BaseImageSnapshotIdX;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementStreamIdX;
import com.vmware.vdi.vlsi.server.entity.ImageManagementTagIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkInterfaceCardIdX;
import com.vmware.vdi.vlsi.server.entity.NetworkLabelIdX;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.VirtualCenterUtil;
import java.util.Date;
import java.util.HashSet;
import org.springframework.util.CollectionUtils;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.utils.imagemanagement.ImageManagementAsset;
import com.vmware.vdi.vlsi.server.entity.ADContainerIdX;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.vmware.vdi.vlsi.server.entity.VmFolderIdX;
import com.vmware.vdi.vlsi.server.entity.VmTemplateIdX;
import com.vmware.vdi.vlsi.server.utils.imagemanagement.ImageManagementAssetManager;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.desktopcontroller.AdServiceManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.server.entity.InstantCloneEngineDomainAdministratorIdX;
import com.vmware.vdi.vlsi.server.utils.InstantCloneEngineDomainAdministratorUtils;
import com.vmware.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.objects.CapacityProvider;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.common.winauth.license.LicenseCheckResult;
import com.vmware.vdi.vlsi.server.infrastructure.LicenseManager;
import software.amazon.awssdk.services.workspaces.model.RunningMode;
import com.vmware.vdi.aws.sdk.handler.AwsSdkHandler;
import com.vmware.vdi.aws.sdk.model.AwsBundle;
import com.vmware.vdi.aws.sdk.model.AwsDirectory;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.stream.Collectors;
import software.amazon.awssdk.services.workspaces.model.WorkSpacesException;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryDefinition;
import com.vmware.vdi.vlsi.binding.vdi.query.QueryFilter;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.server.federation.GlobalDataEntityDefinition;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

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

   /**
    * Shared DesktopInfo helper. update uses it to apply the CName-keyed update map onto a
    * DesktopInfo copy, and the update events use it to compare the old and new DesktopInfo.
    */
   private static final DesktopUtil.DesktopInfoUtil       INFO_UTIL        = new DesktopUtil.DesktopInfoUtil();
    // Custom field names in desktop resource hierarchy.
   private static final DesktopCName.DesktopInfoCName      DESKTOP_INFO_CNAME = new DesktopCName.DesktopInfoCName();
   /**
    * CName roots for the create schema. DESKTOP_INFO_CNAME above is the update schema, and its
    * cname() strings are also the keys of updateMap. Faults pick the root that matches the request
    * kind, so the reported field path matches what the caller sent.
    */
   private static final DesktopCName.DesktopSpecCName      DESKTOP_SPEC_CNAME = new DesktopCName.DesktopSpecCName();

   private static final String CBRC_DISKTYPES_OS = "OS";

   public static final String CBRC_DISKTYPES_UDD = "UDD";

   private static final String CN_COMPUTERS = "CN=Computers";

   /**
    * One event sender shared by all instances; create and update report success or failure through
    * it.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   /**
    * Bytes per gigabyte: 1024 × 1024 × 1024 = 1073741824. The first factor is a long, so the
    * product is computed in long arithmetic.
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

    // Parent ADAM DAL object store from which non-rds server group objects will be retrieved
   private final DALObjectStore nonRDSServerGroupObjectStore;

   /**
    * Store for the desktop entitlement object. entitlementPO comes from it, and validateDesktopId
    * and updateFolder read it by the desktop name.
    */
   private final DALObjectStore entitlementObjectStore;

   /**
    * VM store that update searches when provisioning is turned back on, to clear the
    * recovery-failed flag on machines in CLONINGERROR.
    */
   private final DALObjectStore vmObjectStore;

   /**
    * Machine store that updatePersistentDiskFolder uses to read each machine's data-disk CNs.
    */
   private final DALObjectStore updateObjectStore;

   /**
    * Read-only store that combines pool and entitlement attributes under one id. update reads the
    * stored type, source and instant clone states from it, and DesktopRetrievalManager builds
    * DesktopInfo from its objects.
    */
   private final DALObjectStore desktopMultiObjectStore;

   /**
    * Local entitlement store. It is read only to check whether a desktop's local entitlement has
    * member SIDs before the desktop may become cloud managed.
    */
   private final DALObjectStore localDesktopEntitlementStore;

   /**
    * Caller context. It supplies the DAL context for every store and the identity used by
    * privilege checks and events.
    */
   private final ViewAPIContext  apiCtx;

   /**
    * Helper that validates, counts and re-homes machines. create and update call it for specified
    * names, folder moves and manual machine checks.
    */
   private final DesktopAddRemoveMachineManager addRemoveMachineMan;

   /**
    * VC wrapper that create uses to check for, or make, the desktop's VM sub-folder.
    */
   private final IVirtualCenter virtualCenter;

   /**
    * Structural validator run on a DesktopSpec before any instance state is set.
    */
   private final DesktopUtil.DesktopSpecUtil desktopSpecUtil;

   // Global variables initialized upon calling 'create' or 'update', and not
   // passed around -->
   private DesktopIdX desktopIdX;

   /**
    * True while an update runs. isUpdated and isCreateOrUpdated depend on it, and several handlers
    * skip create-only work when it is set: VM folder creation, capacity provider lookup and bundle
    * checks.
    */
   private boolean isUpdate;

   /**
    * for update desktop (edit desktop) request only. contains the values set by the user.
    */
   private Map<String, Object> updateMap;

   /**
    * Desktop type: AUTOMATED, MANUAL or RDS. On create it comes from the spec and on update from
    * the stored pool, so an update cannot change it. isAutomatedType, isManualType and isRDSType
    * read it.
    */
   private String type;

    // Source of desktop: VCMS, AWS CORE, etc
   private String source;

    // User assignment: floating vs dedicated
   private String userAssignment;

    // Should automatically assign user to a machine.
   private boolean automaticAssignment = false;

   // For edit desktop only. The original instant clone operate state.
   private String originalInstantCloneOperateState;

   /**
    * Stored current-image state, read on update. Null means no image was ever published. In that
    * case unpriming is skipped, and re-enabling provisioning may restart the initial publish.
    */
   private String originalInstantCloneCurrentImageState;

   /**
    * Stored pending-image state. FAILED together with a null current state lets
    * handleReEnablingProvisioning queue a fresh INITIAL_PUBLISH.
    */
   private String originalInstantClonePendingImageState;

   /**
    * Datastore spec strings stored before the update; unpriming compares them with the newly
    * computed specs. On update the stored list replaces this initial empty list.
    */
   private List<String> originalSviDatastoreSpecs = new ArrayList<>();

   /**
    * Capacity provider chosen in the create spec. It is set only for capacity-provider sources,
    * and handlePartnerDesktop looks it up on create.
    */
   private String capacityProviderId;

   /**
    * Pool object. It stays null for RDS desktops, so every handler that sets pool attributes must
    * run only on non-RDS paths. On create it is a new, unsaved partial object named after the
    * desktop; on update it is the stored object.
    */
   private DALObjectStore.DALPartialObject nonRDSServerGroupPO=null;

    /** The entitlement partial object. */
   private DALObjectStore.DALPartialObject entitlementPO=null;

   /**
    * Machine objects gathered by handleManagedManualDesktopSpec. For managed manual desktops,
    * create saves each of them before it saves the pool object.
    */
   private final List<DALObjectStore.DALPartialObject>serverPOs=new ArrayList<>();

   // VC Specific validator
   private DesktopVCValidationUtil vcValidationUtil=null;

   // Global variables used for cname tracking -->
   private DesktopCName.DesktopSettingsCName desktopSettingsCName;

   private DesktopCName.VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettingsCName;

   private DesktopCName.VirtualCenterNetworkingSettingsCName vcNetworkingSettingsCName;

   private DesktopCName.CustomizationSettingsCName customizationSettingsCName;

   /**
    * Set by validateImageManagementSettings once a stream and tag resolve to a base image.
    * handleVirtualCenterProvisioningData then stores the stream and tag DNs instead of clearing
    * them. Once this is true, validateVirtualCenterProvisioningData does not call that validation
    * again.
    */
   private boolean imageManagementEnabled = false;

   /**
    * If the desktop has a VC source, this field points to the VC ID.
    */
   private VirtualCenterId virtualCenterId = null;

   /**
    * Finds applications built on a desktop. update uses it to block session-type and
    * session-timeout changes while such applications exist.
    */
   private final ApplicationManagerUtil applicationManagerUtil;
   /**
    * Resolves an application's global application entitlement, used by
    * hasGAEAssociatedApplicationsbyDesktop.
    */
   private final ApplicationManager applicationManager;

   /**
    * Builds every store from the caller's DAL context, which ties the instance to that context. No
    * request state is set until create or update runs.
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

   /**
    * Loads request state for create from the spec. The type switch fixes source and user
    * assignment first, because isVCManaged, isCapacityProviderSource and isRDSType below read
    * those fields. Faults name the spec part that is absent for the chosen type, and an unknown
    * type is rejected.
    */
   private void initGlobalsForCreate(final DesktopIdX desktopIdX, final Desktop.DesktopSpec spec) {
      this.desktopIdX = desktopIdX;
      this.isUpdate = false;
      this.updateMap = new HashMap<String, Object>();
      this.type = spec.type;

      switch (type) {
         case "AUTOMATED":
            if (spec.automatedDesktopSpec == null) {
               throw FaultUtil.createInvalidArgument((CName) DESKTOP_SPEC_CNAME.automatedDesktopSpec, "Automated desktop spec must be set for Automated desktops");
            }
            // For automated desktops the provisioning type serves as the source, e.g.
            // INSTANT_CLONE_ENGINE or AWS_CORE.
            this.source = spec.automatedDesktopSpec.provisioningType;
            this.userAssignment = spec.automatedDesktopSpec.userAssignment.userAssignment;
            // An automaticAssignment that is not set counts as false.
            this.automaticAssignment = BooleanUtils.isTrue(spec.automatedDesktopSpec.userAssignment.automaticAssignment);
            // The VC id is kept only for VIRTUAL_CENTER or INSTANT_CLONE_ENGINE sources, which is
            // what isVCManaged tests.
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
            // Manual desktops keep the VC id whatever their source; an UNMANAGED source can leave
            // it null.
            this.virtualCenterId = spec.manualDesktopSpec.virtualCenter;
            break;
         case "RDS":
            if (spec.rdsDesktopSpec == null) {
               throw FaultUtil.createInvalidArgument((CName) DESKTOP_SPEC_CNAME.rdsDesktopSpec, "RDS desktop spec must be set for RDS desktops");
            }
            // RDS specs carry no source or assignment. They are fixed here to RDS and FLOATING.
            this.source = "RDS";
            this.userAssignment = "FLOATING";
            break;
         default:
            throw FaultUtil.createInvalidArgument(DESKTOP_SPEC_CNAME.type, "Invalid type");
      }

      // RDS desktops have no pool object of their own. The entitlement object is built for every
      // type.
      if (isRDSType()) {
         this.nonRDSServerGroupPO = null;
      }else {
         // Partial objects are only built in memory here. create saves them after all validation
         // passes.
         this.nonRDSServerGroupPO = nonRDSServerGroupObjectStore.createPartialObject(spec.base.name);
      }
      this.entitlementPO = entitlementObjectStore.createPartialObject(spec.base.name);

      // The VC validator exists only when a VC id was set above, and VC-specific checks rely on
      // it.
      if (virtualCenterId != null) {
         this.vcValidationUtil=new DesktopVCValidationUtil(new VirtualCenterIdX(virtualCenterId));
      }

      // Initializing cnames for spec translation tracking, taken from the spec
      this.desktopSettingsCName = DESKTOP_SPEC_CNAME.desktopSettings;
      // These roots sit under automatedDesktopSpec for every type; they are used only to name
      // fields in faults.
      this.virtualCenterProvisioningSettingsCName = DESKTOP_SPEC_CNAME.automatedDesktopSpec.virtualCenterProvisioningSettings;
      this.customizationSettingsCName = DESKTOP_SPEC_CNAME.automatedDesktopSpec.customizationSettings;
   }

   /**
    * Loads request state for update from what is stored, not from the request, so type and source
    * stay as they were at creation. A desktop that does not exist becomes an entity-not-found
    * fault. The pool and entitlement objects are loaded, so later handlers modify the stored
    * values in place.
    */
   private void initGlobalsForUpdate(final DesktopIdX desktopIdX, final Map<String, Object> updateMap) {
      this.desktopIdX = desktopIdX;
      this.isUpdate = true;
      this.updateMap = updateMap;

      DALObjectStore.DALPartialObject multistorePO = null;
      try {
         multistorePO = desktopMultiObjectStore.get(desktopIdX.getInternalId());
      }catch (final ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopIdX, "Requested entity does not exist");
      }

      // Type, source and instant clone states come from the stored pool. Handlers compare against
      // them; for example, isPendingInstantCloneOperation reads the original operation state.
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
         // Stored assign-on-first-logon flag. validateAndFillUpdatePOsWithDesktopInfo later
         // replaces it with the merged request value.
         this.automaticAssignment = (Boolean) multistorePO.get(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON);
         this.nonRDSServerGroupPO = nonRDSServerGroupObjectStore.get(desktopIdX.getInternalId());
      }
      this.entitlementPO = entitlementObjectStore.get(desktopIdX.getInternalId());
      // The VC comes from the stored VC DN. If the pool has none, virtualCenterId ends as null and
      // no validator is built.
      if(isVCManaged()) {
         final String vcDn =(String) multistorePO.get(DesktopEntityDefinition.VC_DN);
         VirtualCenterIdX vcIdX = null;
         if (vcDn != null) {
            vcIdX =new VirtualCenterIdX(LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getObjectId(vcDn));
            vcValidationUtil=new DesktopVCValidationUtil(vcIdX);
         }
         virtualCenterId=vcIdX;
      }

      // Info-rooted CNames, so update faults name fields the same way the caller's update keys do.
      this.desktopSettingsCName = DESKTOP_INFO_CNAME.desktopSettings;
      this.virtualCenterProvisioningSettingsCName = DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings;
      this.customizationSettingsCName = DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings;

   }


   /**
    * Creates a desktop from the spec in a fixed order: privilege on the target access group,
    * display name cleanup, structural validation, request state, id uniqueness, defaults, then
    * validation that fills the in-memory objects. Only then are objects saved: machines, pool,
    * entitlement, specified names, links. Any fault leaves success false, so finally sends
    * ADMIN_POOL_ADD_FAILED instead of ADMIN_DESKTOP_ADDED, and the fault still propagates. Returns
    * the id built from spec.base.name.
    */
   public DesktopId create(final Desktop.DesktopSpec spec) throws InvalidLicense {
      final DesktopIdX desktopIdX = new DesktopIdX(spec.base.name);
      final AccessGroupIdX accessGroupIdX = new AccessGroupIdX(spec.base.accessGroup);
      boolean success = false;
      try {
         // create pool with the name, check for permissions on the accessgroup
         PermissionUtil.enforceEntityPrivilege(this.apiCtx, accessGroupIdX,AdminPrivilege.POOL_MANAGEMENT,"Insufficient privileges to create desktop in the given access group");

         // Blank display names fall back to the desktop name, and others are trimmed, e.g. "
         // Sales  " becomes "Sales". The spec is changed in place, so the event in finally uses
         // the final name.
         if (StringUtils.isBlank(spec.base.displayName)) {
            spec.base.displayName = spec.base.name;
         } else {
            spec.base.displayName = spec.base.displayName.trim();
         }
         desktopSpecUtil.validate(spec);

         // Must run before validateDesktopId and every handler, because they read the type, source
         // and partial objects set here.
         initGlobalsForCreate(desktopIdX, spec);

         // check if the pool name is valid against licensing/name uniqueness
         // and name vaildity, throw exception if it is not ok.
         validateDesktopId(spec.base.name);

         // Fills absent settings in place, so later validation does not see the optional parts as
         // null.
         defaultIfNullCreationSpec(spec);
         validateAndFillCreatePOsWithDesktopSpec(spec);

         // For manual desktops with managed machines, create the server objects
         if (isManualType() && isManagedDesktop()) {
            // Machine objects gathered during validation are saved before the pool that lists
            // their DNs.
            for (final DALObjectStore.DALPartialObject serverPO : serverPOs) {
               serverPO.create();
            }
         }

         // server group creation before entitlement
         if (!isRDSType()) {
            nonRDSServerGroupPO.create();
         }
         // The entitlement object is saved for every type, including RDS, whose POOL_DN points at
         // its farm.
         entitlementPO.create();


         if (!isAWSCoreSource()) {
            if (isAutomatedType()) {
               // Specified machine names are stored only after the pool exists. AWS core desktops
               // have no naming spec, so this whole block is skipped for them.
               if ("SPECIFIED".equals(spec.automatedDesktopSpec.vmNamingSpec.namingMethod)) {
                  this.addRemoveMachineMan.updateAutoSpecifiedNamingDesktop(desktopIdX,Arrays.asList(spec.automatedDesktopSpec.vmNamingSpec.specificNamingSpec.specifiedNames));
               }
            }
         }
         // Folder and global entitlement links are written last because both load the just-saved
         // objects from their stores. Only RDS desktops pass a farm.
         commitAdditionalForCreateAndUpdate((isRDSType()?spec.rdsDesktopSpec.farm:null),spec.base,spec.globalEntitlementData,desktopIdX);
         success = true;
      } finally {
         // Runs whether or not creation succeeded; the display name is whatever the spec held when
         // processing stopped.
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

   /**
    * Fills absent optional parts of a create spec in place. When desktopSettings is absent it
    * builds a full default set; for non-RDS types this includes logoff, display protocol and
    * override settings chosen by source. Later blocks fill narrower gaps even when settings were
    * supplied.
    */
   private void defaultIfNullCreationSpec(final Desktop.DesktopSpec spec) {
      if (spec.desktopSettings == null) {
         spec.desktopSettings = new Desktop.DesktopSettings();
         spec.desktopSettings.enabled = true;
         spec.desktopSettings.deleting = false;
         if(!isRDSType()) {

            spec.desktopSettings.logoffSettings = new Desktop.LogoffSettings();
            // The instant clone defaults ALWAYS_POWERED_ON and DELETE are the values
            // validateLogoffSettings requires for floating instant clones with pattern naming.
            // Other sources default to TAKE_NO_POWER_ACTION and NEVER.
            spec.desktopSettings.logoffSettings.powerPolicy =(isInstantCloneEngineSource()?"ALWAYS_POWERED_ON":"TAKE_NO_POWER_ACTION");
            spec.desktopSettings.logoffSettings.automaticLogoffPolicy = "NEVER";
            spec.desktopSettings.logoffSettings.allowUsersToResetMachines = false;
            spec.desktopSettings.logoffSettings.allowMultipleSessionsPerUser = false;
            spec.desktopSettings.logoffSettings.deleteOrRefreshMachineAfterLogoff =(isInstantCloneEngineSource()?"DELETE":"NEVER");
            spec.desktopSettings.logoffSettings.refreshOsDiskAfterLogoff = "NEVER";
            spec.desktopSettings.logoffSettings.sessionTimeoutPolicy = "DEFAULT";

            spec.desktopSettings.displayProtocolSettings = new Desktop.DisplayProtocolSettings();
            spec.desktopSettings.displayProtocolSettings.supportedDisplayProtocols = DesktopUtil.DisplayProtocolSettingsUtil.DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS;
            // Managed desktops (automated, or manual from VC) default to PCOIP; unmanaged ones
            // default to RDP.
            spec.desktopSettings.displayProtocolSettings.defaultDisplayProtocol =(isManagedDesktop()?"PCOIP":"RDP");
            spec.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol = true;
            // AWS core desktops do not let users choose a protocol. handleDisplayProtocolSettings
            // rejects true for them.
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

      // Default PCoIP display: 3D DISABLED, no vGPU, two monitors, WUXGA. These values pass the 3D
      // monitor-count and resolution checks in validateDisplayProtocolSettings.
      if (!isRDSType() && spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings == null) {
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.renderer3D = "DISABLED";
            spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs = false;
            spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.maxNumberOfMonitors = 2;
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.maxResolutionOfAnyOneMonitor = "WUXGA";
      }

      // AWS core desktops always get an empty PCoIP settings object, which replaces anything sent;
      // their path skips PCoIP handling.
      if(isAWSCoreSource()) {
         spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
      }

      // An empty global entitlement object means no global entitlement. Later code reads its
      // fields without null checks.
      if (spec.globalEntitlementData == null) {
         spec.globalEntitlementData = new Desktop.GlobalEntitlementData();
      }

      if (spec.manualDesktopSpec != null) {
         if (spec.manualDesktopSpec.viewStorageAcceleratorSettings == null) {
            spec.manualDesktopSpec.viewStorageAcceleratorSettings = new Desktop.ViewStorageAcceleratorSettings();
            spec.manualDesktopSpec.viewStorageAcceleratorSettings.useViewStorageAccelerator = false;
         }
      }

      // Unset vGPU and Ultra flags become false for non-AWS sources, so later unboxing of these
      // Boolean fields does not meet null.
      if (spec.desktopSettings.displayProtocolSettings != null) {
         if (!isAWSCoreSource() && null == spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs) {
            spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs = false;
         }
        if (!isAWSCoreSource() && null == spec.desktopSettings.displayProtocolSettings.enablePcoipUltraProtocol) {
            spec.desktopSettings.displayProtocolSettings.enablePcoipUltraProtocol = false;
        }
      }

      // Automated non-AWS specs get TPS scope VM and empty networking settings when those are not
      // given. Null NICs in the networking settings mean no NICs are configured.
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

         // Instant clones need a persistent disk settings object, because later validation and
         // storage handling read redirectWindowsProfile from it.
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



   /**
    * Updates the desktop with the given CName/value pairs and sends the update events.
    *
    * @param desktopId - desktop id
    * @param mapEntries - updated properties as [CName string, new value] pairs
    */
   public void update(DesktopId desktopId, MapEntry[] mapEntries) {
      DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      DesktopInfo desktopInfoOld = null;
      DesktopInfo desktopInfoNew = null;
      String displayName = null;
      boolean success = false;
      // Privilege checks come first, then state loading, merging, validation, writes and link
      // updates. Any exception skips the remaining writes and leads to the failure event.
      try {
         int updateCount = 0;
         // Keys are CName strings, such as the cname() of desktopSettings.enabled, and values are
         // the new values.
         updateMap = Util.mapEntryArrayToMap(mapEntries);
         GlobalEntitlementId geId = (GlobalEntitlementId)updateMap.get(DESKTOP_INFO_CNAME.globalEntitlementData.globalEntitlement.cname());
         PermissionUtil.enforceCloudManagedPrivileges(apiCtx, geId);
         if (isSVISource()) {
            throw new UnsupportedOperationException("Update failed for the desktop source type. View Composer is no longer supported from Horizon version 2012 onwards.");
         }
         // Read before any change, so the stored display name can label the events even if a later
         // check fails.
         DALPartialObject multistorePO = desktopMultiObjectStore.get(desktopIdX.getInternalId());
         displayName = (String)multistorePO.get(DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT);
         DesktopRetrievalManager desktopRetrievalMgr = new DesktopRetrievalManager(apiCtx, true);
         // Changing the global entitlement needs POOL_VIEW on the desktop and federated manage
         // rights on the entitlement. If the new value is null, which removes the link, the
         // current entitlement is looked up so the right is checked against the one being left.
         if(updateMap.containsKey(DESKTOP_INFO_CNAME.globalEntitlementData.globalEntitlement.cname())){
            PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_VIEW,
               "Insufficient privilege to add pool to global entitlement");
            if (geId == null) {
                desktopInfoOld = desktopRetrievalMgr.get(desktopIdX, multistorePO);
                geId = desktopInfoOld.globalEntitlementData.getGlobalEntitlement();
            }
            FederationUtil.enforcePermission(apiCtx,
               geId, AdminPrivilege.FEDERATED_LDAP_MANAGE);
            updateCount++;
        }
         // Enabling or disabling needs only POOL_ENABLE.
         if(updateMap.containsKey(DESKTOP_INFO_CNAME.desktopSettings.enabled.cname())){
            PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_ENABLE,
               "Insufficient privileges to enable or disable a desktop");
            updateCount++;
         }
         // updateCount holds the keys already covered by narrower privileges; any other key needs
         // POOL_MANAGEMENT. E.g. a map with only the enabled key has size 1 and count 1, so there
         // is no management check. Adding a description makes size 2 > 1 and triggers the check.
         if (updateMap.size() > updateCount) {
            PermissionUtil.enforceEntityPrivilege(apiCtx, desktopIdX, AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privileges to update a desktop");
            String viewFolderIdAttrNameFromEntity = DesktopEntityDefinition.A_ACCESS_GROUP.getName();
            String msg = "Insufficient privilege to update Desktop";
            // A move to another access group also needs the target folder to exist and management
            // rights in it.
            if (updateMap.containsKey(viewFolderIdAttrNameFromEntity)) {
               AccessGroupIdX folderIdX = new AccessGroupIdX(
                  (AccessGroupId) updateMap.get(viewFolderIdAttrNameFromEntity));
               AccessGroupManager.enforceFolderExists(apiCtx, folderIdX);
               PermissionUtil.enforceEntityPrivilege(apiCtx, folderIdX, AdminPrivilege.POOL_MANAGEMENT, msg);
            }
         }
         // Flash settings are not updatable and are dropped from the request
         updateMap.remove(DESKTOP_INFO_CNAME.desktopSettings.flashSettings.quality.cname());
         updateMap.remove(DESKTOP_INFO_CNAME.desktopSettings.flashSettings.throttling.cname());

         // Loads type, source and the stored objects. It must run before the capacity provider and
         // AWS checks, which read source.
         initGlobalsForUpdate(desktopIdX, updateMap);
         validateCapacityProviderForUpdate(updateMap);
         validateAwsCoreDesktopSettingsForUpdate(updateMap);

         // Two separate reads are needed. INFO_UTIL.update mutates desktopInfoNew, and
         // desktopInfoOld must stay the untouched stored view for comparisons and change events.
         desktopInfoOld = desktopRetrievalMgr.get(desktopIdX, multistorePO);
         desktopInfoNew = desktopRetrievalMgr.get(desktopIdX, multistorePO);

         // A desktop flagged as deleting cannot be changed.
         if (desktopInfoOld.desktopSettings.deleting) {
            throw FaultUtil.createInvalidState("Desktop is being deleted and cannot be updated", new Object[0]);
         }

         // A blank or null display name keeps the stored name; any other value is trimmed before
         // it is applied.
         if (updateMap.containsKey(DESKTOP_INFO_CNAME.base.displayName.cname())) {

            if (updateMap.get(DESKTOP_INFO_CNAME.base.displayName.cname()) != null) {
               String newDisplayName = updateMap.get(DESKTOP_INFO_CNAME.base.displayName.cname()).toString();
               if (StringUtils.isBlank(newDisplayName)) {
                  updateMap.put(DESKTOP_INFO_CNAME.base.displayName.cname(), displayName);
               } else {
                  updateMap.put(DESKTOP_INFO_CNAME.base.displayName.cname(), newDisplayName.trim());
               }
            } else {
                  updateMap.put(DESKTOP_INFO_CNAME.base.displayName.cname(), displayName);
            }
         }
         // Applies every update-map entry onto desktopInfoNew. All validation below works on this
         // merged view.
         INFO_UTIL.update(desktopInfoNew, updateMap);
         if (updateMap.containsKey(DESKTOP_INFO_CNAME.desktopSettings.supportedSessionType.cname())) {
            // A change from APPLICATION or DESKTOP_AND_APPLICATION to DESKTOP is refused while
            // application pools use this desktop.
            if (("APPLICATION"
                  .equalsIgnoreCase(desktopInfoOld.desktopSettings.supportedSessionType)
                  || "DESKTOP_AND_APPLICATION"
                        .equalsIgnoreCase(desktopInfoOld.desktopSettings.supportedSessionType))
                  && desktopInfoNew.desktopSettings.supportedSessionType
                        .equalsIgnoreCase("DESKTOP")) {
               List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByDesktop(desktopIdX);
               if (!associatedApps.isEmpty()) {
                  throw FaultUtil.createEntityInUse(desktopIdX, associatedApps,
                        "Cannot update supported session type. Desktop %s is in use by one or more application Pools.",
                        desktopIdX.getInternalId());
               }
            }
            // A change to APPLICATION is refused while user entitlements exist or a global desktop
            // entitlement is attached.
            if ("APPLICATION"
                  .equalsIgnoreCase(desktopInfoNew.desktopSettings.supportedSessionType)) {
               QueryManager queryManager = new QueryManager(apiCtx);
               int queryResults = queryManager.getCount(createEntitlementQueryDef(desktopId));
                if (queryResults > 0) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TYPE.name(),
                        "Cannot update session type to Application. Delete the desktop entitlements for users before changing session type to Application.");
               }
               if(desktopInfoNew.globalEntitlementData.globalEntitlement != null) {
                   throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TYPE_GDE_EXISTS.name(),
                         "This desktop has Global Desktop Entitlement. Cannot change the session type to Application. The desktop pool need to be removed from Global desktop Entitlement to change the session type.");
               }
            }

         }

         // NEVER as session timeout is refused while any application on this desktop belongs to a
         // global application entitlement.
         if (desktopInfoNew.desktopSettings != null && desktopInfoNew.desktopSettings.logoffSettings != null
               && "NEVER".equals(desktopInfoNew.desktopSettings.logoffSettings.sessionTimeoutPolicy)
               && this.hasGAEAssociatedApplicationsbyDesktop(desktopIdX)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_UPDATE_SESSION_TIMEOUT_POLICY.name(),
                  "Cannot update sessionTimeoutPolicy to NEVER. Delete the applications associated with the GAE before changing sessionTimeoutPolicy to NEVER.");
         }

         // HTML access is forced true on both copies for non-RDS desktops, which keeps the old/new
         // pair equal for that field.
         if (!"RDS".equals(type)) {
            desktopInfoOld.desktopSettings.displayProtocolSettings.enableHTMLAccess = true;
            desktopInfoNew.desktopSettings.displayProtocolSettings.enableHTMLAccess = true;
         }

         //validate desktop data and update POs immediately with CNames validation
         validateAndFillUpdatePOsWithDesktopInfo(desktopInfoNew, desktopInfoOld);

         // Space reclamation is checked against the merged storage settings for automated instant
         // clones.
         if (isAutomatedType() && isInstantCloneEngineSource()) {
            validateSpaceReclamationSettings(desktopInfoNew.automatedDesktopData.virtualCenterProvisioningSettings.
                  virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings,
                  desktopInfoNew.automatedDesktopData.virtualCenterProvisioningSettings.
                  virtualCenterStorageSettings.useVSan,
                  desktopInfoNew.automatedDesktopData.virtualCenterProvisioningSettings.
                  virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots);
         }

         // Now store the specified names
         if (isAutomatedType()
            && "SPECIFIED".equals(desktopInfoNew.automatedDesktopData.vmNamingSettings.namingMethod)
            && desktopInfoNew.automatedDesktopData.vmNamingSettings.specificNamingSettings != null
            && desktopInfoNew.automatedDesktopData.vmNamingSettings.specificNamingSettings.specifiedNames != null) {
            addRemoveMachineMan.updateAutoSpecifiedNamingDesktop(desktopIdX,
               Arrays.asList(desktopInfoNew.automatedDesktopData.vmNamingSettings.specificNamingSettings.specifiedNames));
         }

         // Runs only when an automated pool's provisioning goes from false to true. Machines of
         // this pool that are in CLONINGERROR with recovery marked failed get that flag cleared.
         if (StringUtils.equals(desktopInfoNew.type, "AUTOMATED")
            && BooleanUtils.isTrue(desktopInfoNew.automatedDesktopData
                                      .virtualCenterProvisioningSettings.enableProvisioning)
            && BooleanUtils.isFalse(desktopInfoOld.automatedDesktopData
                                       .virtualCenterProvisioningSettings.enableProvisioning)) {
            log.debug("Enabling VMs in CLONINGERROR state for recovery because provisioning is "
                 + "enabled for instant clone pools : " + desktopIdX.getInternalId());
            // The pool DN ties machines to this desktop through their DESKTOP_DN attribute.
            String poolDN = LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId());
            AttrFilter dnFilter = AttrFilter.EqualsIgnoreCase(
                  MachineEntityDefinition.DESKTOP_DN, poolDN);
            AttrFilter cloneErrorVMFilter = AttrFilter.Equals(
                  MachineEntityDefinition.VM_STATE, "CLONINGERROR");
            AttrFilter vmRecoveryFailedFilter = AttrFilter.Equals(MachineEntityDefinition.MACHINE_RECOVERY_FAILED, true);
            AttrFilter checkRecoveryFailedForErrorVM = AttrFilter.And(dnFilter,
                  cloneErrorVMFilter, vmRecoveryFailedFilter);
            // try-with-resources closes the paged result, and each matching machine is written on
            // its own.
            try (DALPagedResult pagedResult = vmObjectStore.filter(checkRecoveryFailedForErrorVM)) {
                for (DALPartialObject po : pagedResult) {
                        po.set(MachineEntityDefinition.MACHINE_RECOVERY_FAILED, false);
                        po.write();
                        log.debug("Enabled recovery for VM : " + po.getObjectId());
                }
            }
         }

         // Writes the modified pool (non-RDS only) and entitlement objects before the links are
         // updated, since updateFolder reloads them from the store.
         if (!isRDSType()) {
            this.nonRDSServerGroupPO.write();
         }
         this.entitlementPO.write();

         commitAdditionalForCreateAndUpdate(isRDSType() ? desktopInfoNew.rdsDesktopData.farm : null,
            desktopInfoNew.base, desktopInfoNew.globalEntitlementData, desktopIdX);
         // Read again after the writes, so the update event and display name reflect what was
         // stored.
         multistorePO = desktopMultiObjectStore.get(desktopIdX.getInternalId());
         desktopInfoNew = desktopRetrievalMgr.get(desktopIdX, multistorePO);
         displayName = desktopInfoNew.getBase().getDisplayName();
         success = true;
      }
      finally {
         // On success two events are sent: the attempt, and a change event that compares the old
         // and new DesktopInfo. On failure only VLSI_DESKTOP_UPDATE_FAILED is sent.
         Map<EventAttribute, String> commonAttrs = events.getDesktopAttributes(desktopIdX, displayName);
         if (success) {
            events.createAndSend(EventType.VLSI_DESKTOP_UPDATE_ATTEMPT, apiCtx, commonAttrs);
            events.createAndSendChanges(EventType.VLSI_DESKTOP_UPDATED, apiCtx, commonAttrs,
                            (ServerUtil) INFO_UTIL, desktopInfoOld, desktopInfoNew);
         } else {
            events.createAndSend(EventType.VLSI_DESKTOP_UPDATE_FAILED, apiCtx, commonAttrs);
         }
      }
   }
   /***
    * Rejects the desktop update if it tries to change the capacity provider id.
    */
   private void validateCapacityProviderForUpdate(Map<String, Object> updateMap) {

      PartnerDesktopSettingsCName partnerDesktopSettings = DESKTOP_INFO_CNAME.automatedDesktopData.partnerDesktopSetting;

      // The key being present is enough to fail, even if its value equals the stored one.
      if (updateMap.containsKey(partnerDesktopSettings.capacityProviderId.cname())) {
         throw FaultUtil.createInvalidArgument(partnerDesktopSettings.capacityProviderId.cname(),
               "Updating capacity provider for the desktop is not allowed");
      }
   }
   /**
    * For AWS core desktops, the naming pattern, bundle, directory and running mode are fixed at
    * creation. Any of their keys in the update fails whatever the value; other sources pass
    * through unchanged.
    */
   private void validateAwsCoreDesktopSettingsForUpdate(Map<String, Object> updateMap) {
      AWSCoreDesktopSettingsCName awsCoreDesktopSettings = DESKTOP_INFO_CNAME.automatedDesktopData.partnerDesktopSetting.awsCoreDesktopSettings;
      if (isAWSCoreSource()) {
         if(updateMap.containsKey(DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.
            patternNamingSettings.namingPattern.cname())) {
               throw FaultUtil.createInvalidArgument(DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.
                     patternNamingSettings.namingPattern, "Updating naming pattern for AWS core desktop pool is not supported");
         }

         if (updateMap.containsKey(awsCoreDesktopSettings.bundleId.cname())) {
            throw FaultUtil.createInvalidArgument(awsCoreDesktopSettings.bundleId.cname(),
               "Updating AWS bundle is not allowed");
         }

         if (updateMap.containsKey(awsCoreDesktopSettings.directoryId.cname())) {
            throw FaultUtil.createInvalidArgument(awsCoreDesktopSettings.directoryId.cname(),
               "Updating AWS directory is not allowed");
         }

         if (updateMap.containsKey(awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode.cname())) {
            throw FaultUtil.createInvalidArgument(
               awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode.cname(),
               "Updating AWS remote machine power policy is not allowed");
         }
      }
   }
   /**
    * Return true if desktop is associated with any GAE associated apps
    * @param desktopId Desktop ID
    * @return true if desktop is associated with any GAE associated apps
    */
   private boolean hasGAEAssociatedApplicationsbyDesktop(DesktopIdX desktopId) {

      // Returns true at the first associated application that resolves to a global application
      // entitlement; an empty list returns false.
      List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByDesktop(desktopId);

      for(ApplicationIdX applicationIdX : associatedApps) {
          if (this.applicationManager.getGAEIdWithDefaultContext(applicationIdX) != null) {
             return true;
          }
      }
      return false;
   }
   /**
    * Runs after the objects are saved: first the access group move, then the global entitlement
    * link. farmId is non-null only for RDS.
    */
   private void commitAdditionalForCreateAndUpdate(final FarmId farmId, DesktopBase base,
      GlobalEntitlementData globalEntitlementData, DesktopIdX desktopIdX) {
      // update accessGroup
      updateFolder(base, farmId, desktopIdX);

      updateGlobalEntitlement(globalEntitlementData);
   }
   /**
    * Reads the farm's FARMINFO_TYPE. A null farm id yields null, which getSource treats as a farm
    * that is not AUTOMATED.
    */
   private String getFarmType(final FarmId farmId) {
      if (farmId != null) {
         DALObjectStore farmStore = LocalLDAPObjectStoreFactories.FARM.createObjectStore(
               apiCtx.getDALContext(),
               AttrDefn.asList(new AttrDefn[]{FarmEntityDefinition.FARMINFO_TYPE}));
         FarmIdX farmIdX = new FarmIdX(farmId);
         DALPartialObject farmPO = farmStore.get(farmIdX.getInternalId());
         return (String) farmPO.get(FarmEntityDefinition.FARMINFO_TYPE);
      }
      return null;
   }
   /**
    * Updates the pool folder when the access group was created or updated; the POs and machines
    * are updated based on the type of desktop
    *
    */
   private void updateFolder(final DesktopBase base, final FarmId farmId, DesktopIdX desktopIdX) {
      // Loaded fresh from the store, separate from entitlementPO, so it sees the object already
      // saved or written.
      DALPartialObject entitlementUpdateAccessGroupPO = entitlementObjectStore.get(desktopIdX.getInternalId());

      if (isRDSType()) {
         // RDS desktops take their folder from the farm on create and keep it on update.
         if (isUpdate) {
            // the folder of an RDS desktop is not changed on update
            return;
         }
         // RDS type desktop, use the folder name of RDS farm
         DALObjectStore farmStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(
               apiCtx.getDALContext(),
               AttrDefn.asList(new AttrDefn[]{DesktopEntityDefinition.VIEW_FOLDER_POOL}));
         FarmIdX farmIdX = new FarmIdX(farmId);
         DALPartialObject farmFolderPO = farmStore.get(farmIdX.getInternalId());

         entitlementUpdateAccessGroupPO.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT,
               (String) farmFolderPO.get(DesktopEntityDefinition.VIEW_FOLDER_POOL));
         entitlementUpdateAccessGroupPO.write();
         return;
      }

      // On create this always proceeds; on update only when the access group key was sent.
      if (!isCreateOrUpdated(DESKTOP_INFO_CNAME.base.accessGroup)) {
         return;
      }

      AccessGroupIdX accessGroupIdX = new AccessGroupIdX(base.accessGroup);
      String folderDn;
      // The root access group is stored as a null folder DN; other groups use their internal id.
      if (accessGroupIdX.isRoot()) {
         folderDn = null;
      } else {
         folderDn = accessGroupIdX.getInternalId();
      }

      DALPartialObject nonRDSServerGroupUpdateFolderPO = nonRDSServerGroupObjectStore.get(desktopIdX.getInternalId());

      nonRDSServerGroupUpdateFolderPO.set(DesktopEntityDefinition.VIEW_FOLDER_POOL, folderDn);
      entitlementUpdateAccessGroupPO.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT, folderDn);

      // Update all machines
      switch (type) {
      case "AUTOMATED":
         // Automated pools move their VMs, and those VMs' persistent data disks, into the new
         // folder.
         if (nonRDSServerGroupUpdateFolderPO != null) {
            addRemoveMachineMan.updateFolderVMs(folderDn, (Collection<String>) nonRDSServerGroupUpdateFolderPO.get(
               DesktopEntityDefinition.MACHINE_DNS));
            updatePersistentDiskFolder(folderDn,
                  (Collection<String>)nonRDSServerGroupUpdateFolderPO.get(DesktopEntityDefinition.MACHINE_DNS));
         }
         break;
      case "MANUAL":
         if (nonRDSServerGroupUpdateFolderPO != null) {
            // Manual pools move VMs for VC sources and physical machines for other sources.
            if (isVCSource()) {
               addRemoveMachineMan.updateFolderVMs(folderDn,
                  (Collection<String>)nonRDSServerGroupUpdateFolderPO.get(DesktopEntityDefinition.MACHINE_DNS));
            } else {
               addRemoveMachineMan.updateFolderPMs(folderDn,
                  (Collection<String>)nonRDSServerGroupUpdateFolderPO.get(DesktopEntityDefinition.MACHINE_DNS));
            }
         }
         break;
      case "RDS":
      default:
         break;
      }
      // Entitlements that point at this pool get the new folder too, and then both objects are
      // saved.
      updateApplicationAccessGroup(apiCtx.getDALContext(), desktopIdX, folderDn);
      nonRDSServerGroupUpdateFolderPO.write();
      entitlementUpdateAccessGroupPO.write();
   }
   /**
    * Moves the persistent data disks of the given machines into the given access group.
    */
   private void updatePersistentDiskFolder(String folderDn, Collection<String> machineDns) {
      // Each machine's data disks are moved by writing only ACCESS_GROUP_DN on a partial object
      // built from the disk id. A disk that no longer exists is logged and skipped.
      DALObjectStore uddObjectStore = PersistentDiskEntityDefinition.DATA_DISK_ENTITY.getObjectStore(apiCtx.getDALContext());
      if (machineDns != null) {
         for (String machineDn : machineDns) {
            DALObjectStore.DALPartialObject machinePO = updateObjectStore.get(LocalLDAPObjectStoreFactories.VM.getObjectId(machineDn));
            Set<String> uddIds = (Set<String>) machinePO.get(MachineEntityDefinition.VM_DATA_DISK_CNS);
            if (uddIds == null) {
               return;
            }
            for (String uddId : uddIds) {
               DALObjectStore.DALPartialObject po = uddObjectStore.createPartialObject(uddId);
               po.set(PersistentDiskEntityDefinition.ACCESS_GROUP_DN, folderDn);
               try {
                  po.write();
               } catch (ObjectNotFound e) {
                  log.error("Failed to update access group of persistent disk");
               }
            }
         }
      }
   }
   /**
    * On create, links the entitlement to a global entitlement only when one is given. On update,
    * runs when any key under globalEntitlementData was sent; a null id then clears the link by
    * passing a null DN.
    */
   private void updateGlobalEntitlement(Desktop.GlobalEntitlementData globalEntitlementData) {
      if ((!isUpdate && globalEntitlementData.globalEntitlement != null)
            || isUpdated((CName) DESKTOP_INFO_CNAME.globalEntitlementData)) {
         GlobalEntitlementId geId = globalEntitlementData.globalEntitlement;
         String geDN;
         if (geId == null) {
            geDN = null;
         } else {
            geDN = GlobalAssignmentUtil.getGlobalEntitlementDNFromId(new GlobalEntitlementIdX(globalEntitlementData.globalEntitlement));
         }
         GlobalAssignmentUtil.updateGlobalAssignmentLdapAttributeForGeAndPool(apiCtx.getDALContext(),
               DesktopManager.getLocalEntitlementDN(this.entitlementPO), geDN);
      }
   }
   /**
    * Validates the base, then stores the display name and description on the pool (non-RDS) and on
    * the entitlement. A null display name falls back to the desktop name.
    */
   private void handleDesktopBase(Desktop.DesktopBase base, FarmId farmId) {
      validateDesktopBase(base, farmId);

      String displayName = Util.defaultIfNull(base.displayName, base.name);
      if (!isRDSType()) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DISPLAY_NAME_POOL, displayName);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DESCRIPTION_POOL, base.description);
      }

      this.entitlementPO.set(DesktopEntityDefinition.DISPLAY_NAME_ENTITLEMENT, displayName);
      this.entitlementPO.set(DesktopEntityDefinition.DESCRIPTION_ENTITLEMENT, base.description);
   }
   /**
    * On update, moving the access group is refused for RDS desktops; otherwise it needs an
    * existing folder and management rights on it. On create the folder must exist, and an RDS
    * desktop's group must equal its farm's folder. A farm with no folder requires the root group;
    * otherwise the ids must match ignoring case.
    */
   private void validateDesktopBase(Desktop.DesktopBase base, FarmId farmId) {
      AccessGroupIdX accessGroupIdX = new AccessGroupIdX(base.accessGroup);
      if (isUpdated(DESKTOP_INFO_CNAME.base.accessGroup)) {
         if (isRDSType()) {
            throw FaultUtil.createInvalidArgument(DESKTOP_INFO_CNAME.base.accessGroup,
                  "Access group cannot be changed for RDS desktops. Change its farm's instead.");
         }

         AccessGroupManager.enforceFolderExists(apiCtx, accessGroupIdX);
         PermissionUtil.enforceEntityPrivilege(apiCtx, accessGroupIdX,
               AdminPrivilege.POOL_MANAGEMENT,
               "Insufficient privilege to update to the given access group.");
      } else if (!isUpdate) {
         AccessGroupManager.enforceFolderExists(apiCtx, accessGroupIdX);
         if (isRDSType()) {
            FarmIdX farmIdX = new FarmIdX(farmId);
            DALObjectStore farmStore = LocalLDAPObjectStoreFactories.POOL.createObjectStore(
                  apiCtx.getDALContext(), AttrDefn.asList(DesktopEntityDefinition.VIEW_FOLDER_POOL));
            DALObjectStore.DALPartialObject farmFolderPO = farmStore.get(farmIdX.getInternalId());
            String farmFolderDn = (String) farmFolderPO.get(DesktopEntityDefinition.VIEW_FOLDER_POOL);
            if (((farmFolderDn == null) && !accessGroupIdX.isRoot()) ||
                  ((farmFolderDn != null) && !farmFolderDn.equalsIgnoreCase(accessGroupIdX.getInternalId()))) {
               throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.base.accessGroup : DESKTOP_SPEC_CNAME.base.accessGroup,
                     "Access group for RDS Desktop should be same as that of corresponding farm");
            }
         }
      }
   }
   /**
    * Validate logoff settings.
    */
   private void validateLogoffSettings(Desktop.LogoffSettings logoffSettings, boolean isSpecifiedNaming) {
      // Floating instant clones must use REFRESH after logoff with specified names and DELETE with
      // pattern naming, and must stay ALWAYS_POWERED_ON.
      if (isInstantCloneEngineSource() && isFloatingUserAssignment()) {
         if (isSpecifiedNaming) {
            if (!"REFRESH".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) {
               throw FaultUtil.createInvalidArgument(
                     this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                     "For floating instant clone desktops with specific naming, deleteOrRefreshMachineAfterLogoff must be set to REFRESH.");
            }
         } else {
            if (!"DELETE".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) {
               throw FaultUtil.createInvalidArgument(
                     this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                     "For floating instant clone desktops with pattern naming, deleteOrRefreshMachineAfterLogoff must be set to DELETE.");
            }
         }


         if (!"ALWAYS_POWERED_ON".equals(logoffSettings.powerPolicy)) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.powerPolicy,
                  "For floating instant clone desktops, powerPolicy must be set to ALWAYS_POWERED_ON.");
         }
      }

      // Only managed desktops may use a power policy other than TAKE_NO_POWER_ACTION, and AWS core
      // desktops must use that policy too.
      if (!isManagedDesktop() && !"TAKE_NO_POWER_ACTION".equals(
            logoffSettings.powerPolicy)) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.powerPolicy,
               "Power policy can only be set to non-default for managed desktops");
      }
      if (isAWSCoreSource() && !"TAKE_NO_POWER_ACTION".equals(
            logoffSettings.powerPolicy)) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.powerPolicy,
               "Power policy can only be set to default for AWS core desktops");
      }
      // Multiple sessions per user, and delete or refresh after logoff, both require floating
      // assignment.
      if ((logoffSettings.allowMultipleSessionsPerUser) &&
            (!isFloatingUserAssignment())) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.allowMultipleSessionsPerUser,
               "Multiple sessions per user can only be enabled for floating user assignment");
      }

      if (!"NEVER".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) {
         if (!isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                  "deleteOrRefreshMachineAfterLogoff can only be set for floating user assignment");
         }
         // REFRESH needs an instant clone source. DELETE is refused with specified names, because
         // machines are not created and deleted on demand there.
         if ("REFRESH".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)
               && !isInstantCloneEngineSource()) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                  "deleteOrRefreshMachineAfterLogoff can equal REFRESH only when machine Source is Instant Clone");
         }
         if ("DELETE".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff) && isSpecifiedNaming) {
            throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.logoffSettings.deleteOrRefreshMachineAfterLogoff,
                  "deleteOrRefreshMachineAfterLogoff cannot equal DELETE for desktops that are using specific naming since dynamic creation and deletion of VMs is not supported");
         }
      }

      // Any OS disk refresh other than NEVER needs dedicated assignment and a VIEW_COMPOSER or
      // INSTANT_CLONE_ENGINE source.
      if ((!"NEVER".equals(logoffSettings.refreshOsDiskAfterLogoff)) &&
            ((!isSVIOrInstantCloneEngineSource()) || (!isDedicatedUserAssignment()))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.refreshOsDiskAfterLogoff,
               "refreshOsDiskAfterLogoff is only applicable for dedicated-assignment clone machines");
      }
   }
   /**
    * Rejects used-VM policies that the pool kind cannot apply.
    */
   private void validateUsedVMPolicy(Desktop.LogoffSettings logoffSettings) {
      // ALLOW_WITHOUT_REFRESH and AUTO_REFRESH are rejected for manual, RDS and dedicated-assignment pools
      if ((isManualType() || isRDSType() || isDedicatedUserAssignment()) &&
            ("ALLOW_WITHOUT_REFRESH".equals(logoffSettings.usedVMPolicy) ||
             "AUTO_REFRESH".equals(logoffSettings.usedVMPolicy))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.usedVMPolicy,
               "usedVMPolicy is only applicable for automated desktop pool with floating user assignment");
      }

      // Floating full clones whose delete policy is NEVER cannot reuse or refresh used machines.
      if ((isFullClone()) && (isFloatingUserAssignment()) &&
            ("NEVER".equals(logoffSettings.deleteOrRefreshMachineAfterLogoff)) &&
            (("ALLOW_WITHOUT_REFRESH".equals(logoffSettings.usedVMPolicy)) ||
             ("AUTO_REFRESH".equals(logoffSettings.usedVMPolicy)))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.usedVMPolicy,
               "usedVMPolicy is only applicable for floating full clone desktops with deleteOrRefreshMachineAfterLogoff equal DELETE");
      }

      // In FIPS mode ALLOW_WITHOUT_REFRESH is refused for every pool kind.
      if ((JCA.isFips()) &&
            ("ALLOW_WITHOUT_REFRESH".equals(logoffSettings.usedVMPolicy))) {
         throw FaultUtil.createInvalidArgument(
               this.desktopSettingsCName.logoffSettings.usedVMPolicy,
               "For floating automated desktops in FIPS mode, usedVMPolicy must be set to either BLOCK_ACCESS or AUTO_REFRESH.");
      }
   }
   /**
    * Maps the logoff policy to stored minutes: AFTER gives the given minutes (30 gives 30), NEVER
    * gives 0, IMMEDIATELY gives -1, and anything else gives 0.
    */
   private int getLogOffTime(String automaticLogoffPolicy, Integer automaticLogoffTime) {
      switch (automaticLogoffPolicy) {
         case "AFTER":
            return automaticLogoffTime;
         case "NEVER":
            return 0;
         case "IMMEDIATELY":
            return -1;
         default:
            return 0;
      }
   }
   /**
    * Maps the empty-session policy to stored minutes. A null policy counts as AFTER. AFTER or an
    * unknown policy gives the minutes, or 1 when they are unset; NEVER gives 0 and IMMEDIATE gives
    * -1. E.g. (null, null) gives 1 and ("AFTER", 15) gives 15.
    */
   private int getEmptySessionTimeout(String emptySessionTimeoutPolicy, Integer emptySessionTimeoutMinutes) {
      if (emptySessionTimeoutPolicy == null) {
         emptySessionTimeoutPolicy = "AFTER";
      }
      switch (emptySessionTimeoutPolicy) {
         case "AFTER":
            return emptySessionTimeoutMinutes != null ? emptySessionTimeoutMinutes : 1;
         case "NEVER":
            return 0;
         case "IMMEDIATE":
            return -1;
         default:
            return emptySessionTimeoutMinutes != null ? emptySessionTimeoutMinutes : 1;
      }
   }
   /**
    * Validates the logoff settings, then writes them on the pool object. Session timeouts are
    * stored only when application remoting is enabled for the session type, and cleared otherwise.
    * Floating pools store multi-session and, when automated, the delete and used-VM policies;
    * dedicated clone pools store an OS disk refresh policy instead.
    */
   private void handleLogoffSettings(Desktop.LogoffSettings logoffSettings, boolean isSpecifiedNaming, String supportedSessionType) {
      validateLogoffSettings(logoffSettings, isSpecifiedNaming);
      validateUsedVMPolicy(logoffSettings);

      if (DesktopManagerUtil.isAppRemotingEnabled(supportedSessionType)) {
         int emptySessionTimeout = getEmptySessionTimeout(logoffSettings.emptySessionTimeoutPolicy, logoffSettings.emptySessionTimeoutMinutes);
         int preLaunchSessionTimeout = getPreLaunchSessionTimeout(logoffSettings.preLaunchSessionTimeoutPolicy, logoffSettings.preLaunchSessionTimeoutMinutes);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SESSION_TIMEOUT, getSessionTimeout(logoffSettings.sessionTimeoutPolicy));
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.EMPTY_SESSION_TIMEOUT, emptySessionTimeout);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.LOGOFF_AFTER_TIMEOUT, BooleanUtils.isTrue(logoffSettings.logoffAfterTimeout));
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT, preLaunchSessionTimeout);
      } else {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.EMPTY_SESSION_TIMEOUT, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.LOGOFF_AFTER_TIMEOUT, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DESKTOPINFO_PRE_LAUNCH_SESSION_TIMEOUT, null);
      }

      // Stored minutes follow getLogOffTime; IMMEDIATELY, for example, is stored as -1.
      int automaticLogoffTime = getLogOffTime(logoffSettings.automaticLogoffPolicy, logoffSettings.automaticLogoffMinutes);

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.POWER_POLICY, logoffSettings.powerPolicy);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.AUTO_LOGOFF_TIME, automaticLogoffTime);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.USER_RESET_ALLOWED, logoffSettings.allowUsersToResetMachines);
      if (isFloatingUserAssignment()) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MULTI_SESSION_ALLOWED, logoffSettings.allowMultipleSessionsPerUser);
         if (isAutomatedType()) {
            String deletePolicy = logoffSettings.deleteOrRefreshMachineAfterLogoff;
            String usedVMPolicy = logoffSettings.usedVMPolicy;

            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DELETE_POLICY, deletePolicy);
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.USED_VM_POLICY, usedVMPolicy);
         }
      } else if (isSVIOrInstantCloneEngineSource()) {
         SVIRefreshPolicy refreshPolicy = new SVIRefreshPolicy();
         String refreshOs = logoffSettings.refreshOsDiskAfterLogoff;
         // EVERY and AT_SIZE both map to Conditional, carrying days or a usage percentage; ALWAYS
         // and NEVER carry neither. The policy is stored in its string form.
         switch (refreshOs) {
            case "ALWAYS":
               refreshPolicy.setType("Always");
               break;
            case "NEVER":
               refreshPolicy.setType("Never");
               break;
            case "EVERY":
               refreshPolicy.setType("Conditional");
               refreshPolicy.setDays(logoffSettings.refreshPeriodDaysForReplicaOsDisk);
               break;
            case "AT_SIZE":
               refreshPolicy.setType("Conditional");
               refreshPolicy.setUsage(logoffSettings.refreshThresholdPercentageForReplicaOsDisk);
               break;
         }
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_VM_REFRESH_POLICY, refreshPolicy.getADAMStringRepresentation());
      }
   }
   /**
    * Only NEVER maps to 0; DEFAULT, null and any other value map to -1.
    */
   private int getSessionTimeout(String sessionTimeoutPolicy) {
      if (sessionTimeoutPolicy == null) {
         return -1;
      }
      switch (sessionTimeoutPolicy) {
         case "DEFAULT":
            return -1;
         case "NEVER":
            return 0;
         default:
            return -1;
      }
   }
   /**
    * Writes 3D, vGPU and video memory attributes for managed desktops and leaves unmanaged ones
    * untouched. Instant clones have the renderer set to MANAGE_BY_VSPHERE_CLIENT on the passed
    * settings, so they always take the early client-managed branch. Other desktops reach the
    * size-based path, where the resolution enum name is converted to a WxH string first.
    */
   private void handlePCoIPDisplaySettings(Desktop.PCoIPDisplaySettings pcoipDisplaySettings) {

      if (!isManagedDesktop()) {
         return;
      }
      if (isInstantCloneEngineSource()) {
         pcoipDisplaySettings.setRenderer3D("MANAGE_BY_VSPHERE_CLIENT");
      }
      // Client-managed 3D. Graphics type is 1 with vGPU and 0 without. Extra config is cleared, or
      // reset to an empty map when a vGPU profile is stored. The method returns before any VRAM or
      // monitor value is written.
      if ("MANAGE_BY_VSPHERE_CLIENT".equals(pcoipDisplaySettings.renderer3D)) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE,
               pcoipDisplaySettings.enableGRIDvGPUs ? 1 : 0);
         if (pcoipDisplaySettings.vGPUGridProfile != null && !pcoipDisplaySettings.vGPUGridProfile.isEmpty()) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG, new HashMap<String, String>());
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VGPU_PROFILE,
                  pcoipDisplaySettings.vGPUGridProfile);
         }
         return;
      }

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_GRAPHICS_TYPE, 0);

      boolean isDisabled = "DISABLED".equals(pcoipDisplaySettings.renderer3D);

      int maxMonitor = pcoipDisplaySettings.maxNumberOfMonitors;
      String maxResolution = null;
      Integer maxWidth = null;
      Integer maxHeight = null;
      if (isInstantCloneEngineSource()) {
         if (!isUpdate) {
            maxResolution = pcoipDisplaySettings.maxResolutionOfAnyOneMonitor;
         }
      } else {
         maxResolution = DesktopManagerUtil.convertResolutionNameToDimension(pcoipDisplaySettings.maxResolutionOfAnyOneMonitor);
      }

      // Splits WxH at the x. E.g. "1920x1200" with 2 monitors gives width 1920 × 2 = 3840 and
      // height 1200 × 2 = 2400.
      if (maxResolution != null) {
         int index = maxResolution.indexOf("x");
         String width = maxResolution.substring(0, index);
         String height = maxResolution.substring(index + 1, maxResolution.length());

         maxWidth = Integer.parseInt(width) * maxMonitor;
         maxHeight = Integer.parseInt(height) * 2;
      }

      Long vramSize;
      // With 3D disabled, the size comes from the resolution, e.g. 3840 × 2400 × 4 / 1024 = 36000
      // KB, or 0 when there is no resolution. With 3D enabled, MB become KB, e.g. 256 gives
      // 262144.
      if (isDisabled) {
         if (isInstantCloneEngineSource()) {
            vramSize = pcoipDisplaySettings.vRamSizeKB;
         } else if (maxWidth != null && maxHeight != null) {
            // 4 bytes per pixel, converted to KB
            vramSize = maxWidth * maxHeight * 4 / 1024L;
         } else {
            vramSize = 0L;
         }
      } else {
         vramSize = pcoipDisplaySettings.vRamSizeMB * 1024L;
      }

      // The extra-config map is reset unless this is an instant clone update.
      if (!isInstantCloneEngineSource() || !isUpdate) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VCENTER_EXTRA_CONFIG, new HashMap<String, String>());
      }
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ENABLE_3D, !isDisabled);

      if (isInstantCloneEngineSource()) {
         if (!isUpdate) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VRAM_SIZE, vramSize);
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_MONITOR, maxMonitor);
            if (maxWidth != null && maxHeight != null) {
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_WIDTH, maxWidth);
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_HEIGHT, maxHeight);
            }
         }
      } else {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VRAM_SIZE, vramSize);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_MONITOR, maxMonitor);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_WIDTH, maxWidth);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.MAX_HEIGHT, maxHeight);
      }

      // The renderer name is stored only when 3D is on; with DISABLED the previous value stays.
      if (!isDisabled) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.RENDERER_3D, pcoipDisplaySettings.renderer3D);
      }

   }
    /**
     * Checks PCoIP 3D, vGPU, monitor and protocol combinations; the first rule that fails throws,
     * and the fault names the offending field. 3D needs a managed desktop and, except for instant
     * clones, is refused when RDP is the default and users cannot choose. vGPU needs
     * client-managed 3D, a VC version check when the policy is SUSPEND, and no POWER_OFF for
     * instant clones.
     */
    private void validateDisplayProtocolSettings(Desktop.DisplayProtocolSettings displayProtocolSettings, String powerPolicy) {
        // pcoip spec-based validation
        Desktop.PCoIPDisplaySettings pcoipSettings = displayProtocolSettings.getPcoipDisplaySettings();
        if (!"DISABLED".equals(pcoipSettings.renderer3D)) {
            if (!isManagedDesktop()) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.renderer3D,
                        "Enabling 3D rendering requires a managed desktop", new Object[]{});

            }

            if (!isInstantCloneEngineSource() &&
                    "RDP".equals(displayProtocolSettings.defaultDisplayProtocol) &&
                    !displayProtocolSettings.allowUsersToChooseProtocol) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.renderer3D,
                        "3D rendering cannot be enabled when default protocol is RDP and users are not allowed to choose protocol.", new Object[]{});
            }
        }

        // enableGRIDvGPUs is unboxed here; the create defaults set it to false for non-AWS
        // sources.
        if (pcoipSettings.enableGRIDvGPUs) {
            if (!"MANAGE_BY_VSPHERE_CLIENT".equals(pcoipSettings.renderer3D)) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs,
                        "Enabling GRID support requires that 3D rendering be managed by the vSphere client", new Object[]{});

            }
            if ("SUSPEND".equals(powerPolicy)) {
                // vcValidationUtil is dereferenced here, so this branch expects a VC-managed
                // desktop.
                vcValidationUtil.validateMinVcVersionForVGPUPowerPolicy(new VirtualCenterIdX(virtualCenterId));
            }
            if (isInstantCloneEngineSource() &&
                    "POWER_OFF".equals(powerPolicy)) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs,
                        "Enabling GRID support requires that the power policy not be poweroff for instant clones", new Object[]{});
            }
        }

        // Max up to 2 monitors when 3D is enabled
        if (("AUTOMATIC".equals(pcoipSettings.renderer3D) ||
                "HARDWARE".equals(pcoipSettings.renderer3D) ||
                "SOFTWARE".equals(pcoipSettings.renderer3D)) &&
                pcoipSettings.maxNumberOfMonitors > 2) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxNumberOfMonitors,
                    "Maximum number of monitors must be 1 or 2 when 3D is AUTOMATIC, HARDWARE, or SOFTWARE", new Object[]{});
        }

        // Default (WUXGA) monitor resolution when 3D is enabled
        if (("AUTOMATIC".equals(pcoipSettings.renderer3D) ||
                "HARDWARE".equals(pcoipSettings.renderer3D) ||
                "SOFTWARE".equals(pcoipSettings.renderer3D)) &&
                !"WUXGA".equals(pcoipSettings.maxResolutionOfAnyOneMonitor)) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.renderer3D,
                    "Maximum monitor resolution must be set to its default when 3D is AUTOMATIC, HARDWARE, or SOFTWARE", new Object[]{});
        }

        // Session collaboration requires Blast protocol support
        if (BooleanUtils.isTrue(displayProtocolSettings.enableCollaboration) && displayProtocolSettings.supportedDisplayProtocols != null) {
            List<String> supportedProtocols = Arrays.asList(displayProtocolSettings.supportedDisplayProtocols);
            if (!supportedProtocols.contains("BLAST")) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.supportedDisplayProtocols,
                        "Blast must be a supported protocol when Session Collaboration is enabled", new Object[]{});
            }
        }

        // Pcoip Ultra requires a managed desktop
        if (BooleanUtils.isTrue(displayProtocolSettings.enablePcoipUltraProtocol) && !isManagedDesktop()) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.enablePcoipUltraProtocol,
                    "Ultra protocol is supported only for managed desktop pools", new Object[]{});
        }

        // On create, Ultra cannot be a supported protocol while Pcoip Ultra is disabled
        if (BooleanUtils.isFalse(displayProtocolSettings.enablePcoipUltraProtocol)
                && displayProtocolSettings.supportedDisplayProtocols != null
                && !isUpdate) {
            List<String> supportedProtocols = Arrays.asList(displayProtocolSettings.supportedDisplayProtocols);
            if (supportedProtocols.contains("ULTRA")) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.enablePcoipUltraProtocol,
                        "Pcoip Ultra protocol cannot be supported when enablePcoipUltraProtocol is false",
                        new Object[]{});
            }
        }

        //5k 8k monitor resolution validation
        if ("UHD_5K".equals(pcoipSettings.maxResolutionOfAnyOneMonitor) ||
                "UHD_8K".equals(pcoipSettings.maxResolutionOfAnyOneMonitor)) {
            if (pcoipSettings.maxNumberOfMonitors > 2) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxNumberOfMonitors,
                        "Maximum number of monitor must be 1 or 2 when monitor resolution is 5K or 8K", new Object[]{});
            }
            // 5K and 8K need at most two monitors, a full clone or managed manual pool, and Blast
            // reachable either as the default or by user choice.
            if ((!(isManualType() && isVCSource())) && !isFullClone()) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxResolutionOfAnyOneMonitor,
                        "Only Full Clone and Managed Manual Desktop Pools are supported when Monitor resolution is 5K or 8K", new Object[]{});
            }
            if ((!"BLAST".equals(displayProtocolSettings.defaultDisplayProtocol)) &&
                     !displayProtocolSettings.allowUsersToChooseProtocol) {
                   throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.maxResolutionOfAnyOneMonitor,
                           "Blast must be a supported protocol when Monitor resolution is 5K or 8K", new Object[]{});
            }

        }
   }
    /**
     * Adds t once when bothON and removes it otherwise. Existing order is kept and new entries go
     * last. E.g. [RDP, PCOIP] with Ultra on, RDP on, PCOIP off and Blast on becomes [RDP, ULTRA,
     * BLAST].
     */
    private void updateMember(boolean bothON, List<String> theList, String t) {
        if (bothON) {
            if (!theList.contains(t)) {
                theList.add(t);
            }
        } else {
            theList.remove(t);
        }
    }
    /**
     * AWS core desktops must offer exactly BLAST and no user choice; other desktops go through
     * validation and PCoIP handling. The stored protocol list is then edited in place, not
     * rebuilt, and the default, the override flag and the list are written to both entitlement and
     * pool. HTML access is always stored as enabled.
     */
    private void handleDisplayProtocolSettings(Desktop.DisplayProtocolSettings displayProtocolSettings, String powerPolicy) {
        if (isAWSCoreSource()) {
            if (displayProtocolSettings.supportedDisplayProtocols.length != 1 ||
                    (!"BLAST".equals(displayProtocolSettings.supportedDisplayProtocols[0]))) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.supportedDisplayProtocols,
                        "AWS desktop pool supports only the BLAST protocol", new Object[]{});
            }
            if (displayProtocolSettings.allowUsersToChooseProtocol) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.displayProtocolSettings.allowUsersToChooseProtocol,
                        "Users are not allowed to choose protocol for AWS core desktop pool", new Object[]{});
            }
        } else {
            validateDisplayProtocolSettings(displayProtocolSettings, powerPolicy);

            Desktop.PCoIPDisplaySettings pcoipDisplay = displayProtocolSettings.pcoipDisplaySettings;
            handlePCoIPDisplaySettings(pcoipDisplay);
        }

        // The ordering is important, do not change it: the remote protocols are stored in this order.
        @SuppressWarnings("unchecked")
        List<String> multiRemoteProtocols = (List<String>) entitlementPO
                .get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);

        // If no list is stored yet, a new one starts empty and is filled in updateMember's order.
        if (multiRemoteProtocols == null) {
            multiRemoteProtocols = new ArrayList<>();
        }

        List<String> userSupportedDisplayProtocolList;
        if (displayProtocolSettings.supportedDisplayProtocols == null) {
            // no display protocol is allowed, do not add any
            userSupportedDisplayProtocolList = Collections.emptyList();
        } else {
            // A null supported list removes RDP, PCOIP and BLAST; ULTRA depends only on
            // enablePcoipUltraProtocol.
            userSupportedDisplayProtocolList = Arrays.asList(displayProtocolSettings.supportedDisplayProtocols);
        }
        
        // <Ultra,RDP,PCoIP,Blast>       
        updateMember(BooleanUtils.isTrue(displayProtocolSettings.enablePcoipUltraProtocol), multiRemoteProtocols, "ULTRA");
        updateMember(userSupportedDisplayProtocolList.contains("RDP"), multiRemoteProtocols, "RDP");
        updateMember(userSupportedDisplayProtocolList.contains("PCOIP"), multiRemoteProtocols, "PCOIP");
        updateMember(userSupportedDisplayProtocolList.contains("BLAST"), multiRemoteProtocols, "BLAST");

        // Set display protocol in both Entitlement and DesktopServerGroup
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT,
                displayProtocolSettings.defaultDisplayProtocol);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE,
                displayProtocolSettings.allowUsersToChooseProtocol);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, multiRemoteProtocols);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT_SG,
                displayProtocolSettings.defaultDisplayProtocol);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE_SG,
                displayProtocolSettings.allowUsersToChooseProtocol);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL_SG, multiRemoteProtocols);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.HTML_ACCESS_ENABLED, true);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.COLLABORATION_ENABLED,
                displayProtocolSettings.enableCollaboration);
    }
    /**
     * Without an override the pool follows the global setting and the URL is cleared. With an
     * override, an enabled flag stores a validated URL and a disabled flag clears it.
     */
    private void handleMirageConfigurationOverrides(Desktop.MirageConfigurationOverrides mirageConfigurationOverrides) {
        if (!mirageConfigurationOverrides.overrideGlobalSetting) {
            // use global configuration
            nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_OVERRIDDEN, false);
            nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_URL, null);
        } else {
            // override global configuration
            nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_OVERRIDDEN, true);
            if (Boolean.TRUE.equals(mirageConfigurationOverrides.enabled)) {
                GlobalSettingsManager.validateMirageURL(mirageConfigurationOverrides.url,
                        desktopSettingsCName.mirageConfigurationOverrides.url);
                nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_URL, mirageConfigurationOverrides.url);
            } else {
                nonRDSServerGroupPO.set(DesktopEntityDefinition.MIRAGE_SERVER_URL, null);
            }
        }
    }
    /*
     * Handle the Entitlement object settings
     */
    private void handleDesktopSettings(DesktopIdX desktopIdX,
            Desktop.DesktopSettings desktopSettings,
            Desktop.DesktopSettings desktopSettingsOld,
            boolean isSpecifiedNaming,
            Desktop.GlobalEntitlementData globalEntitlementData,
            Desktop.SpecifiedName[] specifiedNames,
            String type) {
        // the settings shouldn't be marked as deleting
        if (!isUpdate) {
            if (desktopSettings.deleting) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.deleting,
                        "Deleting cannot be set", new Object[]{});
            }
        }
        // Handle cloud managed pools settings
        validateCloudManagedPool(desktopIdX, desktopSettings, desktopSettingsOld, isSpecifiedNaming, globalEntitlementData, specifiedNames, type);
      
        // Handle displayAssignedMachineName
        if (BooleanUtils.isTrue(desktopSettings.displayAssignedMachineName) && isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidRequest("displayAssignedMachineName not supported for floating assignments.", new Object[]{});
        }
        entitlementPO.set(DesktopEntityDefinition.DISPLAY_ASSIGNED_MACHINE_NAME, BooleanUtils.isTrue(desktopSettings.displayAssignedMachineName));
        
        // Handle displayMachineAlias
        if (BooleanUtils.isTrue(desktopSettings.displayMachineAlias) && isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidRequest("displayMachineAlias not supported for floating assignments.", new Object[]{});
        }
        entitlementPO.set(DesktopEntityDefinition.DISPLAY_MACHINE_ALIAS, BooleanUtils.isTrue(desktopSettings.displayMachineAlias));
        

        // Enablement related setting. We need to set enabled bit 
        if (!isRDSType()) {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.DISABLED_POOL, desktopSettings.enabled);
        }
        entitlementPO.set(DesktopEntityDefinition.DISABLED_ENTITLEMENT, desktopSettings.enabled);

        // Tags are validated before they are stored; a null or empty array clears the restriction.
        ResourcesUtil.validateResourceTags(apiCtx.getDALContext(), desktopSettingsCName.connectionServerRestrictions,
                desktopSettings.connectionServerRestrictions);
        if (desktopSettings.connectionServerRestrictions != null && desktopSettings.connectionServerRestrictions.length > 0) {
            entitlementPO.set(DesktopEntityDefinition.CS_RESTRICTION_TAGS,
                    Arrays.asList(desktopSettings.connectionServerRestrictions));
        } else {
            // clear restrictions
            entitlementPO.set(DesktopEntityDefinition.CS_RESTRICTION_TAGS, null);
        }

        // Validate category folder and shortcuts before update
        if (!StringUtils.isBlank(desktopSettings.categoryFolderName)) {
            desktopSettings.categoryFolderName = desktopSettings.categoryFolderName.trim();
        } else {
            // clear category
            desktopSettings.categoryFolderName = null;
        }
        entitlementPO.set(DesktopEntityDefinition.CATEGORY_FOLDER, desktopSettings.categoryFolderName);

        // Shortcuts need a category. A blank or unset name is nulled above, and then any non-null
        // shortcut array, even an empty one, is refused.
        if (StringUtils.isEmpty(desktopSettings.categoryFolderName) && desktopSettings.shortcutLocations != null) {
            // Note: if category is "" we cannot remove shortcuts
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.shortcutLocations,
                    "Shortcut locations cannot be set if category folder name is unset.", new Object[]{});
        }
        if (desktopSettings.shortcutLocations != null && desktopSettings.shortcutLocations.length > 0) {
            entitlementPO.set(DesktopEntityDefinition.SHORTCUT_LOCATIONS,
                    Arrays.asList(desktopSettings.shortcutLocations));
        } else {
            entitlementPO.set(DesktopEntityDefinition.SHORTCUT_LOCATIONS, null);
        }
        
        // Check for appRemoting should be allowed or not
        if (DesktopManagerUtil.isAppRemotingEnabled(desktopSettings.supportedSessionType) &&
                (isRDSType() || (isManualType() && !isVCSource()))) {
            throw FaultUtil.createInvalidArgument(desktopSettingsCName.supportedSessionType,
                    "Application sessions are not supported for RDS or Unmanaged machine desktops.", new Object[]{});
        }
        
        if (isRDSType()) {
            // Logoff settings are not supported for RDS
            if (desktopSettings.logoffSettings != null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.logoffSettings,
                        "LogoffSettings cannot be configured for RDSDesktops. Instead, configure them in the RDSDesktop's Farm",
                        new Object[]{});
            }
            if (desktopSettings.displayProtocolSettings != null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.displayProtocolSettings,
                        "DisplayProtocolSettings cannot be configured for RDSDesktops. Instead, configure them in the RDSDesktop's Farm",
                        new Object[]{});
            }
            if (desktopSettings.mirageConfigurationOverrides != null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.mirageConfigurationOverrides,
                        "MirageConfigurationOverrides cannot be configured for RDSDesktops. Instead, configure them in the RDSDesktop's Farm",
                        new Object[]{});
            }
            // RDS flags default to false in place, so the stored values are not null.
            if (desktopSettings.clientRestrictions == null) {
                desktopSettings.clientRestrictions = false;
            }
            entitlementPO.set(DesktopEntityDefinition.CLIENT_RESTRICTIONS, desktopSettings.clientRestrictions);

            if (desktopSettings.allowMultipleSessionsPerUser == null) {
                desktopSettings.allowMultipleSessionsPerUser = false;
            }
            entitlementPO.set(DesktopEntityDefinition.RDS_MULTI_SESSION_ALLOWED,
                    desktopSettings.allowMultipleSessionsPerUser);
            
            
            entitlementPO.set(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED, desktopSettings.allowUsersToChooseMachine);
        } else {
            // Dedicated pools must leave allowUsersToChooseMachine unset; floating pools store it
            // as given.
            if (isDedicatedUserAssignment() && (desktopSettings.allowUsersToChooseMachine != null)) {
               throw  FaultUtil.createInvalidRequest("allowUsersToChooseMachine is only supported for floating pools.", new Object[]{});
            } 
            if (desktopSettings.logoffSettings == null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.logoffSettings,
                        "LogoffSettings must be configured for non-RDS Desktops", new Object[]{});
            }
            if (desktopSettings.displayProtocolSettings == null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.displayProtocolSettings,
                        "DisplayProtocolSettings must be configured for non-RDS Desktops", new Object[]{});
            }
            if (!isAWSCoreSource() && desktopSettings.mirageConfigurationOverrides == null) {
                throw FaultUtil.createInvalidArgument((CName) desktopSettingsCName.mirageConfigurationOverrides,
                        "MirageConfigurationOverrides must be configured for non-RDS Desktops", new Object[]{});
            }
            // AWS core settings may lack the override object, but an AWS core source is not
            // instant clone, so the dereference is not reached for it.
            if (isInstantCloneEngineSource() && desktopSettings.mirageConfigurationOverrides.overrideGlobalSetting) {
                throw FaultUtil.createInvalidArgument(desktopSettingsCName.mirageConfigurationOverrides.overrideGlobalSetting,
                        "For instant clone desktops, overrideGlobalSetting must be set to false.", new Object[]{});
            }
            entitlementPO.set(DesktopEntityDefinition.CLIENT_RESTRICTIONS, desktopSettings.clientRestrictions);

            // Disable Multi-session feature for non-RDS entitlements
            entitlementPO.set(DesktopEntityDefinition.RDS_MULTI_SESSION_ALLOWED, false);

            // Logoff handling runs first, and its power policy is then passed on to display
            // validation.
            handleLogoffSettings(desktopSettings.logoffSettings, isSpecifiedNaming, desktopSettings.supportedSessionType);
            handleDisplayProtocolSettings(desktopSettings.displayProtocolSettings,
                    desktopSettings.logoffSettings.powerPolicy);
            // Override attributes are written only for VC-managed sources.
            if (isVCManaged()) {
                handleMirageConfigurationOverrides(desktopSettings.mirageConfigurationOverrides);
            }

            nonRDSServerGroupPO.set(DesktopEntityDefinition.SUPPORTED_SESSION_TYPE, desktopSettings.supportedSessionType);
          
            // Machine selection is only allowed for floating assignments
            entitlementPO.set(DesktopEntityDefinition.MACHINE_SELECTION_ALLOWED, desktopSettings.allowUsersToChooseMachine);
        }
    }
    
    /**
     * Handle cloud managed pools related settings validations.
     */
    private void validateCloudManagedPool(DesktopIdX desktopIdX, Desktop.DesktopSettings desktopSettings,
            Desktop.DesktopSettings desktopSettingsOld,
            boolean isSpecifiedNaming,
            Desktop.GlobalEntitlementData globalEntitlementData,
            Desktop.SpecifiedName[] specifiedNames,
            String type) {
       
        // Nulls become false on the settings object itself, so later unboxing in
        // validateCloudAssigned and validateAllowMultipleAssignments does not meet null.
        if (desktopSettings.cloudManaged == null) {
            desktopSettings.cloudManaged = false;
        }
        if (desktopSettings.cloudAssigned == null) {
            desktopSettings.cloudAssigned = false;
        }

        // Cloud management is refused for MANUAL desktops and fully checked for other types. Cloud
        // assigned without cloud managed is refused.
        if (desktopSettings.cloudManaged) {
            if (type.equals("MANUAL")) {
                throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CM_POOL_DESKTOP_TYPE_NOT_SUPPORTED.name(),
                        DESKTOP_SPEC_CNAME.type.cname(), "Cloud managed option is not supported for manual pools.", new Object[]{});
            }
            validateCloudManaged(desktopIdX, desktopSettings, desktopSettingsOld, isSpecifiedNaming, globalEntitlementData, specifiedNames);
        } else if (desktopSettings.cloudAssigned) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CA_POOL_CM_POOL_REQUIRED.name(), desktopSettingsCName.cloudAssigned.cname(),
                    "Only a cloud managed desktop can be marked as cloud assigned", new Object[]{});
        }

        // Runs in every case, including desktops that are not cloud managed, to check changes of
        // cloudAssigned.
        validateCloudAssigned(desktopSettings, desktopSettingsOld);
        if (!isRDSType()) {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.CLOUD_ASSIGNED, desktopSettings.cloudAssigned);
            nonRDSServerGroupPO.set(DesktopEntityDefinition.CLOUD_MANAGED, desktopSettings.cloudManaged);
        }
    }
   /**
    * A cloud managed desktop must be enabled, have no connection server restrictions, use
    * automatic assignment if dedicated, serve DESKTOP sessions only, and sit in a cloud managed
    * pod. Entitlements and machine assignments are checked last.
    */
   private void validateCloudManaged(
            DesktopIdX desktopIdX,
            final DesktopSettings desktopSettings,
            final DesktopSettings desktopSettingsOld,
            boolean isSpecifiedNaming,
            GlobalEntitlementData globalEntitlementData,
            SpecifiedName specifiedNames[]) {

      if (!desktopSettings.enabled) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_DISABLE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(), "Disabled desktop cannot be cloud managed");
      }

      if (desktopSettings.connectionServerRestrictions != null && desktopSettings.connectionServerRestrictions.length > 0) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_CS_RESTRICTIONS_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "A desktop with connection server restrictions cannot be cloud managed");
      }

      if (isDedicatedUserAssignment() && !automaticAssignment) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_NON_AUTO_ASSIGN_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "A desktop with dedicated user asignment and automatic assignment not enabled, cannot be cloud managed");
      }

      if (!"DESKTOP".equals(desktopSettings.supportedSessionType)) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_DESKTOP_SESSION_TYPE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop can be cloud managed when supportedSessionType as 'DESKTOP'");
      }

      // The pod-level feature setting is read again for each check.
      GlobalSettingsManager gsManager = new GlobalSettingsManager(apiCtx);
      if (!gsManager.getFeatureSettings().cloudManaged) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_CM_POD_REQUIRED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop can be cloud managed when Pod is cloud managed");
      }

      validateEntitlementsForCloudManagedPool(desktopIdX, isSpecifiedNaming, globalEntitlementData, specifiedNames, desktopSettingsOld);

      validateIfAnyMachineIsAssignedToUser(desktopIdX, desktopSettings, desktopSettingsOld);
   }
   /**
    * Refuses specified names with preassigned users and any global entitlement. When cloud
    * management is being turned on during an update, it also refuses existing local entitlement
    * members. On create desktopSettingsOld is null, so that last check is skipped.
    */
   private void validateEntitlementsForCloudManagedPool(
            DesktopIdX desktopIdX,
            boolean isSpecifiedNaming,
            GlobalEntitlementData globalEntitlementData,
            SpecifiedName[] specifiedNames,
            DesktopSettings desktopSettingsOld) {
      if (isSpecifiedNaming && specifiedNames != null && specifiedNames.length > 0) {
         for (SpecifiedName specifiedName : specifiedNames) {
            if (specifiedName.user != null) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_SPECIFIED_NAME_USER_ASSIGN_NOT_ALLOWED.name(),
                        desktopSettingsCName.cloudManaged.cname(),
                        "When name of the VMs in the desktop are specified and has user assignment, the desktop cannot be cloud managed");
            }
         }
      }

      if (globalEntitlementData != null && globalEntitlementData.globalEntitlement != null) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_GE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop with global entitlement cannot be cloud managed");
      }

      if (desktopSettingsOld != null && !desktopSettingsOld.cloudManaged) {
         if (!validateIfLocalEntitlementExists(desktopIdX)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_LE_NOT_ALLOWED.name(),
                  desktopSettingsCName.cloudManaged.cname(),
                  "Desktop with local entitlement cannot be cloud managed");
         }
      }
   }
   /**
    * Returns false only on update when the desktop's local entitlement has at least one member
    * SID; on create it returns true. Callers read true as meaning there are no local entitlement
    * members.
    */
   private boolean validateIfLocalEntitlementExists(DesktopIdX desktopIdX) {
      if (isUpdate) {
         DALPartialObject po = localDesktopEntitlementStore.get(desktopIdX.getInternalId(), AttrDefn.asList(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS));
         ChangeTrackingSet<String> memberSids = (ChangeTrackingSet<String>) po.get(LocalDesktopEntitlementEntityDefinition.MEMBER_SIDS);
         if (memberSids != null && !memberSids.isEmpty()) {
            return false;
         }
      }
      return true;
   }
   private void validateIfAnyMachineIsAssignedToUser(
            DesktopIdX desktopIdX,
            final DesktopSettings desktopSettings,
            final DesktopSettings desktopSettingsOld) {
      // Applies only when an existing dedicated desktop is becoming cloud managed: any machine
      // already assigned to a user blocks the change.
      if (isUpdate && desktopSettingsOld != null && !desktopSettingsOld.cloudManaged && isDedicatedUserAssignment()) {
         DesktopTracker desktopTracker = DesktopTracker.getInstance();
         PoolInformation poolInfo = desktopTracker.getPoolInformationByCn(desktopIdX.getInternalId());
         Set<MachineInformation> machineInfos = poolInfo.getMachines();
         for (MachineInformation machineInfo : machineInfos) {
            if (machineInfo.isAssigned()) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_MACHINE_ASSIGNED_NOT_ALLOWED.name(),
                        desktopSettingsCName.cloudManaged.cname(),
                        "When any of the machines of a desktop is assigned to a user, the desktop cannot be cloud managed");
            }
         }
      }
   }
   /**
    * Runs on create, or when cloudAssigned changes. Setting it needs a cloud admin session.
    * Clearing it on a cloud managed desktop that has local entitlement members is refused, e.g. an
    * update from true to false with members present throws.
    */
   private void validateCloudAssigned(
            final DesktopSettings desktopSettings,
            final DesktopSettings desktopSettingsOld) {
      if (desktopSettingsOld == null
               || !desktopSettingsOld.cloudAssigned.equals(desktopSettings.cloudAssigned)) {
         if (desktopSettings.cloudAssigned && !apiCtx.isCloudAdminSession()) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CA_POOL_CLOUD_SESSION_REQUIRED.name(),
                     desktopSettingsCName.cloudAssigned.cname(),
                     "A desktop can be marked as cloud assigned from a cloud-session only");
         }
         if (desktopSettings.cloudManaged
                  && !desktopSettings.cloudAssigned
                  && !validateIfLocalEntitlementExists(desktopIdX)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.CM_POOL_WITH_LE_NON_CA_POOL_NOT_ALLOWED.name(),
                     desktopSettingsCName.cloudAssigned.cname(),
                     "For a cloud managed desktop with entitlements, cloud assigned cannot be unset.");
         }
      }
   }
   /**
    * Validates the pattern and counts, then stores the prefix and the max, min and spare counts;
    * validation may first set min to max.
    */
   private void handlePatternNaming(
            PatternNamingSettings patternSettings,
            int minReadyVMsOnVComposerMaintenance) {
      validateNamingPattern(patternSettings, minReadyVMsOnVComposerMaintenance);

      nonRDSServerGroupPO.set(DesktopEntityDefinition.NAME_PREFIX, patternSettings.namingPattern);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MAX_COUNT, patternSettings.maxNumberOfMachines);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MIN_COUNT, patternSettings.minNumberOfMachines);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, patternSettings.numberOfSpareMachines);
      // Pattern naming pools are created with provisioning posture Ready.
      nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VmState.READY);
   }
   /**
    * Checks the pattern syntax, then its uniqueness, then the counts. Uniqueness passes when an
    * update keeps the stored prefix, or when no pool uses the prefix (ignoring case); otherwise
    * the pattern already exists. Faults use info or spec CNames depending on the request kind.
    */
   private void validateNamingPattern(PatternNamingSettings patternSettings, int minReadyVMsOnVComposerMaintenance) {
      try {
         VmNameTemplateParser vntp = new VmNameTemplateParser();
         vntp.isValidVmName(patternSettings.namingPattern);
      }
      catch (VmNameTemplateException e) {
         throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.namingPattern
                                                    : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.namingPattern,
                                                      "Specified naming pattern is not valid: " + e.getMessage());
      }
      if ((isUpdate && StringUtils.equals(patternSettings.namingPattern,
                                          (String)nonRDSServerGroupPO.get(DesktopEntityDefinition.NAME_PREFIX))) // desktop is being updated
                                             ||
          nonRDSServerGroupObjectStore.countWithFilter(
                  AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.NAME_PREFIX, patternSettings.namingPattern)) <= 0) { // desktop is being created
         // Up-front provisioning: min must be unset or equal to max (on update, checked only when
         // min was sent), and then min is set to max. E.g. max 10 with min unset becomes min 10.
         if (patternSettings.provisioningTime.equals("UP_FRONT")) {
            if (patternSettings.minNumberOfMachines != null
                     && (patternSettings.minNumberOfMachines != patternSettings.maxNumberOfMachines)
                     && isCreateOrUpdated(
                              DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.minNumberOfMachines)) {
               throw FaultUtil.createInvalidArgument(isUpdate ?
                                                     DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.minNumberOfMachines
                                                      : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.minNumberOfMachines,
                                                     "Minimum machines cannot be set if provisioning is up-front");
            }
            else {
               // For up-front provisioning, minNumberOfMachines must equal maxNumberOfMachines.
               patternSettings.minNumberOfMachines = patternSettings.maxNumberOfMachines;
            }
         }
         else {
            // On-demand provisioning needs min below max; e.g. min 5 with max 5 is refused.
            if (patternSettings.provisioningTime.equals("ON_DEMAND") && (patternSettings.minNumberOfMachines >= patternSettings.maxNumberOfMachines)) {
               throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.minNumberOfMachines
                                                        : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.minNumberOfMachines,
                                                           "For on-demand provisioning, minimum number of machines must be less than the maximum number of machines");
            }
         }

         if (patternSettings.numberOfSpareMachines > patternSettings.maxNumberOfMachines) {
            throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.numberOfSpareMachines
                                                     : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.numberOfSpareMachines,
                                                        "Spare number of machines cannot be greater than the maximum number of machines");
         }

         // A non-zero maintenance minimum must stay below the minimum machine count.
         if (minReadyVMsOnVComposerMaintenance != 0
                  && minReadyVMsOnVComposerMaintenance >= patternSettings.minNumberOfMachines) {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                     "minReadyVMsOnVComposerMaintenance must be less than the minimum and maximum number of machines");
         }
      }
      else {
         throw FaultUtil.createInvalidArgument(isUpdate ? DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.patternNamingSettings.namingPattern
                                                  : DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.patternNamingSettings.namingPattern,
                                                     "The naming pattern already exists for another desktop");
      }
   }
   /**
    * On update, when the kept-on count or the maintenance minimum was sent, compares it with the
    * existing machines plus the names being added. E.g. 3 machines and 2 new names allow up to 5
    * kept powered on, so 6 is refused. On create isUpdated is false, so only the stores run. New
    * machines start in MAINTENANCE when requested and otherwise READY.
    */
   private void handleSpecificNamingCommon(int numUnassignedMachinesKeptPoweredOn,
                                           boolean startMachinesInMaintenanceMode,
                                           int minReadyVMsOnVComposerMaintenance,
                                           int specifiedMachineCount) {
         boolean isNumUnassignedMachinesKeptPoweredOnUpdated = isUpdated(
               DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.specificNamingSettings.numUnassignedMachinesKeptPoweredOn);
         boolean isMinReadyVMsOnVComposerMaintenanceUpdated = isUpdated(
               DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);

         if (isNumUnassignedMachinesKeptPoweredOnUpdated || isMinReadyVMsOnVComposerMaintenanceUpdated) {
            int machineCount = addRemoveMachineMan.countMachinesInDesktop(desktopIdX);
            if (isNumUnassignedMachinesKeptPoweredOnUpdated
                  && numUnassignedMachinesKeptPoweredOn > machineCount + specifiedMachineCount) {
               throw FaultUtil.createInvalidArgument(
                     DESKTOP_INFO_CNAME.automatedDesktopData.vmNamingSettings.specificNamingSettings.numUnassignedMachinesKeptPoweredOn,
                     "Number of unassigned machines kept powered on must not be greater than the number of existing machines (%d) in this desktop",
                     machineCount);
            }

            if (isMinReadyVMsOnVComposerMaintenanceUpdated
                  && minReadyVMsOnVComposerMaintenance != 0
                  && minReadyVMsOnVComposerMaintenance >= machineCount + specifiedMachineCount) {
               throw FaultUtil.createInvalidArgument(
                     virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                     "Minimum ready VMs on View Composer maintenance must be less than the number of existing machines (%d) in this desktop",
                     machineCount);
            }
         }

         nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, numUnassignedMachinesKeptPoweredOn);
         if (startMachinesInMaintenanceMode) {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VmState.MAINTENANCE);
         }
         else {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VmState.READY);
         }
   }
   /**
    * Create path for specified names. The kept-on count may not exceed the number of names, and
    * the maintenance minimum must be below it; e.g. 4 names allow at most 4 kept on. Invalid names
    * are reported under the specifiedNames field.
    */
   private void handleSpecificNamingSpec(SpecificNamingSpec specificNamingSpec,
                                         int minReadyVMsOnVComposerMaintenance) {
         if (specificNamingSpec.numUnassignedMachinesKeptPoweredOn > specificNamingSpec.specifiedNames.length) {
            throw FaultUtil.createInvalidArgument(
                  DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.specificNamingSpec.numUnassignedMachinesKeptPoweredOn,
                  "Number of unassigned machines kept powered on cannot be greater than the initial number of specified name machines");
         }
         if (minReadyVMsOnVComposerMaintenance >= specificNamingSpec.specifiedNames.length) {
            throw FaultUtil.createInvalidArgument(
                  virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
                  "Minimum ready VMs on View Composer maintenance must be less than than the initial number of specified name machines");
         }
         try {
            addRemoveMachineMan.validateSpecifiedNames(desktopIdX,
                  Arrays.asList(specificNamingSpec.specifiedNames), isDedicatedUserAssignment());
         } catch (InvalidArgument ia) {
            ia.setParameterName(DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.specificNamingSpec.specifiedNames.cname());
            throw ia;
         }
         // Zero out the pattern-naming machine counts in the backing store.
         nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MAX_COUNT, 0);
         nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MIN_COUNT, 0);
         // Zero extra machines is passed because the count checks in the common path run only on
         // update.
         handleSpecificNamingCommon(specificNamingSpec.numUnassignedMachinesKeptPoweredOn,
                                    specificNamingSpec.startMachinesInMaintenanceMode,
                                    minReadyVMsOnVComposerMaintenance, 0);
   }
   /**
    * Update path: the names being added count toward the limits, and null names count as 0.
    */
   private void handleSpecificNamingSettings(SpecificNamingSettings specifiedNamingSettings,
                                             int minReadyVMsOnVComposerMaintenance) {
      SpecifiedName[] specifiedNames = specifiedNamingSettings.specifiedNames;
      handleSpecificNamingCommon(specifiedNamingSettings.numUnassignedMachinesKeptPoweredOn,
                                 specifiedNamingSettings.startMachinesInMaintenanceMode,
                                 minReadyVMsOnVComposerMaintenance,
                                 specifiedNames == null ? 0 : specifiedNames.length);
   }
   /**
    * Dispatches on the naming method; any other method stores nothing.
    */
   private void handleVirtualMachineNamingSettings(VirtualMachineNamingSettings vmNamingSettings,
                                                   int minReadyVMsOnVComposerMaintenance) {
      if (vmNamingSettings.namingMethod.equals("PATTERN")) {
         handlePatternNaming(vmNamingSettings.patternNamingSettings, minReadyVMsOnVComposerMaintenance);
      } else if (vmNamingSettings.namingMethod.equals("SPECIFIED")) {
         handleSpecificNamingSettings(vmNamingSettings.specificNamingSettings, minReadyVMsOnVComposerMaintenance);
      }
   }
   private void handleVirtualMachineNamingSpec(VirtualMachineNamingSpec vmNamingSpec,
                                               int minReadyVMsOnVComposerMaintenance) {
      if (vmNamingSpec.namingMethod.equals("PATTERN")) {
         handlePatternNaming(vmNamingSpec.patternNamingSettings, minReadyVMsOnVComposerMaintenance);
      } else if (vmNamingSpec.namingMethod.equals("SPECIFIED")) {
         // AWS core desktops support pattern naming only.
         if (isAWSCoreSource()) {
            throw FaultUtil.createInvalidArgument(DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.namingMethod,
                  "Specified naming method is not supported for AWS desktops");
         }
         handleSpecificNamingSpec(vmNamingSpec.specificNamingSpec, minReadyVMsOnVComposerMaintenance);
      }
   }
   /**
    * Instant clones cannot change accelerator use on update. When the accelerator is enabled, the
    * source must be VIEW_COMPOSER, INSTANT_CLONE_ENGINE or VIRTUAL_CENTER (which includes managed
    * manual desktops), and the blackout times must be ordered.
    */
   private void validateViewStorageAcceleratorSettingsCommon(Desktop.ViewStorageAcceleratorSettings storageAcceleratorSettings)
   {
      if (isInstantCloneEngineSource() && isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator))
      {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator,
                                               "For Instant Clone Engine Desktops, View Storage Accelerator usage cannot be updated.");
      }
      if (storageAcceleratorSettings.useViewStorageAccelerator)
      {
         if (!isSVIOrInstantCloneEngineSource() && !isVCSource())
         {
            // The fault names the manual field for manual desktops, in the request's schema, and
            // the automated storage field otherwise.
            throw FaultUtil.createInvalidArgument(
                  isManualType() ? isUpdate ?
                                   DESKTOP_INFO_CNAME.manualDesktopData.viewStorageAcceleratorSettings.useViewStorageAccelerator :
                                   DESKTOP_SPEC_CNAME.manualDesktopSpec.viewStorageAcceleratorSettings.useViewStorageAccelerator :
                                 virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator,
                  "View Storage Accelerator is applicable only to Virtual Center, View Composer, or Instant Clone Engine sourced desktops");
         }
         validateBlackoutTimes(storageAcceleratorSettings.blackoutTimes);
      }
   }
   private void validateViewStorageAcceleratorSettingsForManualManagedDesktopSpec(Desktop.ViewStorageAcceleratorSettings storageAcceleratorSettings,
                                                                                  Set<MachineIdX> machines)
   {
      validateViewStorageAcceleratorSettingsCommon(storageAcceleratorSettings);
      // Managed machines are also checked against VC for accelerator support.
      vcValidationUtil.validateStorageAcceleratorForManagedMachines(machines);
   }
   /**
    * Stores the accelerator flag; when it is on, also the cached disk types, refresh interval and
    * any blackout times. When it is off, those other attributes are not touched.
    */
   private void handleViewStorageAcceleratorSettings(Desktop.ViewStorageAcceleratorSettings storageAcceleratorSettings)
   {
      nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_ENABLE, storageAcceleratorSettings.useViewStorageAccelerator);

      if (storageAcceleratorSettings.useViewStorageAccelerator)
      {
         List<String> diskTypes = new ArrayList<String>();
         diskTypes.add("OS");

         // Persistent UDD disks are added only for VIEW_COMPOSER sources that ask for
         // OS_AND_PERSISTENT_DISKS.
         if (isSVISource() && "OS_AND_PERSISTENT_DISKS".equals(storageAcceleratorSettings.viewComposerDiskTypes))
         {
            diskTypes.add("UDD");
         }

         nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_CACHED_DISK_TYPES, diskTypes);
         nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_CACHE_REFRESH_INTERVAL, storageAcceleratorSettings.regenerateViewStorageAcceleratorDays);

         if (!ArrayUtils.isEmpty(storageAcceleratorSettings.blackoutTimes))
         {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_CACHE_REFRESH_BLACKOUT, Arrays.asList(storageAcceleratorSettings.blackoutTimes));
         }
      }
   }
   /**
    * Times are HH:mm, and the end must be after the start. E.g. 08:00–08:30 passes, while
    * 08:30–08:30 and 09:00–08:59 fail. A null array passes.
    */
   private void validateBlackoutTimes(Desktop.BlackoutTime[] blackoutTimes)
   {
      if (blackoutTimes == null)
      {
         return;
      }

      for (Desktop.BlackoutTime time : blackoutTimes)
      {
         String[] hrMinStart = time.startTime.split(":");
         String[] hrMinEnd = time.endTime.split(":");

         if ((Integer.parseInt(hrMinStart[0]) >= Integer.parseInt(hrMinEnd[0])) &&
             ((Integer.parseInt(hrMinStart[0]) != Integer.parseInt(hrMinEnd[0])) ||
              (Integer.parseInt(hrMinStart[1]) >= Integer.parseInt(hrMinEnd[1]))))
         {
            throw FaultUtil.createInvalidRequest("View Storage Accelerator blackout end time cannot be before blackout start time");
         }
      }
   }
   /**
    * Stores the transparent page sharing scope, which the create defaults set to VM when unset.
    */
   private void handleVirtualCenterManagedCommonSettings(Desktop.VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings)
   {
      nonRDSServerGroupPO.set(DesktopEntityDefinition.TPS_SCOPE, virtualCenterManagedCommonSettings.transparentPageSharingScope);
   }
   /**
    * Returns a user-profile disk spec (drive letter, size in MB) when the Windows profile is
    * redirected; otherwise returns null, so no persistent disk is listed.
    */
   private SVIPersistentDiskSpec handlePersistentDiskSettings(Desktop.PersistentDiskSettings persistentDiskSettings)
   {
      if (!persistentDiskSettings.redirectWindowsProfile)
      {
        return null;
      }

      SVIPersistentDiskSpec spec = new SVIPersistentDiskSpec();
      spec.setMountPoint(persistentDiskSettings.diskDriveLetter);
      spec.setDiskUsage("UserProfile");
      spec.setDiskSize(persistentDiskSettings.diskSizeMB);
      return spec;
   }
   /**
    * Checks persistent-disk options. Instant clones may not combine profile redirection with
    * disposable-file redirection, floating assignment, or separate persistent datastores. Separate
    * datastores need profile redirection for every source. The feature flag is checked on create,
    * or when persistent disk settings are sent in an update.
    */
   private void validateDiskSettings(Desktop.PersistentDiskSettings persistentDiskSettings, Desktop.NonPersistentDiskSettings nonPersistentDiskSettings, boolean useVSan)
   {
      if (persistentDiskSettings.redirectWindowsProfile)
      {
         if (isInstantCloneEngineSource() &&
             nonPersistentDiskSettings != null &&
             nonPersistentDiskSettings.redirectDisposableFiles)
         {
            throw FaultUtil.createInvalidArgument(
                  virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.nonPersistentDiskSettings.redirectDisposableFiles,
                  "Redirect disposable files must be false for Instant Clone Engine desktops");
         }

         if (isInstantCloneEngineSource() && isFloatingUserAssignment())
         {
            throw FaultUtil.createInvalidArgumentWithErrorCode(
                  ErrorCodes.ERROR_CODES.PERSISTENT_DISK_NOT_SUPPORTED_WITH_FLOATING_DESKTOP.name(),
                  virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.redirectWindowsProfile.cname(),
                  "Redirect Windows profile must be false for instant clone floating desktops");
         }

         if (!isUpdate || isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings))
         {
            enforcePersistentDiskFeatureEnabled();
         }

         if (isInstantCloneEngineSource() &&
             Boolean.TRUE.equals(persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks))
         {
             throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED.name(),
                   virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks.cname(),
                  "Separate persistent and OS datastore disks are not supported on IC pools");
         }

         if (isInstantCloneEngineSource() &&
         		persistentDiskSettings.persistentDiskDatastores != null &&
         		persistentDiskSettings.persistentDiskDatastores.length > 0)
         {
             throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED.name(),
                   virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.persistentDiskDatastores.cname(),
                  "Separate persistent disk datastores are not supported on IC pools");
         }
      }
      else if (Boolean.TRUE.equals(persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks))
      {
          throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.SEPARATE_DS_PERSISTENT_AND_OS_DISKS_NOT_SUPPORTED.name(),
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks.cname(),
               "Seperate persistent and OS datastore disks are only supported on desktops which redirect the Window's profile");
      }
   }
   private static void enforcePersistentDiskFeatureEnabled()
   {
      if (!CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled())
      {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.PERSISTENT_DISK_FEATURE_DISABLED.name(), "Persistent disk feature is disabled.");
      }
   }
   /**
    * Returns a disposable-files disk spec, or null when the settings are absent or not redirected.
    * The drive letter Auto leaves the mount point unset.
    */
   private SVIPersistentDiskSpec handleNonPersistentDiskSettings(Desktop.NonPersistentDiskSettings nonPersistentDiskSettings)
   {
      if (nonPersistentDiskSettings == null || !nonPersistentDiskSettings.redirectDisposableFiles)
      {
         return null;
      }

      SVIPersistentDiskSpec spec = new SVIPersistentDiskSpec();
      if (!"Auto".equals(nonPersistentDiskSettings.diskDriveLetter))
      {
         spec.setMountPoint(nonPersistentDiskSettings.diskDriveLetter);
      }
      spec.setDiskUsage("SystemDisposable");
      spec.setDiskSize(nonPersistentDiskSettings.diskSizeMB);
      return spec;
   }
   /**
    * Validates storage for VC-managed automated desktops. Clone-specific settings are required for
    * VIEW_COMPOSER and instant clone sources and refused for the others. Change flags are all true
    * on create and reflect the sent keys on update. The VC lookups run only when something
    * relevant changed, and a pending instant clone operation locks the datastores and replica
    * storage.
    */
   private void validateVirtualCenterStorageSettings(Desktop.VirtualCenterStorageSettings storageSettings, Desktop.VirtualCenterProvisioningData vcProvisioningData)
   {
      DatacenterIdX datacenterIdX = new DatacenterIdX(vcProvisioningData.datacenter);
      HostOrClusterIdX hostOrClusterIdX = new HostOrClusterIdX(vcProvisioningData.hostOrCluster);

      if (isInstantCloneEngineSource())
      {
          validateInstantCloneDatastoreSettings(storageSettings.datastores);
      }

      if (isSVIOrInstantCloneEngineSource())
      {
         if (storageSettings.viewComposerStorageSettings == null)
         {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings,
                                                  "Storage settings must be set for View Composer and Instant Clone Engine sourced desktops");
         }
         validateViewComposerStorageSettings(storageSettings.viewComposerStorageSettings, storageSettings.useVSan);
      }
      else if (storageSettings.viewComposerStorageSettings != null)
      {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings,
                                               "View Composer storage settings can only be set for View Composer and Instant Clone Engine sourced desktops");
      }

      boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean datastoresChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores);
      boolean persistentDiskDatastoresChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.persistentDiskDatastores);
      boolean useSeparateDatastoresReplicaAndOSDisksChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks);
      boolean replicaDatastoreChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore);
      boolean vsanChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.useVSan);
      boolean nativeSnapshotChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots);
      boolean viewStorageAcceleratorChanged = isCreateOrUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator);
      boolean reclaimDiskSpaceChanged = isSVIOrInstantCloneEngineSource() &&
              isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace);

      // Only the first datastore's SDRS flag is read, and only when the datastores changed.
      boolean sdrsClusterChanged = datastoresChanged && BooleanUtils.isTrue(storageSettings.datastores[0].sdrsCluster);

      if (isInstantCloneEngineSource() && isPendingInstantCloneOperation())
      {
         if (datastoresChanged)
         {
            throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores,
                  "The datastores of an Instant Clone Engine desktop cannot be updated when there is a pending operation.");
         }

         if (useSeparateDatastoresReplicaAndOSDisksChanged || replicaDatastoreChanged)
         {
            throw FaultUtil.createInvalidArgument(
                  virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore,
                  "The replica datastore of an Instant Clone Engine desktop cannot be updated when there is a pending operation.");
         }
      }

      validateViewStorageAcceleratorSettingsCommon(storageSettings.viewStorageAcceleratorSettings);

      // Accelerator support on the host or cluster is checked when the accelerator is on and
      // either it or the cluster changed.
      if (storageSettings.viewStorageAcceleratorSettings.useViewStorageAccelerator && (hostOrClusterChanged || viewStorageAcceleratorChanged))
      {
         vcValidationUtil.validateStorageAcceleratorForHostOrCluster(datacenterIdX, hostOrClusterIdX);
      }

      if (hostOrClusterChanged || datastoresChanged || persistentDiskDatastoresChanged ||
          useSeparateDatastoresReplicaAndOSDisksChanged || replicaDatastoreChanged ||
          vsanChanged || nativeSnapshotChanged || reclaimDiskSpaceChanged ||
          sdrsClusterChanged)
      {
         vcValidationUtil.validateStorageSettings(storageSettings, datacenterIdX, hostOrClusterIdX,
                                                  datastoresChanged, persistentDiskDatastoresChanged,
                                                  useSeparateDatastoresReplicaAndOSDisksChanged, replicaDatastoreChanged,
                                                  vsanChanged, nativeSnapshotChanged, reclaimDiskSpaceChanged,
                                                  sdrsClusterChanged);
      }
   }
   /**
    * Instant clones without NICs have the base image's networking checked. Any NIC settings are
    * checked when they, the cluster, the template or the snapshot changed, which on create is
    * always.
    */
   private void validateNetworkingSettings(Desktop.VirtualCenterNetworkingSettings networkSettings, Desktop.VirtualCenterProvisioningData vcProvisioningData, Desktop.ProvisioningStatusData provisioningStatusData)
   {
      boolean nicsChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterNetworkingSettings.nics);
      boolean hostOrClusterChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean templateChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template);
      boolean snapshotChanged = isCreateOrUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot);

      if (networkSettings.nics == null && isInstantCloneEngineSource())
      {
         vcValidationUtil.validateNetworkingSettingsForGoldenImage(vcProvisioningData, this.apiCtx);
      }
      if (networkSettings.nics != null && (nicsChanged || hostOrClusterChanged || templateChanged || snapshotChanged))
      {
         vcValidationUtil.validateNetworkingSettings(networkSettings, vcProvisioningData, isInstantCloneEngineSource(), provisioningStatusData);
      }
   }
   /**
    * Stores datastore paths. For a single SDRS cluster on a VIRTUAL_CENTER source, it stores the
    * cluster path and clears the datastore paths instead. Any other SDRS use throws; e.g. two
    * entries where one is an SDRS cluster are refused. Plain paths clear the cluster path.
    */
   private void setDatastoresPaths(Desktop.VirtualCenterStorageSettings storageSettings)
   {
      List<String> datastorePaths = new ArrayList<String>();
      for (Desktop.VirtualCenterDatastoreSettings datastore : storageSettings.datastores)
      {
         if (BooleanUtils.isTrue(datastore.sdrsCluster))
         {
            if (isVCSource() && storageSettings.datastores.length == 1)
            {
               DatastoreIdX idX = new DatastoreIdX(datastore.getDatastore());
               nonRDSServerGroupPO.set(DesktopEntityDefinition.SDRS_CLUSTER_PATH, idX.getInternalId());
               // We don't support SDRS cluster and datastore at the same time, we set the DATASTORE_PATH to null.
               nonRDSServerGroupPO.set(DesktopEntityDefinition.DATASTORE_PATH, null);
               return;
            }
            else
            {
               throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings
                     .datastores,
                  "SDRS datastore cluster is supported only for full clone desktops and only one SDRS cluster can be specified.");
            }
         }
         DatastoreIdX idX = new DatastoreIdX(datastore.getDatastore());
         datastorePaths.add(idX.getInternalId());
      }

      nonRDSServerGroupPO.set(DesktopEntityDefinition.DATASTORE_PATH, datastorePaths);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.SDRS_CLUSTER_PATH, null);
   }
   /**
    * Builds the sorted datastore spec strings for clone sources. Each OS datastore gets disk types
    * [OS, data], or just [OS] when persistent disks go to separate datastores, which then get
    * [data] entries. A separate replica datastore gets a [replica] entry with NONE overcommit.
    */
   private List<String> getDatastoresSVI(Desktop.VirtualCenterStorageSettings storageSettings)
   {
      // If a persistent disk is selected and separate persistent disk/OS datastores are selected,
      // OS disk will be on the VirtualCenterDatastoresSettings and persistent disk datastore will be in
      // persistentDiskSettings.
      Desktop.PersistentDiskSettings persistentDiskSettings = storageSettings.viewComposerStorageSettings.persistentDiskSettings;
      boolean useSeparateDatastoresPersistentAndOSDisks = persistentDiskSettings.redirectWindowsProfile &&
          Boolean.TRUE.equals(persistentDiskSettings.useSeparateDatastoresPersistentAndOSDisks);

      // Sorted, case-insensitive set of the datastore spec strings.
      Set<String> specStrings = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for (Desktop.VirtualCenterDatastoreSettings datastore : storageSettings.datastores)
      {
         SVIDataStoreSpec spec = new SVIDataStoreSpec();
         List<String> diskTypes = new ArrayList<String>();

         if (useSeparateDatastoresPersistentAndOSDisks)
         {
            diskTypes.add("OS");
         }
         else
         {
            diskTypes.add("OS");
            diskTypes.add("data");
         }
         spec.setPath(new DatastoreIdX(datastore.getDatastore()).getInternalId());
         spec.setOverCommit(getStorageOverCommit(datastore.getStorageOvercommit()));
         spec.setDiskTypes(diskTypes);
         specStrings.add(spec.getADAMStringRepresentation());
      }

      // Create a seperate entries for persistent disk datastores if they are specified.
      if (useSeparateDatastoresPersistentAndOSDisks)
      {
         for (Desktop.VirtualCenterDatastoreSettings datastore : persistentDiskSettings.persistentDiskDatastores)
         {
            SVIDataStoreSpec spec = new SVIDataStoreSpec();
            spec.setPath(new DatastoreIdX(datastore.getDatastore()).getInternalId());
            spec.setOverCommit(getStorageOverCommit(datastore.getStorageOvercommit()));
            spec.setDiskTypes(Collections.singletonList("data"));
            specStrings.add(spec.getADAMStringRepresentation());
         }
      }

      if (storageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks)
      {
         DatastoreIdX datastoreIdX = new DatastoreIdX(storageSettings.viewComposerStorageSettings.replicaDiskDatastore);
         SVIDataStoreSpec spec = new SVIDataStoreSpec();
         spec.setPath(datastoreIdX.getInternalId());
         spec.setOverCommit("NONE");
         spec.setDiskTypes(Collections.singletonList("replica"));
         specStrings.add(spec.getADAMStringRepresentation());
      }

      // Returns the specs in the set's case-insensitive sort order; specs that differ only by case
      // collapse into one.
      return new ArrayList<String>(specStrings);
   }
   /**
    * Flattens each NIC's label assignments into specs keyed by label and NIC ids, and stores
    * UNLIMITED as max 0. E.g. one NIC with two labels gives two specs. Null NICs or null
    * assignments add nothing.
    */
   private List<NetworkLabelSpec> getNetworkLabelSpecs(NetworkInterfaceCardSettings[] nics) {
      List<NetworkLabelSpec> retVal = new ArrayList<NetworkLabelSpec>();

      if (nics == null) return retVal;

      for (NetworkInterfaceCardSettings nic : nics) {
         NetworkLabelAssignmentSpec specs[] = nic.getNetworkLabelAssignmentSpecs();
         if (specs != null) {
            NetworkInterfaceCardIdX nicIdX = new NetworkInterfaceCardIdX(nic.getNic());
            for (NetworkLabelAssignmentSpec spec : specs) {
               NetworkLabelIdX labelIdX = new NetworkLabelIdX(spec.getNetworkLabel());
               NetworkLabelSpec ldapSpec =
                     new NetworkLabelSpec(labelIdX.getInternalId(), nicIdX.getInternalId(),
                           spec.isEnabled(),
                           StringUtils.equals(spec.getMaxLabelType(), "UNLIMITED") ? 0 : spec.getMaxLabel().intValue());

               retVal.add(ldapSpec);
            }
         }
      }
      return retVal;
   }
   /**
    * Writes the VSAN flag, datastore paths and accelerator settings. For clone sources it also
    * writes the space reclamation, native snapshot, disk and datastore spec attributes. Returns
    * the datastore specs for unpriming, or an empty list for other sources.
    */
   private List<String> handleVirtualCenterStorageSettings(VirtualCenterStorageSettings storageSettings) {
      List<String> retVal = Collections.emptyList();

      nonRDSServerGroupPO.set(USE_VSAN, storageSettings.useVSan);
      setDatastoresPaths(storageSettings);

      if (isSVIOrInstantCloneEngineSource()) {
         boolean useSpaceReclamation = storageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace;
         // SESPARSE_THRESHOLD is written only when reclamation is on, e.g. 2 GB becomes
         // 2147483648; otherwise the stored threshold is left as it is.
         if (useSpaceReclamation) {
            // Threshold is given in GB and stored in bytes
            nonRDSServerGroupPO.set(SESPARSE_THRESHOLD, storageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclamationThresholdGB * 1073741824L);
         }
         nonRDSServerGroupPO.set(USE_SESPARSE_FORMAT, useSpaceReclamation);
         nonRDSServerGroupPO.set(USE_NATIVE_SNAPSHOT, storageSettings.viewComposerStorageSettings.useNativeSnapshots);

         SVIPersistentDiskSpec persistent = handlePersistentDiskSettings(storageSettings.viewComposerStorageSettings.persistentDiskSettings);
         SVIPersistentDiskSpec nonpersistent = handleNonPersistentDiskSettings(storageSettings.viewComposerStorageSettings.nonPersistentDiskSettings);

         ArrayList<String> diskList = new ArrayList<String>();
         if (persistent != null) {
            diskList.add(persistent.getADAMStringRepresentation());
         }

         if (nonpersistent != null) {
            diskList.add(nonpersistent.getADAMStringRepresentation());
         }

         nonRDSServerGroupPO.set(SVI_PERSISTENT_DISK_SPEC, diskList);

         retVal = getDatastoresSVI(storageSettings);
         nonRDSServerGroupPO.set(SVI_DATASTORE_SPEC, retVal);
      }

      handleViewStorageAcceleratorSettings(storageSettings.viewStorageAcceleratorSettings);
      return retVal;
   }
   /**
    * Label names go into a set, so a label used on several NICs is stored once, while every
    * assignment spec is kept.
    */
   private void handleVirtualCenterNetworkingettings(VirtualCenterNetworkingSettings networkSettings) {
      Set<String> ldapLabels = new HashSet<String>();
      List<String> ldapSpecs = new ArrayList<String>();

      List<NetworkLabelSpec> specs = getNetworkLabelSpecs(networkSettings.nics);
      for (NetworkLabelSpec spec : specs) {
         ldapLabels.add(spec.getADAMNormalizedLabelName());
         ldapSpecs.add(spec.getADAMStringRepresentation());
      }

      nonRDSServerGroupPO.set(NETWORK_LABELS, ldapLabels);
      nonRDSServerGroupPO.set(NETWORK_LABEL_SPECS, ldapSpecs);
   }
   /**
    * Maps the API overcommit name to the stored enum text; unknown names are refused.
    */
   private String getStorageOverCommit(String storageOvercommit) {
      switch (storageOvercommit) {
      case ("NONE"):
         return Overcommit.NONE.toString();
      case ("CONSERVATIVE"):
         return Overcommit.CONSERVATIVE.toString();
      case ("MODERATE"):
         return Overcommit.MODERATE.toString();
      case ("AGGRESSIVE"):
         return Overcommit.AGGRESSIVE.toString();
      case ("UNBOUNDED"):
         return Overcommit.UNBOUNDED.toString();
      default:
         throw FaultUtil.createInvalidRequest("Invalid storage commit value");
      }
   }
   /**
    * Returns the first spec marked as a replica disk, or null.
    */
   private String getReplicaDatastoreSpec(Collection<String> sviDatastoreSpecs) {
      for (String sviDatastoreSpec : sviDatastoreSpecs) {
         SVIDataStoreSpec spec = new SVIDataStoreSpec(sviDatastoreSpec);
         if (spec.isReplicaDisk()) {
            return sviDatastoreSpec;
         }
      }

      return null;
   }
   /**
    * On an instant clone update that changes the cluster or datastores, records what must be
    * unprimed and turns the change into an INFRASTRUCTURE_CHANGE operation. Skipped if no image
    * was ever published. Refused if the original specs are empty, a pending image is held, or an
    * earlier unpriming of the same kind is unfinished. When anything changed, the current image
    * data is copied to pending, and the stream and tag are set when both are given.
    */
   private void handleInstantCloneClusterOrDatastoreUnpriming(HostOrClusterIdX newClusterIdX, List<String> newSviDatastoreSpecs,
         BaseImageVmIdX currentParentVmIdX, BaseImageSnapshotIdX currentSnapshotIdX,
         ImageManagementStreamId imageManagementStreamId, ImageManagementTagId imageManagementTagId) {
      boolean infrastructureChangeNeeded = false;
      VirtualCenterIdX vcIdx = newClusterIdX.getVirtualCenterId();

      /*
       * Check current vs. original cluster and datastores.
       */
      if (log.isDebugEnabled()) {
         log.debug("Checking if unpriming is needed on cluster or datastores of instant clone deskop " + desktopIdX.getInternalId());
      }

      if (originalInstantCloneCurrentImageState == null) {
         /*
          * Initial cloning never completed, so there is nothing to unprime.
          */
         log.debug("Initial cloning was never completed. There is nothing to unprime, skipping.");
         return;
      }

      if (CollectionUtils.isEmpty(originalSviDatastoreSpecs)) {
         throw FaultUtil.createUnexpectedFault("Can't unprime: existing SVI datastore specs were empty.");
      }
      /*
       * Operations that can generate an infrastructure change are not allowed while a
       * pending image is held.
       */
      PoolInformation poolInfo = DesktopTracker.getInstance().getPoolInformationByCn(desktopIdX.getInternalId());
      if (poolInfo != null && poolInfo.isSelectivePush()) {
         throw FaultUtil.createUnexpectedFault("Can't perform a cluster or datastore change while pending image is held.");
      }

      // The original cluster is derived from the path of the first stored datastore spec.
      SVIDataStoreSpec firstOriginalDatastoreSpec = new SVIDataStoreSpec(originalSviDatastoreSpecs.get(0));
      String originalClusterPath =
            VirtualCenterUtil.getHostOrClusterPathByDatastorePath(vcIdx.getInternalId() , firstOriginalDatastoreSpec.getPath());

      if (originalClusterPath == null) {
         throw FaultUtil.createUnexpectedFault("Can't unprime: could not find original cluster path with datastore spec: " + originalSviDatastoreSpecs.get(0));
      }

      if (!StringUtils.equalsIgnoreCase(originalClusterPath, newClusterIdX.getHostOrClusterPath())) {
         // This is a cluster change.
         String unprimedClusterPath = nonRDSServerGroupPO.get(ICE_UNPRIMED_CLUSTER_PATH);
         if (!StringUtils.isEmpty(unprimedClusterPath)) {
            // We already have an unpriming attempt in progress! Throw an error.
            throw FaultUtil.createUnexpectedFault("Can't unprime: previously unprimed cluster " + unprimedClusterPath + " wasn't yet cleaned up.");
         }
         if (log.isDebugEnabled()) {
            log.debug("Detected change in cluster. Old: "  + originalClusterPath + ", New: " + newClusterIdX.getHostOrClusterPath() +
                  ". Marking the old cluster for unpriming");
         }
         nonRDSServerGroupPO.set(ICE_UNPRIMED_CLUSTER_PATH, originalClusterPath);
         infrastructureChangeNeeded = true;
      }

      // Compare the SVI datastore specs case-insensitively
      Set<String> originalSviDatastoreSpecsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      originalSviDatastoreSpecsSet.addAll(originalSviDatastoreSpecs);
      Set<String> newSviDatastoreSpecsSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      newSviDatastoreSpecsSet.addAll(newSviDatastoreSpecs);
      if (!originalSviDatastoreSpecsSet.equals(newSviDatastoreSpecsSet)) {
         List<String> unprimedDatastoreSpecs = nonRDSServerGroupPO.get(ICE_UNPRIMED_DATASTORE_SPECS);
         if (!CollectionUtils.isEmpty(unprimedDatastoreSpecs)) {
            // We already have an unpriming attempt in progress! Throw an error.
            throw FaultUtil.createUnexpectedFault("Can't unprime: previously unprimed datastores " + unprimedDatastoreSpecs + " weren't yet cleaned up.");
         }
         // When the replica spec is the same, unprimes the original specs that are not in the new
         // set; if the replica changed, every original spec is unprimed. E.g. {A, B, R} to {A, C,
         // R} unprimes {B}, and {A, R} to {A, R2} unprimes {A, R}.
         Set<String> sviDatastoreSpecsToUnprime = new HashSet<String>(originalSviDatastoreSpecsSet);

         if (StringUtils.equalsIgnoreCase(getReplicaDatastoreSpec(originalSviDatastoreSpecsSet), 
               getReplicaDatastoreSpec(newSviDatastoreSpecsSet))) {
            // The replica disk hasn't changed, don't unprime it
            sviDatastoreSpecsToUnprime.removeAll(newSviDatastoreSpecsSet);
         }

         if (log.isDebugEnabled()) {
            log.debug("Unprimed datastore set: " + sviDatastoreSpecsToUnprime +
                  ". Old set: " + originalSviDatastoreSpecsSet + ", New set: " + newSviDatastoreSpecs);
         }
         nonRDSServerGroupPO.set(ICE_UNPRIMED_DATASTORE_SPECS, new ArrayList<String>(sviDatastoreSpecsToUnprime));
         infrastructureChangeNeeded = true;
      }
      if (infrastructureChangeNeeded) {
         /*
          * Copy over current image attributes to pending image attributes, set operation
          * type and start time, and set up the pending image stream+tag.
          */
         log.debug("Infrastructure change is required. Copying current image attributes into pending and marking pending state as PENDING_PUBLISH.");
         nonRDSServerGroupPO.set(ICE_OPERATION_TYPE, "INFRASTRUCTURE_CHANGE");
         nonRDSServerGroupPO.set(ICE_OPERATION_START_TIME, new Date());
         DesktopInstantCloneEngineManager.populatePendingImageData(nonRDSServerGroupPO, currentParentVmIdX, currentSnapshotIdX);
         if (imageManagementStreamId != null && imageManagementTagId != null) {
            nonRDSServerGroupPO.set(PENDING_IMAGE_STREAM_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(new ImageManagementStreamIdX(imageManagementStreamId).getInternalId()));
            nonRDSServerGroupPO.set(PENDING_IMAGE_TAG_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN(new ImageManagementTagIdX(imageManagementTagId).getInternalId()));
         }
      }
   }
   /**
    * Stores the provisioning flags, then handles VC settings only for VC-managed sources.
    */
   private void handleProvisioningSettings(
         VirtualCenterProvisioningSettings vcProvisioningSettings, String name,
         boolean enableGRID, String vGPUGridProfile,
         ProvisioningStatusData provisioningStatusData) {
      nonRDSServerGroupPO.set(VM_PROV_ENABLED, vcProvisioningSettings.enableProvisioning);
      nonRDSServerGroupPO.set(VM_PROV_SUSPEND_ON_ERROR, vcProvisioningSettings.stopProvisioningOnError);

      if (isVCManaged()) {
         handleVirtualCenterProvisioningSettings(vcProvisioningSettings, name, enableGRID, vGPUGridProfile, provisioningStatusData);
      }
   }
   /**
    * Provisioning data is validated first because validateImageManagementSettings may fill in the
    * template, or the parent VM and snapshot, from the image asset;
    * handleVirtualCenterProvisioningData then stores them. Updates that send no provisioning,
    * storage or networking key stop after the maintenance minimum is stored. The datastore specs
    * from the storage handler feed unpriming, which runs only on instant clone updates.
    */
   private void handleVirtualCenterProvisioningSettings(
         VirtualCenterProvisioningSettings vcProvisioningSettings, String name,
         boolean enableGRID, String vGPUGridProfile,
         ProvisioningStatusData provisioningStatusData) {
      // The maintenance minimum must be 0 unless the source is VIEW_COMPOSER.
      if (!isSVISource() && 0 != vcProvisioningSettings.minReadyVMsOnVComposerMaintenance) {
         throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.minReadyVMsOnVComposerMaintenance,
               "minReadyVMsOnVComposerMaintenance is applicable only to View Composer sourced desktops");
      }
      nonRDSServerGroupPO.set(SVI_ROLLING_REFIT_MIN_READY_VMS_COUNT,
            vcProvisioningSettings.minReadyVMsOnVComposerMaintenance);
      
      // Virtual TPM is fixed at creation for full and instant clones.
      if (!isUpdate && (isFullClone() || isInstantCloneEngineSource())) {
         nonRDSServerGroupPO.set(VM_ADD_VIRTUAL_TPM, isTrue(vcProvisioningSettings.addVirtualTPM));
      }

      // Nothing else to do on an update that changed none of the VC settings
      if (isUpdate &&
            !isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterProvisioningData) &&
            !isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings) &&
            !isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterNetworkingSettings)) {
         return;
      }

      validateVirtualCenterProvisioningData(vcProvisioningSettings.virtualCenterProvisioningData, enableGRID, vGPUGridProfile);
      validateVirtualCenterStorageSettings(vcProvisioningSettings.virtualCenterStorageSettings, vcProvisioningSettings.virtualCenterProvisioningData);
      validateNetworkingSettings(vcProvisioningSettings.virtualCenterNetworkingSettings, vcProvisioningSettings.virtualCenterProvisioningData, provisioningStatusData);
      handleVirtualCenterProvisioningData(vcProvisioningSettings.virtualCenterProvisioningData, name);

      // Calculate the SVI datastore specs
      List<String> sviDatastoreSpecs = handleVirtualCenterStorageSettings(vcProvisioningSettings.virtualCenterStorageSettings);

      handleVirtualCenterNetworkingettings(vcProvisioningSettings.virtualCenterNetworkingSettings);

      if (isInstantCloneEngineSource() &&
            (isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster) ||
                  isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores) ||
                  isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks) ||
                  isUpdated(virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.replicaDiskDatastore))) {
         handleInstantCloneClusterOrDatastoreUnpriming(new HostOrClusterIdX(vcProvisioningSettings.virtualCenterProvisioningData.hostOrCluster),
               sviDatastoreSpecs,
               new BaseImageVmIdX(vcProvisioningSettings.virtualCenterProvisioningData.parentVm),
               new BaseImageSnapshotIdX(vcProvisioningSettings.virtualCenterProvisioningData.snapshot),
               vcProvisioningSettings.virtualCenterProvisioningData.imageManagementStream,
               vcProvisioningSettings.virtualCenterProvisioningData.imageManagementTag);
      }
   }
   /**
    * On create, makes or finds the desktop's sub-folder under the chosen VM folder and stores its
    * path; a folder path P and name sales give P/sales. Any failure becomes a VC folder fault.
    * Then stores the source-specific image references and the resource pool path.
    */
   private void handleVirtualCenterProvisioningData(
         Desktop.VirtualCenterProvisioningData vcProvisioningData,
         String name) {

      if (!this.isUpdate) {
         VmFolderIdX folderIdX = new VmFolderIdX(vcProvisioningData.vmFolder);

         try {
            VC vc = VirtualCenterUtil.getAdamVCWithDefaultContext(
               folderIdX.getVirtualCenterId());

            this.virtualCenter.checkAndCreateSubVmFolder(vc, folderIdX.getFolderPath(),
               name);
         } catch (Exception e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(e,
               ErrorCodes.ERROR_CODES.ERROR_VC_DESKTOP_FOLDER_CREATE_FIND.name(),
                  "Could not create or check desktop sub-folder in VC");
         }

         String vmFolderPath = folderIdX.getFolderPath() + "/" + name;
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_FOLDER_PATH, vmFolderPath);
      }

      // Full clones store the template path and, with image management, the stream and tag DNs;
      // without image management those DNs are cleared.
      if (isVCSource()) {
         VmTemplateIdX templateIdX = new VmTemplateIdX(vcProvisioningData.template);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.TEMPLATE_PATH,
            templateIdX.getTemplatePath());
         if (imageManagementEnabled) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_STREAM_DN,
               LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(
               new ImageManagementStreamIdX(vcProvisioningData.imageManagementStream).getInternalId()));
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_TAG_DN,
               LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN(
               new ImageManagementTagIdX(vcProvisioningData.imageManagementTag).getInternalId()));
         } else {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_STREAM_DN,
               null);
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.CURRENT_IMAGE_TAG_DN,
               null);
         }
      } else if (isInstantCloneEngineSource()) {
         // Instant clone creation schedules INITIAL_PUBLISH with the chosen parent VM and snapshot
         // as the pending image; updates leave image data alone here.
         if (!this.isUpdate) {
            // Set operation data. Instant clone pools always deploy (i.e. initial publish) at start.
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE, "INITIAL_PUBLISH");
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, new Date());

            if (vcProvisioningData.computeProfile != null) {
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_COMPUTE_PROFILE,
                  Util.getDesktopComputeProfiles(vcProvisioningData.computeProfile));
            }

            // The initial publish is for the pool definition itself
            DesktopInstantCloneEngineManager.populatePendingImageData(
               this.nonRDSServerGroupPO,
               new BaseImageVmIdX(vcProvisioningData.parentVm),
               new BaseImageSnapshotIdX(vcProvisioningData.snapshot));

            if (imageManagementEnabled) {
               log.debug("Setting image management settings for IC desktops");
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PENDING_IMAGE_STREAM_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM.getDN(
                  new ImageManagementStreamIdX(vcProvisioningData.imageManagementStream).getInternalId()));
               this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PENDING_IMAGE_TAG_DN,
                  LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_TAG.getDN(
                  new ImageManagementTagIdX(vcProvisioningData.imageManagementTag).getInternalId()));
            }
         }
      } else if (isSVISource()) {
         BaseImageVmIdX baseIdX = new BaseImageVmIdX(vcProvisioningData.parentVm);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_PARENTVM_PATH,
            baseIdX.getVmPath());

         BaseImageSnapshotIdX snapshotIdX = new BaseImageSnapshotIdX(vcProvisioningData.snapshot);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_SNAPSHOT_PATH,
            snapshotIdX.getSnapshotPath());
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.SVI_SNAPSHOT_MOID,
             snapshotIdX.getInternalId());
      }

      ResourcePoolIdX resPoolIdX = new ResourcePoolIdX(vcProvisioningData.resourcePool);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.RESOURCEPOOL_PATH,
         resPoolIdX.getResourcePoolPath());
   }
   /**
    * Validates the template, parent VM and snapshot rules for each source, then asks VC to check
    * the changed parts. Change flags are all true on create. An instant clone with a pending
    * operation cannot change its cluster.
    */
   private void validateVirtualCenterProvisioningData(
         Desktop.VirtualCenterProvisioningData vcProvisioningData,
         boolean enableGRID,
         String vGPUGridProfile) {

      boolean templateChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template);
      boolean parentVmChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm);
      boolean snapshotChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot);
      boolean vmFolderChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.vmFolder);
      boolean hostOrClusterChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster);
      boolean resourcePoolChanged =
         isCreateOrUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.resourcePool);
      // Do not allow Cluster to be modified once set if the pool has a pending operation.
      if (isInstantCloneEngineSource() &&
            isPendingInstantCloneOperation() &&
            hostOrClusterChanged) {
         throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.hostOrCluster,
               "The cluster of an Instant Clone Engine desktop cannot be updated when there is a pending operation.");
      }

      // When image management becomes enabled here, the filled-in template, or parent VM and
      // snapshot, count as changed so VC checks them. On instant clone create the validation
      // already ran earlier and set the flag, so it does not run again.
      if (!this.imageManagementEnabled && validateImageManagementSettings(vcProvisioningData)) {
         if (isVCSource()) {
            templateChanged = true;
         } else {
            parentVmChanged = true;
            snapshotChanged = true;
         }
      }

      // Full clones need a template and no parent VM or snapshot.
      if (isVCSource()) {
         if (vcProvisioningData.parentVm != null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
               "Linked clone desktop settings cannot be set for a full clone desktop");
         }
         if (vcProvisioningData.snapshot != null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
               "Linked clone desktop settings cannot be set for a full clone desktop");
         }
         if (vcProvisioningData.template == null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template,
               "Invalid Template Id - template cannot be null for full clone desktops");
         }

         vcValidationUtil.validateFullCloneProvisioningData(
            vcProvisioningData,
            enableGRID,
            templateChanged,
            vmFolderChanged,
            hostOrClusterChanged,
            resourcePoolChanged);
      } else  {
         if (vcProvisioningData.template != null) {
            throw FaultUtil.createInvalidArgument(
               this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template,
               "Full clone desktop settings cannot be set for a linked or instant clone desktop");
         }

         // Instant clone create and VIEW_COMPOSER sources need both a parent VM and a snapshot;
         // instant clone updates may not send either.
         boolean isCreateForInstantCloneEngine =
            isInstantCloneEngineSource() && !this.isUpdate;
         if (isCreateForInstantCloneEngine || isSVISource()) {
            if (vcProvisioningData.parentVm == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
                  "Invalid ParentVm Id - parentVm cannot be null for linked or instant clone desktops");
            }
            if (vcProvisioningData.snapshot == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
                  "Invalid Snapshot Id - snapshot cannot be null for linked or instant clone desktops");
            }
         } else {
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm)) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm,
                  "Invalid ParentVm Id - parentVm cannot be modified for instant clone desktops");
            }
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot,
                  "Invalid Snapshot Id - snapshot cannot be modified for instant clone desktops");
            }
         }

         if (enableGRID && isInstantCloneEngineSource()) {
            // vGPU Enabled IC Desktop needs a profile selection
            if ((vGPUGridProfile == null) || vGPUGridProfile.isEmpty()) {
               throw FaultUtil.createInvalidArgument(
                  this.desktopSettingsCName.displayProtocolSettings.pcoipDisplaySettings.vGPUGridProfile,
                  "vGPU Grid Profile must be set for instant clone pool as vGPU is enabled.");
            }
            vcValidationUtil.validateVGPUGridProfile(vGPUGridProfile,
               vcProvisioningData.datacenter, vcProvisioningData.hostOrCluster);
         }

         vcValidationUtil.validateLinkedCloneProvisioningData(
            vcProvisioningData,
            isInstantCloneEngineSource(),
            enableGRID,
            parentVmChanged,
            snapshotChanged,
            vmFolderChanged,
            hostOrClusterChanged,
            resourcePoolChanged);
      }
   }
   /**
    * Returns true when the pool is to use image management. Before returning, it resolves the
    * stream and tag to a base image, fills in the template (full clone) or the parent VM and
    * snapshot (others), and sets imageManagementEnabled. Returns false when image management is
    * not requested, or when an update to an image-managed pool changes only the template. Mixed or
    * half-set requests throw.
    */
   private boolean validateImageManagementSettings(
         Desktop.VirtualCenterProvisioningData vcProvisioningData) {

      if (this.isUpdate) { // Pool update specific validation
         if (this.nonRDSServerGroupPO.get(DesktopEntityDefinition.CURRENT_IMAGE_STREAM_DN) == null // image catalog disabled
            || this.nonRDSServerGroupPO.get(DesktopEntityDefinition.CURRENT_IMAGE_TAG_DN) == null) {

            // A pool that is not yet image-managed switches only when both a stream and a tag are
            // present.
            if (vcProvisioningData.getImageManagementStream() == null || vcProvisioningData.getImageManagementTag() == null) {
               return false; // Switch to image catalog not requested
            }
            // To switch to image management, parent vm, snapshot and template must not be updated
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm) ||
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)
               || isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template)) {
               throw FaultUtil.createInvalidRequest(
                  "invalid argument - template, parentVm and snapshot cannot be set if desktop is being updated to image catalog.");
            }
         } else { // update on an image catalog created pool
            log.debug("Updating image management enabled desktop");
            // parentVm and snapshot cannot be updated
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.parentVm) ||
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.snapshot)) {
               throw FaultUtil.createInvalidRequest(
                  "invalid argument - parentVm and snapshot cannot be set if desktop is created with image catalog.");
            }

            // Stream cannot be updated without a tag update
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementStream) &&
               !isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag)) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
                  "Invalid Image Management Tag Id - tag id need to be updated for desktops if image management stream id is updated.");
            }

            // template cannot be updated with a stream and tag update
            if (isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template) &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementStream) &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag)) {
               throw FaultUtil.createInvalidRequest(
                  "invalid argument - template cannot be set if desktop is created with image catalog.");
            }

            // tag cannot be updated for IC desktop
            if (isInstantCloneEngineSource() &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag)) {
               throw FaultUtil.createInvalidRequest(
                  "Invalid argument - stream and tag id cannot be modified for instant clone desktops");
            }

            // If only template is updated just return false
            if (!isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementStream) &&
               !isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag) &&
               isUpdated(this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.template)) {
               return false;
            }
         }
      } else { // Pool create specific validation
         // On create, no stream and no tag means no image management. One without the other is
         // refused, as is either together with a template, parent VM or snapshot, and any
         // VIEW_COMPOSER source.
         if (vcProvisioningData.imageManagementStream == null && vcProvisioningData.imageManagementTag == null) {
            return false;
         } else { // Validate input
            if (vcProvisioningData.imageManagementStream == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
                  "Image Management tag cannot be set if image management stream is not set for a desktop");
            }
            if (vcProvisioningData.imageManagementTag == null) {
               throw FaultUtil.createInvalidArgument(
                  this.virtualCenterProvisioningSettingsCName.virtualCenterProvisioningData.imageManagementTag,
                  "Image Management tag must be set if image management stream is set for a desktop");
            }
            if ((vcProvisioningData.template != null || vcProvisioningData.parentVm != null ||
               vcProvisioningData.snapshot != null)) {
               throw FaultUtil.createInvalidRequest(
                  "Image Management stream and tag cannot be set if Template Id or parentVm or snapshot is set for a desktop");
            }
            if (isSVISource()) {
               throw FaultUtil.createInvalidRequest(
                  "Image Management is not supported for a Linked Clone desktop");
            }
         }
      }

      // If we are here it means image management need to be enabled for the pool
      ImageManagementAsset.ImageManagementAssetInfo imAssetInfo =
         new ImageManagementAssetManager(this.apiCtx).getByImageManagementTagAndVirtualCenter(
            vcProvisioningData.getImageManagementTag(),
            vcProvisioningData.getImageManagementStream(),
            this.virtualCenterId);

      if (isVCSource()) {
         VmTemplateId templateId = imAssetInfo.getBase().getVmTemplateId();
         if (templateId == null) {
            throw FaultUtil.createUnexpectedFault("Template details not found for the given image management asset");
         }
         vcProvisioningData.setTemplate(templateId);
      } else {
         BaseImageVmId baseImageVmId = imAssetInfo.getBase().getVmId();
         BaseImageSnapshotId baseImageSnapshotId = imAssetInfo.getBase().getVmSnapshotId();
         if (baseImageVmId == null || baseImageSnapshotId == null) {
            throw FaultUtil.createUnexpectedFault("BaseImageVM or BaseImageSnapshot details not found for the given image management asset");
         }
         vcProvisioningData.setParentVm(baseImageVmId);
         vcProvisioningData.setSnapshot(baseImageSnapshotId);
      }
      this.imageManagementEnabled = true;
      return true;
   }
   /**
    * Stores whether new VMs stay powered off after creation when no customization is used.
    */
   private void handleNoCustomizationSettings(
         Desktop.NoCustomizationSettings noCustomizationSettings) {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_START_CLONE,
         noCustomizationSettings.doNotPowerOnVMsAfterCreation);
   }
   /**
    * Stores instant clone customization. The spec name, scripts and priming account are cleared
    * first, so only what the chosen type supplies remains. If the sysprep or cloneprep settings
    * are absent, the method returns with the spec name and priming account still cleared. Sysprep
    * stores its spec name; cloneprep stores scripts and a priming account.
    */
   private void handleInstantCloneCustomizationSettings(
      Desktop.CustomizationSettings customizationSettings) {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_AD_CONTAINER_RDN,
         new ADContainerIdX(customizationSettings.adContainer).getInternalId());
      handlePoolFlags(customizationSettings.reusePreExistingAccounts);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID,
         getInstantCloneEngineDomainAdministrator(customizationSettings));

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUSTOM_SPEC_NAME,
         null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POWEROFF_SCRIPT,
         null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT,
         null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PRIMING_COMPUTER_ACCOUNT,
         null);

      // If no AD site given, clears
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.AD_DOMAIN_SITE, customizationSettings.adSiteName);
      // If field is not given, this should be null
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_ENABLE_SYSPREP_DOMAIN_JOIN, customizationSettings.enableSysprepDomainJoin);
      // If no Customization Script Settings are given, these fields will be cleared.
      Desktop.CustomizationScriptSettings scriptSettings =
         customizationSettings.customizationScriptSettings;
      if (scriptSettings != null) {
         setCustomizationScripts(
               scriptSettings.powerOffScriptName,
               scriptSettings.powerOffScriptParameters,
               scriptSettings.postSynchronizationScriptName,
               scriptSettings.postSynchronizationScriptParameters);
      }
      if("SYS_PREP".equals(customizationSettings.customizationType)) {
         Desktop.SysprepCustomizationSettings sysprepSettings =
            customizationSettings.sysprepCustomizationSettings;
         if (sysprepSettings == null) {
            // If no settings are given, no values will be stored.
            return;
         }
         CustomizationSpecIdX sysPrepSpecIdX =
            new CustomizationSpecIdX(sysprepSettings.customizationSpec);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUSTOM_SPEC_NAME,
            sysPrepSpecIdX.getInternalId());
      } else {
         Desktop.CloneprepCustomizationSettings cloneprepSettings =
            customizationSettings.cloneprepCustomizationSettings;
         if (cloneprepSettings == null) {
            // If no settings are given, no values will be stored.
            return;
         }
         // Only overwrite the existing customization scripts if the
         // update contains new customization scripts
         if ((scriptSettings == null) || isCloneprepCustomizationScriptUpdated()){
         setCustomizationScripts(
               cloneprepSettings.powerOffScriptName,
               cloneprepSettings.powerOffScriptParameters,
               cloneprepSettings.postSynchronizationScriptName,
               cloneprepSettings.postSynchronizationScriptParameters);
         }
         // Without account reuse, the priming account is dropped on the passed settings before it
         // is validated.
         if (customizationSettings.reusePreExistingAccounts != true) {
            cloneprepSettings.primingComputerAccount = null;
         }
         if (Util.validatePrimingComputerAccount(cloneprepSettings.primingComputerAccount) == true) {
            this.nonRDSServerGroupPO.set(DesktopEntityDefinition.PRIMING_COMPUTER_ACCOUNT,
               cloneprepSettings.primingComputerAccount);
         }
      }
   }
    /**
     * Stores both scripts in quoted form; a missing name clears that script.
     */
    private void setCustomizationScripts(
        String powerOffScriptName,
        String powerOffScriptParameters,
        String postSyncScriptName,
        String postSyncScriptParameters) {
        String poweroffScript = getScriptWithParam(powerOffScriptName,
            powerOffScriptParameters);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POWEROFF_SCRIPT,
            poweroffScript);
        String postSyncScript = getScriptWithParam(postSyncScriptName,
            postSyncScriptParameters);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_CUST_POSTSYNC_SCRIPT,
            postSyncScript);
    }
    /**
     * True only on update when the cloneprep group and at least one of its script fields were
     * sent.
     */
    private boolean isCloneprepCustomizationScriptUpdated() {
        return isUpdate && Util.updateMapContainsMember(updateMap,
            customizationSettingsCName.cloneprepCustomizationSettings)
            && (isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.powerOffScriptName)
            || isUpdated(
            customizationSettingsCName.cloneprepCustomizationSettings.powerOffScriptParameters)
            || isUpdated(
            customizationSettingsCName.cloneprepCustomizationSettings.postSynchronizationScriptName)
            || isUpdated(
            customizationSettingsCName.cloneprepCustomizationSettings.postSynchronizationScriptParameters));
    }
    /**
     * VC checks the customization spec on create, or when the spec was sent in the update.
     */
    private void validateSysprepCustomizationSettings(CustomizationSpecIdX customizationSpecIdX) {
        if (isCreateOrUpdated(
            DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings.sysprepCustomizationSettings.customizationSpec)) {
            vcValidationUtil.validateCustomizationSpec(customizationSpecIdX);
        }
    }
    /**
     * Validates customization for the source and stores it by type. SYS_PREP stores the spec name;
     * instant clones go through their own handler, and full clones also store the account reuse
     * flag. QUICK_PREP is allowed only for VIEW_COMPOSER and stores nothing, NONE only for full
     * clones, and CLONE_PREP only for instant clones. Unknown types store nothing.
     */
    private void handleCustomizationSettings(
        Desktop.CustomizationSettings customizationSettings) {
        if (isInstantCloneEngineSource()) {
            validateInstantCloneCustomizationSettings(customizationSettings);
        }
        // Full clone sysprep with an AD container also validates the domain admin and the
        // container.
        if (isVCSource() && customizationSettings.customizationType
            .equals("SYS_PREP")) {
            if (customizationSettings.adContainer != null) {
                validateFullCloneCustomizationSettings(customizationSettings);
            }
        }
        switch (customizationSettings.customizationType) {
            case "SYS_PREP": {
                CustomizationSpecIdX sysPrepSpecIdX = new CustomizationSpecIdX(
                    customizationSettings.sysprepCustomizationSettings.customizationSpec);

                validateSysprepCustomizationSettings(sysPrepSpecIdX);

                if (isInstantCloneEngineSource()) {
                    handleInstantCloneCustomizationSettings(customizationSettings);
                }
                else {
                    nonRDSServerGroupPO.set(DesktopEntityDefinition.CUSTOM_SPEC_NAME,
                        sysPrepSpecIdX.getInternalId());
                    if (isVCSource()) {
                        nonRDSServerGroupPO.set(DesktopEntityDefinition.REUSE_VMNAME_ALLOWED,
                            customizationSettings.reusePreExistingAccounts);
                    }
                }
                break;
            }
            case "QUICK_PREP":
                if (!isSVISource()) {
                    throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                        "customizationType can be QUICK_PREP only for linked cloned desktops");
                }
                break;
            case "NONE":
                if (isVCSource()) {
                    handleNoCustomizationSettings(customizationSettings.noCustomizationSettings);
                    nonRDSServerGroupPO.set(DesktopEntityDefinition.CUSTOM_SPEC_NAME, null);
                }
                else {
                    throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                        "customizationType can be NONE only for full clone desktops");
                }
                break;
            case "CLONE_PREP":
                if (!isInstantCloneEngineSource()) {
                    throw FaultUtil.createInvalidArgument(customizationSettingsCName.customizationType,
                        "customizationType can be CLONE_PREP only for instant clone desktops");
                }
                handleInstantCloneCustomizationSettings(customizationSettings);
                break;
            default:
        }
    }
    /**
     * Instant clones need CLONE_PREP or SYS_PREP, must not set domainAdministrator, and need an
     * instant clone domain admin. A missing AD container is filled in place with the domain's
     * CN=Computers container, using the literal DUMMY when no domain SID is found. Domain info is
     * checked when the admin or container is new or changed, and an AD site name must be valid for
     * the admin's domain.
     */
    private void validateInstantCloneCustomizationSettings(
        Desktop.CustomizationSettings customizationSettings) {
        if (!"CLONE_PREP"
            .equals(customizationSettings.customizationType)
            && !"SYS_PREP"
            .equals(customizationSettings.customizationType)) {
            throw FaultUtil.createInvalidArgument(
                customizationSettingsCName.customizationType,
                "For instant clone desktops, Customization type must either be CLONE_PREP or SYS_PREP.");
        }

        if (customizationSettings.domainAdministrator != null) {
            throw FaultUtil.createInvalidArgument(
                customizationSettingsCName.domainAdministrator,
                "For instant clone desktops, View Composer domain administrator must not be set.");
        }

        InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId = getInstantCloneEngineDomainAdministrator(
            customizationSettings);
        InstantCloneEngineDomainAdministratorIdX instantCloneEngineDomainAdministratorIdX;
        if (instantCloneEngineDomainAdministratorId == null) {
            throw FaultUtil.createInvalidArgument(
                customizationSettingsCName.instantCloneEngineDomainAdministrator,
                "For instant clone desktops, instant clone domain administrator must be set.");
        }
        instantCloneEngineDomainAdministratorIdX = new InstantCloneEngineDomainAdministratorIdX(
            instantCloneEngineDomainAdministratorId);

        if (customizationSettings.adContainer == null) {
            String domainSid = InstantCloneEngineDomainAdministratorUtils
                .getDomainSid(instantCloneEngineDomainAdministratorId);
            domainSid = (domainSid == null) ?
                "DUMMY" :
                domainSid;

            customizationSettings.adContainer = new ADContainerIdX(
                domainSid, "CN=Computers");
        }

        DesktopCName.CustomizationSettingsCName desktopInfoCName = DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings;
        if (isCreateOrUpdated(desktopInfoCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator)
            || isCreateOrUpdated(desktopInfoCName.instantCloneEngineDomainAdministrator)
            || isCreateOrUpdated(desktopInfoCName.adContainer)) {
            ADContainerIdX adContainerIdX = new ADContainerIdX(
                customizationSettings.adContainer);
            CName<InstantCloneEngineDomainAdministratorId> iceDomainAdministratorCName;
            if (isCreateOrUpdated(desktopInfoCName.instantCloneEngineDomainAdministrator)) {
                iceDomainAdministratorCName = desktopInfoCName.instantCloneEngineDomainAdministrator;
            }
            else {
                iceDomainAdministratorCName = desktopInfoCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
            }
            InstantCloneEngineDomainAdministratorUtils.validateInstantCloneDominInfo(
                this.apiCtx, instantCloneEngineDomainAdministratorIdX, adContainerIdX,
                customizationSettingsCName.adContainer,
                iceDomainAdministratorCName);
        }

        String ngvcAdDN = LocalLDAPObjectStoreFactories.ICE_DOMAIN_ADMINISTRATOR
            .getDN(instantCloneEngineDomainAdministratorIdX.getInternalId());
        if (customizationSettings.adSiteName != null && !AdServiceManager
            .getInstance().isValidAdSite(ngvcAdDN, customizationSettings.adSiteName)) {
            throw FaultUtil.createInvalidArgument(customizationSettings.adSiteName,
                "AD Site Name is not valid.");
        }
    }
    /**
     * For SYS_PREP the top-level admin is used. Otherwise an admin sent in this update wins, the
     * top-level one first and then the cloneprep one. Failing that, the top-level value is used if
     * set, else the cloneprep value.
     */
    private InstantCloneEngineDomainAdministratorId getInstantCloneEngineDomainAdministrator(
        Desktop.CustomizationSettings customizationSettings) {
        if ("SYS_PREP"
            .equals(customizationSettings.customizationType)) {
            return customizationSettings.instantCloneEngineDomainAdministrator;
        }
        else {
            if (isUpdated(customizationSettingsCName.instantCloneEngineDomainAdministrator)
                && customizationSettings.instantCloneEngineDomainAdministrator != null) {
                return customizationSettings.instantCloneEngineDomainAdministrator;
            }
            else if (isUpdated(customizationSettingsCName.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator)
                && customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator != null) {
                return customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
            }
            else {
                return customizationSettings.instantCloneEngineDomainAdministrator != null ?
                    customizationSettings.instantCloneEngineDomainAdministrator :
                    customizationSettings.cloneprepCustomizationSettings.instantCloneEngineDomainAdministrator;
            }
        }
    }
    /**
     * Create path for automated desktops: assignment flags, provisioning, naming, then AWS core or
     * VC-specific settings. Provisioning runs before naming. The status data is null because no
     * machines exist yet.
     */
    private void handleAutomatedDesktopSpec(Desktop.AutomatedDesktopSpec automatedDesktopSpec, String name, boolean enableGRID, String vGPUGridProfile) {
        handleUserAssignment(automatedDesktopSpec.userAssignment.automaticAssignment);
        handleAllowMultipleAssignments(automatedDesktopSpec.userAssignment.allowMultipleAssignments);
        handleProvisioningSettings(
            automatedDesktopSpec.virtualCenterProvisioningSettings, name,
            enableGRID, vGPUGridProfile, null);
        handleVirtualMachineNamingSpec(
            automatedDesktopSpec.vmNamingSpec,
            automatedDesktopSpec.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);

        // AWS core desktops point the entitlement at the pool and start with deleting set to
        // false.
        if (isAWSCoreSource()) {
            handlePartnerDesktop(automatedDesktopSpec.partnerDesktopSetting);
            entitlementPO.set(DesktopEntityDefinition.POOL_DN,
                LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
            // Setting "deleting" to false a new desktop
            entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
        }

        if (isVCManaged()) {
            VirtualCenterIdX vcIdX = new VirtualCenterIdX(automatedDesktopSpec.virtualCenter);
            handleVirtualCenter(vcIdX);
            handleCustomizationSettings(automatedDesktopSpec.customizationSettings);
            if (isVCSource()) {
                handleExtraAttributesVCAutoDesktop();
            }
            else if (isInstantCloneEngineSource()) {
                handleExtraAttributesInstantCloneDesktop();
            }
            handleVirtualCenterManagedCommonSettings(
                automatedDesktopSpec.virtualCenterManagedCommonSettings);
        }
    }
    /**
     * Marks the entitlement as belonging to this pool and not being deleted, and turns off
     * calculated values.
     */
    private void handleExtraAttributesInstantCloneDesktop() {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_CALCULATED_VALUES, false);
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
        // Setting "deleting" to false a new desktop
        entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
    }
    /**
     * Reclamation is refused for floating instant clones and together with VSAN or native
     * snapshots. VC support is checked when reclamation is on and new or changed.
     */
    private void validateSpaceReclamationSettings(
        Desktop.SpaceReclamationSettings spaceReclamationSettings,
        boolean useVsan, boolean useNativeSnapshots) {

        if ((isInstantCloneEngineSource() && spaceReclamationSettings.reclaimVmDiskSpace) &&
            isFloatingUserAssignment()) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
                "Space Reclamation setting must be false for floating Instant Clone Engine desktops");
        }

        if (spaceReclamationSettings.reclaimVmDiskSpace && useVsan) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
                "Space Reclamation cannot be used with desktops configured to use VSAN");
        }

        if (spaceReclamationSettings.reclaimVmDiskSpace && useNativeSnapshots) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace,
                "Space Reclamation cannot be used with desktops configured to use Native Snapshots");
        }

        if (!spaceReclamationSettings.reclaimVmDiskSpace && !useNativeSnapshots) {
        }

        if (spaceReclamationSettings.reclaimVmDiskSpace && isCreateOrUpdated(
            DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.spaceReclamationSettings.reclaimVmDiskSpace)) {
            vcValidationUtil.validateSpaceReclamation();
        }
    }
    /**
     * Every datastore must use UNBOUNDED overcommit for instant clones.
     */
    private void validateInstantCloneDatastoreSettings(Desktop.VirtualCenterDatastoreSettings[] datastoreSettings) {
        for (Desktop.VirtualCenterDatastoreSettings virtualCenterDatastoreSettings : datastoreSettings) {
            if (!"UNBOUNDED"
                .equals(virtualCenterDatastoreSettings.storageOvercommit)) {
                throw FaultUtil.createInvalidArgument(
                    virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.datastores,
                    "Datastore storage overcommit setting must be set to UNBOUNDED for Instant Clone Engine sourced desktops");
            }
        }
    }
    /**
     * Refuses separate replica datastores with VSAN and native snapshots for instant clones, then
     * checks the reclamation and disk rules.
     */
    private void validateViewComposerStorageSettings(
        Desktop.ViewComposerStorageSettings viewComposerStorageSettings,
        boolean useVSan) {
        if (viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks && useVSan) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useSeparateDatastoresReplicaAndOSDisks,
                "Seperate replica and OS datastore disks are not supported on desktops using VSAN");
        }

        if (isInstantCloneEngineSource() && viewComposerStorageSettings.useNativeSnapshots) {
            throw FaultUtil.createInvalidArgument(
                virtualCenterProvisioningSettingsCName.virtualCenterStorageSettings.viewComposerStorageSettings.useNativeSnapshots,
                "Use native snapshots must be false for Instant Clone Engine desktops");
        }

        validateSpaceReclamationSettings(
            viewComposerStorageSettings.spaceReclamationSettings,
            useVSan,
            viewComposerStorageSettings.useNativeSnapshots);

        validateDiskSettings(viewComposerStorageSettings.persistentDiskSettings,
            viewComposerStorageSettings.nonPersistentDiskSettings,
            useVSan);
    }
    /**
     * return a string like "\"script\" param".
     * @param script script name
     * @param param script parameter
     * @return script with parameters, null if the script is not given.
     */
    private String getScriptWithParam(String script, String param) {
        // E.g. script " run.cmd " and parameter " -a " give run.cmd in double quotes followed by a
        // space and -a. A blank parameter leaves just the quoted name.
        if (script == null || script.length() == 0) {
            // clear the script name if no script is specified.
            return null;
        }
        else {
            String trimedScript = script.trim();
            String trimedParam = null;
            if ((param != null) && (param.length() > 0)) {
                trimedParam = param.trim();
            }
            if ((trimedParam == null) || (trimedParam.length() == 0)) {
                return "\"" + trimedScript + "\"";
            }
            else {
                return "\"" + trimedScript + "\"" + " " + trimedParam;
            }
        }
    }
    /**
     * Full clone extras: no SE sparse format, no calculated values, pool flags without account
     * reuse, and the entitlement linked to this pool.
     */
    private void handleExtraAttributesVCAutoDesktop() {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.USE_SESPARSE_FORMAT, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_CALCULATED_VALUES, false);
        handlePoolFlags(false);
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
        // Setting "deleting" to false a new desktop
        entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
    }
    /**
     * Validates each listed physical machine and stores their DNs. A bad machine is reported under
     * the machines field, and duplicate ids collapse in the set.
     */
    private void handleUnmanagedManualDesktopSpec(Desktop.ManualDesktopSpec manualDesktopSpec) {
        validateViewStorageAcceleratorSettingsCommon(manualDesktopSpec.viewStorageAcceleratorSettings);

        Set<MachineIdX> machineIdXs = new HashSet<MachineIdX>();
        for (MachineId machineId : manualDesktopSpec.machines) {
            machineIdXs.add(new MachineIdX(machineId));
        }

        ChangeTrackingSet<String> machineDns = new HashChangeTrackingSet<String>();
        try {
            for (MachineIdX machineIdX : machineIdXs) {
                addRemoveMachineMan.getAndValidateUnmanagedMachine(machineIdX);
                machineDns.add(LocalLDAPObjectStoreFactories.PM.getDN(machineIdX.getInternalId()));
            }
        } catch (InvalidArgument ia) {
            ia.setParameterName(DESKTOP_SPEC_CNAME.manualDesktopSpec.machines.cname());
            throw ia; // rethrow
        }

        nonRDSServerGroupPO.set(DesktopEntityDefinition.MACHINE_DNS, machineDns);

        // These attributes are always false/0 for a manual desktop
        nonRDSServerGroupPO.set(DesktopEntityDefinition.CBRC_ENABLE, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, 0);

        // manual desktop does not have provision spec, Hence, set related attributes here.
        handleExtraAttributesManualDesktop();
    }
    /**
     * Fixed pool attributes for manual desktops, which have no provisioning spec: zero counts,
     * provisioning on, READY state, and the entitlement linked to this pool.
     */
    private void handleExtraAttributesManualDesktop() {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MAX_COUNT, 0);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_MIN_COUNT, 0);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ENABLED, true);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_SUSPEND_ON_ERROR, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_START_CLONE, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_CALCULATED_VALUES, true);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.USE_VSAN, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.USE_SESPARSE_FORMAT, false);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.POST_PROVISION_STATE, VM.VmState.READY);
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
        // Setting "deleting" to false a new desktop
        entitlementPO.set(DesktopEntityDefinition.IS_DELETING, false);
    }
    /**
     * Checks the VC machines, gathers their objects into serverPOs for create to save, and stores
     * the VC DN and machine DNs. If the number of machine objects found differs from the number of
     * ids, creation fails.
     */
    private void handleManagedManualDesktopSpec(Desktop.ManualDesktopSpec manualDesktopSpec, boolean enableGRID) {
        VirtualCenterIdX vcIdX = new VirtualCenterIdX(manualDesktopSpec.virtualCenter);

        // Collect the machine ids to validate.
        Set<MachineIdX> machineIdXs = new HashSet<MachineIdX>();
        for (MachineId machineId : manualDesktopSpec.machines) {
            machineIdXs.add(new MachineIdX(machineId));
        }
        ChangeTrackingSet<String> machineDns;
        try {
            vcValidationUtil.validateManagedMachines(machineIdXs, enableGRID);
            // map from machine id to machine po
            Map<MachineIdX, DALObjectStore.DALPartialObject> machineId2Po =
            		addRemoveMachineMan.getManagedManualMachinePOs(machineIdXs, vcIdX);
            if (machineId2Po.size() != machineIdXs.size()) {
                throw FaultUtil.createUnexpectedFault("Not all virtual machine properties could be found in VC");
            }

            machineDns = new HashChangeTrackingSet<String>();
            for (DALObjectStore.DALPartialObject machinePo : machineId2Po.values()) {
                machineDns.add(LocalLDAPObjectStoreFactories.VM.getDN(machinePo.getObjectId()));
                serverPOs.add(machinePo);
            }
        } catch (InvalidArgument ia) {
            ia.setParameterName(DESKTOP_SPEC_CNAME.manualDesktopSpec.machines.cname());
            throw ia;
        }

        validateViewStorageAcceleratorSettingsForManualManagedDesktopSpec(manualDesktopSpec.viewStorageAcceleratorSettings,
        		machineIdXs);

        nonRDSServerGroupPO.set(DesktopEntityDefinition.VC_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(vcIdX.getInternalId()));
        nonRDSServerGroupPO.set(DesktopEntityDefinition.MACHINE_DNS, machineDns);
        // For manual desktops, we will always have vm headroom count set to one.
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_HEADROOM_COUNT, 1);
        // Handle any extra attributes that we want to set for manual desktop.
        handleExtraAttributesManualDesktop();
    }
    /**
     * Only VIRTUAL_CENTER and UNMANAGED sources store machines; accelerator settings are stored in
     * every case.
     */
    private void handleManualDesktopSpec(Desktop.ManualDesktopSpec manualDesktopSpec, boolean enableGRID) {
        handleUserAssignment(manualDesktopSpec.userAssignment.automaticAssignment);
        handleAllowMultipleAssignments(manualDesktopSpec.userAssignment.allowMultipleAssignments);
        if (manualDesktopSpec.source.equals("VIRTUAL_CENTER")) {
            handleManagedManualDesktopSpec(manualDesktopSpec, enableGRID);
            handleVirtualCenterManagedCommonSettings(manualDesktopSpec.virtualCenterManagedCommonSettings);
        } else if (manualDesktopSpec.source.equals("UNMANAGED")) {
            handleUnmanagedManualDesktopSpec(manualDesktopSpec);
        }
        handleViewStorageAcceleratorSettings(manualDesktopSpec.viewStorageAcceleratorSettings);
    }
    /**
     * A farm may back only one RDS desktop and must have RDS servers assigned.
     */
    private void validateFarm(FarmIdX farmIdX, List<String> rdsServerDNs) {

        // Check if farm is associated with a RDSDesktop already
        DesktopIdX desktopInUseBy = FarmManager.getAssociatedRDSDesktopId(apiCtx.getDALContext(), farmIdX);
        if (desktopInUseBy != null) {
            throw FaultUtil.createEntityInUse(farmIdX, desktopInUseBy,
                "Farm %s already has an RDSDesktop %s associated with it", farmIdX.getInternalId(), desktopInUseBy.getInternalId());
        }

        // Farm should have rds servers assigned to it.
        if (rdsServerDNs == null || rdsServerDNs.isEmpty()) {
            throw FaultUtil.createInvalidRequest(
                    "No RDSServers are assigned to the Farm %s", farmIdX.getInternalId());
        }
    }
    /**
     * The entitlement of an RDS desktop points POOL_DN at the farm and copies the farm's protocol
     * settings.
     */
    private void handleRDSDesktopSpec(FarmIdX farmIdX, List<String> supportedProtocols,
            String defaultProtocol, boolean allowProtocolOverride, List<String> farmRdsServerDNs) {

        validateFarm(farmIdX, farmRdsServerDNs);

        // Set the farm id in the entitlement
        entitlementPO.set(DesktopEntityDefinition.POOL_DN,
            LocalLDAPObjectStoreFactories.POOL.getDN(farmIdX.getInternalId()));
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, supportedProtocols);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT, defaultProtocol);
        entitlementPO.set(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE, allowProtocolOverride);
    }
    /**
     * Cloud brokering needs a cloud managed pod; the flag is stored on the entitlement in every
     * case.
     */
    private void handleCloudBrokeredPoolSettings(boolean cloudBrokered) {
        if(cloudBrokered) {
            validateCloudBrokeredPoolSettings();
        }
        entitlementPO.set(DesktopEntityDefinition.CLOUD_BROKERED, cloudBrokered);
    }
    private void validateCloudBrokeredPoolSettings(){
        if(!new GlobalSettingsManager(apiCtx).getFeatureSettings().cloudManaged){
            throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.CB_POOL_CM_POD_REQUIRED.name(),
                DESKTOP_SPEC_CNAME.rdsDesktopSpec.cloudBrokered.cname(), "Desktop can be cloud brokered when Pod is cloud managed");
        }
    }
    /**
     * Validates input {@link Desktop.DesktopSpec} and if valid fill parent and child desktop POs.
     *
     * @param spec Desktop specification based on which creation flow continue to fill PO for parent and child object and validates it
     */
    private void validateAndFillCreatePOsWithDesktopSpec(Desktop.DesktopSpec spec) {
        // The naming method stays null for AWS core, and getDeliveryModel maps null to
        // Provisioned.
        String namingMethod = null;
        switch (spec.type) {
        case "AUTOMATED":
            // VIEW_COMPOSER sources are refused before any object is filled.
            if (isSVISource()) {
                throw new UnsupportedOperationException("Invalid value set for the desktop source type. "
                    + "View Composer is no longer supported from Horizon version 2012 onwards.");
            }
            boolean isSpecifiedNaming = false;
            Desktop.SpecificNamingSpec specificNamingSpec = null;

            if (!isAWSCoreSource()) {
                namingMethod = spec.automatedDesktopSpec.vmNamingSpec.namingMethod;
                isSpecifiedNaming = "SPECIFIED".equals(namingMethod);
                specificNamingSpec = spec.automatedDesktopSpec.vmNamingSpec.specificNamingSpec;
            }
            handleDesktopType(spec.type, userAssignment, spec.automatedDesktopSpec.provisioningType, namingMethod, null);
            handleDesktopBase(spec.base, null);
            // Restrict instant clone desktop pool operations if invalid/unsupported license key
            if (isInstantCloneEngineSource()) {
                LicenseManager licenseManager = new LicenseManager(apiCtx);
                if (!licenseManager.isFeatureLicensed(LicenseCheckResult.FeatureFlag.INSTANT_CLONE)) {
                    throw FaultUtil.createInvalidLicense(ErrorCodes.ERROR_CODES.LICENSE_INVALID.name(),
                        "Invalid license for creating instant clone pool.");
                }
                // Runs before the SVGA lookup, which reads the parent VM and snapshot that image
                // management may fill in.
                validateImageManagementSettings(spec.getAutomatedDesktopSpec().getVirtualCenterProvisioningSettings()
                    .getVirtualCenterProvisioningData());

                // Overwrites VRAM, monitor count and resolution with the base image's values.
                handleInstantCloneSVGASettings(spec);
            }
            handleDesktopSettings(desktopIdX, spec.desktopSettings, null, isSpecifiedNaming, spec.globalEntitlementData,
                specificNamingSpec != null ? specificNamingSpec.specifiedNames : null, spec.type);

            boolean redirectWindowsProfile = false;
            if (isInstantCloneEngineSource()) {
                redirectWindowsProfile = spec.automatedDesktopSpec.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.redirectWindowsProfile;
            }
            validateAllowMultipleAssignments(spec.desktopSettings,
                spec.automatedDesktopSpec.userAssignment.allowMultipleAssignments, automaticAssignment, redirectWindowsProfile, null);
            // A null vGPU flag counts as false.
            boolean enableGRIFvGPUs =
                spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs == null ? false : spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs;
            handleAutomatedDesktopSpec(spec.automatedDesktopSpec, spec.base.name, enableGRIFvGPUs,
                spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.vGPUGridProfile);
            break;
        case "MANUAL":
            handleDesktopType(spec.type, userAssignment, spec.manualDesktopSpec.source, null, null);
            handleDesktopBase(spec.base, null);
            handleDesktopSettings(desktopIdX, spec.desktopSettings, null, false, spec.globalEntitlementData, null, spec.type);
            validateAllowMultipleAssignments(spec.desktopSettings,
                spec.manualDesktopSpec.userAssignment.allowMultipleAssignments, automaticAssignment, false, null);
            handleManualDesktopSpec(spec.manualDesktopSpec, BooleanUtils.isTrue(spec.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs));
            break;
        case "RDS":
            // Check for farmId
            FarmIdX farmIdX = new FarmIdX(spec.getRdsDesktopSpec().getFarm());
            DALObjectStore.DALPartialObject farmPO = null;
            try {
                farmPO = nonRDSServerGroupObjectStore.get(farmIdX.getInternalId(),
                    AttrDefn.asList(
                        FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS,
                        DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT,
                        DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE,
                        FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED,
                        FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED));
            } catch (ObjectNotFound e) {
                throw FaultUtil.createEntityNotFound(spec.getRdsDesktopSpec().getFarm(), "Unable to find specified Farm.");
            }

            // The farm's protocol settings become the RDS entitlement's own. A null list is
            // replaced by the defaults only for the global entitlement check below.
            List<String> farmSupportedProtocols =
                farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);
            boolean farmAllowProtocolOverride =
                farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE);
            String farmDefaultProtocol =
                farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
            Boolean iscollaborationEnabled = 
                    farmPO.get(FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED);
            handleRDSDesktopSpec(farmIdX, farmSupportedProtocols, farmDefaultProtocol,
                farmAllowProtocolOverride, farmPO.get(FarmEntityDefinition.FARMINFO_RDS_SERVER_DNS));
            handleCloudBrokeredPoolSettings(BooleanUtils.isTrue(spec.getRdsDesktopSpec().getCloudBrokered()));
            handleDesktopBase(spec.base, spec.rdsDesktopSpec.farm);
            handleDesktopSettings(desktopIdX, spec.desktopSettings, null, false,
                spec.globalEntitlementData, null, spec.type);
            // In case of RDS, if the farm has no supported protocol levels set, fall back to
            // the default protocol levels
            if (farmSupportedProtocols == null) {
                farmSupportedProtocols = FarmEntityDefinition.DEFAULT_PROTOCOL_LEVELS;
            }

            validateGlobalEntitlementData(spec.globalEntitlementData,
                farmSupportedProtocols, farmAllowProtocolOverride, false, farmDefaultProtocol, BooleanUtils.isTrue(spec.desktopSettings.allowMultipleSessionsPerUser), iscollaborationEnabled);
            break;
        default:
            break;
        }

        // Virtual TPM may be requested only for full and instant clones.
        if (!isFullClone() && !isInstantCloneEngineSource()) {
            if (isVirtualTPMSet(spec)) {
                throw FaultUtil.createInvalidArgument(virtualCenterProvisioningSettingsCName.addVirtualTPM,
                    "addVirtualTPM is applicable only to Full Clone or Instant Clone");
            }
        }

        // Global entitlement compatibility is checked against the desktop's own protocol, reset
        // and session settings. RDS was checked with farm values above, and AWS core is skipped.
        if (!isRDSType() && !isAWSCoreSource()) {
            validateGlobalEntitlementData(spec.globalEntitlementData, Arrays.asList(spec.desktopSettings.displayProtocolSettings.supportedDisplayProtocols),
                spec.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol, spec.desktopSettings.logoffSettings.allowUsersToResetMachines, spec.desktopSettings.displayProtocolSettings.defaultDisplayProtocol, spec.desktopSettings.logoffSettings.allowMultipleSessionsPerUser, spec.desktopSettings.displayProtocolSettings.enableCollaboration);
        }
    }
    /**
     * A full clone is an automated desktop with a VIRTUAL_CENTER source.
     */
    private boolean isFullClone() {
        return isAutomatedType() && isVCSource();
    }
    private boolean isVirtualTPMSet(Desktop.DesktopSpec spec) {
        return spec.automatedDesktopSpec != null && spec.automatedDesktopSpec.virtualCenterProvisioningSettings != null &&
            BooleanUtils.isTrue(spec.automatedDesktopSpec.virtualCenterProvisioningSettings.addVirtualTPM);
    }
    /**
     * Combines delivery model, source and persistence into the stored pool type. Combinations that
     * DesktopPool rejects become an invalid-request fault.
     */
    private void handleDesktopType(String type, String userAssignment, String provisioningType, String namingMethod, FarmId farmId) {
        DesktopPool.DeliveryModel model = getDeliveryModel(type, namingMethod);
        DesktopPool.Persistence persistence = getUserAssignment(userAssignment);
        DesktopPool.DesktopSource source = getSource(provisioningType, farmId);
        try {
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POOL_TYPE, DesktopPool.buildType(model, source, persistence));
        } catch (IllegalArgumentException e) {
            throw FaultUtil.createInvalidRequest("Invalid combination of desktop type, user assignment and provisioning type");
        }
    }
    /**
     * Instant clones must use PATTERN naming.
     */
    private void validateDesktopType(String userAssignment, String namingMethod) {
        if (isInstantCloneEngineSource() && !"PATTERN".equals(namingMethod)) {
            throw FaultUtil.createInvalidArgument(DESKTOP_SPEC_CNAME.automatedDesktopSpec.vmNamingSpec.namingMethod,
                "For Instant Clone Engine Desktops, Virtual Machine naming method must be PATTERN");
        }
    }
    /**
     * Instant clones need a VC version that supports them; the VC DN is then stored on the pool.
     */
    private void handleVirtualCenter(VirtualCenterIdX virtualCenterIdx) {
        // For Instant Clone desktop pools, check the Virtual Center support. Throw exception, if support not available
        if (isInstantCloneEngineSource()) {
            vcValidationUtil.validateVcVersionForInstanceCloneDesktops(virtualCenterIdx, (isUpdate) ? DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenter : DESKTOP_SPEC_CNAME.automatedDesktopSpec.virtualCenter);
        }
        nonRDSServerGroupPO.set(DesktopEntityDefinition.VC_DN, LocalLDAPObjectStoreFactories.VIRTUAL_CENTER.getDN(virtualCenterIdx.getInternalId()));
    }
    private void handleUserAssignment(Boolean automaticAssignment) {
        if (isDedicatedUserAssignment()) {
            // dedicated pool: assign on first logon only when automatic assignment is requested
            nonRDSServerGroupPO.set(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON, Boolean.TRUE.equals(automaticAssignment));
        } else {
            // if floating pool, need to automatically assign user to machine at connect time.
            nonRDSServerGroupPO.set(DesktopEntityDefinition.ASSIGN_ON_FIRST_LOGON, true);
        }
    }
    /**
     * On create, looks up the capacity provider and stores its DN; updates skip this and pass
     * null. AWS settings are handled in both cases.
     */
    private void handlePartnerDesktop(Desktop.PartnerDesktopSettings parnterDesktopSettings) {
        CapacityProvider capacityProvider = null;
        // capacity provider will not be updated via update API
        if (!isUpdate) {
            capacityProvider = validateAndGetCapacityProvider(this.capacityProviderId);
            handleCapacityProvider(capacityProvider.getCn());
        }
        handleAwsCoreDesktopSettings(parnterDesktopSettings.awsCoreDesktopSettings, capacityProvider);
    }
    private void handleCapacityProvider(String capServerCn) {
        String capServerDn = LocalLDAPObjectStoreFactories.CAPACITY_PROVIDER.getDN(capServerCn);
        nonRDSServerGroupPO.set(DesktopEntityDefinition.CAPACITY_PROVIDER_DN, capServerDn);
    }
    /**
     * Looks up the provider by object GUID. It must exist, and its provider type must match this
     * desktop's source ignoring case. Store errors during the lookup become invalid requests.
     */
    private CapacityProvider validateAndGetCapacityProvider(final String capacityProviderId) {
        try {
            CapacityProvider capacityProvider =
                AdamCapacityProviderManager.getInstance().getByObjectGuid(apiCtx.getVDIContext(), capacityProviderId);
            if (capacityProvider == null) {
                if (log.isDebugEnabled()) {
                    log.debug("No such capacity provider {} ", capacityProviderId);
                }
                throw FaultUtil.createInvalidRequest("Requested capacity provider does not exist");
            }
            // Validate the provided source matches with the capacity proviers source
            if (!source.equalsIgnoreCase(capacityProvider.getProviderType())) {
                throw FaultUtil.createInvalidRequest("Desktop pool is not supported for this capacity provider");
            }
            return capacityProvider;
        } catch (ADAMServerException e) {
            throw FaultUtil.createInvalidRequest("Failed to revtrieve capacity provider details");
        }
    }
    private void handleAwsCoreDesktopSettings(Desktop.AWSCoreDesktopSettings awsCoreDesktopSettings, CapacityProvider capacityProvider) {
        handleAwsWorkspaceResources(awsCoreDesktopSettings, capacityProvider);
        handleAwsWorkspacePowerPolicy(awsCoreDesktopSettings.workspacePowerPolicySettings);
    }
    /**
     * Stores the running mode. MANUAL mode also stores a schedule map, which is empty when no
     * schedules are given.
     */
    private void handleAwsWorkspacePowerPolicy(Desktop.AWSCoreWorkspacePowerPolicySettings workspacePowerPolicySettings) {
        nonRDSServerGroupPO.set(DesktopEntityDefinition.WORKSPACE_RUNNING_MODE, workspacePowerPolicySettings.runningMode);
        if (RunningMode.MANUAL.name().equals(workspacePowerPolicySettings.runningMode)) {
            Map<String, String> scheduleMap = new HashMap<>();
            final Desktop.AWSCoreWorkspaceSchedule[] schedules = workspacePowerPolicySettings.workspaceSchedules;
            if (schedules != null) {
                List<String> allScheduleDays = new ArrayList<>();
                for (Desktop.AWSCoreWorkspaceSchedule schedule : schedules) {
                    validateWorkspaceSchedule(schedule, allScheduleDays);
                    populateScheduleMap(schedule, scheduleMap);
                }
            }
            nonRDSServerGroupPO.set(DesktopEntityDefinition.POWER_SCHDEULE, scheduleMap);
        }
    }
   /**
    * ALWAYS_ON with schedules is refused. On create only, the bundle and directory must exist in
    * the provider's region before they are stored. An AWS ValidationException becomes an invalid
    * request, and other service errors become an unexpected fault.
    */
   private void handleAwsWorkspaceResources(Desktop.AWSCoreDesktopSettings awsCoreDesktopSettings, CapacityProvider capacityProvider) {
         if (RunningMode.ALWAYS_ON.name().equals(awsCoreDesktopSettings.workspacePowerPolicySettings.runningMode)
              && awsCoreDesktopSettings.workspacePowerPolicySettings.workspaceSchedules != null) {
            throw FaultUtil.createInvalidRequest("Power schedule cannot be configured when AWS remote machine policy is set to Always powered on");
         }
      if (!this.isUpdate) {
         AwsSdkHandler awsSdkHandler = AwsSdkHandler.getAwsSdkHandler(capacityProvider.getRegion());

         try {
            AwsBundle awsBundle = awsSdkHandler.getBundleById(awsCoreDesktopSettings.bundleId);
            if (awsBundle == null) {
               throw FaultUtil.createInvalidRequest("Requested bundle does not exist");
            }

            AwsDirectory awsDirectory = awsSdkHandler.getDirectoryById(awsCoreDesktopSettings.directoryId);
            if (awsDirectory == null) {
               throw FaultUtil.createInvalidRequest("Requested directory does not exist");
            }
         } catch (WorkSpacesException we) {
            log.error(we.getMessage());
            if (we.awsErrorDetails().errorCode().equals("ValidationException")) {
               throw FaultUtil.createInvalidRequest("Requested bundle or direcorty does not exist");
            }

            throw FaultUtil.createUnexpectedFault(we.awsErrorDetails().errorMessage());
         }

         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.BUNDLE, awsCoreDesktopSettings.bundleId);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.DIRECTORY, awsCoreDesktopSettings.directoryId);
      }

   }
   /**
    * Each schedule's days must be valid weekdays and must not repeat a day from earlier schedules,
    * and its timezone must be a known region id. Accepted days are added to allScheduleDays; e.g.
    * MONDAY in two schedules is refused.
    */
   private void validateWorkspaceSchedule(Desktop.AWSCoreWorkspaceSchedule schedule, List<String> allScheduleDays) {
      List<String> currentScheduleDays = Arrays.asList(schedule.getDaysOfTheWeek());
      validateWeekDays(currentScheduleDays);
      if (!Collections.disjoint(allScheduleDays, currentScheduleDays)) {
         throw FaultUtil.createInvalidRequest("Multiple schedules on the same day are not supported");
      } else if (!isValidTimezone(schedule.getTimezone())) {
         throw FaultUtil.createInvalidRequest("Invalid workspace timezone, e.g. timezone = Asia/Kolkata");
      } else {
         allScheduleDays.addAll(currentScheduleDays);
      }
   }
   /**
    * Day names are upper-cased before DayOfWeek.valueOf, so monday passes and Mon fails.
    */
   private void validateWeekDays(List<String> currentScheduleDays) {
      currentScheduleDays.forEach((day) -> {
         try {
            DayOfWeek.valueOf(day.toUpperCase());
         } catch (IllegalArgumentException e) {
            throw FaultUtil.createInvalidRequest(day + " is not a valid weekday");
         }
      });
   }
   /**
    * Maps the schedule name to the days, timezone, resume time and suspend time joined by dashes,
    * e.g. MONDAY,TUESDAY-Europe/Paris-08:00-18:00.
    */
   private void populateScheduleMap(Desktop.AWSCoreWorkspaceSchedule schedule, Map<String, String> scheduleMap) {
      String days = Arrays.stream(schedule.daysOfTheWeek).collect(Collectors.joining(","));
      String scheduleDetails = days + "-" + schedule.getTimezone() + "-" + schedule.resumeTime + "-" + schedule.suspendTime;
      Arrays.stream(schedule.getDaysOfTheWeek()).forEach((day) -> {
         scheduleMap.put(schedule.name, scheduleDetails);
      });
   }
   /**
    * Accepts only region ids from ZoneId.getAvailableZoneIds, such as Europe/Paris; offset ids
    * such as +05:30 are not in that set.
    */
   public static boolean isValidTimezone(String timezone) {
      return ZoneId.getAvailableZoneIds().contains(timezone);
   }
   /**
    * Stores the flag; null counts as false.
    */
   private void handleAllowMultipleAssignments(Boolean allowMultipleAssignments) {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS, Boolean.TRUE.equals(allowMultipleAssignments));
   }
   /**
    * Any entitlement-store object with the name blocks creation. It is reported as a desktop if it
    * is a desktop entitlement and as an application otherwise. If none exists and the desktop is
    * not RDS, an object with the name in the pool store is reported as a farm.
    */
   private void validateDesktopId(final String identifier) {
      try {
         DALObjectStore.DALPartialObject poApp = this.entitlementObjectStore.get(identifier, AttrDefn.emptyCollection());
         if (LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT.isInstance(poApp)) {
            throw FaultUtil.createEntityAlreadyExists(new DesktopIdX(identifier), "Invalid Desktop Identifier - Desktop with given Identifier already exists");
         }

         throw FaultUtil.createEntityAlreadyExists(new ApplicationIdX(identifier), "Invalid Desktop Identifier - Application with given Identifier already exists");
      } catch (ObjectNotFound notFound) {
         try {
            if (!this.isRDSType()) {
               this.nonRDSServerGroupObjectStore.get(identifier);
               throw FaultUtil.createEntityAlreadyExists(new FarmIdX(identifier), "Invalid Desktop Identifier - Farm with given Identifier already exists");
            }
         } catch (ObjectNotFound farmNotFound) {
            ;
         }

      }
   }
   /**
    * FLOATING maps to NonPersistent and DEDICATED to Persistent; other values are refused.
    */
   private DesktopPool.Persistence getUserAssignment(String userAssignment) {
      switch (userAssignment) {
         case "FLOATING":
            return DesktopPool.Persistence.NonPersistent;
         case "DEDICATED":
            return DesktopPool.Persistence.Persistent;
         default:
            throw FaultUtil.createInvalidRequest("Invalid User Assignment");
      }
   }
  /**
   * Maps source names to DesktopPool sources. RDS picks the SVI terminal-service source only when
   * the farm type is AUTOMATED. Unknown names give null.
   */
  private DesktopPool.DesktopSource getSource(String provisioningType, FarmId farmId) {
    switch (provisioningType) {
      case "VIEW_COMPOSER":
        return DesktopPool.DesktopSource.SVI;
      case "VIRTUAL_CENTER":
        return DesktopPool.DesktopSource.VC;
      case "INSTANT_CLONE_ENGINE":
        return DesktopPool.DesktopSource.INSTANT;
      case "UNMANAGED":
        return DesktopPool.DesktopSource.UNMANAGED;
      case "AWS_CORE":
        return DesktopPool.DesktopSource.AWSCORE;
      case "RDS":
        return "AUTOMATED".equals(this.getFarmType(farmId)) ? DesktopPool.DesktopSource.TerminalServiceSVI : DesktopPool.DesktopSource.TerminalService;
      default:
        return null;
    }
  }
   /**
    * PATTERN, or no naming method (AWS core), gives Provisioned, and SPECIFIED gives OnRequest.
    * Unknown methods and types are refused.
    */
   private DesktopPool.DeliveryModel getDeliveryModel(String type, String namingMethod) {
      switch (type) {
         case "AUTOMATED":
            if ("PATTERN".equals(namingMethod)) {
               return DesktopPool.DeliveryModel.Provisioned;
            } else if ("SPECIFIED".equals(namingMethod)) {
               return DesktopPool.DeliveryModel.OnRequest;
            } else if (namingMethod == null) {
               return DesktopPool.DeliveryModel.Provisioned;
            } else {
               throw FaultUtil.createInvalidArgument("data.provisioningSettings.vmNaming.namingMethod", "Invalid namingMethod");
            }
         case "RDS":
            return DesktopPool.DeliveryModel.TerminalService;
         case "MANUAL":
            return DesktopPool.DeliveryModel.Manual;
         default:
            throw FaultUtil.createInvalidArgument("data.type", "Invalid Type");
      }
   }
   /**
    * Update counterpart of validateAndFillCreatePOsWithDesktopSpec. It works on the merged
    * DesktopInfo and passes the old settings, so cloud checks can see transitions. It then checks
    * global entitlement compatibility: for RDS only when the entitlement changed, using farm
    * settings, and for other types except AWS core in every case.
    */
   private void validateAndFillUpdatePOsWithDesktopInfo(Desktop.DesktopInfo desktopInfo, final Desktop.DesktopInfo desktopInfoOld) {
      switch (this.type) {
         case "AUTOMATED":
            // Automatic assignment is refreshed from the merged data, replacing the stored value
            // loaded earlier.
            this.automaticAssignment = BooleanUtils.isTrue(desktopInfo.automatedDesktopData.userAssignment.automaticAssignment);
            boolean isSpecifiedNaming = "SPECIFIED".equals(desktopInfo.automatedDesktopData.vmNamingSettings.namingMethod);
            this.handleDesktopBase(desktopInfo.base, null);
            Desktop.SpecificNamingSettings specificNamingSettings = desktopInfo.automatedDesktopData.vmNamingSettings.specificNamingSettings;
            this.handleDesktopSettings(new DesktopIdX(desktopInfo.id), desktopInfo.desktopSettings, desktopInfoOld.getDesktopSettings(), isSpecifiedNaming, desktopInfo.globalEntitlementData, specificNamingSettings != null ? specificNamingSettings.specifiedNames : null, desktopInfo.type);
            boolean redirectWindowsProfile = false;
            if (this.isInstantCloneEngineSource()) {
               redirectWindowsProfile = desktopInfo.automatedDesktopData.virtualCenterProvisioningSettings.virtualCenterStorageSettings.viewComposerStorageSettings.persistentDiskSettings.redirectWindowsProfile;
            }

            this.validateAllowMultipleAssignments(desktopInfo.desktopSettings, desktopInfo.automatedDesktopData.userAssignment.allowMultipleAssignments, desktopInfo.automatedDesktopData.userAssignment.automaticAssignment, redirectWindowsProfile, (new DesktopIdX(desktopInfo.id)).getInternalId());
            // AWS core desktops get an empty PCoIP settings object with vGPU false, so the call
            // below can read it.
            if (this.isAWSCoreSource()) {
               desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings = new Desktop.PCoIPDisplaySettings();
               desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs = false;
            }

            this.handleAutomatedDesktopData(desktopInfo.automatedDesktopData, desktopInfo.base.name, desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.enableGRIDvGPUs, desktopInfo.desktopSettings.displayProtocolSettings.pcoipDisplaySettings.vGPUGridProfile);
            break;
         case "MANUAL":
            this.automaticAssignment = BooleanUtils.isTrue(desktopInfo.manualDesktopData.userAssignment.automaticAssignment);
            this.handleDesktopBase(desktopInfo.base, null);
            this.handleDesktopSettings(new DesktopIdX(desktopInfo.id), desktopInfo.desktopSettings, desktopInfoOld.getDesktopSettings(), false, desktopInfo.globalEntitlementData, null, desktopInfo.type);
            this.validateAllowMultipleAssignments(desktopInfo.desktopSettings, desktopInfo.manualDesktopData.userAssignment.allowMultipleAssignments, desktopInfo.manualDesktopData.userAssignment.automaticAssignment, false, (new DesktopIdX(desktopInfo.id)).getInternalId());
            this.handleManualDesktopData(desktopInfo.manualDesktopData);
            break;
         case "RDS":
            this.handleDesktopBase(desktopInfo.base, desktopInfo.rdsDesktopData.farm);
            this.handleDesktopSettings(new DesktopIdX(desktopInfo.id), desktopInfo.desktopSettings, desktopInfoOld.getDesktopSettings(), false, desktopInfo.globalEntitlementData, null, desktopInfo.type);
            this.handleCloudBrokeredPoolSettings(BooleanUtils.isTrue(desktopInfo.rdsDesktopData.cloudBrokered));
      }

      if (this.isRDSType()) {
         if (this.isUpdated((CName) DESKTOP_INFO_CNAME.globalEntitlementData)) {
            DALObjectStore.DALPartialObject farmPO = null;

            try {
               farmPO = this.nonRDSServerGroupObjectStore.get((new FarmIdX(desktopInfo.getRdsDesktopData().getFarm())).getInternalId(), AttrDefn.asList(new AttrDefn[]{DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL, DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT, DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE, FarmEntityDefinition.FARMINFO_HTML_ACCESS_ENABLED, FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED}));
            } catch (ObjectNotFound e) {
               throw FaultUtil.createEntityNotFound(desktopInfo.getRdsDesktopData().getFarm(), "Unable to find specified Farm.");
            }

            Boolean isCollaborationEnabled = (Boolean)farmPO.get(FarmEntityDefinition.FARMINFO_COLLABORATION_ENABLED);
            String farmDefaultProtocol = (String)farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_DEFAULT);
            List<String> farmSupportedProtocols = (List)farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_LEVEL);
            if (farmSupportedProtocols == null) {
               farmSupportedProtocols = FarmEntityDefinition.DEFAULT_PROTOCOL_LEVELS;
            }

            this.validateGlobalEntitlementData(desktopInfo.globalEntitlementData, farmSupportedProtocols, (Boolean)farmPO.get(DesktopEntityDefinition.SERVER_PROTOCOL_ALLOW_OVERRIDE), false, farmDefaultProtocol, BooleanUtils.isTrue(desktopInfo.desktopSettings.allowMultipleSessionsPerUser), isCollaborationEnabled);
         }
      } else if (!this.isAWSCoreSource()) {
         this.validateGlobalEntitlementData(desktopInfo.globalEntitlementData, Arrays.asList(desktopInfo.desktopSettings.displayProtocolSettings.supportedDisplayProtocols), desktopInfo.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol, desktopInfo.desktopSettings.logoffSettings.allowUsersToResetMachines, desktopInfo.desktopSettings.displayProtocolSettings.defaultDisplayProtocol, desktopInfo.desktopSettings.logoffSettings.allowMultipleSessionsPerUser, desktopInfo.desktopSettings.displayProtocolSettings.enableCollaboration);
      }

   }
   /**
    * Clears the stored provisioning error. If the pool's first publish failed, it schedules
    * INITIAL_PUBLISH again with pending state PENDING_PUBLISH and progress 0.
    */
   private void handleReEnablingProvisioning() {
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ERROR, null);
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.VM_PROV_ERROR_SECONDS_FROM_EPOCH, 0L);
      if (this.isInstantCloneEngineSource() && this.originalInstantCloneCurrentImageState == null && "FAILED".equals(this.originalInstantClonePendingImageState)) {
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_TYPE, "INITIAL_PUBLISH");
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_OPERATION_START_TIME, new Date());
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_STATE, "PENDING_PUBLISH");
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_ERROR, null);
         this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_PENDING_PARENT_IMAGE_PROGRESS, 0);
      }

   }
   /**
    * Update path for automated desktops, in the same order as handleAutomatedDesktopSpec but with
    * provisioning status data. Re-enabling provisioning on a VC-managed pool also clears its error
    * state.
    */
   private void handleAutomatedDesktopData(Desktop.AutomatedDesktopData automatedDesktopData, final String name, boolean enableGRID, String vGPUGridProfile) {
      this.handleUserAssignment(automatedDesktopData.userAssignment.automaticAssignment);
      this.handleAllowMultipleAssignments(automatedDesktopData.userAssignment.allowMultipleAssignments);
      this.handleProvisioningSettings(automatedDesktopData.virtualCenterProvisioningSettings, name, enableGRID, vGPUGridProfile, automatedDesktopData.provisioningStatusData);
      this.handleVirtualMachineNamingSettings(automatedDesktopData.vmNamingSettings, automatedDesktopData.virtualCenterProvisioningSettings.minReadyVMsOnVComposerMaintenance);
      if (this.isVCManaged()) {
         VirtualCenterIdX vcIdX = new VirtualCenterIdX(automatedDesktopData.virtualCenter);
         this.handleVirtualCenter(vcIdX);
         if (this.isInstantCloneEngineSource()) {
            this.validateCustomizationSettingsUpdateForICPool(automatedDesktopData);
         }

         this.handleCustomizationSettings(automatedDesktopData.customizationSettings);
         if (this.isVCSource()) {
            this.handleExtraAttributesVCAutoDesktop();
         } else if (this.isInstantCloneEngineSource()) {
            this.handleExtraAttributesInstantCloneDesktop();
         }

         this.handleVirtualCenterManagedCommonSettings(automatedDesktopData.virtualCenterManagedCommonSettings);
         if (this.isUpdated(DESKTOP_INFO_CNAME.automatedDesktopData.virtualCenterProvisioningSettings.enableProvisioning) && automatedDesktopData.virtualCenterProvisioningSettings.enableProvisioning) {
            this.handleReEnablingProvisioning();
         }
      }

      if (this.isAWSCoreSource()) {
         this.handlePartnerDesktop(automatedDesktopData.partnerDesktopSetting);
      }

   }
   /**
    * While an image publish is pending and not FAILED, an instant clone update may not change the
    * customization type or the sysprep spec.
    */
   private void validateCustomizationSettingsUpdateForICPool(Desktop.AutomatedDesktopData automatedDesktopData) {
      if (automatedDesktopData.provisioningStatusData.instantCloneProvisioningStatusData.pendingImageParentVm != null && !"FAILED".equalsIgnoreCase(automatedDesktopData.provisioningStatusData.instantCloneProvisioningStatusData.instantClonePendingImageState)) {
         if (this.isUpdated(this.customizationSettingsCName.customizationType)) {
            throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.CUSTOMIZATION_TYPE_CANT_CHANGE.toString(), this.desktopIdX, "Customization type cannot be changed when Image Publish is scheduled.");
         }

         if (this.isUpdated(this.customizationSettingsCName.sysprepCustomizationSettings.customizationSpec)) {
            throw FaultUtil.createInvalidStateWithErrorCode(ErrorCodes.ERROR_CODES.SYSPREP_CUSTOMIZATION_CANT_CHANGE.toString(), this.desktopIdX, "Sysprep customization spec cannot be changed when Image Publish is scheduled.");
         }
      }

   }
   /**
    * Update path for manual desktops; the machine list is not changed here.
    */
   private void handleManualDesktopData(Desktop.ManualDesktopData manualDesktopData) {
      this.handleUserAssignment(manualDesktopData.userAssignment.automaticAssignment);
      this.handleAllowMultipleAssignments(manualDesktopData.userAssignment.allowMultipleAssignments);
      this.validateViewStorageAcceleratorSettingsCommon(manualDesktopData.viewStorageAcceleratorSettings);
      this.handleViewStorageAcceleratorSettings(manualDesktopData.viewStorageAcceleratorSettings);
      if (this.isVCSource()) {
         this.handleVirtualCenterManagedCommonSettings(manualDesktopData.virtualCenterManagedCommonSettings);
      }

   }
   // Checks if the desktop settings contains global entitlement information.
   // If yes, performs checks the GE and desktop settings are not conflicting. GE
   // is retrieved and protocol list is checked against the list from GE.
   private void validateGlobalEntitlementData(Desktop.GlobalEntitlementData globalEntitlementData,
      List<String> desktopProtocols, boolean orrideAllowed, boolean resetAllowed,
      String defaultProtocol, boolean allowMultipleSessionsPerUser, Boolean collaborationEnabled) {

      GlobalEntitlementId geId =
         (globalEntitlementData == null) ? null : globalEntitlementData.globalEntitlement;

      if (!this.isUpdate && geId != null) {
         // Associating a new desktop with a global entitlement requires the
         // federated LDAP manage privilege.
         FederationUtil.enforcePermission(this.apiCtx, geId,
            AdminPrivilege.FEDERATED_LDAP_MANAGE);
      }

      // No global entitlement means there is nothing to check.
      if (geId == null) {
         return;
      }

      // Desktop create always sets Global entitlement
      // Desktop edit may or may not set Global Entitlement
      final boolean isGESetOnCreateOrUpdated = (!this.isUpdate && geId != null)
         || isUpdated(DESKTOP_INFO_CNAME.globalEntitlementData);

      // On update with the entitlement unchanged, the check runs only when a protocol, reset or
      // multi-session setting was sent.
      if (!isGESetOnCreateOrUpdated
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.displayProtocolSettings.allowUsersToChooseProtocol)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.displayProtocolSettings.defaultDisplayProtocol)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.logoffSettings.allowUsersToResetMachines)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.logoffSettings.allowMultipleSessionsPerUser)
         && !isUpdated(DESKTOP_INFO_CNAME.desktopSettings.allowMultipleSessionsPerUser)) {
         // GE is not set and Protocol and allowMultipleSessionsPerUser settings are not updated.
         return;
      }

      // The pod must be in a federation before entitlements can be read.
      FederationUtil.enforcePodFederationInitialized();

      // Check if global entitlement exists
      GlobalEntitlementIdX geIdX = new GlobalEntitlementIdX(geId);

      DALObjectStore.DALPartialObject gePo = null;

      // Uses a default DAL context, closed after the entitlement is read, instead of the caller's
      // context.
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         GlobalAssignmentUtil.enforceGlobalEntitlementExists(ctx, geIdX);
         gePo = GlobalAssignmentUtil.getGlobalEntitlementPO(ctx, geIdX);
      }

      // If global entitlements for dedicated desktops, then desktop should be dedicated and vice
      // versa.
      boolean ge4DedicatedDesktops =
         GlobalAssignmentUtil.isGlobalEntitlementForDedicatedDesktop(gePo);
      // Assignment must match the entitlement: RDS and floating desktops need a floating
      // entitlement, and dedicated desktops need a dedicated one.
      if (isRDSType()) {
         if (ge4DedicatedDesktops) {
            throw FaultUtil.createInvalidRequest(
               "An RDS desktop cannot be associated with a GlobalEntitlement that supports dedicated entitlement.");
         }
      } else if (isFloatingUserAssignment()) {
         if (ge4DedicatedDesktops) {
            throw FaultUtil.createInvalidRequest(
               "A floating desktop cannot be associated with a GlobalEntitlement that supports dedicated entitlement.");
         }
      } else if (isDedicatedUserAssignment() && !ge4DedicatedDesktops) {
         throw FaultUtil.createInvalidRequest(
            "A dedicated desktop cannot be associated with a GlobalEntitlement that supports floating entitlement.");
      }

      String farmOrDesktop = isRDSType() ? "farm" : "desktop";
      // The desktop, or the farm for RDS, must allow everything the entitlement allows: protocol
      // choice, machine reset and collaboration.
      if (!orrideAllowed && GlobalAssignmentUtil.getGlobalEntitlementProtocolOverrideAllow(gePo)) {
         // If GE allows users to choose protocol, but desktop does not allow,
         // desktop really shouldn't be associated with such a GE.
         throw FaultUtil.createInvalidRequest(
            "Global Entitlement allows user to choose protocol but %s disallows it.", farmOrDesktop);
      }

      if (!resetAllowed && GlobalAssignmentUtil.getGlobalEntitlementMachineResetAllow(gePo)) {
         // If GE allows users to reset machines, but desktop does not allow, desktop really
         // shouldn't be associated with such a GE.
         throw FaultUtil.createInvalidRequest("Global Entitlement allows user to reset machine but %s disallows it.",
            farmOrDesktop);
      }

      if (BooleanUtils.isNotTrue(collaborationEnabled)
         && (Boolean) gePo
            .get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_COLLABORATION_ENABLED)) {
         throw FaultUtil.createInvalidRequest("Global Entitlement supports Session Collaboration but"
            + " that is not supported by the %s.", farmOrDesktop);
      }

      String geDefaultProtocol = GlobalAssignmentUtil.getGlobalEntitlementDefaultDisplayProtocol(gePo);
      // Without protocol choice, the default protocols must be equal.
      if (!orrideAllowed && !defaultProtocol.equals(geDefaultProtocol)) {
         throw FaultUtil.createInvalidRequest("Global Entitlement contains default protocol %s, but "
            + "this is not the default protocol of this %s, and it does not allow it to be overridden.",
            geDefaultProtocol, farmOrDesktop);
      }

      // Ensure all protocols associated with global entitlements are enabled
      // for this desktop
      Set<String> geProtocols = GlobalAssignmentUtil.getGlobalEntitlementDisplayProtocols(gePo);
      // Every entitlement protocol must be in the desktop's list. An empty or absent entitlement
      // list passes, while an empty desktop list with entitlement protocols fails.
      if ((geProtocols == null) || geProtocols.isEmpty()) {
         return;
      }

      if ((desktopProtocols == null) || desktopProtocols.isEmpty()) {
         throw FaultUtil.createInvalidRequest("Global Entitlement contains display protocol that is "
            + "not supported by the %s.  Protocol list for the %s is empty.", farmOrDesktop, farmOrDesktop);
      }

      for (String protocol : geProtocols) {
         if (!desktopProtocols.contains(protocol)) {
            throw FaultUtil.createInvalidRequest("Global Entitlement contains display protocol "
               + "%s that is not supported by the %s.", protocol, farmOrDesktop);
         }
      }

      // The desktop's multiple sessions per user setting must match the one of the
      // Global Entitlement.
      if ((Boolean) gePo
         .get(GlobalDataEntityDefinition.GlobalEntitlementEntityDefinition.AD_GE_ALLOW_MULTI_SESSIONS) != allowMultipleSessionsPerUser) {
         if (!allowMultipleSessionsPerUser) {
            throw FaultUtil.createInvalidRequest("Global Entitlement allows multiple sessions per "
               + "user,but that is not supported by the desktop.");
         } else {
            throw FaultUtil.createInvalidRequest("Global Entitlement does not allows multiple"
               + " sessions per user,but that is supported by the desktop");
         }
      }
   }
   /**
    * True only on update, and only when Util.updateMapContainsMember finds this CName in the
    * update map.
    */
   private boolean isUpdated(CName<?> cname) {
      return this.isUpdate && Util.updateMapContainsMember(this.updateMap, cname);
   }
   /**
    * On create every field counts as set; on update only the sent ones do.
    */
   private boolean isCreateOrUpdated(CName<?> cname) {
      return (this.isUpdate) ? isUpdated(cname) : true;
   }
   private boolean isInstantCloneEngineSource() {
      return "INSTANT_CLONE_ENGINE".equals(this.source);
   }
   private boolean isAWSCoreSource() {
      return "AWS_CORE".equals(this.source);
   }
   private boolean isCapacityProviderSource() {
      return isAWSCoreSource();
   }
   /**
    * VC-managed means a VIRTUAL_CENTER or INSTANT_CLONE_ENGINE source; VIEW_COMPOSER is not
    * included.
    */
   private boolean isVCManaged() {
      return isVCSource() || isInstantCloneEngineSource();
   }
   private boolean isSVIOrInstantCloneEngineSource() {
      return isSVISource() || isInstantCloneEngineSource();
   }
   private boolean isSVISource() {
      return "VIEW_COMPOSER".equals(this.source);
   }
   private boolean isVCSource() {
      return "VIRTUAL_CENTER".equals(this.source);
   }
   private boolean isAutomatedType() {
      return "AUTOMATED".equals(this.type);
   }
   private boolean isManualType() {
      return "MANUAL".equals(this.type);
   }
   private boolean isRDSType() {
      return "RDS".equals(this.type);
   }
   private boolean isDedicatedUserAssignment() {
      return "DEDICATED".equals(this.userAssignment);
   }
   private boolean isFloatingUserAssignment() {
      return "FLOATING".equals(this.userAssignment);
   }
   /**
    * Managed means automated, or manual with a VIRTUAL_CENTER source.
    */
   private boolean isManagedDesktop() {
      return isAutomatedType() || (isManualType() && isVCSource());
   }
   /**
    * Always false on create. On update any value but NONE counts as pending, including an unset
    * stored state.
    */
   private boolean isPendingInstantCloneOperation() {
      if (!this.isUpdate) {
         // creation
         return false;
      }

      return !"NONE".equals(this.originalInstantCloneOperateState);
   }
   /**
    * Reads VRAM, MONITORS and RESOLUTION for the spec's base image snapshot from VC and writes
    * them into the spec's PCoIP settings.
    */
   private void handleInstantCloneSVGASettings(Desktop.DesktopSpec spec) {
      // Fetch SVGA settings using snapshot and parent VM information.
      Desktop.VirtualCenterProvisioningData vcpd = spec.getAutomatedDesktopSpec()
         .getVirtualCenterProvisioningSettings().getVirtualCenterProvisioningData();
      BaseImageSnapshotId snapId = vcpd.getSnapshot();
      String snapPath = new BaseImageSnapshotIdX(snapId).getSnapshotPath();
      BaseImageVmId vmId = vcpd.getParentVm();
      String vmMoId = new BaseImageVmIdX(vmId).getVmMoid();
      VirtualCenterId vcId = spec.getAutomatedDesktopSpec().getVirtualCenter();
      VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
      Map<String, String> svgaSettings =
         DesktopManagerUtil.getSvgaSettings(snapPath, vcIdX, vmMoId);

      Desktop.PCoIPDisplaySettings dispSettings =
         spec.desktopSettings.displayProtocolSettings.getPcoipDisplaySettings();

      dispSettings.setVRamSizeKB(Long.valueOf(svgaSettings.get("VRAM")));
      dispSettings.setMaxNumberOfMonitors(Integer.valueOf(svgaSettings.get("MONITORS")));
      dispSettings.setMaxResolutionOfAnyOneMonitor(svgaSettings.get("RESOLUTION"));
   }
   /**
    * Sets the application access group DN on every entitlement of the given desktop pool and saves
    * it.
    */
   private static void updateApplicationAccessGroup(DALContext dalContext, DesktopIdX desktopId,
      String accessGroupDN) {
      // Given Desktop Pool, fetch the list of entitlements with the match pool DN
      String desktopDN =
         LocalLDAPObjectStoreFactories.POOL.getDN(desktopId.getInternalId());
      // Selects entitlements whose POOL_DN equals this pool's DN, ignoring case; each one gets the
      // folder DN and is written.
      AttrFilter attrFilter = AttrFilter.EqualsIgnoreCase(DesktopEntityDefinition.POOL_DN, desktopDN);

      Collection<AttrDefn<?>> entitlementAttrDefns =
         AttrDefn.asList(DesktopEntityDefinition.POOL_DN,
            DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT);
      DALObjectStore entitlementObjectStore = LocalLDAPObjectStoreFactories.ENTITLEMENT
         .createObjectStore(dalContext, entitlementAttrDefns);

      try (DALObjectStore.DALPagedResult pagedResult = entitlementObjectStore.filter(attrFilter)) {
         for (DALObjectStore.DALPartialObject po : pagedResult) {
            po.set(DesktopEntityDefinition.VIEW_FOLDER_ENTITLEMENT, accessGroupDN);
            po.write();
         }
      }
   }
   /**
    * Builds a query over local entitled user or group summaries whose localData.desktops contains
    * the desktop; update counts its results.
    */
   private QueryDefinition createEntitlementQueryDef(DesktopId desktopId) {
      TypeName queryEntityType =
         VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView.class)
            .getTypeName();
      QueryFilter.Contains desktopIdFilter = new QueryFilter.Contains();
      desktopIdFilter.setMemberName("localData.desktops");
      desktopIdFilter.setValue(new DesktopId[] { desktopId });

      QueryFilter.Filter filter = new QueryFilter.And(new QueryFilter.Filter[] { desktopIdFilter });

      QueryDefinition queryDfn = new QueryDefinition();
      queryDfn.setQueryEntityType(queryEntityType);
      queryDfn.setFilter(filter);
      return queryDfn;
   }
   private int getPreLaunchSessionTimeout(String preLaunchSessionTimeoutPolicy,
      Integer preLaunchSessionTimeoutMinutes) {
      // A missing policy is treated as AFTER; AFTER without minutes defaults to 10.
      if (preLaunchSessionTimeoutPolicy == null) {
         preLaunchSessionTimeoutPolicy = "AFTER";
      }

      // E.g. (null, null) gives 10, ("AFTER", 15) gives 15, and ("NEVER", 15) gives 0.
      switch (preLaunchSessionTimeoutPolicy) {
         case "NEVER":
            return 0;
         case "AFTER":
         default:
            return (preLaunchSessionTimeoutMinutes != null) ? preLaunchSessionTimeoutMinutes : 10;

      }
   }
   /**
    * Multiple assignments need dedicated assignment without automatic assignment, no persistent
    * disk redirection and no cloud management. Turning them off on update is refused while any
    * machine has more than one owner; this is checked only if the stored flag was on.
    */
   private void validateAllowMultipleAssignments(Desktop.DesktopSettings desktopSettings,
      Boolean allowMultipleAssignments, Boolean automaticAssignment, Boolean redirectWidowsProfile,
      String desktopCn) {
      if (Boolean.TRUE.equals(allowMultipleAssignments)) {
         if (BooleanUtils.isTrue(redirectWidowsProfile)) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
               ErrorCodes.ERROR_CODES.MULTI_USER_ASSIGNEMENTS_NOT_SUPPORTED.name(),
               "Multiple User assignments is not supported for persistent disk enabled pools.");
         }

         if (isFloatingUserAssignment()) {
            throw FaultUtil
               .createInvalidRequest("Multiple User assignments is not supported for floating assignment pools");
         }

         if (BooleanUtils.isTrue(automaticAssignment)) {
            throw FaultUtil
               .createInvalidRequest("Multiple User assignments is supported with manual user assignment only.");
         }

         if (desktopSettings.cloudManaged || desktopSettings.cloudAssigned) {
            throw FaultUtil
               .createInvalidRequest("Multiple User assignments are not supported by cloud managed Desktops");
         }

      } else if (this.isUpdate && Boolean.FALSE.equals(allowMultipleAssignments)) {
         boolean allowMultipleAssignmentsOld =
            (Boolean) this.nonRDSServerGroupPO.get(DesktopEntityDefinition.ALLOW_MULTIPLE_ASSIGNMENTS);
         // Check if there are any multiple user assigned machines
         if (allowMultipleAssignmentsOld) {
            PoolInformation poolInfo =
               DesktopTracker.getInstance().getPoolInformationByCn(desktopCn);
            Set<MachineInformation> machineInfos = poolInfo.getMachines();
            for (MachineInformation mi : machineInfos) {
               // if machine is associated with multiple users ownerSids size will be more than 1
               if (mi.getOwnerSids() != null && mi.getOwnerSids().size() > 1) {
                  throw FaultUtil.createInvalidRequestWithErrorCode(
                     ErrorCodes.ERROR_CODES.MULTI_USER_MACHINE_EXISTS.name(),
                     "Machine: %s already have multiple assignments. Cannot disable allowMultipleAssignments.", mi
                        .getName());
               }
            }
         }
      }
   }
   /**
    * Makes sure the pool flags map exists, then stores the 4.0 API flag and the account reuse flag
    * as the strings true or false.
    */
   private void handlePoolFlags(Boolean reusePreExistingAccounts) {
      Map<String, String> poolFlags =
         (Map<String, String>) nonRDSServerGroupPO.get(DesktopEntityDefinition.POOL_FLAGS);
      nonRDSServerGroupPO.set(DesktopEntityDefinition.POOL_FLAGS,
         (poolFlags != null) ? poolFlags : new HashMap<>());
      nonRDSServerGroupPO.set(DesktopEntityDefinition.POOL_FLAG_USE40API,
         Boolean.toString(true));
      nonRDSServerGroupPO.set(DesktopEntityDefinition.REUSE_COMPUTER_ACCOUNT,
         Boolean.toString(reusePreExistingAccounts.booleanValue()));
   }
   /**
    * Full clone sysprep that uses an AD container needs an instant clone domain admin. Domain info
    * is validated when the admin or container is new or changed, and then both are stored on the
    * pool.
    */
   private void validateFullCloneCustomizationSettings(
      Desktop.CustomizationSettings customizationSettings) {
      // Validate domain admin information when customization type is SYS_PREP and ad container is
      // used.
      InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministratorId =
         customizationSettings.instantCloneEngineDomainAdministrator;

      if (instantCloneEngineDomainAdministratorId == null) {
         throw FaultUtil
            .createInvalidArgument(
               customizationSettingsCName.instantCloneEngineDomainAdministrator,
               "For full clone desktops, instant clone domain administrator must be set when customization type is SYS_PREP and adContainer is used.");
      }

      InstantCloneEngineDomainAdministratorIdX domainAdministratorIdX =
         new InstantCloneEngineDomainAdministratorIdX(instantCloneEngineDomainAdministratorId);
      DesktopCName.CustomizationSettingsCName desktopInfoCName =
         DESKTOP_INFO_CNAME.automatedDesktopData.customizationSettings;
      ADContainerIdX adContainerIdX = new ADContainerIdX(customizationSettings.adContainer);

      if (isCreateOrUpdated(desktopInfoCName.instantCloneEngineDomainAdministrator)
         || isCreateOrUpdated(desktopInfoCName.adContainer)) {
         InstantCloneEngineDomainAdministratorUtils.validateInstantCloneDominInfo(this.apiCtx,
            domainAdministratorIdX, adContainerIdX,
            customizationSettingsCName.adContainer,
            desktopInfoCName.instantCloneEngineDomainAdministrator);
      }

      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_AD_CONTAINER_RDN,
         adContainerIdX.getInternalId());
      this.nonRDSServerGroupPO.set(DesktopEntityDefinition.ICE_DOMAIN_ADMIN_ID,
         getInstantCloneEngineDomainAdministrator(customizationSettings));

   }
}

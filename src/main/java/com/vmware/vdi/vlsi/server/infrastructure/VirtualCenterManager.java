/*
 * Implements create, read, update, delete and listing of vCenter server registrations, storing
 * each one as a VC entry in the ADAM directory along with per-host CBRC cache-size overrides.
 * Create and update follow the same path: decrypt the submitted password, connect under a
 * thread-local certificate context to read the server's unique id and version, check for
 * duplicates and deployment-type feature limits, build a VC object, then write it and its host
 * overrides. Reads turn stored entries back into VirtualCenterInfo objects with the password
 * redacted, the version and instance UUID fetched, and flags derived from the desktop tracker's
 * pools. The isCBRC2Supported field is shared state: getUniqueId sets it and the cache-size check
 * reads it, so a connection must come first on the same instance. Admin events record the outcome
 * of adds, edits, enable toggles and deletes.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.vmware.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.vmware.vdi.adamwrapper.adam.AdamHypervisorHostManager;
import com.vmware.vdi.adamwrapper.adam.AdamPoolManager;
import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.CommonConfiguration;
import com.vmware.vdi.adamwrapper.objects.DataDisk;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.adamwrapper.objects.HypervisorHost;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.objects.VC.SviType;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.common.AdminEventLogger;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.ssl.CertContext;
import com.vmware.vdi.ssl.CertContext.CertContainer;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vcwrapper.Connection4;
import com.vmware.vdi.vcwrapper.ConnectionManager;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.ConcurrentOperationLimits;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.StorageAcceleratorData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.StorageAcceleratorHostOverride;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.ViewComposerData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.VirtualCenterFeatureDetails;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.VirtualCenterInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.VirtualCenterSpec;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate.CertificateThumbprint;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate.ServerDefinition;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate.ServerSpec;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.VirtualCenterCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.SpaceReclamationManager;
import com.vmware.vdi.vlsi.server.utils.virtualcenter.StorageAcceleratorManager;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.VirtualCenterUtil;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A create or update relies on one instance for both its connection and its later cache-size
 * check, because isCBRC2Supported is per-instance state set during the connection step. The
 * constructor captures the API context and its VDI context for all later directory calls.
 */
public class VirtualCenterManager {
   private static final Logger log = Logger.getLogger(VirtualCenterManager.class);

   /**
    * Used whenever a spec or a stored URL carries port 0; e.g. a spec with port 0 and SSL on
    * yields a URL on port 443.
    */
   private static final int DEFAULT_VC_PORT = 443;
   // Default for preserving failed Instant Clone internal templates for analysis.
   private static final boolean DEFAULT_INSTANT_CLONE_DEBUG_ENABLED = false;
   /**
    * Key in the connected server's settings map whose value getUniqueId returns as the unique id.
    * validateVc compares that id across entries to catch one server registered under two different
    * host names.
    */
   private static final String VC_UNIQUE_ID = "instance.id";

   private static final AdminEventLogger events = new AdminEventLogger();
   // Indicate the version of VC that CBRC 2.0 is supported from.
   private static final String VC_VERSION_SUPPORTS_CBRC_2 = "6.5.0";
   /**
    * Cache size in MB used when CBRC is off at create, when a stored size is 0, and when an
    * enabled spec gives no size.
    */
   private static final int DEFAULT_CACHESIZE = 1024;
   /**
    * Upper bound in MB on the default cache size while isCBRC2Supported is false; e.g. 4096 is
    * rejected under this bound but accepted under the CBRC 2 bound below.
    */
   private static final int MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_1 = 2048;
   private static final int MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_2 = 32768;
   /**
    * Lower bound in MB shared by both cache-size ranges, so 99 fails whichever range applies.
    */
   private  static final int MINIMUM_DCACHE_SIZE = 100;
   /**
    * Set by getUniqueId from the version of the server it last connected to, and read by
    * validateCBRCData. It starts false, so cache sizes are held to the smaller range until a
    * connection has reported version 6.5.0 or later.
    */
   private boolean isCBRC2Supported;

   private final ViewAPIContext apiCtx;
   /**
    * Directory context used for every ADAM read and write in this class, taken from apiCtx at
    * construction.
    */
   private VDIContext ctx = null;
   /**
    * Filled in the constructor with the three SviType names; lookups are exact and case-sensitive.
    */
   private final Map<String, SviType> stringToSviType = new HashMap<>();

   private static final VirtualCenterUtil.VirtualCenterSpecUtil SPEC_UTIL = new VirtualCenterUtil.VirtualCenterSpecUtil();
   private static final VirtualCenterUtil.VirtualCenterInfoUtil INFO_UTIL = new VirtualCenterUtil.VirtualCenterInfoUtil();
   private static final VirtualCenterCName.VirtualCenterInfoCName INFO_CNAME =
         new VirtualCenterCName.VirtualCenterInfoCName();

   public VirtualCenterManager(ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
      this.ctx = apiCtx.getVDIContext();
      stringToSviType.put("DISABLED", SviType.DISABLED);
      stringToSviType.put("LOCAL_TO_VC", SviType.LOCAL_TO_VC);
      stringToSviType.put("STANDALONE", SviType.STANDALONE);
   }

   /**
    * Fills only the instant-clone provisioning limit, and only when a limits object is present.
    * With limits absent, the VC constructor in create uses its own fallbacks for all four limits.
    * Runs before SPEC_UTIL.validate, so validation sees the filled value.
    */
   private void defaultIfNullCreationSpec(VirtualCenterSpec createSpec) {
      if (createSpec.limits != null &&
          createSpec.limits.instantCloneEngineProvisioningLimit == null) {
         createSpec.limits.instantCloneEngineProvisioningLimit = Integer.valueOf(20);
      }
   }

   /**
    * Helper to convert a string argument to a SviType enum type.
    *
    * @return The specified SviType if it exists.
    * Throws an invalid argument fault if no such SviType exists.
    */
   public SviType getSviType(String viewComposerType) {
      // E.g. "STANDALONE" maps to its enum constant, while "standalone" or null finds nothing and
      // raises an invalid-argument fault naming viewComposerType.
      SviType sviType = stringToSviType.get(viewComposerType);
      if (null == sviType) {
         throw FaultUtil.createInvalidArgument(
               "viewComposerType",
               "Invalid view composer type \"%s\"", viewComposerType);
      }
      return sviType;
   }

   /**
    * Registers a new vCenter. It checks privilege, defaults and validates the spec, decrypts the
    * password, and connects to read the unique id and version. It then validates against existing
    * entries and deployment features, writes the VC entry and then its CBRC host overrides. It
    * returns the new entity id; VCServerException codes are mapped by getErrorCode and other
    * failures become unexpected faults.
    */
   public VirtualCenterId create(VirtualCenterSpec createSpec) {
      // The GUID is fixed before connecting because disableVcInvLicenseAlarm uses it as its
      // connection key, and the VC entry is stored under it.
      String vcId = Utility.allocGUID();
      // Starts empty so that the outer finally always has an object to close, even when a failure
      // comes before the password is unpacked.
      DestroyableString reEncryptedPwd = DestroyableString.empty();
      try {
         PermissionUtil.enforcePrivilege(apiCtx,
               AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient permissions to create.");
         defaultIfNullCreationSpec(createSpec);
         SPEC_UTIL.validate(createSpec);

         // Read by the inner finally to choose between ADMIN_VC_ADDED and ADMIN_VC_ADD_FAILED; it
         // turns true right after the ADAM create.
         boolean succeeded = false;
         CertContext certContext = null;

         Certificate.ServerSpec vcSpec = createSpec.getServerSpec();
         /* If we are not given a port, default to the VC default. */
         int vcPort = (0 == vcSpec.getPort())
              ? DEFAULT_VC_PORT
              : vcSpec.getPort();
         String description = createSpec.getDescription();
         String displayName = createSpec.getDisplayName();
         Boolean instantCloneDebugEnabled = createSpec.getInstantCloneDebugEnabled();
         //Set the deploymentType to value passed from API, if not set to one in LDAP
         String vcDeploymentType = (createSpec.getDeploymentType() != null)
                 ? createSpec.getDeploymentType() : getDeploymentType();
         // decrypt the password
         reEncryptedPwd = CommonUtils.unpackSensitiveData(
               Util.secureStringAsBytes(vcSpec.getPassword()),
               SecurityManagerUtil.getMasterSecretSpec());
         // The plain text goes only to the connection calls; the VC entry stores the cipher string
         // from reEncryptedPwd instead.
         String password = SecurityManagerUtil.decryptAsText(reEncryptedPwd);

         StorageAcceleratorData cbrcData = createSpec.getStorageAcceleratorData();
         // Null means no certificate override. When present, its thumbprint is installed in the
         // cert context before connecting and is also stored on the VC entry along with its
         // algorithm.
         CertificateThumbprint vcSslCertThumbprint = createSpec.getCertificateOverride();

         // Built before the try so that its finally can always put the URL on the add event. A
         // failure earlier than this point, such as in validation or password unpacking, sends no
         // add event at all.
         String vcUrl = VC.getURLFromComponents(vcSpec.getServerName(), vcPort, vcSpec.isUseSSL());
         try {

            // The thread-local context gets this server's host and port, and optionally the
            // thumbprint override, before any connection below is opened, and the container
            // collects certificate data during that connection.
            CertContainer certContainer = new CertContainer();
            String uniqueId;
            try {
               certContext = CertContext.getThreadLocal();
               certContext.setCertContainer(certContainer);
               certContext.setHostName(vcSpec.getServerName());
               certContext.setPort(vcPort);

               if (null != vcSslCertThumbprint) {
                  overrideSslCertThumbprint(certContext,
                        vcSslCertThumbprint.getSslCertThumbprint(),
                        vcSslCertThumbprint.getSslCertThumbprintAlgorithm());
               }

               // Connecting here also sets isCBRC2Supported, which validateCBRCData reads further
               // down. If the settings can't be read, the unique id comes back null.
               uniqueId = getUniqueId(vcSpec.getServerName(),
                     vcPort,
                     vcSpec.isUseSSL(),
                     vcSpec.getUserName(),
                     password);

               // A null excludedId means no stored entry is skipped, so every existing VC takes
               // part in the duplicate check.
               validateVc(ctx, null,
                     vcSpec.getServerName(),
                     vcSpec.getUserName(),
                     uniqueId,
                     cbrcData,
                     createSpec.isSeSparseReclamationEnabled(),
                     vcDeploymentType);

               // Runs under the same cert context. Its boolean result is ignored, and the method
               // catches its own failures, so this step never stops the create.
               if (createSpec.isDisableVCInventoryLicenseAlarm()) {
                  disableVcInvLicenseAlarm(
                        vcId,
                        vcSpec.getServerName(),
                        vcSpec.getPort(),
                        vcSpec.isUseSSL(),
                        vcSpec.getUserName(),
                        password);
               }
            }
            finally {
               // Removing the thread-local here keeps this server's certificate settings from
               // carrying over to later work on the same thread, whether or not the connection
               // steps succeeded. Nulling certContext means the outer finally skips its own
               // removal.
               CertContext.removeThreadLocal();
               certContext = null;
            }

            String vcConfigId = null;
            ViewComposerData viewComposerData = createSpec.getViewComposerData();
            String viewComposerUrl = null;
            // A missing ViewComposerData counts as DISABLED. Any other valid type, e.g.
            // "STANDALONE", throws UnsupportedOperationException, which the generic catch below
            // wraps as an unexpected fault.
            SviType sviType = (null != viewComposerData)
                              ? getSviType(viewComposerData.getViewComposerType())
                              : SviType.DISABLED;
            if (sviType != SviType.DISABLED) {
               throw new UnsupportedOperationException("Invalid value set for the property. View Composer is no longer supported " +
                     "from Horizon version 2012 onwards.");
            }

            ConcurrentOperationLimits limits = createSpec.getLimits();
            // The cache-size check uses the isCBRC2Supported value set during the connection
            // above.
            if (null != cbrcData) {
               // Besides the range check, this fills in 1024 when CBRC is enabled without a size,
               // and the VC constructor below then stores that value.
               validateCBRCData(cbrcData);
            }

            // The fallbacks 20, 50, 12 and 20 apply only when limits is null, and disabled always
            // starts false. The SVI user, password and URL stay unset. The cache size is 1024
            // unless CBRC is enabled, and the thumbprint-accepted flag is true exactly when an
            // override was given.
            VC vc = new VC(vcId,
                           description,
                           displayName,
                           false, /* Always mark disabled=False initially */
                           vcUrl,
                           vcSpec.getUserName(),
                           reEncryptedPwd.getCipherString(),
                           null != limits
                                ? limits.getVcProvisioningLimit()
                                : 20,
                           null != limits
                                ? limits.getVcPowerOperationsLimit()
                                : 50,
                           null != limits
                                ? limits.getViewComposerMaintenanceLimit()
                                : 12,
                           null != limits
                                ? limits.getInstantCloneEngineProvisioningLimit()
                                : 20,
                           uniqueId,
                           sviType,
                           viewComposerUrl,
                           null,
                           null,
                           vcConfigId,
                           null != cbrcData ? cbrcData.isEnabled() : false,
                           null != cbrcData && cbrcData.isEnabled() ?
                                 cbrcData.getDefaultCacheSizeMB() : DEFAULT_CACHESIZE,
                           null != vcSslCertThumbprint,
                           null != vcSslCertThumbprint
                                ? vcSslCertThumbprint.getSslCertThumbprint()
                                : null,
                           null != vcSslCertThumbprint
                                ? vcSslCertThumbprint
                                                    .getSslCertThumbprintAlgorithm()
                                : null,
                           createSpec.isSeSparseReclamationEnabled(),
                           null,
                           vcDeploymentType,
                           false,
                           null,
                           5);
            // A null flag in the spec becomes false through DEFAULT_INSTANT_CLONE_DEBUG_ENABLED.
            vc.setInstantCloneDebugEnabled(instantCloneDebugEnabled == null
                  ? DEFAULT_INSTANT_CLONE_DEBUG_ENABLED
                  : instantCloneDebugEnabled.booleanValue());
            // create VC entry in ADAM
            AdamVCManager.getInstance().create(ctx, vc);
            succeeded = true;
            if (log.isDebugEnabled()) {
               log.debug("Vc created: " + vc.getServerName());
            }

            // Host overrides are written after the VC entry because updateHostOverrides looks up
            // that entry's DN.
            if (null != cbrcData) {
               StorageAcceleratorHostOverride cbrcHostList[] = cbrcData.getHostOverrides();
               updateHostOverrides(ctx, vc,
                     cbrcHostList);
            }
            // The returned id wraps the GUID chosen at the start of the method.
            return new VirtualCenterIdX(vc.getId());
         }
         finally {
            if (certContext != null) {
               CertContext.removeThreadLocal();
            }
            // One event is sent for each attempt that got past URL building. Its type depends on
            // succeeded, and it carries the URL and the deployment type.
            Event event;
            if (succeeded) {
               event = events.create(EventType.ADMIN_VC_ADDED, ctx.getUserContext());
            } else {
               event = events.create(EventType.ADMIN_VC_ADD_FAILED, ctx.getUserContext());
            }
            event.put(EventAttribute.PROP_VC_ADDRESS, vcUrl);
            event.put(EventAttribute.PROP_VC_DEPLOYMENT_TYPE, vcDeploymentType);
            events.send(event);
         }
      }
      catch(RuntimeFault re) {
         // Faults already shaped for the API pass through unchanged instead of being rewrapped by
         // the generic catch below.
         throw re;
      }
      catch(VCServerException vce) {
         // E.g. a duplicate unique id found by validateVc (code 1104) becomes an invalid-request
         // fault carrying ERROR_VC_DUPLICATE_UNIQUE_ID; a code that is not mapped gives a null
         // error code.
         throw FaultUtil.createInvalidRequestWithErrorCode(getErrorCode(vce), "Failed to add Virtual Center instance.");
      }
      catch(Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
                                               "Failed to add vc instance: " + e.getMessage());
      } finally {
         // Closed here so that the unpacked password object is closed on every path, success or
         // failure.
         reEncryptedPwd.close();
      }
   }

   /**
    * Maps the VCServerException codes this class handles to ErrorCodes names. Any other code
    * returns null, which leaves the resulting fault without an error code.
    */
   private String getErrorCode(VCServerException vce) {
      switch (vce.getErrorCode()) {
      case 1000:
         return ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
      case 1001:
         return ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_NETWORK_CONNECTION.name();
      case 1002:
         return ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_UNKNOWN.name();
      case 1003:
         return ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_WRONG_PRODUCT_TYPE.name();
      case 1104:
         return ErrorCodes.ERROR_CODES.ERROR_VC_DUPLICATE_UNIQUE_ID.name();
      default :
         return null;
      }
   }

   /**
    * Rebuilds a ServerSpec from a stored URL by parsing the host name, port and SSL flag back out.
    * Port 0 is shown as 443, and the server type is fixed to VIRTUAL_CENTER. The password argument
    * lets callers choose between the stored cipher text and a redacted value.
    */
   private static Certificate.ServerSpec getVcSpec(VC vc, SecureString password) {
      Certificate.ServerSpec vcSpec = new ServerSpec();
      String vcUrl = vc.getUrl();
      vcSpec.setServerName(VC.getServerNameFromURL(vcUrl));
      int vcPort = VC.getPortFromURL(vcUrl);
      vcSpec.setPort(vcPort == 0
            ? DEFAULT_VC_PORT
            : vcPort);
      vcSpec.setUseSSL(VC.getUseSSLFromURL(vcUrl));
      vcSpec.setUserName(vc.getUserName());
      vcSpec.setPassword(password);
      vcSpec.setServerType("VIRTUAL_CENTER");
      return vcSpec;
   }

   private static Certificate.CertificateThumbprint getThumbprint(String thumbprint,
                                                                  String algorithm) {
      Certificate.CertificateThumbprint certThumbprint =
            new CertificateThumbprint();
      certThumbprint.setSslCertThumbprint(thumbprint);
      certThumbprint.setSslCertThumbprintAlgorithm(algorithm);
      return certThumbprint;
   }

   /**
    * Maps the four stored damp factors onto the API limit names in the same order that create
    * passes them to the VC constructor; e.g. createDampFactor becomes vcProvisioningLimit.
    */
   private static VirtualCenter.ConcurrentOperationLimits getLimits(VC vc) {
      ConcurrentOperationLimits limits = new ConcurrentOperationLimits();
      limits.setVcProvisioningLimit(vc.getCreateDampFactor());
      limits.setVcPowerOperationsLimit(vc.getDeleteDampFactor());
      limits.setViewComposerMaintenanceLimit(vc.getAllRefitDampFactor());
      limits.setInstantCloneEngineProvisioningLimit(vc.getInstantCreateDampFactor());
      return limits;
   }

   /**
    * A stored cache size of 0 is reported as 1024. Each stored hypervisor host becomes one
    * override with its path and size, in list order. With no hosts, hostOverrides stays unset
    * rather than holding an empty array.
    */
   private static VirtualCenter.StorageAcceleratorData getCbrcData(VC vc, List<HypervisorHost> hostList) {
      StorageAcceleratorData cbrcData = new StorageAcceleratorData();
      cbrcData.setEnabled(vc.isCBRCEnable());
      int defaultCacheSizeInMB = vc.getCBRCRequiredCacheSize();
      cbrcData.setDefaultCacheSizeMB(defaultCacheSizeInMB == 0 ? DEFAULT_CACHESIZE
            : defaultCacheSizeInMB);
      if (!hostList.isEmpty()) {
         StorageAcceleratorHostOverride allocatedHostList[] = new StorageAcceleratorHostOverride[hostList.size()];
         int i = 0;
         for (HypervisorHost host : hostList) {
            StorageAcceleratorHostOverride hypervisorHost = new StorageAcceleratorHostOverride();
            hypervisorHost.setPath(host.getHostPath());
            hypervisorHost.setCacheSizeMB(host.getCBRCRequiredCacheSize());
            allocatedHostList[i] = hypervisorHost;
            i++;
         }
         cbrcData.setHostOverrides(allocatedHostList);
      }
      return cbrcData;
   }

   /**
    * Builds the editable form that update(entityId, changes) patches. Unlike createVcInfo, it
    * carries the stored encrypted password, so a change map without a password still leaves one in
    * the spec for the private update to unpack. It also omits the id, the version and the
    * pool-derived flags.
    */
   private static VirtualCenter.VirtualCenterInfo getVcInfo(VC vc, List<HypervisorHost> hostList) {
      VirtualCenterInfo result = new VirtualCenterInfo();

      // The server-spec carries the vCenter user name and the stored
      //  encrypted password.
      ServerSpec vcSpec = getVcSpec(vc, Util.toSecureString(vc.getPassword()));
      result.setServerSpec(vcSpec);

      String description = vc.getDescription();
      // An empty description is reported as null rather than as an empty string.
      result.setDescription(StringUtils.isEmpty(description) ? null : description);
      result.setDisplayName(vc.getDisplayName());

      // The override is reported only when the entry marks the thumbprint as accepted.
      if (vc.isVcSslCertThumbprintAccepted()) {
         Certificate.CertificateThumbprint vcSslCertThumbprint =
               getThumbprint(vc.getVcSslCertThumbprint(),
                     vc.getVcSslCertThumbprintAlgorithm());
         result.setCertificateOverride(vcSslCertThumbprint);
      }

      ConcurrentOperationLimits limits = getLimits(vc);
      result.setLimits(limits);

      StorageAcceleratorData cbrcData = getCbrcData(vc, hostList);
      result.setStorageAcceleratorData(cbrcData);

      result.setSeSparseReclamationEnabled(vc.isSeSparseReclamationEnable());
      result.setDeploymentType(vc.getDeploymentType());
      result.setEnabled(!vc.getDisabled());
      result.setMaintenanceMode(vc.isMaintenanceMode());
      result.setInstantCloneDebugEnabled(vc.getInstantCloneDebugEnabled());
      return result;
   }

   /**
    * Lists changed attributes for the edit events, keyed by attribute name with the new value as
    * the entry. Two exceptions: the URL records the old URL under "Old URL", and passwords show
    * six asterisks. E.g. changing only the description and the password returns two entries.
    */
   private Map<String, String> diffVc(VC old, VC vc) {
      Map<String, String> diff = new HashMap<String, String>();
      if (old.getCreateDampFactor() != vc.getCreateDampFactor()) {
         diff.put("createDampFactor", Integer.toString(vc.getCreateDampFactor()));
      }
      if(old.getDeleteDampFactor() != vc.getDeleteDampFactor()) {
         diff.put("deleteDampFactor", Integer.toString(vc.getDeleteDampFactor()));
      }
      if(old.getSviCreateDampFactor() != vc.getSviCreateDampFactor()) {
         diff.put("sviCreateDampFactor", Integer.toString(vc.getSviCreateDampFactor()));
      }
      if(old.getAllRefitDampFactor() != vc.getAllRefitDampFactor()) {
         diff.put("allRefitDampFactor", Integer.toString(vc.getAllRefitDampFactor()));
      }

      if(old.getInstantCreateDampFactor() != vc.getInstantCreateDampFactor()) {
         diff.put("instantCreateDampFactor", Integer.toString(vc.getInstantCreateDampFactor()));
      }

      // Host, user name and URL comparisons ignore case, so a change in letter case alone is not
      // reported; passwords and descriptions compare exactly.
      if(!StringUtils.equalsIgnoreCase(old.getUrl(), vc.getUrl())) {
         diff.put("Old URL", old.getUrl());
      }
      if(!StringUtils.equalsIgnoreCase(old.getUserName(), vc.getUserName())) {
         diff.put("UserName", vc.getUserName());
      }
      if(!StringUtils.equals(old.getPassword(), vc.getPassword())) {
         diff.put("Password", "******");
      }
      if(!StringUtils.equals(old.getDescription(), vc.getDescription())) {
         diff.put("Description", vc.getDescription());
      }
      if(old.getUseSSL() != vc.getUseSSL()) {
         diff.put("UseSSL", vc.getUseSSL() ? "1" : "0");
      }
      if(old.isUseSVI() != vc.isUseSVI()) {
         diff.put("UseSVI", vc.isUseSVI() ? "1" : "0");
      }
      // SVI fields are compared only when the new entry uses SVI. A malformed SVI URL counts as
      // port 0, so two malformed URLs compare as equal ports.
      if(vc.isUseSVI()) {
         int oldSviPort = 0;
         try {oldSviPort = old.getSviPort();} catch(MalformedURLException e) {}
         int sviPort = 0;
         try {sviPort = vc.getSviPort();} catch(MalformedURLException e) {}
         if(oldSviPort != sviPort) {
            diff.put("SviPort", String.valueOf(sviPort));
         }
         if(old.getSviType() != vc.getSviType()) {
            diff.put("SviType", vc.getSviType().toString());
         }
         if(!StringUtils.equalsIgnoreCase(old.getSviURL(), vc.getSviURL())) {
            diff.put("Old SviURL", old.getSviURL());
         }
         if(!StringUtils.equalsIgnoreCase(old.getSviUsername(), vc.getSviUsername())) {
            diff.put("SviUsername", vc.getSviUsername());
         }
         if(!StringUtils.equals(old.getSviPassword(), vc.getSviPassword())) {
            diff.put("SviPassword", "******");
         }
         if(old.getUseSviSSL() != vc.getUseSviSSL()) {
            diff.put("UseSviSSL", vc.getUseSviSSL() ? "1" : "0");
         }
      }

      if(old.isCBRCEnable() != vc.isCBRCEnable()) {
         diff.put("CBRCEnable", vc.isCBRCEnable() ? "1" : "0");
      }
      // The cache size counts as changed only while the new entry has CBRC on; e.g. turning CBRC
      // off and changing the size at the same time records only CBRCEnable.
      if(vc.isCBRCEnable() && old.getCBRCRequiredCacheSize() != vc.getCBRCRequiredCacheSize()) {
         diff.put("CBRCRequiredCacheSize", Integer.toString(vc.getCBRCRequiredCacheSize()));
      }
      if(old.isSeSparseReclamationEnable() != vc.isSeSparseReclamationEnable()) {
         diff.put("UseSpaceReclamation", vc.isSeSparseReclamationEnable() ? "1" : "0");
      }

      if(old.isVmcDeployment() != vc.isVmcDeployment()) {
         diff.put("vmcDeployment", vc.isVmcDeployment() ? "1" : "0");
      }

      if(old.isMaintenanceMode() != vc.isMaintenanceMode()) {
         diff.put("maintenanceMode", vc.isMaintenanceMode() ? "1" : "0");
      }

      return diff;
   }

   /**
    * Asks the connection manager to check the SSL connection to this host and port. The private
    * update calls it while its cert context is still installed.
    */
   public void validateVCCertificate(String serverName, int port) throws VCServerException {
      ConnectionManager.getInstance().validateSSLConnection(serverName, port);
   }

   /**
    * Applies a patched VirtualCenterInfo to an existing entry, mirroring create: unpack and
    * decrypt the password, connect under a thread-local cert context, and validate while excluding
    * this entry from the duplicate scan. It then builds a replacement VC that keeps the id, config
    * id, name-value settings and stored deployment type. Finally it writes host overrides, updates
    * ADAM, and sends one edit event per changed attribute.
    */
   private void update(VirtualCenterInfo vcInfo, VC existingVc) {
         // These three stay null throughout and only feed the SVI arguments of the VC constructor
         // below.
         ServerSpec viewComposerSpec = null;
         String viewComposerPassword = null;
         String viewComposerUrl = null;
         try {
            CertContext certContext = null;

            Certificate.ServerSpec vcSpec = vcInfo.getServerSpec();
            /* If we are not given a port, default to the VC default. */
            int vcPort = (0 == vcSpec.getPort())
                  ? DEFAULT_VC_PORT
                  : vcSpec.getPort();
            String description = vcInfo.getDescription();
            String displayName = vcInfo.getDisplayName();
            Boolean instantCloneDebugEnabled = vcInfo.getInstantCloneDebugEnabled();
            CertificateThumbprint vcSslCertThumbprint = vcInfo.getCertificateOverride();

            String vcUrl = VC.getURLFromComponents(vcSpec.getServerName(), vcPort, vcSpec.isUseSSL());
            // A null maintenance flag becomes false, so an info object without the flag clears
            // maintenance mode when saved.
            boolean maintenanceMode = (null != vcInfo.getMaintenanceMode())
                  ? vcInfo.getMaintenanceMode().booleanValue()
                  : false;

            // decrypt the password
            DestroyableString reEncryptedPwd = DestroyableString.empty();
            try {
               CertContainer certContainer = new CertContainer();
               String uniqueId;
               try {
                  certContext = CertContext.getThreadLocal();
                  certContext.setCertContainer(certContainer);
                  certContext.setHostName(vcSpec.getServerName());
                  certContext.setPort(vcPort);

                  if (null != vcSslCertThumbprint) {
                     overrideSslCertThumbprint(certContext,
                           vcSslCertThumbprint.getSslCertThumbprint(),
                           vcSslCertThumbprint.getSslCertThumbprintAlgorithm());
                  }

                  reEncryptedPwd = CommonUtils
                        .unpackSensitiveData(Util.secureStringAsBytes(vcSpec.getPassword()),
                              SecurityManagerUtil.getMasterSecretSpec());
                  String vcPassword = SecurityManagerUtil.decryptAsText(reEncryptedPwd);

                  uniqueId = getUniqueId(vcSpec.getServerName(),
                        vcPort,
                        vcSpec.isUseSSL(),
                        vcSpec.getUserName(),
                        vcPassword);

                     // Passing the existing id skips this entry in the duplicate scan, so
                     // re-saving an unchanged server does not clash with itself. The deployment
                     // type checked here is the one in vcInfo.
                     validateVc(ctx,
                           existingVc.getId(),
                           vcSpec.getServerName(),
                           vcSpec.getUserName(),
                           uniqueId,
                           vcInfo.getStorageAcceleratorData(),
                           vcInfo.isSeSparseReclamationEnabled(),
                           vcInfo.deploymentType);

                  // Checked while the cert context is still installed, before the finally below
                  // removes it.
                  validateVCCertificate(vcSpec.serverName, vcSpec.port);
               }
               finally {
                  CertContext.removeThreadLocal();
                  certContext = null;
               }
               // Runs after the context has been removed, on the container that collected
               // certificate data during the connection above.
               certContainer.generateValidatedThumbprint();

               String vcConfigId = existingVc.getSviVcConfigId();
               ViewComposerData viewComposerData = vcInfo.getViewComposerData();
               // The stored deployment type is kept on save; only a missing one falls back to the
               // value in common configuration.
               String deploymenType = (existingVc.getDeploymentType() != null)
                       ? existingVc.getDeploymentType() : getDeploymentType();
               SviType sviType = (null != viewComposerData)
                                 ? getSviType(viewComposerData.getViewComposerType())
                                 : SviType.DISABLED;
               if (sviType != SviType.DISABLED) {
                  throw new UnsupportedOperationException("Invalid value set for the property. View Composer is no longer supported " +
                        "from Horizon version 2012 onwards.");
               }

               // This point is reached only with DISABLED, so the block runs whenever the stored
               // entry still has SVI turned on. It refuses the change if any managed
               // SVI-provisioned pool sits on this VC's DN (compared ignoring case); otherwise it
               // clears the SVI config id.
               if (sviType == SviType.DISABLED && existingVc.isUseSVI()) {
                  DesktopTracker tracker = DesktopTracker.getInstance();
                  Set<PoolInformation> allManagedPools = tracker.getAllManagedPools();
                  String vcDN = AdamVCManager.getInstance()
                        .getDN(ViewAPIContext.get().getVDIContext(),
                              existingVc.getId());
                  for (PoolInformation pool : allManagedPools) {
                     if (pool.getPoolType().isSviProvisioned() &&
                           pool.getVmVCDN().equalsIgnoreCase(vcDN)) {
                        throw FaultUtil.createInvalidRequest("Delete Linked Clone pools/farms " +
                              "before disabling View Composer for this VC");
                     }
                  }
                  vcConfigId = null;
               }
               ConcurrentOperationLimits limits = vcInfo.getLimits();
               StorageAcceleratorData cbrcData = vcInfo.getStorageAcceleratorData();
               // Disabled is the negation of the info's enabled flag. Unlike create, the cache
               // size is taken from cbrcData whenever it is present, even with CBRC off. The limit
               // fallbacks 20, 50, 12 and 20 apply only when limits is null.
               VC vc = new VC(existingVc.getId(),
                              description,
                              displayName,
                              !vcInfo.isEnabled(),
                              vcUrl,
                              vcSpec.getUserName(),
                              reEncryptedPwd.getCipherString(),
                              null != limits
                                   ? limits.getVcProvisioningLimit()
                                   : 20,
                              null != limits
                                   ? limits.getVcPowerOperationsLimit()
                                   : 50,
                              null != limits
                                   ? limits.getViewComposerMaintenanceLimit()
                                   : 12,
                              null != limits
                                   ? limits.getInstantCloneEngineProvisioningLimit()
                                   : 20,
                              uniqueId,
                              sviType,
                              viewComposerUrl,
                              null != viewComposerSpec ? viewComposerSpec.getUserName() : null,
                              null != viewComposerPassword ? viewComposerPassword : null,
                              vcConfigId,
                              null != cbrcData ? cbrcData.isEnabled() : false,
                              null != cbrcData ? cbrcData.getDefaultCacheSizeMB() : DEFAULT_CACHESIZE,
                              null != vcSslCertThumbprint,
                              null != vcSslCertThumbprint
                                    ? vcSslCertThumbprint.getSslCertThumbprint()
                                    : null,
                              null != vcSslCertThumbprint
                                    ? vcSslCertThumbprint
                                    .getSslCertThumbprintAlgorithm()
                                    : null,
                              vcInfo.isSeSparseReclamationEnabled(),
                              existingVc.getNameValuePairSettings(),
                              deploymenType,
                              maintenanceMode,
                              null,
                              5);
               vc.setInstantCloneDebugEnabled(instantCloneDebugEnabled == null
                     ? DEFAULT_INSTANT_CLONE_DEBUG_ENABLED
                     : instantCloneDebugEnabled.booleanValue());
               // The cache size is checked against the range set by the connection above. Host
               // overrides are written before the VC entry itself is updated.
               if (null != cbrcData) {
                  StorageAcceleratorHostOverride cbrcHostList[] = cbrcData.getHostOverrides();
                  validateCBRCData(cbrcData);
                  updateHostOverrides(ctx, vc, cbrcHostList);
               }

               AdamVCManager.getInstance().update(ctx, vc);
               log.debug("VC reconfigured: " + vc.getServerName());

               // The diff is taken against the entry read before the change, so events show only
               // what this call altered; e.g. a change map touching only the description produces
               // one ADMIN_VC_EDITED event.
               Map<String, String> changed = diffVc(existingVc, vc);
               for(String attr : changed.keySet()) {
                  final Event e = events.create(EventType.ADMIN_VC_EDITED, ctx.getUserContext());
                  events.addVCInfo(e, vc);
                  events.addChangeInfo(e, AdminEventLogger.ChangeType.MODIFY, attr, changed.get(attr));
                  events.send(e);
               }
            }
            finally {
               if (certContext != null) {
                  CertContext.removeThreadLocal();
               }
               reEncryptedPwd.close();
            }
         }
         catch(RuntimeFault re) {
            throw re;
         }
         catch( VCServerException vce) {
            // Unlike create, this fault carries the exception's own message.
            throw FaultUtil.createInvalidRequestWithErrorCode(getErrorCode(vce), vce.getMessage());
         }
         catch(Exception e) {
            throw FaultUtil.createUnexpectedFault(e,
                  "Failed to update vc instance: " + e.getMessage());
         }
   }

   /**
    * Public patch entry point. A change map holding only the enabled flag toggles provisioning
    * without connecting to the server. Any other map is applied onto the current info and run
    * through the full private update.
    */
   public void update(VirtualCenterId entityId, MapEntry changes[])
         throws ADAMServerException, VCServerException {
      PermissionUtil.enforcePrivilege(apiCtx, entityId,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient permissions to update.");
      VirtualCenterIdX serverEntityId = new VirtualCenterIdX(entityId);
      String vcId = serverEntityId.getInternalId();
      // The API id is converted to the internal directory id before the lookup; a missing entry
      // gives an entity-not-found fault.
      VC vc = (VC)AdamVCManager.getInstance().getById(ctx, vcId);
      if (null == vc) {
         throw FaultUtil.createEntityNotFound(entityId,
               "Unable to find requested entity");
      }

      Map<String, Object> updateMap = Util.mapEntryArrayToMap(changes);
      // E.g. a map of only {enabled: false} sets disabled to true and writes straight to ADAM. If
      // any other key comes with it, the full update path runs instead.
      if (updateMap.size() == 1 &&
            Util.updateMapContainsMember(updateMap, INFO_CNAME.enabled)) {
         // We're enabling or disabling the VC
         boolean isEnabled =
               ((Boolean) updateMap.get(INFO_CNAME.enabled.cname()));
         // The failure event type is chosen first and is replaced by the success type only after
         // the write returns, so the finally reports failure if the ADAM update throws.
         EventType eventType = isEnabled ? EventType.VLSI_VC_PROVISIONING_ENABLED_FAILED
                                         : EventType.VLSI_VC_PROVISIONING_DISABLED_FAILED;
         try {
            vc.setDisabled(!isEnabled);
            AdamVCManager.getInstance().update(ctx, vc);
            eventType = isEnabled ? EventType.VLSI_VC_PROVISIONING_ENABLED
                                  : EventType.VLSI_VC_PROVISIONING_DISABLED;
         }
         finally {
            Event event = events.create(eventType, ctx.getUserContext());
            events.addVCInfo(event, vc);
            events.send(event);
         }
         return;
      }
      // E.g. a map that changes serverSpec.userName without serverSpec.password is refused with an
      // invalid-argument fault on the user name.
      if (Util.updateMapContainsMember(updateMap, INFO_CNAME.serverSpec.userName) &&
          !Util.updateMapContainsMember(updateMap, INFO_CNAME.serverSpec.password)) {
         // If the user name is to be updated, insist that the password also be changed.
         throw FaultUtil
               .createInvalidArgument(INFO_CNAME.serverSpec.userName,
                     "UserName must be updated in conjunction with password");
      }
      AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
      // The stored overrides are loaded into the info, so a patch that doesn't mention them passes
      // them back and updateHostOverrides keeps them.
      List<HypervisorHost> hostList = manager.getByVcId(ctx, vc.getId());
      VirtualCenterInfo vcInfo = getVcInfo(vc, hostList);
      INFO_UTIL.update(vcInfo, updateMap);
      update(vcInfo, vc);
   }

   /**
    * Rejects a null server name or user name, checks deployment-type feature limits, then scans
    * every stored VC for duplicates.
    */
   private void validateVc(VDIContext ctx, String excludedId, String serverName,
                           String userName, String uniqueId, StorageAcceleratorData cbrcData,
                           boolean isSeSparseReclamationEnabled, String vcDeploymentType)
           throws ADAMServerException, VCServerException {
      if (serverName == null) {
         String errMsg = "Error validating vCenter Server - server name not" +
                         " specified.";
         log.error(errMsg);
         throw new IllegalArgumentException(errMsg);
      }

      if (userName == null) {
         String errMsg = "Error validating vCenter Server - user name not" +
                         " specified.";
         log.error(errMsg);
         throw new IllegalArgumentException(errMsg);
      }

      // Null when the deployment type has no entry in the feature map or the map can't be read; in
      // that case both feature checks below are skipped.
      BigInteger deploymentFeatures = getDeploymentFeatureSetVal(vcDeploymentType);

      // E.g. a deployment whose feature set lacks CBRC rejects a spec with storage acceleration
      // enabled, but accepts one where it is disabled or absent.
      if (deploymentFeatures != null &&
              !Feature.CBRC.isSupported(deploymentFeatures) &&
              cbrcData != null && cbrcData.isEnabled()) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.ERROR_VC_CBRC_NOT_SUPPORTED.name(),
         "StorageAcceleratorData", "Error validating vCenter Server - Storage accelerator data should be disabled if VC " +
           "is deployed in " + vcDeploymentType);
      }

      if (deploymentFeatures != null &&
              !Feature.SPACE_RECLAMATION.isSupported(deploymentFeatures) &&
              isSeSparseReclamationEnabled) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(
                 ErrorCodes.ERROR_CODES.ERROR_VC_RECLAMATION_NOT_SUPPORTED.name(),
                 "isSeSparseReclamationEnabled", "Error validating vCenter Server - Space Reclamation should be disabled if VC " +
                         "is deployed in " + vcDeploymentType);
      }

      // Both sides pass through Util.getCanonicalHostName before the case-insensitive comparison
      // below.
      List<VC> vcs = AdamVCManager.getInstance().getAll(ctx);
      String newHostName = Util.getCanonicalHostName(serverName);
      for (VC vc : vcs) {
         // if we are updating skip scanning for itself
         if (excludedId != null && vc.getId().equalsIgnoreCase(excludedId)) {
            continue;
         }
         String vcHost = Util.getCanonicalHostName(vc.getServerName());
         // Same host and same user, ignoring case, means the entry already exists, while the same
         // host with another user is allowed. A different host with the same unique id throws code
         // 1104, which getErrorCode maps to ERROR_VC_DUPLICATE_UNIQUE_ID.
         if (Utility.compare(vcHost, newHostName, true) == 0) {
            // the same host may only be added again with another user name
            if (Utility.compare(userName, vc.getUserName(), true) == 0) {
               throw FaultUtil.createEntityAlreadyExists(
                     new VirtualCenterIdX(vc.getId()),
                     "VC already exists with host %s", serverName);
            }
         } else if (Utility.compare(vc.getUniqueId(), uniqueId, true) == 0) {
            throw new VCServerException(1104);
         }
      }
   }

   /**
    * The algorithm name must match a Thumbprint.Algorithm constant exactly. Otherwise valueOf
    * throws, and create and update wrap that exception as an unexpected fault.
    */
   private void overrideSslCertThumbprint(CertContext certContext,
                                          String thumbprint, String algorithm) {
      Thumbprint tpOverride =
            new Thumbprint(Thumbprint.Algorithm.valueOf(algorithm),
                  thumbprint);
      certContext.setThumbprintOverride(tpOverride);
   }

   /**
    * Opens a connection with the given credentials, reads the settings map and the server version,
    * then disconnects. Besides returning the unique id, it sets isCBRC2Supported; e.g. version
    * 6.7.0 compared with 6.5.0 gives true, and 6.0.0 gives false.
    */
   public String getUniqueId(String serverName, int port, boolean useSsl,
                             String userName, String password) throws VCServerException {
      Connection4 connection =
            ConnectionManager.getInstance().getConnection(userName, password,
                  serverName, port, useSsl);
      Map<String, Object> settings = null;
      try {
         settings = connection.getSettings();
         // Determining if CBRC 2.0 is supported depending on VC version.
         isCBRC2Supported = VCUtils.compareVersions(connection.getVersion(), VC_VERSION_SUPPORTS_CBRC_2) >= 0;
      } catch (VCServerException vce) {
         // A settings failure is only logged: the id comes back null and isCBRC2Supported keeps
         // the value it held before.
         log.debug("Failed to retrieve vc id: " + serverName);
      }
      Object uniqueId = null;
      if (settings != null) {
         uniqueId = settings.get(VC_UNIQUE_ID);
      }
      connection.disconnect();
      return uniqueId == null ? null : uniqueId.toString();
   }

   /**
    * Turns off the license-inventory alarm only when the server version is at least 4.1.0 and
    * every ESX host has a VDI license. It returns true only when the alarm was disabled and the
    * event sent. Each failure is logged at debug level and gives false, and any connection
    * obtained is released in the finally.
    */
   public boolean disableVcInvLicenseAlarm(String vcId, String serverName, int port, boolean useSsl, String userName, String password) {
      boolean success = false;
      Connection4 connection = null;

      try {
         connection = com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter.getConnection(vcId, serverName, port, useSsl, userName, password);
         String vcVersion = connection.getVersion();

         //disable the alarm if
         //  (1) vc version >= 4.1
         //  (2) all esx have vdi or vdi advanced licenses

         try {
            // E.g. "4.0.1" is below "4.1.0" and returns false; a version string that can't be
            // compared also returns false.
            if (VCUtils.compareVersions(vcVersion, "4.1.0") < 0) {
               return success;
            }
         } catch (Exception e) {
            return success;  // abandon attempt on invalid vc version
         }

         if (!connection.areAllEsxWithVdiLicenses()) {
            return success;
         }

         if (connection.disableVcAlarmLicenseInv()) {
            final Event e = events.create(EventType.ADMIN_VC_LICINV_ALARM_DISABLED);
            e.put(EventAttribute.PROP_VC_ADDRESS, VC.getURLFromComponents(serverName, port, useSsl));
            events.send(e);
            success = true;
         }

      } catch (VCServerException vcse) {
         log.debug("disableVCInvLicenseAlarm: VCServerException, code: "+Integer.toString(vcse.getErrorCode())+" details: "+vcse.getLocalizedMessage());
      } catch (Exception e) {
         log.debug("disableVCInvLicenseAlarm: Non VC Exception, details: "+e.getLocalizedMessage());
      } finally {
         if (connection != null) {
            com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter.releaseConnection(vcId, connection);
         }
      }
      return success;
   }

   /**
    * Synchronizes the stored overrides with the given list, matching by exact host path. E.g. with
    * A and B stored and A and C requested, A gets the new size, C is created under the VC's DN,
    * and B is deleted. A null list leaves the stored overrides untouched, while an empty array
    * deletes them all.
    */
   private void updateHostOverrides(VDIContext ctx, VC vc,
                                    StorageAcceleratorHostOverride[] hostList)
         throws ADAMServerException {
      if (hostList == null) {
         return;
      }
      AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
      List<HypervisorHost> existingHostList =
            AdamHypervisorHostManager.getInstance()
            .getByVcId(ctx, vc.getId());
      // The DN is used only for hosts created below; updated hosts keep their own stored VC DN.
      String vcDN = AdamVCManager.getInstance().getDN(ctx, vc.getId());
      for (StorageAcceleratorHostOverride host : hostList) {
         boolean found = false;
         for (int i = 0; i < existingHostList.size(); i++) {
            HypervisorHost existingHost = existingHostList.get(i);
            if (!host.getPath().equals(existingHost.getHostPath())) {
               continue;
            }
            HypervisorHost hostUpdate =
                  new HypervisorHost(existingHost.getId(),
                        existingHost.getVcDN(),
                        host.getPath(), host.getCacheSizeMB());
            manager.update(ctx, hostUpdate);
            // Removing the matched host leaves existingHostList holding only hosts that were not
            // requested, which the final loop deletes; breaking right away avoids the shifted
            // index. A path repeated in the request finds no match the second time and creates a
            // second host.
            existingHostList.remove(i);
            found = true;
            break;
         }
         if (!found) {
            HypervisorHost hostUpdate =
                  new HypervisorHost(Utility.allocGUID(), vcDN, host.getPath(),
                        host.getCacheSizeMB());
            manager.create(ctx, hostUpdate);
         }
      }
      // hosts no longer overridden are removed
      for (HypervisorHost host : existingHostList) {
         manager.delete(ctx, host);
      }
   }

   /**
    * Builds the read-only view returned by get and list. The password is redacted, SVI is always
    * reported as DISABLED, and a missing deployment type is filled from common configuration. The
    * version and instance UUID are fetched per VC, and a failure is logged and leaves that field
    * unset. The deletable and virtual-TPM flags come from the given pool set.
    */
   private VirtualCenterInfo createVcInfo(VC vc, List<HypervisorHost> hostList, Set<PoolInformation> pools) {
      VirtualCenterInfo vcInfo = new VirtualCenterInfo();
      VirtualCenterId entityId = new VirtualCenterIdX(vc.getId());
      vcInfo.setId(entityId);
      vcInfo.setRefId(vc.getObjectGUID());
      // The server-spec contains the vCenter user name.
      ServerSpec vcSpec = getVcSpec(vc,
            Util.REDACTED_PASSWORD);
      vcInfo.setServerSpec(vcSpec);

      String description = vc.getDescription();
      vcInfo.setDescription(StringUtils.isEmpty(description) ? null : description);
      vcInfo.setDisplayName(vc.getDisplayName());
      if (log.isDebugEnabled()) {
         log.debug("When Internal template fails provisioning, set Global Debug ON to preserve Internal " +
                 "template for analysis. Changing Global Debug state to: {}",
                 vc.getInstantCloneDebugEnabled() ? "Enabled" : "Disabled");
      }
      vcInfo.setInstantCloneDebugEnabled(vc.getInstantCloneDebugEnabled());
      if (vc.isVcSslCertThumbprintAccepted()) {
         CertificateThumbprint vcSslCertThumbprint = getThumbprint(vc.getVcSslCertThumbprint(),
               vc.getVcSslCertThumbprintAlgorithm());
         vcInfo.setCertificateOverride(vcSslCertThumbprint);
      }

      vcInfo.setEnabled(!vc.getDisabled());

      ConcurrentOperationLimits limits = getLimits(vc);
      vcInfo.setLimits(limits);

      StorageAcceleratorData cbrcData = getCbrcData(vc, hostList);
      vcInfo.setStorageAcceleratorData(cbrcData);

      // View Composer is no longer supported, so it is always reported as disabled.
      ViewComposerData viewComposerData = new ViewComposerData();
      viewComposerData.setViewComposerType(SviType.DISABLED.toString());
      vcInfo.setViewComposerData(viewComposerData);

      vcInfo.setSeSparseReclamationEnabled(vc.isSeSparseReclamationEnable());
      vcInfo.setVmcDeployment(vc.isVmcDeployment());
      vcInfo.setMaintenanceMode(vc.isMaintenanceMode());
      String deploymentType = vc.getDeploymentType();
      if (StringUtils.isEmpty(deploymentType)) {
         deploymentType = getDeploymentType();
      }
      vcInfo.setDeploymentType(deploymentType);
      // Each VC takes two lookups here, one for the version and one for the instance UUID, and
      // each can fail on its own without affecting the other.
      com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter virtualCenter = new com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter();
      try {
         String vcVersion = virtualCenter.getVersion(vc);
         vcInfo.setVersion(vcVersion);
      } catch (VCServerException vce) {
         log.warn("Unable to fetch Virtual Center version for " + vc.getUrl() + " : ", vce);
      }
      try {
         String vcInstanceUuid = virtualCenter.getInstanceUuid(vc);
         vcInfo.setInstanceUuid(vcInstanceUuid);
      } catch (VCServerException vce) {
         log.warn("Unable to fetch Virtual Center instanceUuid for " + vc.getUrl() + " : ", vce);
      }
      vcInfo.setIsDeletable(isDeletable(vc, pools));
      vcInfo.setHasVirtualTPMPools(hasVirtualTPMPools(vc, pools));

      return vcInfo;
   }

   /**
    * A VC is deletable when no pool's VM VC DN matches its DN, ignoring case. A null or empty pool
    * set, or a DN that can't be found, gives true.
    */
   private boolean isDeletable(VC vc, Set<PoolInformation> pools) {
      if (pools != null && !pools.isEmpty()) {
         String vcDN = AdamVCManager.getInstance().getDN(ctx, vc.getId());
         for (PoolInformation pool : pools) {
            if (vcDN != null && vcDN.equalsIgnoreCase(pool.getVmVCDN())) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * True only when some pool on this VC has virtual TPM added and a pool type for which
    * isNgvcProvisioned holds. A missing DN, a null pool set or an empty one gives false.
    */
   private boolean hasVirtualTPMPools(VC vc, Set<PoolInformation> pools) {
      String vcDN = AdamVCManager.getInstance().getDN(ctx, vc.getId());
      if (vcDN == null || pools == null || pools.isEmpty()) {
         return false;
      }
      // Check if VC has virtual TPM enabled pools
      for (PoolInformation pool : pools) {
         if (vcDN.equalsIgnoreCase(pool.getVmVCDN()) && pool.isAddVirtualTPM() && pool.getPoolType().isNgvcProvisioned()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Requires either of the two view privileges. Directory read errors become an unexpected fault
    * that names the entity id.
    */
   public VirtualCenterInfo get(VirtualCenterId entityId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, entityId,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permissions to get.");
      try {
         VirtualCenterIdX serverEntityId = new VirtualCenterIdX(entityId);
         String vcId = serverEntityId.getInternalId();
         VC vc = (VC)AdamVCManager.getInstance().getById(ctx, vcId);
         if (vc == null) {
            if (log.isDebugEnabled()) {
               log.debug("no such Vc: " + vcId);
            }
            throw FaultUtil.createEntityNotFound(entityId,
                  "VirtualCenter EntityId does not exist");
         }
         AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
         List<HypervisorHost> hostList = manager.getByVcId(ctx, vc.getId());
         return createVcInfo(vc, hostList, DesktopTracker.getInstance().getAllPools());
      }
      catch (ADAMServerException adse) {
         throw FaultUtil.createUnexpectedFault(
               "Failed to retrieve VirtualCenter Information: %s", entityId.getId(), new Object[0]);
      }
   }

   /**
    * Returns null, not an empty array, when no VCs are stored. The pool set is read once and
    * shared by every entry, and any failure, including one for a single VC, fails the whole list.
    */
   public VirtualCenterInfo[] list() {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permissions to list.");
      try {
         List<VC> vcList = AdamVCManager.getInstance().getAll(ctx);

         int numVcs = vcList.size();
         if (0 == numVcs) {
            return null;
         }

         if(log.isTraceEnabled()) {
            log.trace("Number of vcs: " + numVcs);
         }

         VirtualCenterInfo[] vcInfos = new VirtualCenterInfo[numVcs];
         int numVc = 0;
         Set<PoolInformation> pools = DesktopTracker.getInstance().getAllPools();
         for (VC vc : vcList) {
            AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
            List<HypervisorHost> hostList = manager.getByVcId(ctx, vc.getId());
            vcInfos[numVc] = createVcInfo(vc, hostList, pools);
            numVc++;
         }
         return vcInfos;
      }
      catch(Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to list all vc instances");
      }
   }

   /**
    * Refuses while any desktop pool or persistent data disk still uses the VC. It then removes the
    * VC's host overrides, its directory entry and its connection pool, and returns true. Once the
    * entry has been found, one removed or remove-failed event is sent either way.
    */
   public boolean delete(VirtualCenterId entityId) {
      PermissionUtil.enforcePrivilege(apiCtx, entityId,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient permissions to delete.");

      try {
         boolean succeeded = false;
         VirtualCenterIdX serverEntityId = new VirtualCenterIdX(entityId);
         String vcId = serverEntityId.getInternalId();
         VC vc = (VC) AdamVCManager.getInstance().getById(ctx, vcId);
         if (vc == null) {
            throw FaultUtil.createEntityNotFound(entityId,
                  "Unable to find specified entity");
         }
         try {
            List<DesktopPool> pools = AdamPoolManager.getInstance().getByVC(ctx, vcId);
            // E.g. with two pools left, the message says the server is still used by 2 pools; the
            // catch below turns the ADAMServerException into an invalid-state fault.
            if (pools.size() > 0) {
               String error =
                     String.format("Virtual Center [%s] is still used by %d pools",
                           vc.getServerName(), pools.size());
               log.debug(error);
               throw new ADAMServerException(2112,
                     error);
            }

            List<DataDisk> dataDisks = AdamDataDiskManager.getInstance().getByVcId(ctx, vcId);
            if (!dataDisks.isEmpty()) {
               final String error = String.format("Virtual Center [%s] is still used by %d persistent disks.",
                                                  vc.getServerName(), dataDisks.size());
               log.debug(error);
               throw new ADAMServerException(2112,
                                             error);
            }
            try {
               removeHypervisorHosts(ctx, vcId);
            } catch (Exception e) {
               // ignored, only logged
               log.debug("Error on removing HypervisorHosts", e);
            }
            // The directory entry is deleted before the connection pool is destroyed, so a failure
            // here leaves the pool in place and reports the remove as failed.
            AdamVCManager.getInstance().delete(ctx, vcId);
            com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter.destroyPool(vc);
            succeeded = true;
            if (log.isDebugEnabled()) {
               log.debug("Vc deleted: " + vc.getServerName());
            }
            return succeeded;
         } finally {
            final Event event;
            if (succeeded) {
               event = events.create(EventType.ADMIN_VC_REMOVED, ctx.getUserContext());
            } else {
               event = events.create(EventType.ADMIN_VC_REMOVE_FAILED, ctx.getUserContext());
            }
            event.put(EventAttribute.PROP_VC_DEPLOYMENT_TYPE, vc.getDeploymentType());
            events.addVCInfo(event, vc);
            events.send(event);
         }
      } catch (RuntimeFault e) {
         throw e;
      } catch (ADAMServerException e) {
         throw FaultUtil.createInvalidState(e.getMessage());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Failed to remove a vc instance");
      }
   }

   /**
    * Deletes the hypervisor hosts stored under this VC id one at a time; a failure partway stops
    * the loop and keeps the deletions already made.
    */
   private void removeHypervisorHosts(VDIContext ctx, String vcId) throws ADAMServerException {
      AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
      List<HypervisorHost> existingHostList =
            AdamHypervisorHostManager.getInstance()
                  .getByVcId(ctx, vcId);
      for (HypervisorHost host : existingHostList) {
         manager.delete(ctx, host);
      }
   }

   /**
    * Collects every tracked pool whose source is INSTANT_CLONE_ENGINE and that has CBRC enabled,
    * copying its name, display name, description and machine count. isFarm is set only for
    * automated instant clone farms. The scan covers all tracked pools, and the result is an empty
    * array when none match.
    */
   public VirtualCenter.UnsupportedDesktopOrFarmDetails[] listUnsupportedDesktopsAndFarmsForVMC(VirtualCenterId id) {
      DesktopTracker tracker = DesktopTracker.getInstance();
      Set<PoolInformation> allPoolInformation = tracker.getAllPools();
      List<VirtualCenter.UnsupportedDesktopOrFarmDetails> unsupportedPoolsAndFarms = new ArrayList<>();
      for (PoolInformation poolInformation : allPoolInformation) {
         String poolSource = DesktopEntityDefinition.getPoolSource(poolInformation.getPoolType());
         if ("INSTANT_CLONE_ENGINE".equals(poolSource) && poolInformation.isCbrcEnabled()) {
            VirtualCenter.UnsupportedDesktopOrFarmDetails unsupportedDesktopOrFarm = new VirtualCenter.UnsupportedDesktopOrFarmDetails();
            unsupportedDesktopOrFarm.name = poolInformation.getCn();
            unsupportedDesktopOrFarm.displayName = poolInformation.getDisplayName();
            unsupportedDesktopOrFarm.description = poolInformation.getDescription();
            unsupportedDesktopOrFarm.numMachines = poolInformation.getMachineCount();
            if (poolInformation.isAutomatedInstantCloneFarm()) {
               unsupportedDesktopOrFarm.isFarm = true;
            }
            unsupportedPoolsAndFarms.add(unsupportedDesktopOrFarm);
         }
      }
      return unsupportedPoolsAndFarms.toArray(new
            VirtualCenter.UnsupportedDesktopOrFarmDetails[unsupportedPoolsAndFarms.size()]);
   }

   /**
    * Checks only when CBRC is enabled. A given size goes to the range check; a missing one is set
    * to 1024 on the spec itself, so create's VC constructor, which runs afterwards, stores 1024.
    */
   private void validateCBRCData(StorageAcceleratorData cbrcData) throws VCServerException {
      if(cbrcData.enabled) {
         if (cbrcData.getDefaultCacheSizeMB() != null) {
            validateCBRCData(cbrcData.getDefaultCacheSizeMB().intValue());
         } else {
            cbrcData.defaultCacheSizeMB = DEFAULT_CACHESIZE;
         }
      }

   }

   /**
    * The range depends on isCBRC2Supported, so a connection must have set it first. Without CBRC 2
    * the size must lie in 100 to 2048 MB; with it, 100 to 32768 MB. E.g. 4096 fails the first
    * range and passes the second, while 100 and 2048 pass both.
    */
   private void validateCBRCData(int defaultCacheSizeMB) {
      log.debug("CBRC2Supported value is : {}", isCBRC2Supported);
      log.debug("CBRCDefaultCacheSizeMB value is : {}", defaultCacheSizeMB);
      if(!isCBRC2Supported &&
            (defaultCacheSizeMB < MINIMUM_DCACHE_SIZE || defaultCacheSizeMB > MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_1)) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.INVALID_VALUE_OF_DCACHESIZE_FOR_CBRC_1.name(),
               "View Storage Accelerator : CRBC1.0 cache is supported",
               "Error validating vCenter Server -  - default cache size should be within the range of 100MB to 2GB.");
      } else if(defaultCacheSizeMB < MINIMUM_DCACHE_SIZE || defaultCacheSizeMB > MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_2) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ErrorCodes.ERROR_CODES.INVALID_VALUE_OF_DCACHESIZE_FOR_CBRC_1.name(), "View Storage Accelerator : CRBC2.0 cache is supported",
               "Error validating vCenter Server -  - default cache size should be within the range of 100MB to 32GB.");
      }
   }

   /**
    * Fetches the server version for the given definition and derives the storage-accelerator and
    * space-reclamation status from it. Auth failure code 1000 is reported as
    * ERROR_VC_AUTH_BAD_USER_PASSWORD; every other failure becomes an unexpected fault with no
    * error code.
    */
   public VirtualCenterFeatureDetails getFeatureDetailsByServerDefinition(ServerDefinition serverDefinition) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
            Arrays.asList(AdminPrivilege.VC_CONFIG_VIEW, AdminPrivilege.GLOBAL_CONFIG_VIEW),
            "Insufficient permission to perform operation.");
      VirtualCenterFeatureDetails vcFeatureDetails = new VirtualCenterFeatureDetails();
      try {

         com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter vc = new com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter();
         String vcVersion = vc.getVersion(serverDefinition);

         vcFeatureDetails.storageAcceleratorStatus = StorageAcceleratorManager.validate(vcVersion);
         vcFeatureDetails.spaceReclamationStatus = SpaceReclamationManager.getSpaceReclamationStatus(apiCtx.getVDIContext(), vcVersion);
         vcFeatureDetails.version = vcVersion;
         return vcFeatureDetails;
      } catch (VCServerException e) {
         String errorCode = null;
         if (e.getErrorCode() == 1000){
            errorCode = ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
         }
         throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode, "Unexpected exception while fetching feature deatils from the virtual center.");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(null, "Unexpected exception while fetching feature deatils from the virtual center.");
      }

   }

   /**
    * Reads the COMMON entry of common configuration with the default context, upper-cases its
    * deployment type, and treats a missing value as GENERAL; e.g. "azure" becomes "AZURE". Only
    * the six listed values are returned, and anything else becomes an unexpected fault.
    */
   private static String getDeploymentType() {
      String deploymentType = null;
      try {
         CommonConfiguration common =
               (CommonConfiguration) ADAMCommonConfigManager.Factory.getInstance().getById(
                     VDIContext.getDefaultContext(), "COMMON");
         deploymentType = (common.getDeploymentType() == null) ? "GENERAL" : common
               .getDeploymentType().toUpperCase();

      } catch (ADAMServerException e) {
         log.error("Error while reading common/pae-deploymentType");
         log.debug("Error while reading common/pae-deploymentType: ", e);
      }

      switch (deploymentType) {
      case "GENERAL":
      case "AWS":
      case "AZURE":
      case "DELLEMC":
      case "GOOGLE":
      case "ORACLE":
         return deploymentType;
      default:
         throw FaultUtil.createUnexpectedFault("Invalid Type stored in LDAP");
      }
   }

   /**
    * Looks the deployment type up in the COMMON entry's feature map and parses the stored string
    * as a decimal BigInteger, which validateVc passes to the Feature isSupported checks. It
    * returns null when the map or key is absent or the read fails; a non-numeric value throws
    * NumberFormatException out of this method.
    */
   private BigInteger getDeploymentFeatureSetVal(String deploymentType) {
      BigInteger deploymentFeatureSetVal = null;
      try {
         String deploymentFeatureStr = null;
         CommonConfiguration common =
                 (CommonConfiguration) ADAMCommonConfigManager.Factory.getInstance().getById(
                         VDIContext.getDefaultContext(), "COMMON");
         deploymentFeatureStr = (common.getDeploymentFeatureMap() != null) ? (String) common
                 .getDeploymentFeatureMap().get(deploymentType) : null;
         if (deploymentFeatureStr != null) {
            deploymentFeatureSetVal = new BigInteger(deploymentFeatureStr);
         }
      } catch (ADAMServerException e) {
         log.error("Error while reading common/pae-deploymentFeatureMap");
         log.debug("Error while reading common/pae-deploymentFeatureMap: ", e);
      }
      return deploymentFeatureSetVal;
   }

}

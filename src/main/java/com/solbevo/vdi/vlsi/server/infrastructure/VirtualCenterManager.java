/*
 * Manages VC server registrations for the admin API: it creates, reads, lists, updates and deletes
 * VC records kept through AdamVCManager, along with their per-host storage accelerator overrides.
 * Create and update work the same way. Each sets up a thread-local certificate context and
 * connects to the server to read its unique ID and version. It then checks for duplicates and
 * deployment feature limits in validateVc, builds a fresh VC object, persists it and emits admin
 * events. Reads turn stored VC records into VirtualCenterInfo objects with a redacted password,
 * while the property-map update path rebuilds full info from the stored record before applying
 * changes. The instance field isCBRC2Supported is written by getUniqueId and read by cache size
 * validation, so on a given instance a connection has to be made before cache sizes are checked.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.daas.cloneprep.service.Feature;
import com.solbevo.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.solbevo.vdi.adamwrapper.adam.AdamDataDiskManager;
import com.solbevo.vdi.adamwrapper.adam.AdamHypervisorHostManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CommonConfiguration;
import com.solbevo.vdi.adamwrapper.objects.DataDisk;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.HypervisorHost;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.objects.VC.SviType;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.admin.be.common.AdminEventLogger;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.commonutils.Thumbprint;
import com.solbevo.vdi.commonutils.Thumbprint.Algorithm;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertContext;
import com.solbevo.vdi.ssl.CertContext.CertContainer;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcwrapper.Connection4;
import com.solbevo.vdi.vcwrapper.ConnectionManager;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.ConcurrentOperationLimits;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.StorageAcceleratorData;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.StorageAcceleratorHostOverride;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.ViewComposerData;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.VirtualCenterFeatureDetails;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.VirtualCenterInfo;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter.VirtualCenterSpec;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.util.SecureString;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate.CertificateThumbprint;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate.ServerDefinition;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate.ServerSpec;
import com.solbevo.vdi.vlsi.cname.vdi.infrastructure.VirtualCenterCName.VirtualCenterInfoCName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.utils.virtualcenter.SpaceReclamationManager;
import com.solbevo.vdi.vlsi.server.utils.virtualcenter.StorageAcceleratorManager;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.VirtualCenterUtil.VirtualCenterInfoUtil;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.VirtualCenterUtil.VirtualCenterSpecUtil;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the caller's API context and its VDIContext, used for permission checks and directory
 * calls, plus the isCBRC2Supported flag set by the last successful unique ID read, so an instance
 * carries per-request state between calls.
 */
public class VirtualCenterManager {

   private static final Logger log = Logger.getLogger(VirtualCenterManager.class);
   /**
    * Used whenever a spec or a stored URL carries port 0; for example a spec with port 0 and SSL
    * on yields a URL built with port 443.
    */
   private static final int DEFAULT_VC_PORT = 443;
   private static final boolean DEFAULT_INSTANT_CLONE_DEBUG_ENABLED = false;
   /**
    * Key looked up in the settings map returned by the VC connection; its value becomes the VC's
    * stored unique ID, which validateVc uses for duplicate detection.
    */
   private static final String VC_UNIQUE_ID = "instance.id";
   /**
    * A single static logger sends the admin events for every instance of this manager.
    */
   private static final AdminEventLogger events = new AdminEventLogger();
   /**
    * Version threshold compared against the connected VC's version in getUniqueId; at or above it,
    * the larger cache size limit applies.
    */
   private static final String VC_VERSION_SUPPORTS_CBRC_2 = "6.5.0";

   /**
    * Cache size in MB used when storage accelerator data is absent, disabled at create time,
    * enabled without a size, or stored as 0.
    */
   private static final int DEFAULT_CACHESIZE = 1024;
   /**
    * Upper bound in MB when isCBRC2Supported is false; together with the 100 MB minimum, a size of
    * 2048 passes and 2049 fails.
    */
   private static final int MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_1 = 2048;
   /**
    * Upper bound in MB when isCBRC2Supported is true, so 4096 is rejected for an older VC but
    * accepted for one at or above the CBRC 2 version.
    */
   private static final int MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_2 = 32768;
   private static final int MINIMUM_DCACHE_SIZE = 100;
   /**
    * Written only in getUniqueId after a successful settings read and read by the int overload of
    * validateCBRCData; it keeps its previous value, false on a new instance, if no settings read
    * has succeeded yet.
    */
   private boolean isCBRC2Supported;
   
   private final ViewAPIContext apiCtx;
   /**
    * Directory context taken from apiCtx in the constructor and passed to the AdamVCManager and
    * AdamHypervisorHostManager calls; getDeploymentType and getDeploymentFeatureSetVal open their
    * own default context instead.
    */
   private VDIContext ctx = null;
   /**
    * Exact, case-sensitive lookup from the API's view composer type string to SviType, filled in
    * the constructor with three names.
    */
   private final Map<String, SviType> stringToSviType = new HashMap<String, SviType>();

   /**
    * SPEC_UTIL validates create specs, INFO_UTIL applies property-map changes to a
    * VirtualCenterInfo, and INFO_CNAME supplies the property names those maps are keyed by.
    */
   private static final VirtualCenterSpecUtil SPEC_UTIL = new VirtualCenterSpecUtil();
   private static final VirtualCenterInfoUtil INFO_UTIL = new VirtualCenterInfoUtil();
   private static final VirtualCenterInfoCName INFO_CNAME = new VirtualCenterInfoCName();

   /**
    * VirtualCenterManager constructor
    *
    * @param apiCtx APIContext
    */
   public VirtualCenterManager(final ViewAPIContext apiCtx) {
      // apiCtx must be non-null; its VDIContext is captured once here and reused for every later
      // call on this manager.
      this.apiCtx = apiCtx;
      ctx = apiCtx.getVDIContext();
      stringToSviType.put("DISABLED", SviType.DISABLED);
      stringToSviType.put("LOCAL_TO_VC", SviType.LOCAL_TO_VC);
      stringToSviType.put("STANDALONE", SviType.STANDALONE);
   }

      /**
    * Default the instant clone engine provisioning limit to 20 when it is not set.
    * @param createSpec VC creation spec
    */
   private void defaultIfNullCreationSpec(VirtualCenterSpec createSpec) {
      // Only a non-null limits object is touched; when limits is null, create falls back to 20 for
      // the instant clone limit along with defaults for the other limits. Filling the field here
      // happens before SPEC_UTIL.validate sees the spec.
      if (createSpec.limits != null)
      {
         if(createSpec.limits.instantCloneEngineProvisioningLimit == null)
         {
            createSpec.limits.instantCloneEngineProvisioningLimit = 20;
         }
      }
  }


   /**
    * get SviType from a string
    *
    * @param viewComposerType view composer type string
    * @return SviType for the viewComposerType
    */
   public SviType getSviType(final String viewComposerType) {
      // The lookup is exact, so "disabled" or a name with surrounding spaces is not found, and
      // null also misses the map; each ends in an invalid-argument fault naming viewComposerType.
      final SviType sviType = stringToSviType.get(viewComposerType);
      if (null == sviType) {
         throw FaultUtil.createInvalidArgument("viewComposerType", "Invalid view composer type \"%s\"", viewComposerType);
      }
      return sviType;
  }

   /**
    * Add a VC instance
    *
    * @param createSpec VC instance info
    * @return created VC instance unique Id
    */
   public VirtualCenterId create(final VirtualCenterSpec createSpec) {
      // The GUID is allocated up front because disableVcInvLicenseAlarm needs a VC ID before the
      // record exists; the same ID becomes the stored record's ID.
      final String vcId = Utility.allocGUID();
      // Starts empty so the outer finally can always close it, even when permission or validation
      // fails before the real password is unpacked.
      DestroyableString password = DestroyableString.empty();
      try {
         // Permission and spec validation run before the event-sending try block, so failures here
         // throw without emitting an ADMIN_VC_ADD_FAILED event.
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permissions to create.");
          defaultIfNullCreationSpec(createSpec);
         SPEC_UTIL.validate(createSpec);
         
         boolean succeeded = false;
         CertContext certContext = null;
         final ServerSpec vcSpec = createSpec.getServerSpec();
         // A port of 0 means unset; for example port 0 becomes 443, while port 8443 is kept and
         // embedded in the URL built below.
         final int vcPort = (0 == vcSpec.getPort()) ? DEFAULT_VC_PORT : vcSpec.getPort();
         final String description = createSpec.getDescription();
         final String displayName = createSpec.getDisplayName();
         final Boolean instantCloneDebugEnabled = createSpec.getInstantCloneDebugEnabled();
         // An explicit deployment type in the spec wins; otherwise the type stored in the common
         // configuration is used, and getDeploymentType throws if that stored value is not one of
         // its allowed names.
         final String vcDeploymentType = (createSpec.getDeploymentType() != null) ? createSpec.getDeploymentType() : getDeploymentType();

         // The password arrives packed in a secure string and is unpacked into a DestroyableString
         // that is used for the connection, the license alarm call and the stored VC record.
         password = CommonUtils.unpackSensitiveDataForLDAP(Util.secureStringAsBytes(vcSpec.getPassword()), true);

         final StorageAcceleratorData cbrcData = createSpec.getStorageAcceleratorData();

         final CertificateThumbprint vcSslCertThumbprint = createSpec.getCertificateOverride();
         final String vcUrl = VC.getURLFromComponents(vcSpec.getServerName(), vcPort, vcSpec.isUseSSL());

         // Everything from here on is covered by the finally that sends either ADMIN_VC_ADDED or
         // ADMIN_VC_ADD_FAILED with the VC URL and deployment type attached.
         try {
            final CertContainer certContainer = new CertContainer();
            String uniqueId;
            try {
               // With the cert valid thumbprint override, only accept thumbprint is needed
               certContext = CertContext.getThreadLocal();
               certContext.setCertContainer(certContainer);
               certContext.setHostName(vcSpec.getServerName());
               certContext.setPort(vcPort);

               // The override is installed only when the spec supplies a thumbprint; otherwise the
               // context carries just host, port and the empty container.
               if (null != vcSslCertThumbprint) {
                  overrideSslCertThumbprint(certContext, vcSslCertThumbprint.getSslCertThumbprint(), vcSslCertThumbprint.getSslCertThumbprintAlgorithm());
               }

               // Besides reading the unique ID, this sets isCBRC2Supported, which validateCBRCData
               // relies on a few steps later.
               uniqueId = getUniqueId(vcSpec.getServerName(), vcPort, vcSpec.isUseSSL(), vcSpec.getUserName(), password);

               // Passing null as the VC ID makes every existing VC take part in the duplicate host
               // and unique ID checks.
               validateVc(ctx, null, vcSpec.getServerName(), vcSpec.getUserName(), uniqueId, cbrcData, createSpec.isSeSparseReclamationEnabled(), vcDeploymentType);
               
               // The boolean result is ignored, so a failure to disable the alarm does not stop
               // the VC from being added.
               if(createSpec.isDisableVCInventoryLicenseAlarm()) {
                    disableVcInvLicenseAlarm(vcId, vcSpec.getServerName(), vcSpec.getPort(), vcSpec.isUseSSL(), vcSpec.getUserName(), password);
               }

            } finally {
               // Removed right after the connection work, and certContext is nulled so the outer
               // finally does not remove it a second time.
               CertContext.removeThreadLocal();
               certContext = null;
            }

            String vcConfigId = null;
            final ViewComposerData viewComposerData = createSpec.getViewComposerData();

            String viewComposerUrl = null;

            // A missing viewComposerData counts as DISABLED; any other recognized type is refused
            // below with UnsupportedOperationException, which reaches the caller as an unexpected
            // fault through the generic Exception catch.
            final SviType sviType = (null != viewComposerData) ? getSviType(viewComposerData.getViewComposerType()) : SviType.DISABLED;
            
            if(sviType != SviType.DISABLED)
            {
                throw new UnsupportedOperationException("Invalid value set for the property. View Composer is no longer supported from Horizon version 2012 onwards.");
            }

            // Checks the default cache size against isCBRC2Supported, or fills in 1024 MB when
            // enabled without a size, before the VC constructor reads that value.
            if (null != cbrcData) {
               validateCBRCData(cbrcData);
            }

            final ConcurrentOperationLimits limits = createSpec.getLimits();

            // When limits is null the defaults are 20 provisioning, 50 power operations, 12
            // maintenance and 20 instant clone operations; when storage accelerator is disabled or
            // absent, 1024 MB is stored whatever size the spec holds.
            final VC vc = new VC(vcId, description, // description
                                 displayName, // displayname
                                 false, // disabled
                                 vcUrl, // url (includes the port)
                                 vcSpec.getUserName(),
                                 password,
                                 (null != limits) ? limits.getVcProvisioningLimit() : 20, // createDampFactor
                                 (null != limits) ? limits.getVcPowerOperationsLimit() : 50, // deleteDampFactor
                                 (null != limits) ? limits.getViewComposerMaintenanceLimit() : 12, // allRefitDampFactor
                                 (null != limits) ? limits.getInstantCloneEngineProvisioningLimit() : 20, // instantCreateDampFactor
                                 uniqueId,
                                 sviType,
                                 viewComposerUrl,
                                 null, // sviUsername,
                                 vcConfigId,
                                 (null != cbrcData) ? cbrcData.isEnabled() : false,
                                 (null != cbrcData && cbrcData.isEnabled()) ? cbrcData.getDefaultCacheSizeMB() :
                                 DEFAULT_CACHESIZE,
                                 null != vcSslCertThumbprint,
                                 (null != vcSslCertThumbprint) ? vcSslCertThumbprint.getSslCertThumbprint() : null,
                                 (null != vcSslCertThumbprint) ? vcSslCertThumbprint.getSslCertThumbprintAlgorithm() : null,
                                 createSpec.isSeSparseReclamationEnabled(),
                                 null, //default list of nvpairs for the vc
                                 vcDeploymentType,
                                 false,
                                 null,
                                 5);      
            // A null debug flag in the spec is stored as false.
            vc.setInstantCloneDebugEnabled(instantCloneDebugEnabled == null ? DEFAULT_INSTANT_CLONE_DEBUG_ENABLED : instantCloneDebugEnabled.booleanValue());
            // succeeded flips only after the record is written, so a later failure in host
            // override updates still reports ADMIN_VC_ADDED while the call itself throws.
            AdamVCManager.getInstance().create(ctx, vc);
            succeeded = true;
            if (log.isDebugEnabled()) {
               log.debug("Vc created: " + vc.getServerName());
            }

            // Host overrides are written after the record because updateHostOverrides looks up the
            // VC's directory DN and existing host entries by its ID.
            if (null != cbrcData) {
               final StorageAcceleratorHostOverride[] cbrcHostList = cbrcData.getHostOverrides();
               updateHostOverrides(ctx, vc, cbrcHostList);
            }
             // The returned entity ID wraps the GUID allocated at the start of this method.
             final VirtualCenterId entityId = new VirtualCenterIdX(vc.getId());

            return entityId;
         } finally {
            if (certContext != null) {
               CertContext.removeThreadLocal();
            }
            Event event;
            if (succeeded) {
               event = events.create(EventType.ADMIN_VC_ADDED, ctx.getUserContext());
            } else {
               event = events.create(EventType.ADMIN_VC_ADD_FAILED, ctx.getUserContext());
            }
            // The URL and deployment type are attached on failure too, so a failed event still
            // names the target server.
            event.put(EventAttribute.PROP_VC_ADDRESS, vcUrl);
            event.put(EventAttribute.PROP_VC_DEPLOYMENT_TYPE, vcDeploymentType);
            events.send(event);
         }
      } catch (RuntimeFault e) {
         throw e;
      } catch (VCServerException e) {
         throw FaultUtil.createInvalidRequestWithErrorCode(getErrorCode(e), "Failed to add Virtual Center instance.");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to add vc instance: " + e.getMessage());
      } finally {
         // Closes the unpacked password on every exit path, including permission and validation
         // failures where it is still the empty placeholder.
         password.close();
      }
   }

   /**
    * Return the error code for the given exception
    *
    * @param e VCServerException
    * @return error code
    */
   private String getErrorCode(final VCServerException e) {
      // Maps VC error codes to API error code names; for example code 1104, thrown by validateVc
      // for a reused unique ID, becomes ERROR_VC_DUPLICATE_UNIQUE_ID. Any other code yields null,
      // and the fault is then created without a specific code.
      switch (e.getErrorCode()) {
         case 1000:
            return ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();

         case 1001:
            return ERROR_CODES.ERROR_VC_AUTH_NETWORK_CONNECTION.name();

         case 1002:
            return ERROR_CODES.ERROR_VC_AUTH_UNKNOWN.name();

         case 1003:
            return ERROR_CODES.ERROR_VC_AUTH_WRONG_PRODUCT_TYPE.name();

         case 1104:
            return ERROR_CODES.ERROR_VC_DUPLICATE_UNIQUE_ID.name();
      }
      return null;
  }

   /**
    * Generate VC ServerSpec from VC
    *
    * @param vc VC instance
    * @param password Vc password
    * @return VC ServerSpec
    */
   private static ServerSpec getVcSpec(final VC vc, final SecureString password) {
      // Reverses VC.getURLFromComponents: host, port and SSL flag are parsed back out of the
      // stored URL, and a parsed port of 0 is reported as 443.
      final ServerSpec vcSpec = new ServerSpec();
      final String vcUrl = vc.getUrl();

      vcSpec.setServerName(VC.getServerNameFromURL(vcUrl));

      final int vcPort = VC.getPortFromURL(vcUrl);
      vcSpec.setPort((vcPort == 0) ? DEFAULT_VC_PORT : vcPort);

      vcSpec.setUseSSL(VC.getUseSSLFromURL(vcUrl));
      vcSpec.setUserName(vc.getUserName());
      vcSpec.setPassword(password);
      // The server type is set to VIRTUAL_CENTER whichever password form the caller supplies,
      // stored cipher or redacted.
      vcSpec.setServerType("VIRTUAL_CENTER");
      return vcSpec;
  }

   /**
    * Generate ThumbPrint from given thumbprint and algorithm
    *
    * @param thumbprint thumbprint
    * @param algorithm thumbprint algorithm
    * @return ThumbPrint
    */
   private static CertificateThumbprint getThumbprint(final String thumbprint, final String algorithm) {
      // Called only when the stored VC has an accepted thumbprint, so both values come from the
      // record.
      final CertificateThumbprint certThumbprint = new CertificateThumbprint();
      certThumbprint.setSslCertThumbprint(thumbprint);
      certThumbprint.setSslCertThumbprintAlgorithm(algorithm);
      return certThumbprint;
  }

   /**
    * Generate ConcurrentOperationLimits from VC
    *
    * @param vc VC instance
    * @return concurrent operation limits
    */
   private static ConcurrentOperationLimits getLimits(final VC vc) {
      // Maps the stored damp factors back to API limit names: create to provisioning, delete to
      // power operations, all-refit to maintenance and instant create to instant clone
      // provisioning, the inverse of the constructor arguments in create and update.
      final ConcurrentOperationLimits limits = new ConcurrentOperationLimits();
      limits.setVcProvisioningLimit(vc.getCreateDampFactor());
      limits.setVcPowerOperationsLimit(vc.getDeleteDampFactor());
      limits.setViewComposerMaintenanceLimit(vc.getAllRefitDampFactor());
        limits.setInstantCloneEngineProvisioningLimit(vc.getInstantCreateDampFactor());
      return limits;

  }

   /**
    * Generate StorageAcceleratorData from VC and host list
    *
    * @param vc VC
    * @param hostList Host list
    * @return StorageAcceleratorData
    */
   private static StorageAcceleratorData getCbrcData(final VC vc, final List<HypervisorHost> hostList) {
      final StorageAcceleratorData cbrcData = new StorageAcceleratorData();
      cbrcData.setEnabled(vc.isCBRCEnable());
      final int defaultCacheSizeInMB = vc.getCBRCRequiredCacheSize();
      // A stored cache size of 0 is reported as 1024, so a VC with no recorded size shows the
      // default rather than zero.
      cbrcData.setDefaultCacheSizeMB((0 == defaultCacheSizeInMB) ? DEFAULT_CACHESIZE : defaultCacheSizeInMB);

      // With no host entries the overrides array stays unset rather than empty; otherwise each
      // host contributes its path and its own cache size, in list order.
      if (!hostList.isEmpty()) {
          final StorageAcceleratorHostOverride[] allocatedHostList = new StorageAcceleratorHostOverride[hostList.size()];
         int i = 0;
         for (final HypervisorHost host : hostList) {
            final StorageAcceleratorHostOverride hypervisorHost = new StorageAcceleratorHostOverride();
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
    * Generate VC info
    *
    * @param vc VC instance
    * @param hostList Host list
    * @return VC info
    */
   private static VirtualCenterInfo getVcInfo(final VC vc, final List<HypervisorHost> hostList) {
      // Builds the editable view used by the property-map update path; unlike createVcInfo it
      // carries the stored encrypted password, so update can pass it through unchanged when no new
      // password is given.
      final VirtualCenterInfo result = new VirtualCenterInfo();

      // The cipher string is wrapped as a SecureString; update later reads it back with
      // DestroyableString.fromCipherString when the password is not among the changed properties.
      final ServerSpec vcSpec = getVcSpec(vc, Util.toSecureString(vc.getPassword().getCipherString()));
      result.setServerSpec(vcSpec);

      final String description = vc.getDescription();
      // An empty stored description is reported as null, so the update path carries null instead
      // of an empty string.
      result.setDescription(StringUtils.isEmpty(description) ? null : description);

      result.setDisplayName(vc.getDisplayName());

      if (vc.isVcSslCertThumbprintAccepted()) {
         final CertificateThumbprint vcSslCertThumbprint = getThumbprint(vc.getVcSslCertThumbprint(), vc.getVcSslCertThumbprintAlgorithm());
         result.setCertificateOverride(vcSslCertThumbprint);
      }

      final ConcurrentOperationLimits limits = getLimits(vc);
      result.setLimits(limits);

      final StorageAcceleratorData cbrcData = getCbrcData(vc, hostList);
      result.setStorageAcceleratorData(cbrcData);
      
      // No view composer data is set here, so unless the change map supplies it, update treats the
      // VC as DISABLED.
      result.setSeSparseReclamationEnabled(vc.isSeSparseReclamationEnable());
      result.setDeploymentType(vc.getDeploymentType());
      
      // Disabled is the oposite of enabled
      result.setEnabled(!vc.getDisabled());
      result.setMaintenanceMode(vc.isMaintenanceMode());
      result.setInstantCloneDebugEnabled(vc.getInstantCloneDebugEnabled());

      return result;
  }

      /**
    * Collect changed VC properties
    *
    * @param old original VC instance
    * @param vc modified VC instance
    * @return Map of modified properties
    */
   private Map<String, String> diffVc(VC old, VC vc) {
      // Produces one entry per changed property, and update sends one ADMIN_VC_EDITED event per
      // entry; for example raising createDampFactor from 20 to 30 gives the entry
      // createDampFactor=30.
      final Map<String, String> diff = new HashMap<String, String>();

      if (old.getCreateDampFactor() != vc.getCreateDampFactor()) {
         diff.put("createDampFactor", Integer.toString(vc.getCreateDampFactor()));
      }

      if (old.getDeleteDampFactor() != vc.getDeleteDampFactor()) {
         diff.put("deleteDampFactor", Integer.toString(vc.getDeleteDampFactor()));
      }

      if (old.getSviCreateDampFactor() != vc.getSviCreateDampFactor()) {
         diff.put("sviCreateDampFactor", Integer.toString(vc.getSviCreateDampFactor()));
      }

      if (old.getAllRefitDampFactor() != vc.getAllRefitDampFactor()) {
         diff.put("allRefitDampFactor", Integer.toString(vc.getAllRefitDampFactor()));
      }
      
      if (old.getInstantCreateDampFactor() != vc.getInstantCreateDampFactor()) {
          diff.put("instantCreateDampFactor", Integer.toString(vc.getInstantCreateDampFactor()));
       }

      // URL and user name compare case-insensitively; for the URL the old value is recorded, not
      // the new one.
      if (!StringUtils.equalsIgnoreCase(old.getUrl(), vc.getUrl())) {
         diff.put("Old URL", old.getUrl());
      }

      if (!StringUtils.equalsIgnoreCase(old.getUserName(), vc.getUserName())) {
         diff.put("UserName", vc.getUserName());
      }

      // Only a mask is written for the password, so the edit events built from this map never
      // carry its value.
      if (!Objects.equals(old.getPassword(), vc.getPassword())) {
         diff.put("Password", "******");  // SECURITY: Scrub password
      }

      if (!StringUtils.equals(old.getDescription(), vc.getDescription())) {
         diff.put("Description", vc.getDescription());
      }

      if (old.getUseSSL() != vc.getUseSSL()) {
         diff.put("UseSSL", (vc.getUseSSL() ? "1" : "0"));
      }

      if (old.isUseSVI() != vc.isUseSVI()) {
         diff.put("UseSVI", (vc.isUseSVI() ? "1" : "0"));
      }

      // View composer port, type, URL, user and SSL differences are recorded only when the new VC
      // uses it; a port that fails with MalformedURLException counts as 0 on that side.
      if (vc.isUseSVI()) {
         int oldSviPort = 0;
         try {
            oldSviPort = old.getSviPort();
         } catch (MalformedURLException e) {
            //skip invalid URL
         }
         int sviPort = 0;
         try {
            sviPort = vc.getSviPort();
         } catch (MalformedURLException e) {
            //skip invalid URL
         }
         if (oldSviPort != sviPort) {
            diff.put("SviPort", String.valueOf(sviPort));
         }

         if (old.getSviType() != vc.getSviType()) {
            diff.put("SviType", vc.getSviType().toString());
         }

         if (!StringUtils.equalsIgnoreCase(old.getSviURL(), vc.getSviURL())) {
            diff.put("Old SviURL", old.getSviURL());
         }

         if (!StringUtils.equalsIgnoreCase(old.getSviUsername(), vc.getSviUsername())) {
            diff.put("SviUsername", vc.getSviUsername());
         }

         if (old.getUseSviSSL() != vc.getUseSviSSL()) {
            diff.put("UseSviSSL", (vc.getUseSviSSL() ? "1" : "0"));
         }
      }

      if (old.isCBRCEnable() != vc.isCBRCEnable()) {
         diff.put("CBRCEnable", (vc.isCBRCEnable() ? "1" : "0"));
      }

      // Cache size changes are recorded only while storage accelerator is enabled on the new VC;
      // switching it off is captured by the CBRCEnable entry alone.
      if (vc.isCBRCEnable()) {
         if (old.getCBRCRequiredCacheSize() != vc.getCBRCRequiredCacheSize()) {
            diff.put("CBRCRequiredCacheSize", Integer.toString(vc.getCBRCRequiredCacheSize()));
         }
      }


      if(old.isSeSparseReclamationEnable()!= vc.isSeSparseReclamationEnable()) {
         diff.put("UseSpaceReclamation", (vc.isSeSparseReclamationEnable() ? "1" : "0"));
      }

        if (old.isVmcDeployment()!= vc.isVmcDeployment()) {
            diff.put("vmcDeployment", (vc.isVmcDeployment() ? "1" : "0"));
        }

        if (old.isMaintenanceMode() != vc.isMaintenanceMode()) {
            diff.put("maintenanceMode", (vc.isMaintenanceMode() ? "1" : "0"));
        }

      return diff;
  }
   
   /**
    * Validate the VC certificate
    *
    * @param serverName VC server name
    * @param port VC port
    * @throws VCServerException if the secure connection cannot be validated
    */
   public void validateVCCertificate (String serverName, int port) throws VCServerException {

      //Validate the certificate by establishing secure connection
      ConnectionManager.getInstance().validateSSLConnection(serverName, port);

    }

   /**
    * Update VC instance
    *
    * @param vcInfo new VC info
    * @param existingVc old VC instance
    * @param updateMap new values for properties on the VC
    */
   private void update(final VirtualCenterInfo vcInfo, final VC existingVc, final Map<String, Object> updateMap) {
      // Stays null because any view composer type other than DISABLED is refused below, so the
      // rebuilt VC carries no view composer URL.
      String viewComposerUrl = null;

      // Empty placeholder so the outer finally can close it on every path, as in create.
      DestroyableString vcPassword = DestroyableString.empty();

      try {
         CertContext certContext = null;

         final ServerSpec vcSpec = vcInfo.getServerSpec();
         // Same port rule as create: 0 becomes 443 before the URL is built.
         final int vcPort = (0 == vcSpec.getPort()) ? DEFAULT_VC_PORT : vcSpec.getPort();
         final String description = vcInfo.getDescription();
         final String displayName = vcInfo.getDisplayName();
         final Boolean instantCloneDebugEnabled = vcInfo.getInstantCloneDebugEnabled();
         final CertificateThumbprint vcSslCertThumbprint = vcInfo.getCertificateOverride();
         // The rebuilt record's URL is always derived from the spec's server name, port and SSL
         // flag, replacing the stored URL.
         final String vcUrl = VC.getURLFromComponents(vcSpec.getServerName(), vcPort, vcSpec.isUseSSL());

         // A missing maintenanceMode value is stored as false rather than keeping the existing
         // VC's flag.
         final boolean maintenanceMode = (null != vcInfo.getMaintenanceMode()) ? vcInfo.getMaintenanceMode().booleanValue() : false;
         
         try {
            final CertContainer certContainer = new CertContainer();
            String uniqueId;
            try {
               // With the cert valid thumbprint override, only accept thumbprint is needed
               certContext = CertContext.getThreadLocal();
               certContext.setCertContainer(certContainer);
               certContext.setHostName(vcSpec.getServerName());
               certContext.setPort(vcPort);

               if (null != vcSslCertThumbprint) {
                  overrideSslCertThumbprint(certContext,
                     vcSslCertThumbprint.getSslCertThumbprint(),
                     vcSslCertThumbprint.getSslCertThumbprintAlgorithm());
               }

               // If the caller changed the password, the new value is unpacked with the master
               // secret spec; otherwise the spec still holds the stored cipher string that
               // getVcInfo put there, and it is reused as is.
               if (Util.updateMapContainsMember(updateMap, INFO_CNAME.serverSpec.password.cname())) {
                  vcPassword = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(vcSpec.getPassword()),
                                                               SecurityManagerUtil.getMasterSecretSpec());
               } else {
                  vcPassword = DestroyableString.fromCipherString(Util.fromSecureString(vcSpec.getPassword()), true);
               }
               // Reconnects with the possibly changed credentials, which also refreshes
               // isCBRC2Supported before the cache size check later in this method.
               uniqueId = getUniqueId(vcSpec.getServerName(), vcPort, vcSpec.isUseSSL(), vcSpec.getUserName(), vcPassword);

               // The VC's own ID is passed so it is skipped in the duplicate scan; other VCs still
               // conflict on same host and user, or on the same unique ID.
               validateVc(ctx,
                          existingVc.getId(),
                          vcSpec.getServerName(),
                          vcSpec.getUserName(),
                          uniqueId,
                          vcInfo.getStorageAcceleratorData(),
                          vcInfo.isSeSparseReclamationEnabled(),
                          vcInfo.deploymentType);
               // The SSL connection check runs while the thread-local certificate context still
               // holds the thumbprint override.
               validateVCCertificate(vcSpec.serverName, vcSpec.port);

            } finally {
               CertContext.removeThreadLocal();
               certContext = null;
            }
       // Runs after the thread-local context is removed and works on the container that collected
       // the server certificate during the connections above.
       certContainer.generateValidatedThumbprint();

            String vcConfigId = existingVc.getSviVcConfigId();
            final ViewComposerData viewComposerData = vcInfo.getViewComposerData();
            ServerSpec viewComposerSpec = null;
            String viewComposerPassword = null;

            // The stored deployment type is kept when present; the info's deploymentType was used
            // only in validateVc, and the common configuration value fills a missing stored one.
            String deploymenType = (existingVc.getDeploymentType() != null) ? existingVc.getDeploymentType() : getDeploymentType();
  
            // As in create, only DISABLED passes; any other recognized type throws and an unknown
            // one is an invalid argument.
            final SviType sviType = (null != viewComposerData) ? getSviType(viewComposerData.getViewComposerType()) : SviType.DISABLED;
            
            if(sviType != SviType.DISABLED)
            {
                throw new UnsupportedOperationException("Invalid value set for the property. View Composer is no longer supported from Horizon version 2012 onwards.");
            }

            // Switching a VC that used view composer to DISABLED is refused while any managed pool
            // provisioned through it has a VM VC DN equal, ignoring case, to this VC's DN.
            if ((SviType.DISABLED == sviType) && (existingVc.isUseSVI())) {
               // Confirm we aren't trying to change from LOCAL_TO_VC to DISABLED while pools exist
               DesktopTracker tracker = DesktopTracker.getInstance();
               Set<PoolInformation> allManagedPools = tracker.getAllManagedPools();
               String vcDN = AdamVCManager.getInstance().getDN(ViewAPIContext.get().getVDIContext(), existingVc.getId());
               for (PoolInformation pool : allManagedPools) {
                  if (pool.getPoolType().isSviProvisioned()) {
                      if (pool.getVmVCDN().equalsIgnoreCase(vcDN)) {
                         throw FaultUtil.createInvalidRequest("Delete Linked Clone pools/farms before disabling View Composer for this VC");


                      }
                  }
               }
               // With no such pools the view composer config ID is cleared, so the rebuilt record
               // no longer carries it.
               vcConfigId = null;
            }

            final ConcurrentOperationLimits limits = vcInfo.getLimits();
            final StorageAcceleratorData cbrcData = vcInfo.getStorageAcceleratorData();
            // Unlike create, the enabled flag, existing name-value pair settings and maintenance
            // mode are carried into the new VC, and the cache size is taken from the data even
            // when storage accelerator is disabled.
            final VC vc = new VC(existingVc.getId(), description, // description
                                 displayName, // displayName
                                 !vcInfo.isEnabled(), //disabled, notice the '!'
                                 vcUrl, // url (includes the port)
                                 vcSpec.getUserName(),
                                 vcPassword,
                                 (null != limits) ? limits.getVcProvisioningLimit() : 20, // createDampFactor
                                 (null != limits) ? limits.getVcPowerOperationsLimit() : 50, // deleteDampFactor
                                 (null != limits) ? limits.getViewComposerMaintenanceLimit() : 12, // allRefitDampFactor
                                 (null != limits) ? limits.getInstantCloneEngineProvisioningLimit() : 20, // instantCreateDampFactor
                                 uniqueId, // uniqueId
                                 sviType, // sviType
                                 viewComposerUrl, // sviURL
                                 (null != viewComposerSpec) ? viewComposerSpec.getUserName() : null,
                                 vcConfigId,
                                 (null != cbrcData) ? cbrcData.isEnabled() : false, // enableCBRC
                                 (null != cbrcData) ? cbrcData.getDefaultCacheSizeMB() : DEFAULT_CACHESIZE,
                                 null != vcSslCertThumbprint,
                                 (null != vcSslCertThumbprint) ? vcSslCertThumbprint.getSslCertThumbprint() : null,
                                 (null != vcSslCertThumbprint) ? vcSslCertThumbprint.getSslCertThumbprintAlgorithm() : null,
                                 vcInfo.isSeSparseReclamationEnabled(),
                                 existingVc.getNameValuePairSettings(), // Preserve existing nvpairs settings in vc object to prevent them from being removed
                                 deploymenType,
                                 maintenanceMode,
                                 null,
                                 5);       // default value
            // A null debug flag is stored as false, replacing the existing VC's setting.
            vc.setInstantCloneDebugEnabled(instantCloneDebugEnabled == null ? DEFAULT_INSTANT_CLONE_DEBUG_ENABLED : instantCloneDebugEnabled.booleanValue());
            // Overrides are written before the VC record itself, keyed by the VC ID, so a failure
            // in the record update can leave host entries already changed.
            if (null != cbrcData) {
               final StorageAcceleratorHostOverride[] cbrcHostList = cbrcData.getHostOverrides();
               validateCBRCData(cbrcData);
               updateHostOverrides(ctx, vc, cbrcHostList);
            }

            AdamVCManager.getInstance().update(ctx, vc);
            log.debug("VC reconfigured: " + vc.getServerName());

            // The diff compares the stored VC with the rebuilt one; when nothing changed, no edit
            // events are sent.
            final Map<String, String> changed = diffVc(existingVc, vc);
            for (final String attr : changed.keySet()) {
                final Event e = events.create(EventType.ADMIN_VC_EDITED, ctx.getUserContext());
                events.addVCInfo(e, vc);
                events.addChangeInfo(e, AdminEventLogger.ChangeType.MODIFY, attr, changed.get(attr));
                events.send(e);
            }

         } finally {
            if (certContext != null) {
               CertContext.removeThreadLocal();
            }
         }
      } catch (RuntimeFault e) {
         throw e;
      } catch (VCServerException e) {
         throw FaultUtil.createInvalidRequestWithErrorCode(getErrorCode(e), e.getMessage());
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to update vc instance: " + e.getMessage());
      } finally {
         vcPassword.close();
      }
   }
   /**
    * Update method that processes property updates atomically
    *
    * @param entityId VC entity Id
    * @param changes VC Property name-value pairs
    */
   public void update(final VirtualCenterId entityId, final MapEntry[] changes) throws ADAMServerException, VCServerException {
      // Permission is checked against the specific VC entity before the record is loaded.
      PermissionUtil.enforcePrivilege(apiCtx, entityId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permissions to update.");
      final VirtualCenterIdX serverEntityId = new VirtualCenterIdX(entityId);
      final String vcId = serverEntityId.getInternalId();
      final VC vc = (VC)AdamVCManager.getInstance().getById(ctx, vcId);
      if (null == vc) {
         throw FaultUtil.createEntityNotFound(entityId, "Unable to find requested entity");
      }

      // Changes are keyed by property name; a single entry enabled=false takes the fast path
      // below, while any other combination goes through full validation and a reconnect.
      final Map<String, Object> updateMap = Util.mapEntryArrayToMap(changes);

      // This update does not require a vc unique ID check
      if ((updateMap.size() == 1) && (Util.updateMapContainsMember(updateMap, INFO_CNAME.enabled))) {
         // The value must be a non-null Boolean; a null or another type fails here before any
         // write, and the finally still sends the failure event.
         boolean isEnabled = (Boolean) updateMap.get(INFO_CNAME.enabled.cname());
         EventType eventType = (isEnabled) ? EventType.VLSI_VC_PROVISIONING_ENABLED_FAILED : EventType.VLSI_VC_PROVISIONING_DISABLED_FAILED;
         try {
            // Only the disabled flag changes; the rest of the loaded record is written back as
            // stored.
            vc.setDisabled(!isEnabled);
            AdamVCManager.getInstance().update(ctx, vc);
            eventType =  (isEnabled) ? EventType.VLSI_VC_PROVISIONING_ENABLED : EventType.VLSI_VC_PROVISIONING_DISABLED;
         } finally {
            final Event event = events.create(eventType, ctx.getUserContext());
            events.addVCInfo(event, vc);
            events.send(event);
         }
        return;
      }

      // Verify that if the userName is provided, so is the password
      if (Util.updateMapContainsMember(updateMap, INFO_CNAME.serverSpec.userName) && (!Util.updateMapContainsMember(updateMap, INFO_CNAME.serverSpec.password))) {
         throw FaultUtil.createInvalidArgument(INFO_CNAME.serverSpec.userName, "UserName must be updated in conjunction with password");
      }

      final AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
      final List<HypervisorHost> hostList = manager.getByVcId(ctx, vc.getId());
      // The stored record and its host overrides are turned into a full info object, the changes
      // are applied over it, and the merged result goes through the same rebuild path as a full
      // edit.
      VirtualCenterInfo vcInfo = getVcInfo(vc, hostList);
      INFO_UTIL.update(vcInfo, updateMap);

      update(vcInfo, vc, updateMap);
  }

   /**
    * Validate VC settings and integrity
    *
    * @param ctx Context
    * @param vcId VC ID for update (null for new VC).
    * @param serverName Name of VC
    * @param userName User name specified for VC
    * @param uniqueId Unique ID retrieved from VC
    * @param cbrcData Cache data based values to sanity check
    * @param isSeSparseReclamationEnabled - Space Reclamation Enabled value
    * @param vcDeploymentType - vc deployment type
    * @throws Exception Indicates that the VC settings are not valid
    */
   private void validateVc(final VDIContext ctx,
                           final String vcId,
                           final String serverName,
                           final String userName,
                           final String uniqueId,
                           final StorageAcceleratorData cbrcData,
                           final boolean isSeSparseReclamationEnabled,
                           final String vcDeploymentType) throws ADAMServerException, VCServerException {

      // A missing server name or user name is rejected with IllegalArgumentException, which create
      // and update turn into an unexpected fault.
      if (serverName == null) {
         final String error = "Error validating vCenter Server - server name not specified.";
         log.error(error);
         throw new IllegalArgumentException(error);
      }

      if (userName == null) {
         final String error = "Error validating vCenter Server - user name not specified.";
         log.error(error);
         throw new IllegalArgumentException(error);
      }

      // A null feature value, from a deployment type with no map entry or a failed configuration
      // read, skips both feature checks below.
      BigInteger deploymentFeatures = getDeploymentFeatureSetVal(vcDeploymentType);

      // Enabling storage accelerator is rejected only when the deployment's feature value marks
      // CBRC unsupported; disabled or absent data passes this check.
      if (deploymentFeatures != null && 
            !Feature.CBRC.isSupported(deploymentFeatures) &&
            cbrcData != null && cbrcData.isEnabled()) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.ERROR_VC_CBRC_NOT_SUPPORTED.name(), "StorageAcceleratorData",
                    "Error validating vCenter Server - Storage accelerator data should be disabled if VC is deployed in " + vcDeploymentType);
      }

      if (deploymentFeatures != null && 
            !Feature.SPACE_RECLAMATION.isSupported(deploymentFeatures) && 
            isSeSparseReclamationEnabled) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.ERROR_VC_RECLAMATION_NOT_SUPPORTED.name(), "isSeSparseReclamationEnabled",
            "Error validating vCenter Server - Space Reclamation should be disabled if VC is deployed in " + vcDeploymentType);
      }

      // Duplicate scan: a VC on the same canonical host with the same user, ignoring case, already
      // exists; a VC on a different host that reports the same unique ID raises VC error 1104. The
      // same host with a different user is allowed.
      final List<VC> vcs = AdamVCManager.getInstance().getAll(ctx);
      // Hosts are compared after canonicalization, so two spellings that resolve to the same
      // canonical name count as one host.
      final String newHostName = Util.getCanonicalHostName(serverName);
      for (final VC vc : vcs) {

         // Skipping by ID lets an update keep its own host, user and unique ID unchanged.
         if ((null != vcId) && (vc.getId().equalsIgnoreCase(vcId))) {
            // Skip the VC being updated
            continue;
         }

         final String vcHost = Util.getCanonicalHostName(vc.getServerName());
         if (0 == Utility.compare(vcHost, newHostName, true)) {
            if (0 == Utility.compare(userName, vc.getUserName(), true)) {
               throw FaultUtil.createEntityAlreadyExists(new VirtualCenterIdX(vc.getId()), "VC already exists with host %s", serverName);
            }
         } else if (0 == Utility.compare(vc.getUniqueId(), uniqueId, true)) {
            throw new VCServerException(1104);
         }
      }
  }

   /**
    * Override the certificate thumbprint
    *
    * @param certContext Certificate context
    * @param thumbprint thumbprint
    * @param algorithm thumprint algorithm
    */
   private void overrideSslCertThumbprint(final CertContext certContext, final String thumbprint, final String algorithm) {
      // The algorithm name is converted with Algorithm.valueOf, and the resulting thumbprint
      // becomes the override for connections made through this thread's context.
      final Thumbprint tpOverride = new Thumbprint(Algorithm.valueOf(algorithm), thumbprint);
      certContext.setThumbprintOverride(tpOverride);
  }

   /**
    * Retrieve VC unique ID
    *
    * @param serverName VC name
    * @param port VC port
    * @param useSsl Whether to use SSL
    * @param userName User name
    * @param password Password
    * @return VC unique ID
    */
   public String getUniqueId(final String serverName, final int port, final boolean useSsl, final String userName, final DestroyableString password)
      throws VCServerException {

    // A failure to connect propagates as VCServerException; only failures while reading settings
    // are logged and swallowed.
    Connection4 connection = ConnectionManager.getInstance().getConnection(userName, password, serverName, port, useSsl);
      Map<String, Object> settings = null;
    try {
        // isCBRC2Supported is updated only if getSettings succeeds, since a throw there skips the
        // version comparison and the flag keeps its previous value.
        settings = connection.getSettings();
        isCBRC2Supported = (VCUtils.compareVersions(connection.getVersion(), VC_VERSION_SUPPORTS_CBRC_2) >= 0);
    } catch (VCServerException e) {
        //Since this is just getting and returning a uniqueId, we don't
        //need to throw an exception if it fails.  Non-fatal error.
        log.debug("Failed to retrieve vc id: " + serverName);
    }

      Object uniqueId = null;
      if (settings != null) {
          uniqueId = settings.get(VC_UNIQUE_ID);
    }

    // The connection is disconnected after the settings read, whether it succeeded or failed with
    // VCServerException.
    connection.disconnect();

    // A missing key or failed read yields null, which create and update then pass on as the VC's
    // unique ID.
    return (uniqueId == null) ? null : uniqueId.toString();
  }


    /**
     * Disable VC Inventory license alarm
     * @param vcId Virtual center ID
     * @param serverName Virtual center IP address
     * @param port VC port
     * @return true - If the alarm is disabled successfully, false if do not know.
     */

    public boolean disableVcInvLicenseAlarm(final String vcId, final String serverName, final int port, final boolean useSsl, final String userName, final DestroyableString password)
    {
        // Failure paths return false rather than throwing, so callers cannot tell an unsupported
        // version from an error.
        Connection4 connection = null;

        try {
            connection = com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter.getConnection(vcId, serverName, port, useSsl, userName, password);

            final String vcVersion = connection.getVersion();

            try {
                 // Versions below 4.1.0, or versions the comparison throws on, return false
                 // without touching alarms.
                 if(VCUtils.compareVersions(vcVersion, "4.1.0") < 0) {
                    return false;
                 }
            } catch(Exception e) {
                return false;
            }

            // The alarm is changed only when areAllEsxWithVdiLicenses reports true for the
            // connection.
            if(!connection.areAllEsxWithVdiLicenses()) {
                return false;
            }

            if(!connection.disableVcAlarmLicenseInv()) {
                return false;
            }

            // Success sends an event without a user context, carrying the VC URL rebuilt from the
            // given server, port and SSL flag.
            Event e = events.create(EventType.ADMIN_VC_LICINV_ALARM_DISABLED);
            e.put(EventAttribute.PROP_VC_ADDRESS, VC.getURLFromComponents(serverName, port, useSsl));
            events.send(e);

            return true;
        } catch(VCServerException vcse) {
            log.debug("disableVCInvLicenseAlarm: VCServerException, code: " +
                      Integer.toString(vcse.getErrorCode()) +
                      " details: " + vcse.getLocalizedMessage());
            return false;
        } catch(Exception e) {
            log.debug("disableVCInvLicenseAlarm: Non VC Exception, details: " + e.getLocalizedMessage());
            return false;
        } finally {
            // The connection is released under the same VC ID it was obtained with, on success and
            // on each handled failure.
            if (connection != null) {
                com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter.releaseConnection(vcId, connection);
            }
        }
   }

   /**
    * Update host override configuration
    *
    * @param ctx VDIContext
    * @param vc VC
    * @param hostList cbrc host override list
    * @throws com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException ADAM exception
    */
   private void updateHostOverrides(final VDIContext ctx, final VC vc, final StorageAcceleratorHostOverride[] hostList)
      throws ADAMServerException {

      // A null list leaves host entries untouched, while an empty array deletes them all in the
      // loop at the end.
      if (hostList == null) {
         return;
      }

      final AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();

      // Matching is by exact host path; each matched existing entry is removed from this list, so
      // whatever remains afterwards is deleted. For example, existing A and B with overrides A=512
      // and C=256 update A to 512, create C and delete B.
      final List<HypervisorHost> existingHostList = AdamHypervisorHostManager.getInstance().getByVcId(ctx, vc.getId());

      final String vcDN = AdamVCManager.getInstance().getDN(ctx, vc.getId());

      HypervisorHost hostUpdate;
      for (final StorageAcceleratorHostOverride host : hostList) {
         boolean foundHost = false;
         for (int i = 0; i < existingHostList.size(); i++) {
            final HypervisorHost existingHost = existingHostList.get(i);
            if (host.getPath().equals(existingHost.getHostPath())) {
               foundHost = true;
               // Keeps the existing entry's ID and VC DN and replaces only the cache size.
               hostUpdate = new HypervisorHost(existingHost.getId(), existingHost.getVcDN(), host.getPath(), host.getCacheSizeMB());
               manager.update(ctx, hostUpdate);
               existingHostList.remove(i);
               break;
            }
         }

         if (!foundHost) {
            // New entries get a fresh GUID and are linked to the VC through its directory DN.
            hostUpdate = new HypervisorHost(Utility.allocGUID(), vcDN, host.getPath(), host.getCacheSizeMB());
            manager.create(ctx, hostUpdate);
         }

      }

      for (final HypervisorHost host : existingHostList) {
         manager.delete(ctx, host);
      }

  }

   /**
    * Generate VC info from VC, host list and pool information
    *
    * @param vc VC
    * @param hostList Host list
    * @param pools Desktop Pool
    * @return VC ino
    */
   private VirtualCenterInfo createVcInfo(final VC vc, final List<HypervisorHost> hostList, final Set<PoolInformation> pools) {
      // Read view of a VC for get and list; the password is replaced by Util.REDACTED_PASSWORD,
      // and version and instance UUID need a live call to the server.
      final VirtualCenterInfo vcInfo = new VirtualCenterInfo();

      final VirtualCenterId entityId = new VirtualCenterIdX(vc.getId());
      vcInfo.setId(entityId);
      vcInfo.setRefId(vc.getObjectGUID());

      final ServerSpec vcSpec = getVcSpec(vc, Util.REDACTED_PASSWORD);
      vcInfo.setServerSpec(vcSpec);

      final String description = vc.getDescription();
      vcInfo.setDescription(StringUtils.isEmpty(description) ? null : description);

      vcInfo.setDisplayName(vc.getDisplayName());

      if (log.isDebugEnabled()) {
          log.debug("When Internal template fails provisioning, set Global Debug ON to preserve Internal template for analysis. Changing Global Debug state to: {}" , (vc.getInstantCloneDebugEnabled() ? "Enabled" : "Disabled"));          
      }
      vcInfo.setInstantCloneDebugEnabled(vc.getInstantCloneDebugEnabled());

      if (vc.isVcSslCertThumbprintAccepted()) {
         final CertificateThumbprint vcSslCertThumbprint = getThumbprint(vc.getVcSslCertThumbprint(), vc.getVcSslCertThumbprintAlgorithm());
         vcInfo.setCertificateOverride(vcSslCertThumbprint);
      }

      vcInfo.setEnabled(!vc.getDisabled());

      final ConcurrentOperationLimits limits = getLimits(vc);
      vcInfo.setLimits(limits);

      final StorageAcceleratorData cbrcData = getCbrcData(vc, hostList);
      vcInfo.setStorageAcceleratorData(cbrcData);
      
      // View composer type is always reported as DISABLED, whatever the stored record holds.
      ViewComposerData viewComposerData = new ViewComposerData();
      viewComposerData.setViewComposerType(SviType.DISABLED.toString());
      vcInfo.setViewComposerData(viewComposerData);

      vcInfo.setSeSparseReclamationEnabled(vc.isSeSparseReclamationEnable());

      vcInfo.setVmcDeployment(vc.isVmcDeployment());
      vcInfo.setMaintenanceMode(vc.isMaintenanceMode());

      // An empty stored deployment type falls back to the common configuration value, which throws
      // if that value is not an allowed type.
      String deploymentType = vc.getDeploymentType();
      if (StringUtils.isEmpty(deploymentType)) {
        deploymentType = getDeploymentType();
      }
      vcInfo.setDeploymentType(deploymentType);

      com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter virtualCenter = new com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter();

      // Version and instance UUID lookups fail softly: a VCServerException is logged and the field
      // stays unset, so one unreachable VC does not fail get or list.
      try {
          String vcVersion = virtualCenter.getVersion(vc);
          vcInfo.setVersion(vcVersion);
      } catch(VCServerException e) {
          log.warn("Unable to fetch Virtual Center version for " + vc.getUrl() + " : ", e);
      }

      try {
        String vcInstanceUuid = virtualCenter.getInstanceUuid(vc);
        vcInfo.setInstanceUuid(vcInstanceUuid);
      } catch(VCServerException e) {
        log.warn("Unable to fetch Virtual Center instanceUuid for " + vc.getUrl() + " : ", e);
      }

      vcInfo.setIsDeletable(isDeletable(vc,pools));
      vcInfo.setHasVirtualTPMPools(hasVirtualTPMPools(vc, pools));
      
      return vcInfo;
  }

   /**
    * Checks if any pool is mapped to the vc
    *
    * @param vc VC
    * @param pools pools
    * @return true or false
    */
   private boolean isDeletable(VC vc,Set<PoolInformation> pools) {
       
       // No pools at all means deletable; otherwise any pool whose VM VC DN matches this VC's DN,
       // ignoring case, blocks deletion, and a null DN matches nothing.
       if (pools == null || pools.isEmpty())  {
        return true;
       }

       String vcDN =  AdamVCManager.getInstance().getDN(ctx, vc.getId());

       for (final PoolInformation pool : pools) {
           if (vcDN != null && vcDN.equalsIgnoreCase(pool.getVmVCDN())) {
               return false;
           }
       }
       return true;
   }
   
   /**
    * Checks if any dedicated pool with virtual TPM device is mapped to the vc
    *
    * @param vc VC
    * @param pools pools
    * @return true or false
    */
   private boolean hasVirtualTPMPools(VC vc,Set<PoolInformation> pools) {
       // True only for a pool on this VC that adds a virtual TPM and for which isNgvcProvisioned
       // is true; a null DN or no pools gives false.
       String vcDN = AdamVCManager.getInstance().getDN(ctx, vc.getId());
       if ((null == vcDN) || (null == pools) || pools.isEmpty())  {
           return false;
       }
       for (PoolInformation pool : pools) {
           if (vcDN.equalsIgnoreCase(pool.getVmVCDN()) &&
               pool.isAddVirtualTPM() &&
               pool.getPoolType().isNgvcProvisioned()) {
               return true;
           }
       }
       return false;
   }
   
   /**
    * Generate VC info
    *
    * @param entityId VC entity ID
    * @return VC info
    */
   public VirtualCenterInfo get(final VirtualCenterId entityId) {
      // Either view privilege is enough for this entity.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, entityId, Arrays.asList(
         new AdminPrivilege[] {AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW}
      ), "Insufficient permissions to get.");

      try {
          VirtualCenterIdX serverEntityId = new VirtualCenterIdX(entityId);
          final String vcId = serverEntityId.getInternalId();
          final VC vc = (VC)AdamVCManager.getInstance().getById(ctx, vcId);
         if (vc == null) {
            if (log.isDebugEnabled()) {
               log.debug("no such Vc: " + vcId);
            }
            throw FaultUtil.createEntityNotFound(entityId, "VirtualCenter EntityId does not exist");
         }

         final AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
         final List<HypervisorHost> hostList = manager.getByVcId(ctx, vc.getId());
         // All tracked pools, not only managed ones, feed the deletable and virtual TPM flags.
         return createVcInfo(vc, hostList, DesktopTracker.getInstance().getAllPools());
       } catch (ADAMServerException e) {
          throw FaultUtil.createUnexpectedFault("Failed to retrieve VirtualCenter Information: %s", entityId.getId());
      }
  }

   /**
    * Get the list of all VC added with VDI server
    *
    * @return list of VC info
    */
   public VirtualCenterInfo[] list() {
      PermissionUtil.enforceAtLeastOnePrivilege(
         apiCtx,
         Arrays.asList(
            new AdminPrivilege[] {AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW}
         ),
         "Insufficient permissions to list."
      );
      try {
         final List<VC> vcList = AdamVCManager.getInstance().getAll(ctx);
         final int numVcs = vcList.size();
         // Returns null, not an empty array, when no VCs are registered.
         if (0 == numVcs) {
            return null;
         }
         if (log.isTraceEnabled()) {
            log.trace("Number of vcs: " + numVcs);
         }
         final VirtualCenterInfo[] vcInfos = new VirtualCenterInfo[numVcs];
         int numVc = 0;
         Set<PoolInformation> pools = null;
         // Pools are fetched once and shared across every VC's info.
         pools = DesktopTracker.getInstance().getAllPools();
         for (final VC vc : vcList) {
            final AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
            final List<HypervisorHost> hostList = manager.getByVcId(ctx, vc.getId());
            vcInfos[numVc] = createVcInfo(vc, hostList, pools);
            numVc++;
         }
         return vcInfos;

      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to list all vc instances");
      }
  }

   /**
    * Remove a VC from the VDI server
    *
    * @param entityId VC entity ID
    * @return true: succeed; false: failed
    */
   public boolean delete(final VirtualCenterId entityId) {
      PermissionUtil.enforcePrivilege(apiCtx, entityId, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permissions to delete.");
      try {
         boolean succeeded = false;
         final VirtualCenterIdX serverEntityId = new VirtualCenterIdX(entityId);
         final String vcId = serverEntityId.getInternalId();
         // A missing VC throws before the event try block, so no remove-failed event is sent for
         // it.
         final VC vc = (VC) AdamVCManager.getInstance().getById(ctx, vcId);
         if (vc == null) {
            throw FaultUtil.createEntityNotFound(entityId, "Unable to find specified entity");
         }

         // Do not allow deletion of a vc that is still in use.
         try {
            // check pools
            final List<DesktopPool> pools = AdamPoolManager.getInstance().getByVC(ctx, vcId);
            // Any pool or persistent data disk still on this VC stops deletion; the
            // ADAMServerException is mapped to an invalid-state fault carrying the message, for
            // example "Virtual Center [name] is still used by 1 pools".
            if (pools.size() > 0) {
                final String error = String.format("Virtual Center [%s] is still used by %d pools",
                                                      vc.getServerName(), pools.size());
               log.debug(error);
               throw new ADAMServerException(2112, error);
            }

            // check disk
            final List<DataDisk> dataDisks = AdamDataDiskManager.getInstance().getByVcId(ctx, vcId);
            if (!dataDisks.isEmpty()) {
                final String error = String.format("Virtual Center [%s] is still used by %d persistent disks.",
                                          vc.getServerName(), dataDisks.size());
               log.debug(error);
               throw new ADAMServerException(2112, error);

            }
            // Host entry removal errors are logged and ignored, so leftover host entries do not
            // block deleting the VC.
            try {
               removeHypervisorHosts(ctx, vcId);
            } catch (Exception e) {
               // ok, this isn't a big deal, log the issue and move on
               log.debug("Error on removing HypervisorHosts", e);
            }

            //If no issue is being thrown, remove the vc
            AdamVCManager.getInstance().delete(ctx, vcId);

            //Remove VC connection pool
            com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter.destroyPool(vc);
            // Success is marked only after both the record deletion and the connection pool
            // teardown return.
            succeeded = true;
            if (log.isDebugEnabled()) {
               log.debug("Vc deleted: " + vc.getServerName());
            }
         } finally {
            Event event;
            if (succeeded) {
               event = events.create(EventType.ADMIN_VC_REMOVED, ctx.getUserContext());
            } else {
               event = events.create(EventType.ADMIN_VC_REMOVE_FAILED, ctx.getUserContext());
            }
            event.put(EventAttribute.PROP_VC_DEPLOYMENT_TYPE, vc.getDeploymentType());
            events.addVCInfo(event, vc);
            events.send(event);
         }

         return succeeded;
      } catch (final RuntimeFault e) {
         throw e;
      } catch (final ADAMServerException e) {
         throw FaultUtil.createInvalidState(e.getMessage());
      } catch (final Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to remove a vc instance");
      }
  }

   /**
    * Remove VC related host information from lDAP database
    *
    * @param ctx VDIContext
    * @param vcId VC ID
    * @throws com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException ADAM Exception
    */
   private void removeHypervisorHosts(final VDIContext ctx, final String vcId)
      throws ADAMServerException {
      // Deletes each host entry stored for the VC in turn; the first failure stops the loop and
      // propagates to the caller.
      final AdamHypervisorHostManager manager = AdamHypervisorHostManager.getInstance();
      final List<HypervisorHost> existingHostList = AdamHypervisorHostManager.getInstance().getByVcId(ctx, vcId);
      for (final HypervisorHost host : existingHostList) {
         manager.delete(ctx, host);
      }
  }

   /**
    * List the unsupported desktops and farms (instant clone pools and farms with storage accelerator enabled) for a VMC(enabled) VC entity
    *
    * @param id VirtualCenterId
    * @return Unsupported pools and farms information for given VMC(enabled) VC entity
    */
   public VirtualCenter.UnsupportedDesktopOrFarmDetails[] listUnsupportedDesktopsAndFarmsForVMC(VirtualCenterId id) {
      // Scans every tracked pool; a pool qualifies when its source is INSTANT_CLONE_ENGINE and
      // storage accelerator is enabled on it.
      final DesktopTracker tracker = DesktopTracker.getInstance();
      final Set<PoolInformation> allPoolInformation = tracker.getAllPools();
      final List<VirtualCenter.UnsupportedDesktopOrFarmDetails> unsupportedPoolsAndFarms = new ArrayList<VirtualCenter.UnsupportedDesktopOrFarmDetails>();

      for (final PoolInformation poolInformation : allPoolInformation) {
         final String poolSource = DesktopEntityDefinition.getPoolSource(poolInformation.getPoolType());
		 /*
         Unsupported pools and farms for VMC(enabled) VirtualCenterId entity.
         InstantCloneEngine type pool will not be provisioned on the VC if the cbrc_enabled is true. In other words,
         InstantCloneEngine type pool will be provisioned only if the cbrc_enabled is false.
         */
         if (("INSTANT_CLONE_ENGINE".equals(poolSource) && (poolInformation.isCbrcEnabled()))) {
            VirtualCenter.UnsupportedDesktopOrFarmDetails unsupportedDesktopOrFarm = new VirtualCenter.UnsupportedDesktopOrFarmDetails();
            unsupportedDesktopOrFarm.name = poolInformation.getCn();
            unsupportedDesktopOrFarm.displayName = poolInformation.getDisplayName();
            unsupportedDesktopOrFarm.description = poolInformation.getDescription();
            unsupportedDesktopOrFarm.numMachines = poolInformation.getMachineCount();
            // Automated instant clone farms are flagged with isFarm; other matches keep the
            // field's default.
            if (poolInformation.isAutomatedInstantCloneFarm()) {
               unsupportedDesktopOrFarm.isFarm = true;
            }
            unsupportedPoolsAndFarms.add(unsupportedDesktopOrFarm);
         }
      }
      // An empty array is returned when nothing qualifies.
      return unsupportedPoolsAndFarms.toArray(new VirtualCenter.UnsupportedDesktopOrFarmDetails[unsupportedPoolsAndFarms.size()]);
   }
   
   /**
    * Validate storage accelerator configurtion 
    * 
    * @param cbrcData storage accelerator data
    * @throws VCServerException
    */
   private void validateCBRCData(StorageAcceleratorData cbrcData) throws VCServerException {

    //if Default Cache Size(MB) is not set, set the default value to 1024(1GB).
    if (cbrcData.enabled) {
            // An enabled config with no size is given 1024 MB in place, changing the caller's
            // data, and a disabled config is not checked at all; in create this runs before the VC
            // is built, so the filled value is what gets stored.
            if(cbrcData.getDefaultCacheSizeMB() != null) {
                validateCBRCData(cbrcData.getDefaultCacheSizeMB());
            } else {
                cbrcData.defaultCacheSizeMB = DEFAULT_CACHESIZE;
    }
   }
   }

   /**
    * Validate Default Cache Size(Mb) value when CBRC is enabled
    *
    * @param defaultCacheSizeMB DefaultCacheSizeMB
    */
   private void validateCBRCData(int defaultCacheSizeMB) {

    log.debug("CBRC2Supported value is : {}", isCBRC2Supported);
    log.debug("CBRCDefaultCacheSizeMB value is : {}", defaultCacheSizeMB);

    // isCBRC2Supported has to reflect the target VC, which create and update set by calling
    // getUniqueId first; for example 3000 MB passes at or above the CBRC 2 version and fails below
    // it, and 50 MB fails in both cases.
    if (!isCBRC2Supported) {
        // If CBRC 1.0 is Supported.
        if ((defaultCacheSizeMB < MINIMUM_DCACHE_SIZE) || (defaultCacheSizeMB > MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_1)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.INVALID_VALUE_OF_DCACHESIZE_FOR_CBRC_1.name(),
                    "View Storage Accelerator : CRBC1.0 cache is supported",
                    "Error validating vCenter Server -  - default cache size should be within the range of 100MB to 2GB.");
        }
    } else {
        if ((defaultCacheSizeMB < MINIMUM_DCACHE_SIZE) || (defaultCacheSizeMB > MAX_SUPPORTED_DCACHESIZE_FOR_CBRC_2)) {
            throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.INVALID_VALUE_OF_DCACHESIZE_FOR_CBRC_1.name(),
                    "View Storage Accelerator : CRBC2.0 cache is supported",
                    "Error validating vCenter Server -  - default cache size should be within the range of 100MB to 32GB.");
    }
    }
   }
   
   /**
    * Returns the VC Feature list for the VC Version
    *
    * @param serverDefinition VC server definition
    * @return VC Feature Details for the given version 
    */
    public VirtualCenterFeatureDetails getFeatureDetailsByServerDefinition(ServerDefinition serverDefinition) {
        // Either view privilege suffices; the check has no entity because the server is described
        // only by the given definition.
        PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(
                new AdminPrivilege[] { AdminPrivilege.VC_CONFIG_VIEW, AdminPrivilege.GLOBAL_CONFIG_VIEW }),
                "Insufficient permission to perform operation.");

        VirtualCenterFeatureDetails vcFeatureDetails = new VirtualCenterFeatureDetails();

        try {
            com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter vc = new com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter();

            // The version read from the described server drives both the storage accelerator and
            // space reclamation status.
            String vcVersion = vc.getVersion(serverDefinition);
            vcFeatureDetails.storageAcceleratorStatus = StorageAcceleratorManager.validate(vcVersion);
            vcFeatureDetails.spaceReclamationStatus = SpaceReclamationManager.getSpaceReclamationStatus(apiCtx.getVDIContext(), vcVersion);
            vcFeatureDetails.version = vcVersion;

            return vcFeatureDetails;

        } catch (VCServerException e) {
            // Only VC error 1000 gets a specific error code, for a bad user or password; other VC
            // errors and other exceptions give an unexpected fault without a code.
            String errorCode = null;
            if (e.getErrorCode() == 1000) {
                errorCode = ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
            }
            throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode,
                    "Unexpected exception while fetching feature deatils from the virtual center.");

        } catch (Exception e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(null,
                    "Unexpected exception while fetching feature deatils from the virtual center.");
        }
    }

    /**
     *  Get the Deployment Type from LDAP.
     *
     *  @return The Deployment Type.
     */

    private static String getDeploymentType() {
        String deploymentType = null;

        // Opens and closes its own default context, which lets this static method run without a
        // manager instance.
        try(VDIContext context=VDIContext.getDefaultContext()) {
            CommonConfiguration common = (CommonConfiguration) ADAMCommonConfigManager.Factory.getInstance().getById(context, "COMMON");
            // A missing value defaults to GENERAL, and stored values are upper-cased, so "aws"
            // becomes "AWS".
            deploymentType = (common.getDeploymentType() == null) ? "GENERAL" : common.getDeploymentType().toUpperCase();
        } catch (ADAMServerException e) {
            log.error("Error while reading common/pae-deploymentType");
            log.debug("Error while reading common/pae-deploymentType: ", e);
        }

        // Only the six listed types are returned; any other value raises an unexpected fault.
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
     *  Get the Deployment Feature Set Value from LDAP using the deplyment type string parameter.
     *
     *  @return BigInteger Type of the Deployment feature flag value.
     */

    private BigInteger getDeploymentFeatureSetVal(String deploymentType) {
        String deploymentFeatureStr = null;
        BigInteger deploymentFeatureSetVal = null;

        try(VDIContext context=VDIContext.getDefaultContext()) {
            CommonConfiguration common = (CommonConfiguration) ADAMCommonConfigManager.Factory.getInstance().getById(context, "COMMON");
            // The feature map is keyed by deployment type and holds decimal strings; for example a
            // stored "5" becomes BigInteger 5, which validateVc tests with Feature.isSupported.
            deploymentFeatureStr = (common.getDeploymentFeatureMap() != null) ?  (String) common.getDeploymentFeatureMap().get(deploymentType) : null;
            if (deploymentFeatureStr != null) {
                deploymentFeatureSetVal = new BigInteger(deploymentFeatureStr);
            }
        } catch (ADAMServerException e) {
            log.error("Error while reading common/pae-deploymentFeatureMap");
            log.debug("Error while reading common/pae-deploymentFeatureMap: ", e);
        }
        // Returns null when the map, the entry or the configuration read is missing, which
        // switches off the feature checks in validateVc.
        return deploymentFeatureSetVal;
    }
}

/*
 * Decides whether space reclamation can be used with a vCenter and answers with one of three
 * status strings: SR_FEATURE_DISABLED, SR_UNSUPPORTED_VC or SR_VALIDATION_OK. The instance methods
 * first require the caller to hold at least one of two view privileges. They then delegate to
 * static overloads that take a VDIContext and turn checked exceptions into faults. Each static
 * path checks the global SE sparse flag before the vCenter version, so a disabled feature is
 * reported without contacting the vCenter. getSpaceReclamationStatus runs the same two checks on a
 * version the caller already holds.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.ADAMCommonConfigManager;
import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.CommonConfiguration;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcsupport25.VCUtils;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides manager for ConnectionServer-based space reclamation utilities.
 * Corresponds to the public SpaceReclamation type.
 */
public class SpaceReclamationManager {
   private static final Logger log = Logger.getLogger(SpaceReclamationManager.class);

   /**
    * Lowest vCenter version that still gets SR_VALIDATION_OK. VCUtils.compareVersions gives a
    * negative result for older versions: "5.0.0" is below it and yields SR_UNSUPPORTED_VC, while
    * "5.1.0" compares equal and passes.
    */
   public static final String DEF_SESPARSE_MIN_VC_VERSION = "5.1.0";

   /**
    * Supplies the caller for the permission checks and the VDIContext used for directory and
    * configuration lookups.
    */
   private final ViewAPIContext apiCtx;

   public SpaceReclamationManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Looks up a stored vCenter by its id. An ADAMServerException becomes an entity-not-found fault
    * and a VCServerException becomes an unexpected fault, so callers only ever see faults. The
    * permission check sits outside the try, so a permission fault passes through unchanged.
    */
   public String isSupportedByVirtualCenter(final VirtualCenterId entityId) {
      // Check the caller permission
      PermissionUtil.enforceAtLeastOnePrivilege(
         this.apiCtx,
         Arrays.asList(new AdminPrivilege[]{ AdminPrivilege.GLOBAL_CONFIG_VIEW,
                         AdminPrivilege.VC_CONFIG_VIEW }),
         "Insufficient permission to perform operation");

      try {
         return isSupportedByVirtualCenter(this.apiCtx.getVDIContext(),
                                           new VirtualCenterIdX(entityId));
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(entityId,
                                              "Requested entity does not exist");
      } catch (final VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
            "Unexpected exception while fetching space reclamation supported state " +
            "from the virtual center.");
      }
   }

   /**
    * Works from an ad-hoc server definition, so no stored record has to exist. A VCServerException
    * with error code 1000 is reported as ERROR_VC_AUTH_BAD_USER_PASSWORD; every other code
    * produces a fault with a null error code.
    */
   public String isSupportedByServerDefinition(final Certificate.ServerDefinition serverDef) {
      // Check the caller permission
      PermissionUtil.enforceAtLeastOnePrivilege(
         this.apiCtx,
         Arrays.asList(new AdminPrivilege[]{ AdminPrivilege.GLOBAL_CONFIG_VIEW,
                         AdminPrivilege.VC_CONFIG_VIEW }),
         "Insufficient permission to perform operation");

      try {
         return isSupportedByServerDefinition(this.apiCtx.getVDIContext(), serverDef);
      } catch (final VCServerException e) {
         String errorCode = null;
         if (e.getErrorCode() == 1000) {
            errorCode = ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
         }
         throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode,
            "Unexpected exception while fetching space reclamation supported state " +
            "from the virtual center.");
      }
   }

   /**
    * The record lookup comes first, so an unknown id fails with entity-not-found even when the
    * feature is globally disabled.
    */
   public static String isSupportedByVirtualCenter(final VDIContext vdiCtx,
                                                   final VirtualCenterIdX vcIdX)
                                                         throws ADAMServerException, VCServerException {
      final String vcInternalId = vcIdX.getInternalId();
      final VC vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX,
                                              "Requested entity does not exist");
      }

      if (!getGlobalSeSparseEnabled(vdiCtx)) {
         return "SR_FEATURE_DISABLED";
      }

      final VirtualCenter virtualCenter = new VirtualCenter();
      // Fetching the version connects to the vCenter; a VCServerException from here propagates to
      // the caller.
      final String vcVersion = virtualCenter.getVersion(vc);
      if (VCUtils.compareVersions(vcVersion, DEF_SESPARSE_MIN_VC_VERSION) < 0) {
         return "SR_UNSUPPORTED_VC";
      }
      return "SR_VALIDATION_OK";
   }

   public static String isSupportedByServerDefinition(final VDIContext vdiCtx,
                                                      final Certificate.ServerDefinition serverDef)
                                                                               throws VCServerException {
      if (!getGlobalSeSparseEnabled(vdiCtx)) {
         return "SR_FEATURE_DISABLED";
      }

      final VirtualCenter virtualCenter = new VirtualCenter();
      // The version is read using the connection details carried in the server definition.
      final String vcVersion = virtualCenter.getVersion(serverDef);
      if (VCUtils.compareVersions(vcVersion, DEF_SESPARSE_MIN_VC_VERSION) < 0) {
         return "SR_UNSUPPORTED_VC";
      }
      return "SR_VALIDATION_OK";
   }

   /**
    * Needs no vCenter connection, which suits callers that have already fetched the version.
    */
   public static String getSpaceReclamationStatus(final VDIContext vdiCtx,
                                                  final String vcVersion) throws VCServerException {
      if (!getGlobalSeSparseEnabled(vdiCtx)) {
         return "SR_FEATURE_DISABLED";
      }
      if (VCUtils.compareVersions(vcVersion, DEF_SESPARSE_MIN_VC_VERSION) < 0) {
         return "SR_UNSUPPORTED_VC";
      }
      return "SR_VALIDATION_OK";
   }

   /**
    * Reads the global SE sparse disabled flag from the common configuration.
    *
    * @param ctx the VDI context
    * @return true unless SE sparse is disabled globally
    */
   private static boolean getGlobalSeSparseEnabled(final VDIContext ctx) {
      // Starts as false, so a missing or blank setting, or a failed read, leaves the feature
      // enabled.
      boolean seSparseDisabled = false;
      try {
         // Reads the CN=Common entry under the global configuration base DN.
         final CommonConfiguration cfg = (CommonConfiguration) ADAMCommonConfigManager.Factory.getInstance()
                  .getByDN(ctx, "CN=Common," + ctx.getGlobalConfigurationBaseDN());
         final List<String> nvpList = cfg.getNvpList();
         final Map<String, String> nvp = Utility.getMapFromNVPs(nvpList);
         // The name/value list is turned into a map and the cs-disableSeSparse entry is read from
         // it. Boolean.parseBoolean treats only "true", in any case, as disabled; a value such as
         // "yes" leaves the feature enabled.
         final String disableSeSparseS = nvp.get("cs-disableSeSparse");
         if (!Utility.isBlank(disableSeSparseS)) {
            seSparseDisabled = Boolean.parseBoolean(disableSeSparseS);
         }
      } catch (final ADAMServerException e) {
         // The error is logged and swallowed, so a configuration read failure reports the feature
         // as enabled.
         log.error("Failed to get SE sparse disabled flag: ", e);
      }
      return !seSparseDisabled;
   }
}

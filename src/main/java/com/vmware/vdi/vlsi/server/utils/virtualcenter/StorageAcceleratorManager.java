/*
 * Decides whether the storage accelerator can be used by comparing a vCenter's version with
 * CBRC_MIN_VERSION. The result is SA_UNSUPPORTED_VC or SA_VALIDATION_OK. The vCenter comes either
 * from a stored record looked up by id or from an ad-hoc server definition. Both paths enforce a
 * view privilege first and then share validate. VCServerException, ADAMServerException and any
 * other Exception are each turned into a fault.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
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

public class StorageAcceleratorManager {
   private final ViewAPIContext apiCtx;

   // this is the min VC version required for storage accelerator to work.
   private static final String CBRC_MIN_VERSION = "5.0.0";

   public StorageAcceleratorManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public String isSupportedByVirtualCenter(final VirtualCenterId id) {
      // The permission check sits outside the try, so its fault is not rewrapped by the catch-all
      // below.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(new AdminPrivilege[]{ AdminPrivilege.VC_CONFIG_VIEW, AdminPrivilege.GLOBAL_CONFIG_VIEW }),
               "Insufficient permission to perform operation.");
      // Records the id of an absent record so the not-found fault is thrown after the try block;
      // thrown inside it, catch (Exception) would catch it and turn it into an unexpected fault.
      VirtualCenterIdX missingId = null;
      try {
         final VirtualCenterIdX vcIdX = new VirtualCenterIdX(id);
         final VC vc = (VC) AdamVCManager.getInstance().getById(apiCtx.getVDIContext(), vcIdX.getInternalId());
         if (vc == null) {
            missingId = vcIdX;
         } else {
            final VirtualCenter virtualCenter = new VirtualCenter();
            return validate(virtualCenter.getVersion(vc));
         }
      } catch (final VCServerException e) {
         String errorCode = null;
         if (e.getErrorCode() == 1000) {
            errorCode = ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
         }
         throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode,
            "Unexpected exception while fetching View Storage " +
            "Accelerator supported state from the virtual center.");
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(id, "Requested Virtual Center does not exist.");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while " +
                   "fetching View Storage Accelerator supported state from the virtual center.");
      }
      // Reached only when the record was absent, because every other path returns or throws inside
      // the try.
      throw FaultUtil.createEntityNotFound(missingId, "Requested Virtual Center does not exist.");
   }

   /**
    * Connects through the server definition without any record lookup, and uses the same
    * error-code mapping as the by-id path.
    */
   public String isSupportedByServerDefinition(final Certificate.ServerDefinition server) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(new AdminPrivilege[]{ AdminPrivilege.VC_CONFIG_VIEW, AdminPrivilege.GLOBAL_CONFIG_VIEW }),
               "Insufficient permission to perform operation.");
      try {
         final VirtualCenter virtualCenter = new VirtualCenter();
         return validate(virtualCenter.getVersion(server));
      } catch (final VCServerException e) {
         String errorCode = null;
         if (e.getErrorCode() == 1000) {
            errorCode = ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
         }
         throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode,
            "Unexpected exception while fetching View Storage " +
            "Accelerator supported state from the virtual center.");
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while " +
                   "fetching View Storage Accelerator supported state from the virtual center.");
      }
   }

   /**
    * Public and static so a version that is already known can be checked without a connection. For
    * example, "4.1.0" is below "5.0.0" and yields SA_UNSUPPORTED_VC, while "5.0.0" yields
    * SA_VALIDATION_OK.
    */
   public static String validate(final String vcVersion) {
      if (VCUtils.compareVersions(vcVersion, CBRC_MIN_VERSION) < 0)
         return "SA_UNSUPPORTED_VC";
      return "SA_VALIDATION_OK";
   }
}

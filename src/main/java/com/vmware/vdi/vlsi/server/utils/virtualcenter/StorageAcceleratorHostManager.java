/*
 * Lists storage accelerator host information from a vCenter. The vCenter is named either by the id
 * of a stored record or by an ad-hoc server definition that carries an encrypted password. The
 * instance methods enforce view privileges and delegate to static overloads. The by-id path
 * connects with the stored VC object. The definition path decrypts the password inside a
 * try-with-resources block and passes the connection details and optional certificate thumbprint
 * explicitly. Checked exceptions are turned into faults.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

/**
 * Manager for StorageAcceleratorHost.
 * Corresponds to the public StorageAcceleratorHost type.
 */
public class StorageAcceleratorHostManager {
   private static final Logger log = Logger.getLogger(StorageAcceleratorHostManager.class);

   private final ViewAPIContext apiCtx;

   public StorageAcceleratorHostManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public StorageAcceleratorHost.StorageAcceleratorHostInfo[] listByVirtualCenter(final VirtualCenterId entityId) {
      // Check the caller permission
      PermissionUtil.enforceAtLeastOnePrivilege(
         this.apiCtx,
         Arrays.asList(new AdminPrivilege[]{ AdminPrivilege.GLOBAL_CONFIG_VIEW,
                         AdminPrivilege.VC_CONFIG_VIEW }),
         "Insufficient permission to perform operation");

      return listByVirtualCenter(this.apiCtx.getVDIContext(),
                                 new VirtualCenterIdX(entityId));
   }

   /**
    * When no record matches the id, this returns null rather than a fault. An ADAMServerException
    * still becomes entity-not-found, and a VCServerException becomes an unexpected fault.
    */
   public static StorageAcceleratorHost.StorageAcceleratorHostInfo[] listByVirtualCenter(final VDIContext vdiCtx,
                                                                  final VirtualCenterIdX vcIdX) {
      try {
         final String vcInternalId = vcIdX.getInternalId();
         final VC vc =
                  (VC) AdamVCManager.getInstance()
                  .getById(vdiCtx, vcInternalId);
         if (vc == null) {
            if (log.isDebugEnabled()) {
               log.debug("no such Vc: " + vcInternalId);
            }
            return null;
         }
         final String vcUrl = vc.getUrl();
         VC.getServerNameFromURL(vcUrl);
         VC.getPortFromURL(vcUrl);
         VC.getUseSSLFromURL(vcUrl);
         vc.getUserName();
         vc.getPassword();
         final VirtualCenter virtualCenter = new VirtualCenter();
         // The VC object supplies the URL and credentials that VirtualCenter uses to connect.
         return virtualCenter.getStorageAcceleratorHosts(vc);
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX,
                                              "Requested entity does not exist");
      } catch (final VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
            "Unexpected exception while fetching hypervisor hosts from the virtual center.");
      }
   }

   public StorageAcceleratorHost.StorageAcceleratorHostInfo[] listByServerDefinition(final Certificate.ServerDefinition serverDef) {
      // Check the caller permission
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx,
         Arrays.asList(new AdminPrivilege[]{ AdminPrivilege.GLOBAL_CONFIG_VIEW,
                         AdminPrivilege.VC_CONFIG_VIEW }),
         "Insufficient permission to perform operation");
      return listByServerDefinition(this.apiCtx.getVDIContext(), serverDef);
   }

   public static StorageAcceleratorHost.StorageAcceleratorHostInfo[] listByServerDefinition(
                                                      final VDIContext vdiCtx,
                                                      final Certificate.ServerDefinition serverDef) {
      // The thumbprint is optional. When it is absent, null thumbprint values and a false flag are
      // passed on.
      final Certificate.ServerSpec spec = serverDef.getServerSpec();
      final Certificate.CertificateThumbprint thumbprint = serverDef.getCertificateThumbprint();

      // Try-with-resources closes the DestroyableString holding the unpacked password on every
      // exit, including both fault paths.
      try (final DestroyableString reEncryptPwd =
               CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(spec.getPassword()),
                                               null)) {
         final String sslCertThumbprint =
                  thumbprint != null ? thumbprint.getSslCertThumbprint() : null;
         final String sslCertThumbprintAlgorithm =
                  thumbprint != null ? thumbprint.getSslCertThumbprintAlgorithm() : null;
         final VirtualCenter virtualCenter = new VirtualCenter();
         // Decryption failure raises SecurityManagerException, which is reported with the
         // ASKS_DECRYPTION_FAILED error code.
         final String password = SecurityManagerUtil.decryptAsText(reEncryptPwd);
         // The boolean argument "thumbprint != null" tells VirtualCenter whether the thumbprint
         // values that follow were supplied.
         return virtualCenter.getStorageAcceleratorHosts(spec.getServerName(),
                                                        spec.getPort(),
                                                        spec.isUseSSL(),
                                                        spec.getUserName(),
                                                        password,
                                                        thumbprint != null,
                                                        sslCertThumbprint,
                                                        sslCertThumbprintAlgorithm);
      } catch (final VCServerException e) {
         String errorCode = null;
         // Error code 1000 is mapped to ERROR_VC_AUTH_BAD_USER_PASSWORD; any other code leaves the
         // fault without an error code.
         if (e.getErrorCode() == 1000) {
            errorCode = ErrorCodes.ERROR_CODES.ERROR_VC_AUTH_BAD_USER_PASSWORD.name();
         }
         throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode,
            "Unexpected exception while fetching hypervisor hosts from the virtual center.");
      } catch (final SecurityManagerException ex) {
         final String errorCode = ErrorCodes.ERROR_CODES.ASKS_DECRYPTION_FAILED.name();
         throw FaultUtil.createUnexpectedFaultWithErrorCode(errorCode,
            "Unexpected exception while decrypting sensitive data.");
      }
   }
}

/*
 * Exposes certificate validation as a managed object. validate requires the GLOBAL_CONFIG_VIEW
 * privilege, picks a handler by the runtime VMODL type of the spec, and completes the future with
 * that handler's result; every error is set on the future instead of being thrown. Handlers for
 * ServerSpec and SAML server data are registered in the constructor. The View Composer operation
 * always fails.
 */
package com.vmware.vdi.vlsi.server.utils.certificate;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.HashMap;
import java.util.Map;

public class CertificateServer extends ManagedObjectBase implements Certificate {

   private final VmodlTypeMap typeMap;
   /**
    * Keyed by the VMODL type of each handler's data class; filled only in the constructor.
    */
   private final Map<VmodlType, CertificateHandler<?>> handlers;


   public CertificateServer(String moId, AdapterServer server) {
      super(moId, server);
      typeMap = VmodlTypeMap.Factory.getTypeMap();
      handlers = new HashMap<>();
      addHandler(new ServerSpecCertificateHandler());
      addHandler(new SAMLCertificateHandler());
   }

   private void addHandler(CertificateHandler<?> handler) {
      // A second handler for the same type would replace the first.
      handlers.put(typeMap.getVmodlType(handler.getDataObjectType()), handler);
   }

   @Override
   public void validate(Object spec, Future<CertificateData> f) {
      try {
         ViewAPIContext apiCtx = ViewAPIContext.get();
         PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
            "Insufficient permission to perform operation");
         f.set(validate(spec));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @SuppressWarnings("unchecked")
   private <T> CertificateData validate(T spec) {
      // Find the certificate handler according to the object type, or throw an exception.
      VmodlType type = typeMap.getDynamicVmodlType(spec);
      // The unchecked cast relies on each handler being stored under the type of its own data
      // class.
      CertificateHandler<T> handler = (CertificateHandler<T>) handlers.get(type);
      if (handler == null) {
         // Spec types with no registered handler fail as an invalid request.
         throw FaultUtil.createInvalidRequest("Unsupported spec type: %s.", type.getWsdlName());
      }
      return handler.validate(spec);
   }

   @Override
   public void validateViewComposerLocalToVC(ViewComposerWithVCSpec viewComposerWithVCSpec,
         Future<CertificateData> f) {
      try {
         throw new UnsupportedOperationException(
               "ValidateViewComposerLocalToVC operation failed. View Composer is no longer supported from 8.1 onwards.");
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}

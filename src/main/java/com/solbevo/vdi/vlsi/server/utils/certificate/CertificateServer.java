/*
 * Serves certificate validation requests by choosing a handler from the runtime VMODL type of the
 * submitted spec. Handlers are registered in the constructor, keyed by the VMODL type of each
 * handler's data object class. The public validate method enforces the global config view
 * privilege, then dispatches. Results and every exception go into the caller's Future rather than
 * being thrown.
 */
package com.solbevo.vdi.vlsi.server.utils.certificate;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import java.util.HashMap;
import java.util.Map;

public class CertificateServer extends ManagedObjectBase implements
Certificate {
    /**
     * Type map.
     */
    private final VmodlTypeMap typeMap
    = VmodlTypeMap.Factory.getTypeMap();

    /**
     * Keyed by VMODL type. A second handler with the same data object type would replace the first
     * in this map.
     */
    private final Map<VmodlType, CertificateHandler<?>> handlers
    = new HashMap<VmodlType, CertificateHandler<?>>();

    public CertificateServer(
            String moId, AdapterServer server) {
        super(moId, server);

        // Exactly two handlers are registered, for server specs and SAML server data; other spec
        // types are rejected in the private validate.
        this.addHandler(new ServerSpecCertificateHandler());
        this.addHandler(new SAMLCertificateHandler());
    }

    private void addHandler(CertificateHandler<?> handler) {
        this.handlers.put(typeMap.getVmodlType(handler.getDataObjectType()), handler);
    }

    @Override
    public void validate(Object spec,
            Future<CertificateData> f) {
        try {
            ViewAPIContext apiCtx = ViewAPIContext.get();
            // The privilege is checked before the spec is inspected, so callers without it never
            // reach a handler.
            PermissionUtil.enforcePrivilege(apiCtx,
                    AdminPrivilege.GLOBAL_CONFIG_VIEW,
                    "Insufficient permission to perform operation");
            f.set(this.validate(spec));
        } catch (Throwable t) {
            // Permission failures, unsupported types and handler faults all end up as an exception
            // set in the Future.
            FaultUtil.setExceptionInFuture(f, t);
        }
    }

    private <T> CertificateData validate(T spec) {
        // Resolve the runtime type of the spec to pick its handler.
        VmodlType type = typeMap.getDynamicVmodlType(spec);

        // The unchecked cast holds because each key was derived from its handler's own data object
        // class in addHandler.
        @SuppressWarnings("unchecked")
        CertificateHandler<T> handler
        = (CertificateHandler<T>) this.handlers.get(type);
        if (handler == null) {
            // An unregistered spec type becomes an invalid-request fault that names the type's
            // WSDL name.
            throw FaultUtil.createInvalidRequest("Unsupported spec type: %s.", type.getWsdlName());
        }
        return handler.validate(spec);
    }

    @Override
    public void validateViewComposerLocalToVC(
        ViewComposerWithVCSpec viewComposerWithVCSpec,
        Future<CertificateData> f) {
        // This operation never succeeds: it throws unconditionally and the catch hands the
        // exception to the Future.
        try {
            // View Composer is no longer supported.
            throw new UnsupportedOperationException("ValidateViewComposerLocalToVC" +
                " operation failed. View Composer is no longer supported from 8.1 " +
                "onwards.");
        } catch (Throwable t) {
            FaultUtil.setExceptionInFuture(f, t);
        }
    }
}

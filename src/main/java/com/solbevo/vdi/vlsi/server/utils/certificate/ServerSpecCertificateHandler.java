/*
 * Validates certificates in a ServerSpec by dispatching on its serverType string to a per-type
 * handler. Handlers are registered in the constructor, keyed by the string each one returns from
 * getServerType. A type with no registered handler is rejected as an invalid argument.
 */
package com.solbevo.vdi.vlsi.server.utils.certificate;

import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;

import java.util.HashMap;
import java.util.Map;

public class ServerSpecCertificateHandler implements
CertificateHandler<Certificate.ServerSpec> {
    /**
     * Interface for the handlers to handle each spec type.
     */
    public interface ServerSpecTypeHandler {
        /**
         * The returned string is the lookup key, so it must match ServerSpec.serverType exactly.
         */
        String getServerType();
        Certificate.CertificateData validate(Certificate.ServerSpec spec);
    }

    private final Map<String, ServerSpecTypeHandler> handlers
    = new HashMap<String, ServerSpecTypeHandler>();

    public ServerSpecCertificateHandler() {
        // Only one type handler is registered, so only that handler's server type string is
        // accepted.
        this.addHandler(new VirtualCenterCertificateHandler());
    }

    private void addHandler(ServerSpecTypeHandler handler) {
        this.handlers.put(handler.getServerType(), handler);
    }

    @Override
    public Class<Certificate.ServerSpec> getDataObjectType() {
        return Certificate.ServerSpec.class;
    }

    @Override
    public Certificate.CertificateData validate(Certificate.ServerSpec spec) {
        String serverType = spec.serverType;
        // A null or unregistered serverType gives a null handler, because the map holds no null
        // key.
        ServerSpecTypeHandler handler = this.handlers.get(serverType);
        if (handler == null) {
            // The fault names the serverType field and quotes the rejected value.
            throw FaultUtil.createInvalidArgument("serverType",
                    "Invalid server type \"%s\"", serverType);
        }
        return handler.validate(spec);
    }
}

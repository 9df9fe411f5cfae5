/*
 * Validates a Certificate.ServerSpec by dispatching on its serverType string to a registered
 * ServerSpecTypeHandler; only VirtualCenterCertificateHandler is registered, in the constructor.
 */
package com.vmware.vdi.vlsi.server.utils.certificate;

import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.HashMap;
import java.util.Map;

public class ServerSpecCertificateHandler implements CertificateHandler<Certificate.ServerSpec> {
   private final Map<String, ServerSpecTypeHandler> handlers;

   public ServerSpecCertificateHandler() {
      handlers = new HashMap<>();
      addHandler(new VirtualCenterCertificateHandler());
   }

   private void addHandler(ServerSpecTypeHandler handler) {
      // Keyed by getServerType; a later handler with the same type replaces an earlier one.
      handlers.put(handler.getServerType(), handler);
   }

   @Override
   public Class<Certificate.ServerSpec> getDataObjectType() {
      return Certificate.ServerSpec.class;
   }

   @Override
   public Certificate.CertificateData validate(Certificate.ServerSpec spec) {
      String serverType = spec.serverType;
      // The lookup is an exact, case-sensitive string match; an unregistered type gets an
      // invalid-argument fault naming it.
      ServerSpecTypeHandler handler = handlers.get(serverType);
      if (handler == null) {
         throw FaultUtil.createInvalidArgument("serverType", "Invalid server type \"%s\"", serverType);
      }
      return handler.validate(spec);
   }


   /**
    * Implemented once per server type; getServerType supplies the map key.
    */
   public static interface ServerSpecTypeHandler {
      String getServerType();
      Certificate.CertificateData validate(Certificate.ServerSpec serverSpec);
   }
}
